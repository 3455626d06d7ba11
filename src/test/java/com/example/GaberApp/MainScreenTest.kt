/*
 * Runs MainActivity under Robolectric with a logged-in session against the test server, and
 * asserts on the dashboard, the four tabs, tab routing, the loan pickers and logout. The helpers
 * build the activity with an optional "target_tab" extra and find the bottom navigation and the
 * tab fragments by the tags "1" to "4". They also find the first RecyclerView in a view tree and
 * force a layout so each row gets a view holder. Loans, limits and notifications load
 * asynchronously, so every test waits with waitFor or settle before reading texts, badges, dialogs
 * or the next intent returned by nextStarted. Some tests reshape the server's JSON with
 * restartServer and launch again.
 */
package com.example.GaberApp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.activities.*
import com.example.GaberApp.helpers.SharedPrefHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** The main screen: dashboard, the four tabs, the tab routing, the pickers and logout. */
class MainScreenTest : AppTest() {

    /**
     * loginAs must run before the build so the activity starts with a session. setup() runs
     * create, start and resume, so the views exist on return. A null tab leaves the extra out
     * entirely, which exercises the no-extra path.
     */
    private fun main(tab: Int? = null): ActivityController<MainActivity> {
        loginAs()
        val i = Intent(context, MainActivity::class.java).apply { tab?.let { putExtra("target_tab", it) } }
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    private fun MainActivity.nav() = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
    /**
     * The !! makes a missing fragment fail here, at the lookup, instead of later at a confusing
     * assertion.
     */
    private fun MainActivity.tab(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!
    /**
     * Lists the tags of the fragments that are not hidden. The tests expect exactly one, so
     * listOf("2") proves that a switch also hid the other three.
     */
    private fun MainActivity.shownTabs() = listOf("1", "2", "3", "4").filter { !tab(it).isHidden }
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Waits for the dashboard's loans and limit to arrive. */
    private fun dashboardLoaded(a: MainActivity) =
        waitFor("the dashboard totals") { a.findViewById<View>(R.id.cardSisaLimit).visibility == View.VISIBLE }

    /**
     * Depth-first in child order, returning the first RecyclerView met. It returns null when there
     * is none, and the callers' !! then fails.
     */
    private fun firstRv(v: View): RecyclerView? = when (v) {
        is RecyclerView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstRv(v.getChildAt(it)) }
        else -> null
    }

    /** The rows of the list once it holds n items, laid out. */
    private fun rows(rv: RecyclerView, n: Int): List<View> {
        // Waits on the adapter count first, because the items arrive from the server after the
        // screen is set up.
        waitFor("$n rows") { (rv.adapter?.itemCount ?: 0) == n }
        settle()
        // Measuring 1080 by 4000 exactly and laying out gives the list room to bind all n rows.
        // Without it, findViewHolderForAdapterPosition returns null and the !! below fails. A long
        // list could still leave later positions unbound.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY)); rv.layout(0, 0, 1080, 4000)
        return (0 until n).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * filter keeps the order of this fixed list, so the assertions compare ordered id lists, for
     * example tebus before angsuran.
     */
    private fun visibleButtons(row: View) = listOf(R.id.btnTebus, R.id.btnPerpanjangan, R.id.btnBayarPokok, R.id.btnAngsuran)
        .filter { row.findViewById<Button>(it).visibility == View.VISIBLE }

    /**
     * settle(50) lets the work posted by the click run, so the started intent is recorded before
     * started reads it.
     */
    private fun click(row: View, id: Int) = row.findViewById<View>(id).performClick().also { settle(50) }

    /**
     * Fails on a null next intent or on a different target class. It returns the intent so the
     * caller can check its extras.
     */
    private fun started(a: Activity, cls: Class<*>): Intent =
        nextStarted(a)!!.also { assertEquals(cls.name, it.component!!.className) }

    /**
     * Keeps only the shown dialogs whose layout has the due-date title view, which separates them
     * from any other dialog.
     */
    private fun jatuhTempoDialogs() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.tvJatuhTempoTitle) != null }

