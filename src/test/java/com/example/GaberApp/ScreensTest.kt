/*
 * Launches single screens through AppTest helpers (launch, nextStarted, lastToast, waitFor,
 * pickFile) against the test server. It checks the loan simulator, the pawn information pages,
 * contact links, auctions and bids, profile masking, the username, password, language and photo
 * changes. row forces a layout only when the position is not yet bound. hitung picks a category,
 * fills fields, presses calculate and reads the result at once. daysAgo writes a past date in the
 * dd/MM/yyyy form the simulator's date field takes.
 */
package com.example.GaberApp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.GaberApp.activities.DaftarLelangActivity
import com.example.GaberApp.activities.DetailLelangActivity
import com.example.GaberApp.activities.InfoGadaiDetailActivity
import com.example.GaberApp.activities.InformasiGadaiActivity
import com.example.GaberApp.activities.KontakActivity
import com.example.GaberApp.activities.MainActivity
import com.example.GaberApp.activities.ProfilActivity
import com.example.GaberApp.activities.SimulasiActivity
import com.example.GaberApp.helpers.LocaleHelper
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Simulator, pawn information, contact, auctions and the profile. */
class ScreensTest : AppTest() {

    private fun row(rv: RecyclerView, position: Int): View {
        // Lays out only when needed, so a row that is already bound is returned without forcing
        // another layout.
        if (rv.findViewHolderForAdapterPosition(position) == null) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 4000)
        }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * setText with filter false picks the category without opening or filtering the dropdown.
     * Fields keep their text between calls on the same activity, so later calls pass only what
     * changes. The result is read right after the click, so the calculation must finish
     * synchronously.
     */
    private fun hitung(sim: Activity, kategori: Int, vararg fields: Pair<Int, String>): String {
        sim.findViewById<MaterialAutoCompleteTextView>(R.id.spinnerKategori).setText(sim.getString(kategori), false)
        fields.forEach { (id, text) -> sim.findViewById<EditText>(id).setText(text) }
        sim.findViewById<Button>(R.id.btnHitung).performClick()
        return sim.findViewById<TextView>(R.id.tvHasil).text.toString()
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private fun daysAgo(days: Int): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)

    @Test
    fun simulatorPricesGoldFromTheFetchedPrice() {
        val sim = launch<SimulasiActivity>()
        // The gold price per gram is fetched and written into the field, and the calculation needs
        // it.
        waitFor("the gold price") { sim.findViewById<EditText>(R.id.etHargaPerGram).text.toString() == "Rp. 1.350.000" }
        // 10 grams at 1,350,000 gives the 13,500,000 estimate. The loan of 12,825,000 is 95% of
        // it, and the admin fee of 64,125 is 0.5% of the loan.
        val hasil = hitung(sim, R.string.sim_cat_logam_mulia, R.id.etBerat to "10", R.id.etLamaPinjamEmas to "30")
        assertTrue(hasil, hasil.contains("Taksiran: Rp 13.500.000") && hasil.contains("Pinjaman: Rp 12.825.000"))
        assertTrue(hasil, hasil.contains("Biaya Admin: Rp 64.125") && hasil.contains("Total Kewajiban: Rp 13.132.800"))
        assertEquals(View.VISIBLE, sim.findViewById<View>(R.id.cardHasil).visibility)
    }

    @Test
    fun simulatorCategoriesAndAgeLimits() {
        val sim = launch<SimulasiActivity>()
        waitFor("the gold price") { sim.findViewById<EditText>(R.id.etHargaPerGram).text.toString() == "Rp. 1.350.000" }
        val perhiasan = hitung(sim, R.string.sim_cat_perhiasan, R.id.etBerat to "10", R.id.etKarat to "18", R.id.etLamaPinjamEmas to "15")
        // Here 47,081 is 0.5% of 9,416,250, with the fraction dropped.
        assertTrue(perhiasan, perhiasan.contains("Pinjaman: Rp 9.416.250") && perhiasan.contains("Biaya Admin: Rp 47.081"))
        // An empty purchase date gives a toast and no calculation.
        hitung(sim, R.string.sim_cat_elektronik, R.id.etHargaBeli to "10000000", R.id.etLamaPinjamNonEmas to "15", R.id.etTanggalPembelian to "")
        assertEquals(sim.getString(R.string.sim_alert_buy_date_empty), lastToast())
        // The price and term fields still hold the previous call's values. A 300-day-old item is
        // accepted, and the loan of 4,500,000 is 45% of 10,000,000.
        val elektronik = hitung(sim, R.string.sim_cat_elektronik, R.id.etTanggalPembelian to daysAgo(300))
        assertTrue(elektronik, elektronik.contains("Pinjaman: Rp 4.500.000") && elektronik.contains("Sewa Modal: Rp 78.750"))
        // 400 days is refused for electronics while 300 passed, so the limit lies between the two.
        hitung(sim, R.string.sim_cat_elektronik, R.id.etTanggalPembelian to daysAgo(400))
        assertEquals(sim.getString(R.string.sim_alert_age_elektronik), lastToast())
        // The 400-day date is still in the field and is accepted for vehicles. 18,000,000 is 90%
        // of the price, and the loan is 65% of that.
        val kendaraan = hitung(sim, R.string.sim_cat_kendaraan, R.id.etHargaBeli to "20000000")
        assertTrue(kendaraan, kendaraan.contains("Taksiran: Rp 18.000.000") && kendaraan.contains("Pinjaman: Rp 11.700.000"))
        // 1900 days exceeds the vehicle age limit.
        hitung(sim, R.string.sim_cat_kendaraan, R.id.etTanggalPembelian to daysAgo(1900))
        assertEquals(sim.getString(R.string.sim_alert_age_kendaraan), lastToast())
    }

    @Test
    fun pawnInformationOpensFromTheDashboardAndShowsACategory() {
        loginAs()
        val main = launch<MainActivity>()
        main.findViewById<View>(R.id.menuInformasiGadai).performClick()
        assertEquals(InformasiGadaiActivity::class.java.name, nextStarted(main)!!.component!!.className)
        val info = launch<InformasiGadaiActivity>()
        info.findViewById<View>(R.id.cardEmas).performClick()
        // The detail screen is launched from the recorded intent so it gets the chosen category's
        // extras.
        val detail = launch<InfoGadaiDetailActivity>(nextStarted(info))
        assertEquals(detail.getString(R.string.info_emas_title), detail.findViewById<TextView>(R.id.judulInformasi).text.toString())
        detail.findViewById<View>(R.id.btnGadaiSekarang).performClick()
        // The button starts an intent whose URI ends with the URL-encoded message naming the gold
        // category.
        assertTrue(nextStarted(detail)!!.data.toString().endsWith("layanan%20gadai%20Gadai%20Emas."))
    }

    @Test
    fun contactRowsOpenTheirLinks() {
        val kontak = launch<KontakActivity>()
        kontak.findViewById<View>(R.id.layoutWhatsapp).performClick()
        assertEquals("https://wa.me/6280000000000", nextStarted(kontak)!!.data.toString())
        kontak.findViewById<View>(R.id.layoutEmail).performClick()
        val email = nextStarted(kontak)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:info@contoh.example", email.action to email.data.toString())
        // With checkActivities on, starting an activity that nothing resolves throws, so the email
        // row has to fall back to a toast.
        shadowOf(kontak.application).checkActivities(true) // no installed app takes mailto:
        kontak.findViewById<View>(R.id.layoutEmail).performClick()
        assertEquals(kontak.getString(R.string.kontak_no_email_app), lastToast())
    }

    @Test
    fun auctionListOpensTheDetailWhereABidIsKept() {
        val list = launch<DaftarLelangActivity>()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerLelang)
        waitFor("the auctions") { rv.adapter!!.itemCount == 2 }
        row(rv, 0).performClick()
        val intent = nextStarted(list)!!
        // The row passes the auction id as a string extra, which the detail screen then loads.
        assertEquals("1", intent.getStringExtra("id"))
        val detail = launch<DetailLelangActivity>(intent)
        val bids = detail.findViewById<RecyclerView>(R.id.rvTawaran)
        waitFor("the detail") { bids.adapter!!.itemCount == 2 }
        assertEquals("Laptop Lenovo ThinkPad E14 Gen 4", detail.findViewById<TextView>(R.id.tvNamaBarang).text.toString())
        // The photo pager holds one page per photo of this auction.
        assertEquals(3, detail.findViewById<ViewPager2>(R.id.viewPagerFoto).adapter!!.itemCount)
        detail.findViewById<EditText>(R.id.edtNamaPenawar).setText("Andi")
        detail.findViewById<EditText>(R.id.edtHp).setText("081299990000")
        detail.findViewById<EditText>(R.id.edtTawaran).setText("4700000")
        detail.findViewById<Button>(R.id.btnTawar).performClick()
        // After a successful bid the screen reloads the bids, so the list grows from two to three.
        waitFor("the new bid") { bids.adapter!!.itemCount == 3 }
        assertEquals(detail.getString(R.string.lelang_bid_success), lastToast())
    }

    @Test
    fun auctionDetailRefusesIncompleteAndLowBidsAndShowsASoldItem() {
        val detail = launch<DetailLelangActivity>(Intent(context, DetailLelangActivity::class.java).putExtra("id", "1"))
        val button = detail.findViewById<Button>(R.id.btnTawar)
        // With every field empty the bid is refused locally with a toast.
        button.performClick()
        assertEquals(detail.getString(R.string.lelang_alert_fields_empty), lastToast())
        detail.findViewById<EditText>(R.id.edtNamaPenawar).setText("Andi")
        detail.findViewById<EditText>(R.id.edtHp).setText("081299990000")
        detail.findViewById<EditText>(R.id.edtTawaran).setText("4500000")
        button.performClick()
        // A bid not above the current highest is refused, and the toast text comes from the
        // server.
        waitFor("the refusal") { lastToast() == "Tawaran harus lebih tinggi dari Rp 4.600.000" }
        // The locale changes before the launch, so the sold item's price is formatted for English,
        // with the IDR code and comma grouping and no dollar sign.
        LocaleHelper.setLocale(context, "en")
        val sold = launch<DetailLelangActivity>(Intent(context, DetailLelangActivity::class.java).putExtra("id", "2"))
        waitFor("the sold item") { sold.findViewById<Chip>(R.id.tvStatus).text == sold.getString(R.string.lelang_status_terjual) }
        // An item without photos shows the no-image placeholder.
        assertEquals(View.VISIBLE, sold.findViewById<View>(R.id.tvNoImageDetail).visibility)
        val price = sold.findViewById<TextView>(R.id.tvHarga).text.toString()
        assertTrue(price, price.contains("IDR") && price.contains("3,000,000") && !price.contains("$"))
    }

    @Test
    fun profileMasksDataAndChangesTheUserNameAfterThePassword() {
        loginAs()
        val profil = launch<ProfilActivity>()
        // The email keeps the first two and the last letter of its local part, the phone its first
        // and last four digits, and the account its first four and last two.
        assertEquals("bu****i@contoh.example", profil.findViewById<TextView>(R.id.tvEmail).text.toString())
        assertEquals("0812****7890", profil.findViewById<TextView>(R.id.tvHp).text.toString())
        assertEquals("1234****90", profil.findViewById<TextView>(R.id.tvRekening).text.toString())
        profil.findViewById<View>(R.id.layoutUsername).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        val password = confirm.findViewById<EditText>(R.id.etPasswordConfirm)
        // Confirming with an empty password keeps the dialog open.
        confirm.findViewById<Button>(R.id.btnConfirm).performClick()
        assertTrue(confirm.isShowing)
        password.setText("salah")
        confirm.findViewById<Button>(R.id.btnConfirm).performClick()
        // The server's refusal lands as the field's error, and the dialog stays open.
        waitFor("the refusal") { password.error == "Password salah" }
        assertTrue(confirm.isShowing)
        password.setText("rahasia123")
        confirm.findViewById<Button>(R.id.btnConfirm).performClick()
        // The correct password closes the confirmation and opens the username editor, fetched next
        // as the latest dialog.
        waitFor("the edit dialog") { !confirm.isShowing }
        val edit = ShadowDialog.getLatestDialog()
        assertEquals("budi", edit.findViewById<EditText>(R.id.etOldUsername).text.toString())
        edit.findViewById<EditText>(R.id.etNewUsername).setText("budi.s")
        edit.findViewById<Button>(R.id.btnSaveUsername).performClick()
        // The new username is shown on the profile and stored in shared preferences.
        assertEquals("budi.s", profil.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals("budi.s", SharedPrefHelper.getUsername(context))
    }

    @Test
    fun passwordChangeNeedsTheOldPasswordAndThenLogsInWithTheNewOne() {
        loginAs()
        val profil = launch<ProfilActivity>()
        profil.findViewById<View>(R.id.layoutUbahPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val save = dialog.findViewById<Button>(R.id.btnSavePassword)
        save.performClick()
        // An empty old password is flagged on its field before any request is sent.
        assertEquals(profil.getString(R.string.hint_password_lama), dialog.findViewById<EditText>(R.id.etOldPassword).error)
        dialog.findViewById<EditText>(R.id.etOldPassword).setText("salah")
        dialog.findViewById<EditText>(R.id.etNewPassword).setText("baru456")
        save.performClick()
        waitFor("the refusal") { lastToast() == "Password lama salah" }
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.etOldPassword).setText("rahasia123")
        save.performClick()
        waitFor("the change") { !dialog.isShowing }
        assertEquals(profil.getString(R.string.profil_toast_password_success), lastToast())
        // The server now refuses the old password and accepts the new one.
        assertFalse(JSONObject(post("login_nasabah.php", "username=budi&password=rahasia123")).getBoolean("success"))
        assertTrue(JSONObject(post("login_nasabah.php", "username=budi&password=baru456")).getBoolean("success"))
    }

    @Test
    fun languageSwitchRestartsTheAppInEnglish() {
        loginAs()
        val profil = launch<ProfilActivity>()
        profil.findViewById<View>(R.id.layoutUbahBahasa).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(R.id.rbEnglish).isChecked = true
        dialog.findViewById<Button>(R.id.btnSaveLanguage).performClick()
        // Saving the language restarts the app at MainActivity.
        val restart = nextStarted(profil)!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val main = launch<MainActivity>(restart)
        assertEquals("Home", main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.nav_home).title.toString())
        assertEquals("English", launch<ProfilActivity>().findViewById<TextView>(R.id.tvCurrentLanguage).text.toString())
    }

    @Test
    fun profilePhotoFromTheGalleryIsUploadedAndShown() {
        loginAs()
        val profil = launch<ProfilActivity>()
        profil.findViewById<View>(R.id.btnChangePhoto).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // pickFile answers the activity's pending file request with a file.
        pickFile(profil)
        // After upload the stored photo URL points into the test server's uploads folder.
        waitFor("the new photo") { SharedPrefHelper.getFotoUserUrl(context)?.startsWith("http://127.0.0.1:$port/uploads/") == true }
        // The shared photo URL value is updated to match what was stored.
        assertEquals(SharedPrefHelper.getFotoUserUrl(context), MyFirebaseMessagingService.globalUserPhotoUrl.value)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
