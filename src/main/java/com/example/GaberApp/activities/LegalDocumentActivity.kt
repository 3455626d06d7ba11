/*
 * Shows a legal document in a WebView, taking the heading and the address from the "title" and
 * "url" extras. A close button finishes the screen. JavaScript and DOM storage are turned on
 * before loading so that pages needing them can render.
 */
package com.example.GaberApp.activities

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.GaberApp.R

class LegalDocumentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_document)

        val title = intent.getStringExtra("title")
        // A missing extra shows a blank page.
        val url = intent.getStringExtra("url") ?: "about:blank"

        // A null title leaves the heading empty.
        findViewById<TextView>(R.id.tvTitle).text = title

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.loadUrl(url)

        // Set after loadUrl. The wide viewport honours the page's viewport tag, and overview mode
        // zooms out so the page's width fits the screen.
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        // Aktifkan scrollbar
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.isVerticalScrollBarEnabled = true

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            finish()
        }
    }
}