    @Test
    fun dashboardShowsHeaderTotalsLimitOverdueAndPromos() {
        val a = main().get()
        dashboardLoaded(a)
        assertEquals("BUDI SANTOSO", a.findViewById<TextView>(R.id.tvWelcome).text.toString())
        assertEquals("CIF: CIF001", a.findViewById<TextView>(R.id.tvHeaderCif).text.toString())
        // Every aktif and proses lelang loan, the angsuran one included: 10 + 3.5 + 4.5 + 12 million.
        assertEquals("Rp30.000.000", a.findViewById<TextView>(R.id.tvSaldoPinjaman).text.toString())
        assertEquals("Rp530.000", a.findViewById<TextView>(R.id.tvBungaBerjalan).text.toString())
        assertEquals("Rp9.600.000", a.findViewById<TextView>(R.id.tvSisaLimit).text.toString())
        // single() also asserts that the default data raises exactly one due-date dialog.
        val dialog = jatuhTempoDialogs().single()
        // The space after the number stops a longer SBG number with the same leading digits from
        // passing.
        assertTrue(text(dialog.window!!.decorView, R.id.tvJatuhTempoMessage).contains("No. SBG 1101250002 "))
        val promos = rows(a.findViewById(R.id.rvPromo), 2)
        assertEquals(listOf("Gadai Emas Bunga Ringan", "Gratis Biaya Admin"), promos.map { text(it, R.id.tvJudulPromo) })
    }

    @Test
    fun transactionsTabListsOpenLoansAndOpensTheirForms() {
        val a = main().get()
        a.nav().selectedItemId = R.id.nav_transaksi
        // Tab "2" lists only open loans, four of them, in the server's order. Closed ones appear
        // in the history tab instead.
        val r = rows(firstRv(a.tab("2").requireView())!!, 4)
        assertEquals(listOf("1101260001", "1101250002", "1101260003", "1201260006"),
            r.map { text(it, R.id.tvNoSbg).removePrefix("No. SBG: ") })
        // The per-row remaining limit fills in after the row is bound, so it is waited for
        // separately.
        waitFor("the row's remaining limit") { text(r[0], R.id.tvSisaLimit) == "Sisa Limit: Rp800.000" }
        // A regular loan shows tebus, perpanjangan and bayar pokok. The installment loan in row 3
        // shows only tebus and angsuran.
        assertEquals(listOf(R.id.btnTebus, R.id.btnPerpanjangan, R.id.btnBayarPokok), visibleButtons(r[0]))
        assertEquals(listOf(R.id.btnTebus, R.id.btnAngsuran), visibleButtons(r[3]))

        click(r[0], R.id.btnTebus)
        started(a, FormPelunasanActivity::class.java).let {
            assertEquals("1101260001", it.getStringExtra("no_sbg"))
            // biaya_titip travels as a string, so it is parsed to compare the value regardless of
            // how it was formatted.
            assertEquals(250000.0, it.getStringExtra("biaya_titip")!!.toDouble(), 0.0)
        }
        // On the installment row the same tebus button is relabelled and opens a different form,
        // checked next.
        assertEquals("Pelunasan", text(r[3], R.id.btnTebus))
        click(r[3], R.id.btnTebus)
        started(a, FormPelunasanAngsuranActivity::class.java).let {
            assertEquals("1201260006", it.getStringExtra("no_sbg"))
            // A missing extra would read as the 0.0 default and fail, so these checks also prove
            // that the extras are present.
            assertEquals(7000000.0, it.getDoubleExtra("sisa_pokok", 0.0), 0.0)
            assertEquals(7, it.getIntExtra("sisa_tenor", 0))
        }
        click(r[3], R.id.btnAngsuran)
        started(a, FormAngsuranActivity::class.java).let {
            assertEquals("1201260006", it.getStringExtra("no_sbg"))
            assertEquals(6, it.getIntExtra("angsuran_ke", 0))
        }
    }

    @Test
    fun historyTabListsClosedLoansOnlyWithoutActions() {
        val a = main().get()
        a.nav().selectedItemId = R.id.nav_riwayat
        // Tab "3" lists only the closed loans, one nonaktif and one sudah dilelang.
        val r = rows(firstRv(a.tab("3").requireView())!!, 2)
        assertEquals(listOf("No. SBG: 1101260004", "No. SBG: 1101250005"), r.map { text(it, R.id.tvNoSbg) })
        assertEquals(listOf("Status: nonaktif", "Status: sudah dilelang"), r.map { text(it, R.id.tvStatus) })
        // Closed loans show none of the four action buttons.
        assertTrue(r.all { visibleButtons(it).isEmpty() })
    }

