/*
 * Hosts the four main tabs under a bottom navigation bar. All four fragments are added once and
 * then hidden or shown, so each keeps its state while another tab is on screen. The fragment
 * fields and activeFragment must point at the instances the fragment manager holds, which is why
 * they are looked up by tag after recreation. A LiveData unread count drives the notification
 * badge, and a "target_tab" extra selects a tab.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.example.GaberApp.R
import com.example.GaberApp.fragments.DashboardFragment
import com.example.GaberApp.fragments.NotifikasiFragment
import com.example.GaberApp.fragments.RiwayatFragment
import com.example.GaberApp.fragments.TransaksiFragment
import com.example.GaberApp.helpers.UpdateChecker
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.fragment.app.Fragment

class MainActivity : BaseActivity() {

    private lateinit var bottomNav: BottomNavigationView

    // Inisialisasi Fragment (Urutan sesuai tab)
    private var dashboardFragment = DashboardFragment()
    private var transaksiFragment = TransaksiFragment()
    private var riwayatFragment = RiwayatFragment()
    private var notifikasiFragment = NotifikasiFragment()

    /**
     * Starts as the dashboard because, on a fresh launch, it is the only fragment added without
     * being hidden.
     */
    private var activeFragment: Fragment = dashboardFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // [PENTING] Amankan Layar (Anti Screenshot)
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottomNavigationView)

        // Logika Penambahan Fragment (Hanya sekali saat baru dibuka)
        if (savedInstanceState == null) {
            // Dashboard is added last and left visible, and the tags "1" to "4" are what the else
            // branch looks up after recreation.
            val transaction = supportFragmentManager.beginTransaction()

            // Kita Add semua fragment, tapi Hide yang bukan dashboard
            transaction.add(R.id.fragment_container, notifikasiFragment, "4").hide(notifikasiFragment)
            transaction.add(R.id.fragment_container, riwayatFragment, "3").hide(riwayatFragment)
            transaction.add(R.id.fragment_container, transaksiFragment, "2").hide(transaksiFragment)
            transaction.add(R.id.fragment_container, dashboardFragment, "1") // Tag harus beda

            transaction.commit()
        } else {
            // Jika Recreate, cari ulang referensi fragment lama
            dashboardFragment = supportFragmentManager.findFragmentByTag("1") as? DashboardFragment ?: DashboardFragment()
            transaksiFragment = supportFragmentManager.findFragmentByTag("2") as? TransaksiFragment ?: TransaksiFragment()
            riwayatFragment = supportFragmentManager.findFragmentByTag("3") as? RiwayatFragment ?: RiwayatFragment()
            notifikasiFragment = supportFragmentManager.findFragmentByTag("4") as? NotifikasiFragment ?: NotifikasiFragment()

            // Cari mana yang sedang aktif (visible)
            activeFragment = listOf(dashboardFragment, transaksiFragment, riwayatFragment, notifikasiFragment)
                .firstOrNull { !it.isHidden } ?: dashboardFragment
        }

        // Atur Klik Navigasi
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Each selection of home runs the update check again, in addition to the check at
                // the end of onCreate.
                R.id.nav_home -> {
                    switchFragment(dashboardFragment)
                    // Cek update saat klik home
                    UpdateChecker.checkUpdate(this)
                    true
                }
                R.id.nav_transaksi -> { switchFragment(transaksiFragment); true }
                R.id.nav_riwayat -> { switchFragment(riwayatFragment); true }
                R.id.nav_notifikasi -> { switchFragment(notifikasiFragment); true }
                else -> false
            }
        }

        // 1. Observe Unread Count (Logic Badge Notif)
        MyFirebaseMessagingService.globalUnreadCount.observe(this) { count ->
            updateNotificationBadge(count)
        }

        // 2. Handle Notification Intent (once: a re-created screen keeps the tab the user chose)
        if (savedInstanceState == null) handleNotificationIntent(intent)

        // 3. Cek Update Pertama Kali Buka Aplikasi
        UpdateChecker.checkUpdate(this)
    }

    // Fungsi Ganti Fragment (Show/Hide)
    private fun switchFragment(targetFragment: Fragment) {
        // The identity check skips a transaction that would hide and show the same fragment.
        if (activeFragment === targetFragment) return

        supportFragmentManager.beginTransaction()
            .hide(activeFragment)
            .show(targetFragment)
            .commit()

        // Updated immediately even though commit() applies later, so the next switch hides the
        // fragment just shown.
        activeFragment = targetFragment
    }

    private fun updateNotificationBadge(count: Int) {
        val badge = bottomNav.getOrCreateBadge(R.id.nav_notifikasi)
        // A count of zero or less hides the badge and clears it: for example, 3 shows "3" and 0
        // hides the badge.
        if (count > 0) {
            badge.isVisible = true
            badge.number = count
        } else {
            badge.isVisible = false
            badge.clearNumber()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the latest intent for code that reads it later.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // -1 stands for both a missing extra and a null intent, and any negative value leaves the
        // tab unchanged.
        val targetTab = intent?.getIntExtra("target_tab", -1) ?: -1
        if (targetTab >= 0) {
            // Maps the tab index to a menu item: for example, 2 selects nav_riwayat, and any index
            // above 3 falls back to home.
            val itemId = when (targetTab) {
                0 -> R.id.nav_home
                1 -> R.id.nav_transaksi
                2 -> R.id.nav_riwayat
                3 -> R.id.nav_notifikasi
                else -> R.id.nav_home
            }
            // Ini akan memicu listener di atas -> switchFragment() -> Update UI
            bottomNav.selectedItemId = itemId
        }
    }
}
