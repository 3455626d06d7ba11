/*
 * Shows the detail screen for one pawn category chosen by the "type" extra, filling a title, an
 * icon and body text from resources, and offers a button that opens a WhatsApp chat with a
 * prefilled question. The click handler reuses the title set in the when block as the item name in
 * that message, so it relies on that branch having already run.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.example.GaberApp.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class InfoGadaiDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_gadai_detail)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        val txtJudul = findViewById<TextView>(R.id.judulInformasi)
        val ivIcon = findViewById<ImageView>(R.id.ivIcon)
        val txtIsi = findViewById<TextView>(R.id.isiInformasi)
        val btnGadai = findViewById<MaterialButton>(R.id.btnGadaiSekarang)

        // Null when the extra is absent, which falls through to the else branch below.
        val type = intent.getStringExtra("type")

        when (type) {
            "emas" -> {
                txtJudul.text = getString(R.string.info_emas_title)
                ivIcon.setImageResource(R.drawable.ic_emas)
                txtIsi.text = getString(R.string.info_emas_detail_full)
            }
            "bpkb" -> {
                txtJudul.text = getString(R.string.info_kendaraan_title)
                ivIcon.setImageResource(R.drawable.ic_bpkb)
                txtIsi.text = getString(R.string.info_kendaraan_detail_full)
            }
            "motor" -> {
                txtJudul.text = getString(R.string.info_motor_title)
                ivIcon.setImageResource(R.drawable.ic_motor)
                txtIsi.text = getString(R.string.info_motor_detail_full)
            }
            "elektronik" -> {
                txtJudul.text = getString(R.string.info_elektronik_title)
                ivIcon.setImageResource(R.drawable.ic_elektronik)
                txtIsi.text = getString(R.string.info_elektronik_detail_full)
            }
            else -> {
                // An unknown or missing type keeps the layout's default icon and shows a generic
                // title with a no-data message.
                txtJudul.text = getString(R.string.info_gadai_title)
                txtIsi.text = getString(R.string.info_no_data)
            }
        }

        btnGadai.setOnClickListener {
            // Read when the button is clicked, from the title view, so for "motor" the message
            // names whatever info_motor_title resolves to.
            val itemName = txtJudul.text.toString()
            val phoneNumber = "6280000000000"
            val message = "Halo Admin, saya ingin bertanya tentang layanan gadai $itemName."

            // Only the message is percent-encoded, because the phone string holds digits alone and
            // needs no escaping.
            val url = "https://api.whatsapp.com/send?phone=$phoneNumber&text=" + Uri.encode(message)

            // Any exception while starting the view intent is caught by an empty handler, so the
            // tap then has no visible effect.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }
}
