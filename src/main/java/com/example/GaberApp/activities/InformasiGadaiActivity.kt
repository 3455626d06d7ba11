/*
 * Lists the pawn categories as cards and opens the detail screen for the card tapped. Each card
 * passes a fixed key as the "type" extra. Those keys must match the strings that
 * InfoGadaiDetailActivity switches on, or the detail screen shows its no-data text instead.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.os.Bundle
import com.example.GaberApp.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView

class InformasiGadaiActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_informasi_gadai)

        setupToolbar()
        setupCards()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupCards() {
        findViewById<MaterialCardView>(R.id.cardEmas).setOnClickListener {
            openDetail("emas")
        }

        findViewById<MaterialCardView>(R.id.cardBpkb).setOnClickListener {
            openDetail("bpkb")
        }

        findViewById<MaterialCardView>(R.id.cardMotor).setOnClickListener {
            openDetail("motor")
        }

        findViewById<MaterialCardView>(R.id.cardElektronik).setOnClickListener {
            openDetail("elektronik")
        }
    }

    /**
     * Starts a new detail activity on each tap, and the extra key "type" is the one the detail
     * screen reads.
     */
    private fun openDetail(type: String) {
        val intent = Intent(this, InfoGadaiDetailActivity::class.java)
        intent.putExtra("type", type)
        startActivity(intent)
    }
}
