package com.example.GaberApp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.example.GaberApp.R
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText

/** View binding untuk activity_form_perpanjangan, ditulis tangan. */
class ActivityFormPerpanjanganBinding private constructor(val root: View) {

    val tvUmurKredit: TextView = root.findViewById(R.id.tvUmurKredit)
    val tvPokok: TextView = root.findViewById(R.id.tvPokok)
    val tvBunga: TextView = root.findViewById(R.id.tvBunga)
    val tvBiayaAdmin: TextView = root.findViewById(R.id.tvBiayaAdmin)
    val layoutDenda: LinearLayout = root.findViewById(R.id.layoutDenda)
    val tvDenda: TextView = root.findViewById(R.id.tvDenda)
    val tvTotalPerpanjangan: TextView = root.findViewById(R.id.tvTotalPerpanjangan)
    val tvRekeningPerusahaan: TextView = root.findViewById(R.id.tvRekeningPerusahaan)
    val spinnerMetode: MaterialAutoCompleteTextView = root.findViewById(R.id.spinnerMetode)
    val etNamaPengirim: TextInputEditText = root.findViewById(R.id.etNamaPengirim)
    val etNominalTransfer: TextInputEditText = root.findViewById(R.id.etNominalTransfer)
    val btnAutoIsiTransfer: ImageButton = root.findViewById(R.id.btnAutoIsiTransfer)
    val btnUploadBukti: Button = root.findViewById(R.id.btnUploadBukti)
    val tvNamaFile: TextView = root.findViewById(R.id.tvNamaFile)
    val btnAjukan: Button = root.findViewById(R.id.btnAjukan)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFormPerpanjanganBinding =
            ActivityFormPerpanjanganBinding(inflater.inflate(R.layout.activity_form_perpanjangan, null, false))
    }
}
