/*
 * Robolectric tests of the account flows. Each test drives real activities against the local
 * server that AppTest starts, then checks the screen and the server's debug endpoints. Taps are
 * made with performClick and replies arrive through waitFor or settle. Started screens are read
 * with nextStarted and are not launched. Dialog texts are read by view id from the latest dialog
 * shown, so each check sees only the most recent dialog.
 */
package com.example.GaberApp

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.os.SystemClock
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.GaberApp.activities.ForgotPasswordActivity
import com.example.GaberApp.activities.LegalDocumentActivity
import com.example.GaberApp.activities.LoginActivity
import com.example.GaberApp.activities.MainActivity
import com.example.GaberApp.activities.ProfilActivity
import com.example.GaberApp.activities.RegisterActivity
import com.example.GaberApp.activities.SplashActivity
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Start, log in, register, forgot password, auto logout and the push messages. */
class AccountTest : AppTest() {

    /**
     * Null-safe, so it can be called before any dialog exists; waitFor keeps polling it until it
     * matches.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    private fun type(activity: android.app.Activity, id: Int, text: String) =
        activity.findViewById<EditText>(id).setText(text)

    @Test
    fun startWithSessionOpensMainAndSendsTheNewToken() {
        // A token arrives before any session exists, so it is stored but not sent, because
        // updateTokenToServer needs a CIF.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-baru")
        settle()
        // debug_tokens.php shows what the server holds. The token must be absent here and must
        // appear under CIF001 only after the splash runs with a session.
        assertFalse(get("debug_tokens.php").contains("token-baru"))
        loginAs()
        val splash = launch<SplashActivity>()
        var next: Intent? = null
        // The condition also captures the intent, so the route is read only once; calling
        // nextStarted again would give the following intent or null.
        waitFor("the route") { next = nextStarted(splash); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        waitFor("the token at the server") { JSONObject(get("debug_tokens.php")).optString("CIF001") == "token-baru" }
    }

    @Test
    fun newerVersionShowsTheMandatoryUpdateDialogAndStops() {
        // Only the version code in the server's data is changed, and the dialog check that follows
        // requires the splash to treat it as requiring the mandatory update.
        restartServer { it.getJSONObject("versi").put("versionCode", 1788250410) }
        val splash = launch<SplashActivity>()
        waitFor("the update dialog") { dialogText(R.id.tvTitle)?.startsWith("Update Wajib") == true }
        val dialog = ShadowDialog.getLatestDialog()
        // A mandatory update has no Later button and cannot be cancelled.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnLater).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        // Even after settling, the splash must not route anywhere, so the dialog blocks startup.
        settle()
        assertNull(nextStarted(splash))
        dialog.findViewById<Button>(R.id.btnUpdate).performClick()
        // The update button opens the server's downloadUrl as the intent data.
        assertEquals("https://download.example/app/app-release-1.1.apk", nextStarted(splash)!!.data.toString())
    }

    @Test
    fun loginSavesTheSessionAndOpensMain() {
        val login = launch<LoginActivity>()
        type(login, R.id.etUsername, "budi")
        type(login, R.id.etPassword, "rahasia123")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        var next: Intent? = null
        waitFor("main") { next = nextStarted(login); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The session stores the CIF and role from the Nasabah in the login reply.
        assertEquals("CIF001", SharedPrefHelper.getCif(context))
        assertEquals("nasabah", SharedPrefHelper.getRole(context))
    }

    @Test
    fun loginRefusesEmptyFieldsAndAWrongPassword() {
        val login = launch<LoginActivity>()
        // Empty fields are refused locally with a toast, before any request is made.
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.login_alert_fields_empty), lastToast())
        type(login, R.id.etUsername, "budi")
        type(login, R.id.etPassword, "salah")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // The wrong-password message comes from the server, so the test waits for it; no session
        // is stored and no screen is started.
        waitFor("the refusal") { lastToast() == "Username atau password salah" }
        assertNull(SharedPrefHelper.getCif(context))
        assertNull(nextStarted(login))
        // Each link's started intent is consumed right after its click, so the two checks never
        // see each other's intent.
        login.findViewById<View>(R.id.tvRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, nextStarted(login)!!.component!!.className)
        login.findViewById<View>(R.id.tvForgotPassword).performClick()
        assertEquals(ForgotPasswordActivity::class.java.name, nextStarted(login)!!.component!!.className)
    }

    @Test
    fun logoutKeepsTheFingerprintLoginWhichRestoresTheSession() {
        loginAs()
        SharedPrefHelper.setFingerprintEnabled(context, true)
        // The fingerprint login data is stored apart from the session, and the assertions that
        // follow require logout to clear the CIF but keep this data.
        SharedPrefHelper.saveFingerprintLogin(context, "CIF001", "Budi Santoso", "budi", "pria", null, null)
        val profil = launch<ProfilActivity>()
        profil.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(SharedPrefHelper.getCif(context))

        val login = launch<LoginActivity>()
        val button = login.findViewById<View>(R.id.btnFingerprint)
        assertEquals(View.VISIBLE, button.visibility)
        // The biometric manager is set to report that it can authenticate before the tap; the
        // current prompt session is then completed successfully.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        button.performClick()
        settle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
        assertEquals(MainActivity::class.java.name, nextStarted(login)!!.component!!.className)
        assertEquals("CIF001", SharedPrefHelper.getCif(context))
    }

    /**
     * Fills in the form and taps register. An empty username also empties the email and password,
     * and tick sets both agreement boxes. By default each call builds a fresh set-up activity, so
     * a test can pass its own controller and destroy it.
     */
    private fun register(username: String, cif: String, tick: Boolean,
                         screen: ActivityController<RegisterActivity> = Robolectric.buildActivity(RegisterActivity::class.java).setup()): RegisterActivity {
        val activity = screen.get()
        type(activity, R.id.etUsername, username)
        type(activity, R.id.etNomorCif, cif)
        type(activity, R.id.etEmail, if (username.isEmpty()) "" else "$username@contoh.example")
        type(activity, R.id.etPassword, if (username.isEmpty()) "" else "sandi123")
        activity.findViewById<CheckBox>(R.id.checkboxSyarat).isChecked = tick
        activity.findViewById<CheckBox>(R.id.checkboxPrivasi).isChecked = tick
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        return activity
    }

