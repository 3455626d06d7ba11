/*
 * Base activity for the app's screens. It wraps the context through LocaleHelper and runs an
 * inactivity logout timer on the main looper. The timer restarts on every touch, and on resume
 * when a CIF is stored. It is cancelled on pause. When it fires after five minutes with a session
 * still present, it clears the session and reopens LoginActivity in a fresh task. Subclasses can
 * also bind the notification badge to the shared unread count.
 */
package com.example.GaberApp.activities

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.GaberApp.R
import com.example.GaberApp.helpers.LocaleHelper
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.google.android.material.bottomnavigation.BottomNavigationView

open class BaseActivity : AppCompatActivity() {

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes. This is the delay passed to postDelayed.
     */
    private val INACTIVITY_TIMEOUT = 5 * 60 * 1000L
    private val logoutHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel exactly the logout
     * posted earlier.
     */
    private val logoutRunnable = Runnable { performAutoLogout() }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onResume() {
        super.onResume()
        // The countdown starts only when getCif returns non-null, so screens shown before login do
        // not arm it on resume.
        if (SharedPrefHelper.getCif(this) != null) resetInactivityTimer()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling on pause stops a hidden screen from firing a logout; the next resumed screen
        // arms its own timer.
        stopInactivityTimer()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch restarts the countdown, even without a session, which is why
        // performAutoLogout rechecks the CIF itself.
        resetInactivityTimer()
        return super.dispatchTouchEvent(ev)
    }

    private fun resetInactivityTimer() {
        // Removing the old post first keeps at most one pending logout per activity.
        stopInactivityTimer()
        logoutHandler.postDelayed(logoutRunnable, INACTIVITY_TIMEOUT)
    }

    private fun stopInactivityTimer() {
        logoutHandler.removeCallbacks(logoutRunnable)
    }

    private fun performAutoLogout() {
        if (!isFinishing && SharedPrefHelper.getCif(this) != null) {
            SharedPrefHelper.clearLoginSession(this)
            Toast.makeText(this, "Sesi berakhir karena tidak ada aktivitas", Toast.LENGTH_LONG).show()
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
            // screens opened under the cleared session.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Setup badge di bottom navigation bar.
     *
     * syncNotifBadge() dipanggil setelah observer dipasang,
     * supaya badge langsung menampilkan nilai terbaru.
     */
    protected fun setupNotifBadge(bottomNav: BottomNavigationView) {
        val badge = bottomNav.getOrCreateBadge(R.id.nav_notifikasi)

        // Pasang observer
        MyFirebaseMessagingService.globalUnreadCount.observe(this) { count ->
            badge.isVisible = count > 0
            badge.number    = count
        }

        // Sinkronisasi langsung saat pertama dipasang — tidak tunggu observer
        syncNotifBadge(bottomNav)
    }

    /**
     * Menyamakan badge notifikasi dengan nilai unread terbaru.
     */
    protected fun syncNotifBadge(bottomNav: BottomNavigationView) {
        val badge         = bottomNav.getOrCreateBadge(R.id.nav_notifikasi)
        // A null LiveData value counts as zero, which hides the badge.
        val currentCount  = MyFirebaseMessagingService.globalUnreadCount.value ?: 0
        badge.isVisible   = currentCount > 0
        badge.number      = currentCount
    }
}
