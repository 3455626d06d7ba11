package com.example.GaberApp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.example.GaberApp.R
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText

/** View binding untuk activity_form_pelunasan_angsuran, ditulis tangan. */
class ActivityFormPelunasanAngsuranBinding private constructor(val root: View) {

    val tvNoSbg: TextView = root.findViewById(R.id.tvNoSbg)
    val tvJenisBarang: TextView = root.findViewById(R.id.tvJenisBarang)
    val tvPinjamanAwal: TextView = root.findViewById(R.id.tvPinjamanAwal)
    val tvSisaAngsuran: TextView = root.findViewById(R.id.tvSisaAngsuran)
    val tvSisaPokok: TextView = root.findViewById(R.id.tvSisaPokok)
    val tvSewaModal: TextView = root.findViewById(R.id.tvSewaModal)
    val tvDenda: TextView = root.findViewById(R.id.tvDenda)
    val tvPenalti: TextView = root.findViewById(R.id.tvPenalti)
    val tvTotalPelunasan: TextView = root.findViewById(R.id.tvTotalPelunasan)
    val spinnerMetode: MaterialAutoCompleteTextView = root.findViewById(R.id.spinnerMetode)
    val layoutTransferFields: LinearLayout = root.findViewById(R.id.layoutTransferFields)
    val etNamaPengirim: TextInputEditText = root.findViewById(R.id.etNamaPengirim)
    val btnUploadBukti: Button = root.findViewById(R.id.btnUploadBukti)
    val tvNamaFile: TextView = root.findViewById(R.id.tvNamaFile)
    val btnAjukan: Button = root.findViewById(R.id.btnAjukan)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFormPelunasanAngsuranBinding =
            ActivityFormPelunasanAngsuranBinding(inflater.inflate(R.layout.activity_form_pelunasan_angsuran, null, false))
    }
}
