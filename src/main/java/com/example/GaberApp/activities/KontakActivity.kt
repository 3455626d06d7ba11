/*
 * Contact screen that turns each row of the layout into a tap handing a fixed link to another app:
 * a WhatsApp chat, an email draft, Facebook and Instagram profiles, and a map location. Every row
 * goes through an implicit intent, so which app opens depends on what is installed on the device.
 */
package com.example.GaberApp.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.example.GaberApp.R

class KontakActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kontak)

        setupToolbar()

        val layoutWa = findViewById<View>(R.id.layoutWhatsapp)
        val layoutEmail = findViewById<View>(R.id.layoutEmail)
        val layoutFb = findViewById<View>(R.id.layoutFacebook)
        val layoutIg = findViewById<View>(R.id.layoutInstagram)
        val cardAlamat = findViewById<View>(R.id.cardAlamat)

        // ACTION_VIEW on an https link, and the wa.me form carries only the number with no
        // prefilled text.
        layoutWa.setOnClickListener {
            val url = "https://wa.me/6280000000000"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        // ACTION_SENDTO with a mailto URI limits the choice to email apps. When none is installed,
        // the ActivityNotFoundException is caught and a short toast from kontak_no_email_app is
        // shown.
        layoutEmail.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:info@contoh.example")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, getString(R.string.kontak_no_email_app), Toast.LENGTH_SHORT).show()
            }
        }

        layoutFb.setOnClickListener {
            val url = "https://www.facebook.com/profile.php?id=100000000000000"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        layoutIg.setOnClickListener {
            val url = "https://www.instagram.com/contoh_akun"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        cardAlamat.setOnClickListener {
            val url = "https://maps.app.goo.gl/contohLokasi"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Uses the AppCompat Toolbar type here, and its navigation icon closes the screen through
     * finish().
     */
    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }
}