    @Test
    fun registerAddsAnAccountThatCanLogIn() {
        val activity = register("agus", "CIF002", tick = true)
        waitFor("the success dialog") { dialogText(androidx.appcompat.R.id.alertTitle) == activity.getString(R.string.reg_alert_title_success) }
        // The new account is checked at the server by logging in with it; the raw text is matched,
        // so the spacing of the JSON matters.
        assertTrue(post("login_nasabah.php", "username=agus&password=sandi123").contains("\"success\": true"))
    }

    @Test
    fun registerChecksAgreementThenFieldsThenTheServer() {
        // The order of checks: unticked boxes are refused before empty fields, and both local
        // checks come before the server refuses an unknown CIF or a taken username.
        val activity = register("", "", tick = false)
        assertEquals(activity.getString(R.string.reg_alert_title_agreement), dialogText(androidx.appcompat.R.id.alertTitle))
        register("", "", tick = true)
        assertEquals(activity.getString(R.string.reg_alert_title_incomplete), dialogText(androidx.appcompat.R.id.alertTitle))
        register("baru", "CIF999", tick = true)
        waitFor("the refusal") { dialogText(android.R.id.message) == "Nomor CIF tidak terdaftar" }
        register("budi", "CIF002", tick = true)
        waitFor("the refusal") { dialogText(android.R.id.message) == "Username sudah digunakan" }
        assertEquals(activity.getString(R.string.reg_alert_title_failed), dialogText(androidx.appcompat.R.id.alertTitle))
        // the screen rotated or left before the answer: no dialog is shown on the destroyed one
        ShadowDialog.reset()
        val screen = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        register("budi", "CIF002", tick = true, screen)
        // Destroying the screen before the reply arrives must leave no dialog; dialogs were reset
        // first so an older one cannot match.
        screen.destroy()
        settle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun registerLinksOpenTheAgreements() {
        val activity = launch<RegisterActivity>()
        val text = activity.findViewById<CheckBox>(R.id.checkboxSyarat).text as android.text.Spanned
        // single() also asserts that the agreement box text holds exactly one link.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(activity.findViewById(R.id.checkboxSyarat))
        val next = nextStarted(activity)!!
        assertEquals(LegalDocumentActivity::class.java.name, next.component!!.className)
        assertEquals("https://company.example/dokumen/syarat_ketentuan.php", next.getStringExtra("url"))
    }

    @Test
    fun forgotPasswordSendsAKnownEmailAndChecksTheAddress() {
        val activity = launch<ForgotPasswordActivity>()
        val button = activity.findViewById<Button>(R.id.btnKirim)
        type(activity, R.id.etEmail, "bukan-email")
        button.performClick()
        assertEquals(activity.getString(R.string.forgot_alert_email_invalid), lastToast())
        type(activity, R.id.etEmail, "tidak@contoh.example")
        button.performClick()
        // The button is disabled while the request runs and is enabled again after a refusal.
        assertFalse(button.isEnabled)
        waitFor("the refusal") { lastToast() == "Email tidak terdaftar" }
        assertTrue(button.isEnabled)
        assertFalse(activity.isFinishing)
        type(activity, R.id.etEmail, "budi@contoh.example")
        button.performClick()
        // A known address closes the screen.
        waitFor("the screen to close") { activity.isFinishing }
    }

    @Test
    fun fiveIdleMinutesLogOutButATouchRestartsTheCount() {
        loginAs()
        val main = launch<MainActivity>()
        val looper = shadowOf(Looper.getMainLooper())
        // idleFor advances the main looper's clock. Four minutes, a touch, then four more keeps
        // the session, because the touch restarted the count. One more minute makes five since the
        // touch and logs out.
        looper.idleFor(Duration.ofMinutes(4))
        val now = SystemClock.uptimeMillis()
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        looper.idleFor(Duration.ofMinutes(4))
        assertEquals("CIF001", SharedPrefHelper.getCif(context))
        looper.idleFor(Duration.ofMinutes(1))
        assertNull(SharedPrefHelper.getCif(context))
        // Every started intent is drained and searched, so the check holds whatever else was
        // started alongside the login screen.
        val started = generateSequence { nextStarted(main) }.toList()
        assertTrue(started.any { it.component?.className == LoginActivity::class.java.name })
        assertTrue(main.isFinishing)
    }

    @Test
    fun aPushMessageShowsANotificationAndRaisesTheBadge() {
        // The notification permission is granted so the notification can be posted and then found.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        loginAs()
        val main = launch<MainActivity>()
        val badge = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).getOrCreateBadge(R.id.nav_notifikasi)
        // The seed data gives two unread notifications, and the message must raise the badge to 3
        // through globalUnreadCount.
        waitFor("the unread count") { badge.number == 2 }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("gaber@push").addData("title", "Pembayaran diterima").addData("body", "Tebus 1101260001 diverifikasi").build())
        waitFor("the badge") { badge.number == 3 }
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Pembayaran diterima", notification.extras.getString(android.app.Notification.EXTRA_TITLE))
        // Tapping the notification asks for tab 3.
        assertEquals(3, shadowOf(notification.contentIntent).savedIntent.getIntExtra("target_tab", -1))
    }
}