    @Test
    fun notificationsTabMarksATappedUnreadOneReadAndLowersTheBadge() {
        val a = main().get()
        a.nav().selectedItemId = R.id.nav_notifikasi
        val rv = firstRv(a.tab("4").requireView())!!
        val r = rows(rv, 3)
        assertEquals(listOf("Angsuran ke-6 Segera Jatuh Tempo", "Pengingat Jatuh Tempo", "Pengajuan Perpanjangan Disetujui"),
            r.map { text(it, R.id.tvJudul) })
        // The badge may not exist before the unread count loads, hence the ?.let and the == true
        // guard. Two of the three notifications start unread.
        waitFor("badge 2") { a.nav().getBadge(R.id.nav_notifikasi)?.let { it.isVisible && it.number == 2 } == true }

        // Tapping the first, unread notification makes the app mark it read on the server and
        // recount.
        r[0].performClick()
        waitFor("badge 1") { a.nav().getBadge(R.id.nav_notifikasi)!!.number == 1 }
        // Reads the server back to prove that the read flag was stored, not only drawn. The first
        // item has id "3".
        val read = JSONObject(get("get_notifikasi.php?cif=CIF001")).getJSONArray("data").getJSONObject(0)
        assertEquals("3", read.getString("id")); assertTrue(read.getBoolean("is_read"))
        // Rows are fetched again after rebinding, and the unread dot on the tapped row is now
        // gone.
        assertEquals(View.GONE, rows(rv, 3)[0].findViewById<View>(R.id.viewUnreadDot).visibility)
    }

    @Test
    fun targetTabChoosesTheTabAtLaunchAndOnNewIntent() {
        // target_tab counts from zero: 2 selects the third item, nav_riwayat with tag "3", and 3
        // selects nav_notifikasi with tag "4".
        val c = main(tab = 2)
        val a = c.get()
        fun shows(navId: Int, tag: String) {
            settle(50)
            assertEquals(navId, a.nav().selectedItemId)
            assertEquals(listOf(tag), a.shownTabs())
        }
        shows(R.id.nav_riwayat, "3")
        c.newIntent(Intent(context, MainActivity::class.java).putExtra("target_tab", 3))
        shows(R.id.nav_notifikasi, "4")
        // A new intent with no extra leaves the current tab unchanged.
        c.newIntent(Intent(context, MainActivity::class.java))
        shows(R.id.nav_notifikasi, "4")
        // An out-of-range index such as 9 falls back to the home tab.
        c.newIntent(Intent(context, MainActivity::class.java).putExtra("target_tab", 9))
        shows(R.id.nav_home, "1")
    }

    @Test
    fun tabsSwitchAfterTheScreenIsRecreatedOnAnotherTab() {
        val c = main(tab = 3) // opened from a notification, then the user picks Transaksi
        c.get().nav().selectedItemId = R.id.nav_transaksi
        settle(50)
        // Recreate rebuilds the activity while the fragment manager restores the tab fragments.
        // The test checks that the restored selection shows only tab "2" and that later switches
        // still hide the rest.
        val a = c.recreate().get()
        assertEquals(listOf("2"), a.shownTabs())
        a.nav().selectedItemId = R.id.nav_home
        settle(50)
        assertEquals(listOf("1"), a.shownTabs())
        a.nav().selectedItemId = R.id.nav_riwayat
        settle(50)
        assertEquals(listOf("3"), a.shownTabs())
    }

