/*
 * Shows an animated logo and a version label, then decides where the app goes. A rooted device
 * gets a dialog whose only button closes the app, and nothing else runs. Otherwise the update
 * check runs first, and its callback checks the stored session. A complete customer session
 * refreshes the push token and opens MainActivity as a new task. Anything else opens
 * LoginActivity.
 */
package com.example.GaberApp.activities

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.GaberApp.R
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.helpers.UpdateChecker
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // Both views are looked up as nullable, so a layout without them skips the animation or
        // the label instead of crashing.
        val logo = findViewById<ImageView?>(R.id.logoAplikasi)
        val versiText = findViewById<TextView?>(R.id.appVersion)

        // Tampilkan versi aplikasi
        versiText?.text = "Versi 1.1-20260901 (1788250409)"

        if (logo != null) {
            // Converts 60 dp to pixels. On a screen with density 3.0 this is 180 px.
            val slideOffsetPx = resources.displayMetrics.density * 60
            logo.visibility = android.view.View.VISIBLE
            logo.alpha = 0f
            logo.translationY = slideOffsetPx

            // Posting delays the animation until the view is attached and laid out.
            logo.post {
                val fadeIn = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f)
                    .setDuration(1000)

                val moveUp = ObjectAnimator.ofFloat(logo, "translationY", slideOffsetPx, 0f).apply {
                    duration = 1000
                    interpolator = DecelerateInterpolator()
                }

                // The scale runs for 800 ms, so it settles before the 1000 ms fade and slide end.
                val scaleX = ObjectAnimator.ofFloat(logo, "scaleX", 0.94f, 1f).setDuration(800)
                val scaleY = ObjectAnimator.ofFloat(logo, "scaleY", 0.94f, 1f).setDuration(800)

                val set = AnimatorSet()
                set.playTogether(fadeIn, moveUp, scaleX, scaleY)
                set.start()
            }
        }

        // Cek apakah perangkat di-root
        if (isDeviceRooted()) {
            // Returning here skips the update check, so navigation never happens. The dialog below
            // cannot be dismissed, leaving exit as the only way out.
            showRootWarning()
            return // Hentikan proses, tidak perlu cek update atau session
        }

        // Lakukan Cek Update dulu (Wajib)
        UpdateChecker.checkUpdate(this) {
            // Navigation happens only through this callback, so when and whether it fires is up to
            // UpdateChecker.
            checkSessionAndNavigate()
        }
    }

    private fun isDeviceRooted(): Boolean {
        // Mengecek tag build yang berisi "test-keys"
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true
        }

        // Mengecek keberadaan file biner 'su' (Super User) di lokasi umum
        try {
            val paths = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            )

            // Any single existing path counts as rooted. A lookup that throws is swallowed, and
            // the method then returns false.
            for (path in paths) {
                if (File(path).exists()) return true
            }
        } catch (e: Exception) {
        }

        return false
    }

    private fun showRootWarning() {
        // The dialog cannot be cancelled, and its one button calls finishAffinity, which closes
        // every activity in this task.
        MaterialAlertDialogBuilder(this)
            .setTitle("Keamanan Perangkat")
            .setMessage("Maaf, aplikasi GaBer Digital tidak dapat berjalan pada perangkat yang telah di-root demi alasan keamanan data perbankan Anda.")
            .setCancelable(false)
            .setPositiveButton("Keluar") { _, _ ->
                finishAffinity() // Menutup semua activity aplikasi
            }
            .show()
    }

    private fun checkSessionAndNavigate() {
        val role = SharedPrefHelper.getRole(this)
        val nama = SharedPrefHelper.getNama(this)
        val cif = SharedPrefHelper.getCif(this)

        // A session counts as complete only when the role is "nasabah" and both the name and the
        // CIF are non-empty. Otherwise the user goes to login.
        if (role == "nasabah" && !nama.isNullOrEmpty() && !cif.isNullOrEmpty()) {

            // Sesi nasabah lengkap, perbarui token ke server
            MyFirebaseMessagingService.updateTokenToServer(this)

            val intent = Intent(this, MainActivity::class.java)
            // Clearing the task removes the splash from the back stack, so Back cannot return
            // here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // Also runs on the login path, so the splash is not left on the back stack either way.
        finish()
    }
}
