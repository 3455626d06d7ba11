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

/** View binding untuk activity_form_angsuran, ditulis tangan. */
class ActivityFormAngsuranBinding private constructor(val root: View) {

    val tvNoSbg: TextView = root.findViewById(R.id.tvNoSbg)
    val tvAngsuranKe: TextView = root.findViewById(R.id.tvAngsuranKe)
    val tvPokok: TextView = root.findViewById(R.id.tvPokok)
    val tvSewaModal: TextView = root.findViewById(R.id.tvSewaModal)
    val tvDenda: TextView = root.findViewById(R.id.tvDenda)
    val tvTotalBayar: TextView = root.findViewById(R.id.tvTotalBayar)
    val spinnerMetode: MaterialAutoCompleteTextView = root.findViewById(R.id.spinnerMetode)
    val layoutTransferDetails: LinearLayout = root.findViewById(R.id.layoutTransferDetails)
    val etNamaPengirim: TextInputEditText = root.findViewById(R.id.etNamaPengirim)
    val etNominalTransfer: TextInputEditText = root.findViewById(R.id.etNominalTransfer)
    val btnAutoIsiTransfer: ImageButton = root.findViewById(R.id.btnAutoIsiTransfer)
    val btnUploadBukti: Button = root.findViewById(R.id.btnUploadBukti)
    val tvNamaFile: TextView = root.findViewById(R.id.tvNamaFile)
    val btnAjukan: Button = root.findViewById(R.id.btnAjukan)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFormAngsuranBinding =
            ActivityFormAngsuranBinding(inflater.inflate(R.layout.activity_form_angsuran, null, false))
    }
}