    @Test
    fun dashboardPickersListActiveLoansAndOpenTheirForms() {
        val a = main().get()
        dashboardLoaded(a)
        // Each entry holds a dashboard menu, the picker it starts, and the row button in that
        // picker with the form that button opens.
        listOf(
            Triple(R.id.menuAjukanPelunasan, AjukanPelunasanActivity::class.java, R.id.btnTebus to FormPelunasanActivity::class.java),
            Triple(R.id.menuAjukanPerpanjangan, AjukanPerpanjanganActivity::class.java, R.id.btnPerpanjangan to FormPerpanjanganActivity::class.java),
            Triple(R.id.menuAjukanBayarPokok, AjukanBayarPokokActivity::class.java, R.id.btnBayarPokok to FormBayarPokokActivity::class.java),
        ).forEach { (menu, picker, action) ->
            a.findViewById<View>(menu).performClick()
            val intent = started(a, picker)
            assertEquals("CIF001", intent.getStringExtra("cif"))
            // Robolectric records started intents without launching them, so the picker is built
            // from the recorded intent.
            val p = Robolectric.buildActivity(picker, intent).setup().get()
            val r = rows(firstRv(p.window.decorView)!!, 4)
            assertEquals("1101260001", text(r[0], R.id.tvNoSbg).removePrefix("No. SBG: "))
            // The picker name is the failure message. Each picker shows only its own action button
            // on an open loan.
            assertEquals(picker.simpleName, listOf(action.first), visibleButtons(r[0]))
            // Row 3, the installment loan, shows no button in any picker.
            assertEquals(picker.simpleName, emptyList<Int>(), visibleButtons(r[3]))
            click(r[0], action.first)
            val form = started(p, action.second)
            assertEquals("1101260001", form.getStringExtra("no_sbg"))
            assertEquals("CIF001", form.getStringExtra("cif"))
            // Only the redeem and principal forms carry these extra values, so the checks depend
            // on the picker.
            if (picker == AjukanPelunasanActivity::class.java) assertEquals("250000.0", form.getStringExtra("biaya_titip"))
            if (picker == AjukanBayarPokokActivity::class.java) assertEquals(1000000.0, form.getDoubleExtra("minimal_cicil", 0.0), 0.0)
        }
    }

    @Test
    fun dueDateDialogGoesToTheFirstOverdueOrAuctionLoan() {
        dashboardLoaded(main().get())
        // The expected day count is computed from the overdue loan's due date in the test data to
        // today, so the message changes daily while the assertion still holds.
        val days = ChronoUnit.DAYS.between(LocalDate.parse("2026-01-15"), LocalDate.now())
        assertEquals("Transaksi Gadai No. SBG 1101250002 telah lewat $days hari dari tanggal jatuh tempo. Segera lakukan pembayaran.",
            text(jatuhTempoDialogs().single().window!!.decorView, R.id.tvJatuhTempoMessage))

        // Moves the transaction at index 2 to the front of the array, so the auction-process loan
        // is the first one the dashboard meets.
        restartServer { json ->
            val t = json.getJSONArray("transaksi")
            val lelang = t.getJSONObject(2); t.remove(2)
            val rest = (0 until t.length()).map { t.getJSONObject(it) }
            json.put("transaksi", org.json.JSONArray(listOf(lelang) + rest))
        }
        dashboardLoaded(main().get())
        // ShadowDialog keeps the dialogs shown earlier in the same test, so the first launch's
        // dialog is counted. The last one belongs to the new launch.
        val lelang = jatuhTempoDialogs().also { assertEquals(2, it.size) }.last().window!!.decorView
        assertEquals("Barang Proses Lelang", text(lelang, R.id.tvJatuhTempoTitle))
        assertTrue(text(lelang, R.id.tvJatuhTempoMessage).startsWith("Transaksi No. SBG 1101260003 "))

        // Turns every auction loan active and moves all due dates far ahead, so no loan is overdue
        // or in auction.
        restartServer { json ->
            val t = json.getJSONArray("transaksi")
            for (i in 0 until t.length()) t.getJSONObject(i).apply {
                if (getString("status") == "proses lelang") put("status", "aktif")
                put("jatuh_tempo", "2099-12-31")
            }
        }
        dashboardLoaded(main().get())
        // The count stays at 2, so the third launch raised no due-date dialog.
        assertEquals(2, jatuhTempoDialogs().size)
    }

    @Test
    fun logoutAfterConfirmClearsSessionAndOpensLogin() {
        val a = main().get()
        dashboardLoaded(a)
        a.findViewById<View>(R.id.btnLogout).performClick()
        settle(50)
        // The cast to the androidx AlertDialog gives access to its buttons, and confirming
        // requires pressing the positive one.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).also { assertEquals("Ya", it.text.toString()) }.performClick()
        settle(50)
        assertNull(SharedPrefHelper.getCif(context))
        val login = started(a, LoginActivity::class.java)
        // CLEAR_TASK is set so that back from login cannot return to the main screen, and the main
        // activity also finishes.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(a.isFinishing)
    }
}
