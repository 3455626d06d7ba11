package com.example.GaberApp.helpers

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

object RupiahHelper {

    /**
     * 550000.0 gives "Rp550.000": Indonesian grouping and no decimals, since the amount watchers
     * strip every non-digit and parse what is left.
     */
    fun formatRupiah(nilai: Double): String {
        val symbols = DecimalFormatSymbols().apply { groupingSeparator = '.'; decimalSeparator = ',' }
        return "Rp" + DecimalFormat("#,##0", symbols).format(nilai)
    }
}
