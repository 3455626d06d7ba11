/*
 * Robolectric tests of the five payment forms. The first group reaches each form from its loan row
 * on the main screen, fills in method, proof and sender, submits, and checks the fields the server
 * recorded through debug_uploads.php. The second group opens forms with hand-built extras to check
 * computed amounts and the order of refusals. submitOk and refused define success and refusal:
 * success is a finished form with RESULT_OK and exactly one upload; refusal is a toast with no
 * dialog and no upload.
 */
package com.example.GaberApp

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.activities.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The five payment forms: each one from the loan list to the recorded upload, then their rules. */
class FormsTest : AppTest() {

    // ---- helpers

    /** A picker source (its content registered per uri) whose row has no display name: no such column ("tanpa-kolom") or a null one. */
    class NamelessProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The cursor has one null column: for "tanpa-kolom" that column is SIZE, so there is no
         * DISPLAY_NAME; for any other uri it is DISPLAY_NAME set to null.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(if (uri.lastPathSegment == "tanpa-kolom") OpenableColumns.SIZE else OpenableColumns.DISPLAY_NAME))
                .apply { addRow(arrayOf<Any?>(null)) }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Opens the loan list as the user would and taps the button of the loan's row; the form comes up from what it started. */
    private inline fun <reified T : Activity> fromList(noSbg: String, button: Int): T {
        loginAs()
        val main = launch<MainActivity>()
        // Setting the selected item goes through the bottom bar's selection listener, as a tap on
        // the tab would.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_transaksi
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewTransaksi)
        var row: View? = null
        var next = 0
        waitFor("row $noSbg in the list") {
            // Only attached child views are searched, so a row that is off screen is not found
            // until the list scrolls to it.
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvNoSbg).text.contains(noSbg) }
            val n = list.adapter?.itemCount ?: 0
            // Scrolls one position per poll and wraps around with the modulo until the row is laid
            // out.
            if (row == null && n > 0) list.scrollToPosition(next++ % n) // rows below the screen
            row != null
        }
        row!!.findViewById<View>(button).performClick()
        val intent = nextStarted(main)!!
        assertEquals(T::class.java.name, intent.component!!.className)
        // The form is built from the intent the list started, so its extras are exactly the ones
        // the list sent.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** A form opened with the extras the loan list sends, for amounts the seed lacks. */
    private inline fun <reified T : Activity> form(vararg extras: Pair<String, Any>): T {
        val i = Intent(context, T::class.java)
        // Only String, Int and Double values are put into the intent; a value of any other type is
        // skipped.
        extras.forEach { (k, v) ->
            when (v) { is String -> i.putExtra(k, v); is Int -> i.putExtra(k, v); is Double -> i.putExtra(k, v) }
        }
        return launch(i)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Each tap settles briefly so posted work can run.
     */
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); settle(50) }
    private fun Activity.chooseTransfer() {
        val m = findViewById<MaterialAutoCompleteTextView>(R.id.spinnerMetode)
        m.performClick(); settle(50)
        // Picks the first dropdown entry, which must be Transfer.
        m.listSelection = 0
        m.performCompletion(); settle(50)
        assertEquals("Transfer", m.text.toString())
    }
    private fun Activity.attachProof() { tap(R.id.btnUploadBukti); pickFile(this); settle(50) }

    /**
     * The server's record of uploads; each test starts a fresh server, so the record starts empty.
     */
    private fun uploads() = JSONArray(get("debug_uploads.php"))

    /** Submits and waits for the form to close with RESULT_OK; returns the fields the server recorded. */
    private fun submitOk(a: Activity, button: Int = R.id.btnAjukan): JSONObject {
        a.tap(button)
        waitFor("the form to finish") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val up = uploads()
        // Exactly one upload with a file shows that one submit sent one request.
        assertEquals(1, up.length())
        assertFalse(up.getJSONObject(0).isNull("file"))
        return up.getJSONObject(0).getJSONObject("fields")
    }

    /** Submits, expects the refusal toast, no loading dialog (no request), no upload, the form still open. */
    private fun refused(a: Activity, toast: String, button: Int = R.id.btnAjukan) {
        // Dialogs are reset so any dialog found afterwards comes from this tap; a loading dialog
        // would mean a request had started.
        ShadowDialog.reset()
        a.tap(button)
        settle()
        assertEquals(toast, lastToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(a.isFinishing)
        // No upload at the server confirms the refusal happened before anything was sent.
        assertEquals(0, uploads().length())
    }

    // ---- each form from its list to the upload

    @Test
    fun pelunasanUploadsProofAndReturnsOk() {
        val a = fromList<FormPelunasanActivity>("1101260001", R.id.btnTebus)
        // The recorded fields below confirm the total: a loan of 10.000.000 plus a titip of
        // 250.000 gives 10.250.000.
        assertEquals("Rp10.250.000", a.text(R.id.tvTotalPelunasan))
        // Registers the provider under the authority "bukti" for the two picks that have no name.
        Robolectric.setupContentProvider(NamelessProvider::class.java, "bukti")
        listOf("tanpa-kolom", "tanpa-nama").forEach {
            val uri = Uri.parse("content://bukti/$it")
            shadowOf(a.contentResolver).registerInputStream(uri, "bukti transfer".byteInputStream())
            a.tap(R.id.btnUploadBukti); pickFile(a, uri); settle(50)
            // Both kinds of nameless pick fall back to the name file_upload.
            assertEquals("file_upload", a.text(R.id.tvNamaFile))
        }
        a.chooseTransfer(); a.attachProof(); a.type(R.id.etNamaPengirim, "Budi Santoso")
        // Pelunasan uses its own submit button id.
        val f = submitOk(a, R.id.btnAjukanPelunasan)
        assertEquals("10250000", f.getString("total_tebus"))
        assertEquals("250000", f.getString("biaya_titip"))
        assertEquals("10250000", f.getString("nominal_transfer"))
    }

    @Test
    fun perpanjanganUploadsProofAndReturnsOk() {
        val a = fromList<FormPerpanjanganActivity>("1101260001", R.id.btnPerpanjangan)
        // The total of 300.000 is an admin fee of 50.000 plus a titip of 250.000, and the transfer
        // field starts out filled with it.
        assertEquals("Rp300.000", a.text(R.id.tvTotalPerpanjangan))
        assertEquals("Rp300.000", a.text(R.id.etNominalTransfer))
        a.chooseTransfer(); a.attachProof(); a.type(R.id.etNamaPengirim, "Budi Santoso")
        a.tap(R.id.btnAutoIsiTransfer)
        val f = submitOk(a)
        // biaya_admin and total_bayar are recorded in a Double's text form, while nominal_transfer
        // is recorded as a whole number.
        assertEquals("50000.0", f.getString("biaya_admin"))
        assertEquals("300000.0", f.getString("total_bayar"))
        assertEquals("300000", f.getString("nominal_transfer"))
    }

    @Test
    fun bayarPokokUploadsProofAndReturnsOk() {
        val a = fromList<FormBayarPokokActivity>("1101260001", R.id.btnBayarPokok)
        assertEquals("Rp1.000.000", a.text(R.id.tvMinimalCicil))
        a.type(R.id.etBayarPokok, "2000000")
        // The total of 2.250.000 is the 2.000.000 typed plus the titip of 250.000.
        assertEquals("Rp2.250.000", a.text(R.id.tvTotalBayar))
        a.attachProof(); a.type(R.id.etNamaPengirim, "Budi Santoso")
        a.tap(R.id.btnAutoIsiTransfer)
        val f = submitOk(a)
        assertEquals("2000000.0", f.getString("bayar_pokok"))
        assertEquals("2250000.0", f.getString("total_bayar"))
    }

    @Test
    fun angsuranUploadsProofAndReturnsOk() {
        val a = fromList<FormAngsuranActivity>("1201260006", R.id.btnAngsuran)
        // For instalment loan 1201260006 the next instalment is the 6th, and 1.180.000 is due.
        assertEquals("Ke-6", a.text(R.id.tvAngsuranKe))
        assertEquals("Rp1.180.000", a.text(R.id.tvTotalBayar))
        a.chooseTransfer(); a.attachProof(); a.type(R.id.etNamaPengirim, "Budi Santoso")
        a.type(R.id.etNominalTransfer, "1200000") // more than due
        val f = submitOk(a)
        // An overpayment is accepted, and the transfer and the instalment due are recorded as
        // separate fields.
        assertEquals("6", f.getString("angsuran_ke"))
        assertEquals("1200000.0", f.getString("nominal_transfer"))
        assertEquals("1180000.0", f.getString("nominal_angsuran"))
    }

    @Test
    fun pelunasanAngsuranUploadsProofAndReturnsOk() {
        val a = fromList<FormPelunasanAngsuranActivity>("1201260006", R.id.btnTebus)
        // The screen shows 7 remaining months, a penalty of 35.000 and a total of 7.215.000.
        assertEquals("7 ${a.getString(R.string.unit_bulan)}", a.text(R.id.tvSisaAngsuran))
        assertEquals("Rp35.000", a.text(R.id.tvPenalti))
        assertEquals("Rp7.215.000", a.text(R.id.tvTotalPelunasan))
        a.chooseTransfer(); a.attachProof(); a.type(R.id.etNamaPengirim, "Budi Santoso")
        val f = submitOk(a)
        assertEquals("1201260006", f.getString("no_sbg"))
        assertEquals("Transfer", f.getString("metode_bayar"))
        // the screen rotated or left while a second upload is pending: its loading dialog goes with it
        val again = Robolectric.buildActivity(FormPelunasanAngsuranActivity::class.java, a.intent).setup()
        again.get().apply { chooseTransfer(); attachProof(); type(R.id.etNamaPengirim, "Budi Santoso") }
        // Toasts are reset so any toast seen after settle could only come from the late reply to
        // the destroyed form.
        ShadowToast.reset()
        again.get().findViewById<View>(R.id.btnAjukan).performClick()
        val loading = ShadowDialog.getLatestDialog()
        again.destroy()
        assertFalse(loading.isShowing)
        settle()
        assertNull(lastToast())
    }

    // ---- the rules

    @Test
    fun perpanjanganAdminFloorAndLateFeeOnlyAfterDueDate() {
        // The due dates are built from the device clock, so "today" and "yesterday" hold whenever
        // the test runs.
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val cal = java.util.Calendar.getInstance()
        val today = day.format(cal.time)
        cal.add(java.util.Calendar.DAY_OF_MONTH, -1)
        val yesterday = day.format(cal.time)
        // (pinjaman, jatuh tempo) -> admin, denda or null when not shown, total with titip 100.000
        listOf(
            Triple("5000000", "2099-01-31", listOf("Rp35.000", null, "Rp135.000")),
            Triple("10000000", today, listOf("Rp50.000", null, "Rp150.000")),
            Triple("10000000", yesterday, listOf("Rp50.000", "Rp50.000", "Rp200.000")),
        ).forEach { (pinjaman, due, want) ->
            val a = form<FormPerpanjanganActivity>("no_sbg" to "1101260001", "cif" to "CIF001",
                "pinjaman" to pinjaman, "biaya_titip" to "100000.0", "jatuh_tempo" to due, "umur_pinjaman" to 30)
            // The late-fee row is read only when it is visible; null in the expected list means it
            // is hidden.
            val denda = a.findViewById<View>(R.id.layoutDenda).visibility == View.VISIBLE
            // Each total is admin plus titip plus any late fee. For a 10.000.000 loan due
            // yesterday: 50.000 + 100.000 + 50.000 = 200.000. A loan due today pays no fee.
            assertEquals("$pinjaman due $due", want,
                listOf(a.text(R.id.tvBiayaAdmin), if (denda) a.text(R.id.tvDenda) else null, a.text(R.id.tvTotalPerpanjangan)))
        }
    }

    @Test
    fun pelunasanAngsuranPenaltyIsRoundedHalfPercentOfSisaPokok() {
        val a = form<FormPelunasanAngsuranActivity>("no_sbg" to "1201260006", "cif" to "CIF001",
            "pinjaman_awal" to 12000000.0, "sisa_pokok" to 1234567.0, "sewa_modal" to 50000.0, "denda" to 0.0, "sisa_tenor" to 2)
        // The penalty is 1.234.567 × 0,5% = 6.172,835, shown rounded as 6.173. The total is sisa
        // pokok + sewa modal + denda + penalty = 1.234.567 + 50.000 + 0 + 6.173 = 1.290.740.
        assertEquals("Rp6.173", a.text(R.id.tvPenalti))
        assertEquals("Rp1.290.740", a.text(R.id.tvTotalPelunasan))
    }

    @Test
    fun bayarPokokRefusesBelowMinimalAndAboveLoan() {
        val a = fromList<FormBayarPokokActivity>("1101260001", R.id.btnBayarPokok)
        a.attachProof(); a.type(R.id.etNamaPengirim, "Budi Santoso")
        // Auto-fill makes the transfer match, so only the principal limits are tested. 999.999 is
        // one below the 1.000.000 minimum, and 10.000.001 is one above the 10.000.000 loan.
        a.type(R.id.etBayarPokok, "999999"); a.tap(R.id.btnAutoIsiTransfer)
        refused(a, a.getString(R.string.bayar_pokok_alert_minimal, "Rp1.000.000"))
        a.type(R.id.etBayarPokok, "10000001"); a.tap(R.id.btnAutoIsiTransfer)
        refused(a, a.getString(R.string.bayar_pokok_alert_maksimal, "Rp10.000.000"))
    }

    @Test
    fun transferAmountIsFormattedShortAmountRefusedAndAutoFilled() {
        val a = fromList<FormPerpanjanganActivity>("1101260001", R.id.btnPerpanjangan)
        a.chooseTransfer(); a.attachProof(); a.type(R.id.etNamaPengirim, "Budi Santoso")
        a.type(R.id.etNominalTransfer, "1234567")
        // Typed digits are reformatted in place as rupiah.
        assertEquals("Rp1.234.567", a.text(R.id.etNominalTransfer))
        a.type(R.id.etNominalTransfer, "299999")
        // 299.999 is one below the total of 300.000.
        refused(a, a.getString(R.string.alert_nominal_kurang, a.getString(R.string.label_total_perpanjangan)))
        a.tap(R.id.btnAutoIsiTransfer)
        assertEquals("Rp300.000", a.text(R.id.etNominalTransfer))
        assertEquals(a.getString(R.string.toast_nominal_auto), lastToast())
        // A second auto-fill, with the amount already equal, only reports the match.
        a.tap(R.id.btnAutoIsiTransfer)
        assertEquals(a.getString(R.string.toast_nominal_match), lastToast())
    }

    @Test
    fun tebusRefusesWithoutMethodProofEnoughTransferOrSenderName() {
        val a = fromList<FormPelunasanActivity>("1101260001", R.id.btnTebus)
        // The refusal order is method, then proof, then amount, then a blank sender name; each
        // step fixes the cause of the previous refusal.
        refused(a, a.getString(R.string.alert_pilih_metode), R.id.btnAjukanPelunasan)
        a.chooseTransfer()
        a.type(R.id.etNamaPengirim, "Budi Santoso")
        refused(a, a.getString(R.string.alert_bukti_belum_unggah), R.id.btnAjukanPelunasan)
        a.attachProof(); a.type(R.id.etNominalTransfer, "10249999")
        refused(a, a.getString(R.string.alert_nominal_kurang, a.getString(R.string.label_total_tebus)), R.id.btnAjukanPelunasan)
        // A name made only of spaces counts as blank.
        a.type(R.id.etNominalTransfer, "10250000"); a.type(R.id.etNamaPengirim, "  ")
        refused(a, a.getString(R.string.alert_nama_pengirim_wajib), R.id.btnAjukanPelunasan)
    }
}
