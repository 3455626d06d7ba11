/*
 * Shows the signed-in customer's profile, filling labels from values kept by SharedPrefHelper, and
 * lets the user change their photo, username, email, bank account, password, language, fingerprint
 * login and notification permission. onCreate wires the views first and then fills them from
 * preferences; onResume refreshes the name/CIF header and the notification switch, because both
 * can change while the screen is in the background. Username, email and bank edits open only after
 * the server accepts the password through cekPassword, and are then stored only in local
 * preferences. Password changes and photo uploads go to ApiClient. The photo comes from the
 * gallery or from a camera file, is copied into a cache file and sent as multipart. Each started
 * call is stored in pendingCall so that onDestroy can cancel it.
 */
package com.example.GaberApp.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.LocaleHelper
import com.example.GaberApp.helpers.NotificationHelper
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.helpers.UserPhotoHelper
import com.example.GaberApp.models.ApiResponse
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProfilActivity : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tvNama: TextView
    private lateinit var tvNomorCif: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvKtp: TextView
    private lateinit var tvAlamatKtp: TextView
    private lateinit var tvHp: TextView
    private lateinit var tvGender: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvRekening: TextView
    private lateinit var tvNamaBank: TextView
    private lateinit var tvCurrentLanguage: TextView

    private lateinit var switchFingerprint: SwitchMaterial
    private lateinit var switchNotifikasi: SwitchMaterial
    /**
     * Not private, unlike the other views, so code holding a reference to this activity can reach
     * the photo view; narrowing its visibility can break such callers.
     */
    lateinit var ivPotoUser: ImageView
    private lateinit var btnChangePhoto: View

    private lateinit var layoutUsername: View
    private lateinit var layoutEmail: View
    private lateinit var layoutRekening: View
    private lateinit var layoutUbahPassword: View
    private lateinit var layoutUbahBahasa: View
    private lateinit var layoutNotifikasi: View
    private lateinit var btnLogout: MaterialButton

    /**
     * Read once in initViews, and empty when no CIF is stored. Password checks, password changes
     * and uploads all send this copy; refreshUserHeader reads its own fresh value and does not
     * update this field.
     */
    private var cif: String = ""
    /**
     * Set by createImageFile just before the camera opens, and read back in the camera result;
     * while it is null, a camera result is ignored.
     */
    private var currentPhotoPath: String? = null
    /** The request in flight, cancelled when the screen is destroyed so that no callback reaches its dialogs. */
    private var pendingCall: Call<*>? = null

    // Izin kamera
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) openCamera() else Toast.makeText(this, getString(R.string.peringatan_icon), Toast.LENGTH_SHORT).show()
    }

    // Galeri
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { uploadImage(it) } }

    // Kamera
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The capture intent carried EXTRA_OUTPUT, so the camera writes into the prepared file
            // and the result Intent carries no image; the stored path is the only way to find the
            // photo.
            currentPhotoPath?.let { path ->
                val file = File(path)
                // The file exists from createTempFile, so this check passes even if the camera
                // wrote nothing into it; RESULT_OK is the real signal that a photo was taken.
                if (file.exists()) uploadImage(Uri.fromFile(file))
            }
        }
    }

    /**
     * initViews must run first, because every later step reads the lateinit views; setupToolbar
     * assigns its own toolbar. The three launchers are property initializers because the Activity
     * Result API requires registration before the activity reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profil)
        initViews()
        setupToolbar()
        loadUserData()
        setupFingerprint()
        setupNotificationSettings()
        setupButtons()

        // Menampilkan versi aplikasi secara dinamis
        val tvVersion = findViewById<TextView>(R.id.appVersion)
        // getPackageInfo throws when the package cannot be found; the catch takes any exception
        // and shows a fixed version text instead.
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            tvVersion.text = "Versi ${pInfo.versionName}"
        } catch (e: Exception) {
            tvVersion.text = "Versi 1.0.0"
        }
    }

    /**
     * The user may grant or revoke notification permission in system settings, which
     * showDialogToSettings opens, so the switch is read again whenever the screen returns.
     */
    override fun onResume() {
        super.onResume()
        refreshUserHeader()
        updateNotificationSwitchState()
    }

    override fun onDestroy() {
        // pendingCall holds one reference, so only the call stored last is cancelled. The
        // callbacks treat a cancelled call as silent, so no toast appears after the screen is
        // gone.
        pendingCall?.cancel()
        super.onDestroy()
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Up navigation simply finishes this activity, returning to whatever screen started it.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun initViews() {
        tvNama = findViewById(R.id.tvNama)
        tvNomorCif = findViewById(R.id.tvNomorCif)
        tvEmail = findViewById(R.id.tvEmail)
        tvKtp = findViewById(R.id.tvKtp)
        tvAlamatKtp = findViewById(R.id.tvAlamat)
        tvHp = findViewById(R.id.tvHp)
        tvGender = findViewById(R.id.tvGender)
        tvUsername = findViewById(R.id.tvUsername)
        tvRekening = findViewById(R.id.tvRekening)
        tvNamaBank = findViewById(R.id.tvBank)
        ivPotoUser = findViewById(R.id.ivPotoUser)
        btnChangePhoto = findViewById(R.id.btnChangePhoto)
        tvCurrentLanguage = findViewById(R.id.tvCurrentLanguage)

        switchFingerprint = findViewById(R.id.switchFingerprint)
        switchNotifikasi = findViewById(R.id.switchNotifikasi)
        layoutUsername = findViewById(R.id.layoutUsername)
        layoutEmail = findViewById(R.id.layoutEmail)
        layoutRekening = findViewById(R.id.layoutRekening)
        layoutUbahPassword = findViewById(R.id.layoutUbahPassword)
        layoutUbahBahasa = findViewById(R.id.layoutUbahBahasa)
        layoutNotifikasi = findViewById(R.id.layoutNotifikasi)
        btnLogout = findViewById(R.id.btnLogout)

        // A missing CIF becomes an empty string, which is still sent to the server as is.
        cif = SharedPrefHelper.getCif(this) ?: ""

        val lang = LocaleHelper.getLanguage(this)
        // Any stored code other than "en", including an empty or unknown one, shows the Indonesian
        // label.
        tvCurrentLanguage.text = if (lang == "en") getString(R.string.profil_bahasa_inggris) else getString(R.string.profil_bahasa_indonesia)
    }

    /**
     * Runs in onResume after loadUserData, so it overwrites the header set there. With no stored
     * CIF, loadUserData writes "CIF: " and this then shows "CIF: -"; a missing name becomes
     * "Nasabah".
     */
    private fun refreshUserHeader() {
        val nama = SharedPrefHelper.getNama(this) ?: "Nasabah"
        // A local value that shadows the cif field; the field itself stays as initViews set it.
        val cif = SharedPrefHelper.getCif(this) ?: ""

        tvNama.text = nama
        tvNomorCif.text = if (cif.isNotEmpty()) "CIF: $cif" else "CIF: -"
    }

    /**
     * Called once from onCreate. Email, phone and account number are masked for display, while KTP
     * number and address are shown in full.
     */
    private fun loadUserData() {
        tvNama.text = SharedPrefHelper.getNama(this) ?: ""
        tvUsername.text = SharedPrefHelper.getUsername(this) ?: ""
        tvNomorCif.text = "CIF: ${SharedPrefHelper.getCif(this) ?: ""}"
        tvEmail.text = maskEmail(SharedPrefHelper.getEmail(this) ?: "")
        tvHp.text = maskPhone(SharedPrefHelper.getHp(this) ?: "")
        tvRekening.text = maskRekening(SharedPrefHelper.getRekening(this) ?: "")
        tvKtp.text = SharedPrefHelper.getKtp(this) ?: ""
        tvAlamatKtp.text = SharedPrefHelper.getAlamatKtp(this) ?: ""
        // Gender is upper-cased for display, and a missing value shows "-".
        tvGender.text = SharedPrefHelper.getGender(this)?.uppercase() ?: "-"
        tvNamaBank.text = SharedPrefHelper.getBank(this) ?: ""

        val fotoUrl = SharedPrefHelper.getFotoUserUrl(this)
        val gender = SharedPrefHelper.getGender(this)
        // Uses the stored photo URL and gender; the image itself is loaded by UserPhotoHelper.
        UserPhotoHelper.loadUserPhoto(ivPotoUser, fotoUrl, gender, false)
    }

    private fun maskEmail(email: String): String {
        if (email.isBlank() || !email.contains("@")) return email
        val parts = email.split("@")
        val name = parts[0]
        val domain = parts[1]
        return if (name.length <= 2) "${name.first()}***@$domain"
        else "${name.take(2)}****${name.takeLast(1)}@$domain"
    }

    private fun maskPhone(phone: String): String {
        // Keeps the first and last four digits, so "081234567890" becomes "0812****7890"; input
        // shorter than 8 characters is shown unchanged.
        return if (phone.length < 8) phone else "${phone.take(4)}****${phone.takeLast(4)}"
    }

    private fun maskRekening(rekening: String): String {
        // Keeps four leading and two trailing digits, so "1234567890" becomes "1234****90"; input
        // shorter than 6 characters is returned unchanged.
        return if (rekening.length < 6) rekening else "${rekening.take(4)}****${rekening.takeLast(2)}"
    }

    private fun setupFingerprint() {
        switchFingerprint.isChecked = SharedPrefHelper.isFingerprintEnabled(this)
        // A click listener is used rather than a checked-change listener, so setting isChecked
        // from code, here and in the biometric callbacks, does not start the flow again. When the
        // click handler runs, the switch already shows its new state.
        switchFingerprint.setOnClickListener {
            if (switchFingerprint.isChecked) {
                // The switch is already on at this point; it stays on only if authentication
                // succeeds, and an error turns it back off.
                showBiometricPromptToEnable()
            } else {
                SharedPrefHelper.setFingerprintEnabled(this, false)
                // Disabling both clears the flag and removes the stored fingerprint session, so
                // turning it on again saves a fresh snapshot.
                SharedPrefHelper.clearFingerprintSession(this)
                Toast.makeText(this, getString(R.string.profil_toast_fp_disabled), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupNotificationSettings() {
        // The switch only mirrors the permission state; tapping the row never flips it directly.
        updateNotificationSwitchState()
        layoutNotifikasi.setOnClickListener {
            if (NotificationHelper.hasNotificationPermission(this)) {
                showDialogToSettings("Notifikasi sudah aktif. Apakah Anda ingin membuka pengaturan notifikasi perangkat?")
            } else {
                // Android 13 (TIRAMISU) added a runtime notification permission that can be
                // requested; older versions have none, so the user is sent to settings instead. No
                // result is handled here; the switch catches up through onResume.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    NotificationHelper.requestNotificationPermission(this)
                } else {
                    showDialogToSettings("Izin notifikasi diperlukan untuk menerima informasi transaksi. Buka pengaturan?")
                }
            }
        }
    }

    private fun updateNotificationSwitchState() {
        switchNotifikasi.isChecked = NotificationHelper.hasNotificationPermission(this)
    }

    private fun showDialogToSettings(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Pengaturan Notifikasi")
            .setMessage(message)
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Builds a "package:<name>" URI so the settings page opens on this app's own
                // details.
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun showBiometricPromptToEnable() {
        // The main executor makes the callbacks run on the UI thread, which they need in order to
        // touch the switch and show toasts.
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor, object: BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // The flag is set before the session snapshot is saved, and the switch is set
                // again here because cancelled or failed flows may have changed it.
                SharedPrefHelper.setFingerprintEnabled(this@ProfilActivity, true)
                saveFingerprintSession()
                switchFingerprint.isChecked = true
                Toast.makeText(this@ProfilActivity, getString(R.string.profil_toast_fp_enabled), Toast.LENGTH_SHORT).show()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                switchFingerprint.isChecked = false
                // A user cancel stays silent. Pressing the Batal negative button reports
                // ERROR_NEGATIVE_BUTTON, which is not filtered here, so that path does show a
                // toast.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                    Toast.makeText(this@ProfilActivity, getString(R.string.profil_alert_fp_error, errString), Toast.LENGTH_SHORT).show()
                }
            }

            // Called for a biometric that was read but not matched; the prompt stays open for
            // another try, so the switch is left as it is.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(this@ProfilActivity, getString(R.string.profil_alert_fp_failed), Toast.LENGTH_SHORT).show()
            }
        })

        // Without device-credential fallback, build() requires negative button text and throws
        // without it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.profil_fp_prompt_title))
            .setSubtitle(getString(R.string.profil_fp_prompt_subtitle))
            .setNegativeButtonText(getString(R.string.batal))
            .build()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Copies the current login values into the fingerprint store. A null CIF, name or username
     * becomes an empty string, while gender, photo URL and SBG number are passed on as they are,
     * possibly null.
     */
    private fun saveFingerprintSession() {
        SharedPrefHelper.saveFingerprintLogin(
            this,
            SharedPrefHelper.getCif(this) ?: "",
            SharedPrefHelper.getNama(this) ?: "",
            SharedPrefHelper.getUsername(this) ?: "",
            SharedPrefHelper.getGender(this),
            SharedPrefHelper.getFotoUserUrl(this),
            SharedPrefHelper.getNomorSbg(this)
        )
    }

    private fun setupButtons() {
        // Username, email and bank edits open only after the server confirms the password.
        // Password change is not gated, because its own dialog asks for the old password.
        layoutUsername.setOnClickListener { showConfirmPasswordDialog { showEditUsernameDialog() } }
        layoutEmail.setOnClickListener { showConfirmPasswordDialog { showEditEmailDialog() } }
        layoutRekening.setOnClickListener { showConfirmPasswordDialog { showEditRekeningDialog() } }
        layoutUbahPassword.setOnClickListener { showUbahPasswordDialog() }
        layoutUbahBahasa.setOnClickListener { showLanguageDialog() }
        btnChangePhoto.setOnClickListener { showImagePickerDialog() }
        btnLogout.setOnClickListener {
            // CLEAR_TASK with NEW_TASK removes every activity in the task, including this one, so
            // Back cannot return to the profile after logout.
            SharedPrefHelper.clearLoginSession(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    private fun showLanguageDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_ubah_bahasa, null)
        val bDialog = Dialog(this)
        bDialog.setContentView(dialogView)

        bDialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            // The dialog spans 90% of the screen width; on a 1080 px wide screen that is 972 px.
            val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }

        val etCurrent = dialogView.findViewById<EditText>(R.id.etCurrentLanguage)
        val rbIndo = dialogView.findViewById<RadioButton>(R.id.rbIndonesian)
        val rbEng = dialogView.findViewById<RadioButton>(R.id.rbEnglish)
        val btnSave = dialogView.findViewById<Button>(R.id.btnSaveLanguage)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancelLanguage)

        val currentLang = LocaleHelper.getLanguage(this)
        etCurrent.setText(if (currentLang == "en") getString(R.string.profil_bahasa_inggris) else getString(R.string.profil_bahasa_indonesia))
        // Any language other than "en" preselects Indonesian, matching the label logic in
        // initViews.
        if (currentLang == "en") rbEng.isChecked = true else rbIndo.isChecked = true

        btnCancel.setOnClickListener { bDialog.dismiss() }
        btnSave.setOnClickListener {
            // Whenever English is not selected the code is "in", so the two radio buttons map onto
            // exactly two codes.
            val newLang = if (rbEng.isChecked) "en" else "in"
            if (newLang != currentLang) {
                LocaleHelper.setLocale(this, newLang)
                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TOP removes the activities above an existing MainActivity so it is created
                // again in the new language; this screen then finishes itself. Choosing the
                // current language only closes the dialog.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
            bDialog.dismiss()
        }
        bDialog.show()
    }

    private fun showImagePickerDialog() {
        // The positions in this array must match the branches below: 0 camera, 1 gallery, anything
        // else cancel.
        val options = arrayOf<CharSequence>(getString(R.string.profil_option_camera), getString(R.string.profil_option_gallery), getString(R.string.batal))
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.profil_photo_picker_title))
            setItems(options) { dialog, which ->
                when (which) {
                    0 -> checkCameraPermissionAndOpen()
                    1 -> galleryLauncher.launch("image/*")
                    else -> dialog.dismiss()
                }
            }
        }.show()
    }

    private fun checkCameraPermissionAndOpen() {
        when {
            // Opens the camera at once when permission is already held; otherwise the permission
            // launcher asks and opens the camera on a grant.
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> openCamera()
            else -> requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The target file must exist before the capture intent is sent. If creating it fails, a
        // toast is shown and the camera is not opened.
        val photoFile: File? = try { createImageFile() } catch (e: Exception) { Toast.makeText(this, getString(R.string.profil_error_camera_file), Toast.LENGTH_SHORT).show(); null }
        photoFile?.also {
            // The authority "<package>.fileprovider" must match a FileProvider declared in the
            // manifest, or getUriForFile throws.
            val photoURI = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", it)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            // Launching throws ActivityNotFoundException when no app handles image capture; that
            // case shows a toast.
            try { cameraLauncher.launch(takePictureIntent) } catch (e: Exception) { Toast.makeText(this, getString(R.string.profil_error_no_camera), Toast.LENGTH_SHORT).show() }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp only prefixes the name; createTempFile adds its own random part, so two
        // captures in the same second still get different files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // This is app-specific external storage, which needs no storage permission. If it is
        // unavailable, the value is null and createTempFile falls back to the system temporary
        // directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (storageDir != null && !storageDir.exists()) storageDir.mkdirs()
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply { currentPhotoPath = absolutePath }
    }

    /**
     * Gallery results are content URIs and camera results are file URIs; both go through
     * contentResolver.openInputStream, which accepts both schemes.
     */
    private fun uploadImage(uri: Uri) {
        val file = getFileFromUri(uri) ?: run {
            Toast.makeText(this, getString(R.string.error_process_file, uri.toString()), Toast.LENGTH_SHORT).show()
            return
        }
        val loadingDialog = Dialog(this).apply {
            setContentView(ProgressBar(this@ProfilActivity))
            window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            // The progress dialog cannot be dismissed by the user; it is passed to
            // UploadImageCallback together with this activity.
            setCancelable(false)
            show()
        }
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        // The multipart field name "foto_user" and the plain-text CIF part form the request sent
        // by uploadFotoUser.
        val body = MultipartBody.Part.createFormData("foto_user", file.name, requestFile)
        val cifPart = cif.toRequestBody("text/plain".toMediaTypeOrNull())

        ApiClient.apiService.uploadFotoUser(cifPart, body).also { pendingCall = it }.enqueue(UploadImageCallback(loadingDialog, this))
    }

    /**
     * Copies the source into one fixed cache file name, so each call overwrites the previous copy.
     * Returns null when opening or copying throws.
     */
    private fun getFileFromUri(uri: Uri): File? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val tempFile = File(cacheDir, "temp_profile_image.jpg")
            val outputStream = FileOutputStream(tempFile)
            inputStream?.use { input -> outputStream.use { output -> input.copyTo(output) } }
            tempFile
        } catch (e: Exception) { null }
    }

    private fun showConfirmPasswordDialog(onConfirmed: () -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_konfirmasi_password, null)
        val dialog = Dialog(this)
        dialog.setContentView(dialogView)

        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }

        val etPass = dialogView.findViewById<EditText>(R.id.etPasswordConfirm)
        dialogView.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // The confirmation password is trimmed, while showUbahPasswordDialog sends passwords
            // exactly as typed.
            val password = etPass.text.toString().trim()
            if (password.isEmpty()) {
                etPass.error = getString(R.string.profil_hint_password_confirm)
                return@setOnClickListener
            }
            ApiClient.apiService.cekPassword(cif, password)
                .also { pendingCall = it }.enqueue(object : Callback<ApiResponse> {
                    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                        // A 2xx status alone is not enough; the body must also report success. The
                        // dialog is dismissed before onConfirmed, so the next dialog opens only
                        // after this one has closed.
                        if (response.isSuccessful && response.body()?.success == true) {
                            dialog.dismiss()
                            onConfirmed()
                        } else {
                            // Shows the server message if there is one, otherwise the HTTP code,
                            // for example "401", as the field error; the dialog stays open for
                            // another attempt.
                            etPass.error = response.body()?.message ?: response.code().toString()
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                        // A call cancelled by onDestroy also ends in onFailure; returning early
                        // avoids a toast on a screen that is going away.
                        if (call.isCanceled) return
                        Toast.makeText(this@ProfilActivity, t.message ?: t.toString(), Toast.LENGTH_SHORT).show()
                    }
                })
        }
        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showEditUsernameDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_ubah_username, null)
        val dialog = Dialog(this)
        dialog.setContentView(dialogView)

        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }

        val etOld = dialogView.findViewById<EditText>(R.id.etOldUsername)
        val etNew = dialogView.findViewById<EditText>(R.id.etNewUsername)
        // The current username is prefilled as the old value, and a null preference leaves the
        // field empty.
        etOld.setText(SharedPrefHelper.getUsername(this))

        dialogView.findViewById<Button>(R.id.btnSaveUsername).setOnClickListener {
            val newUsername = etNew.text.toString().trim()
            if (newUsername.isEmpty()) {
                etNew.error = getString(R.string.profil_hint_new_username)
                return@setOnClickListener
            }
            // The new username is only written to local preferences and the label; no request is
            // sent to the server from this method.
            SharedPrefHelper.saveUsername(this, newUsername)
            tvUsername.text = newUsername
            dialog.dismiss()
            Toast.makeText(this, getString(R.string.profil_toast_username_success), Toast.LENGTH_SHORT).show()
        }
        dialogView.findViewById<Button>(R.id.btnCancelUsername).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showEditEmailDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_ubah_email, null)
        val dialog = Dialog(this)
        dialog.setContentView(dialogView)

        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }

        val etOld = dialogView.findViewById<EditText>(R.id.etOldEmail)
        val etNew = dialogView.findViewById<EditText>(R.id.etNewEmail)
        etOld.setText(SharedPrefHelper.getEmail(this))

        dialogView.findViewById<Button>(R.id.btnSave).setOnClickListener {
            val newEmail = etNew.text.toString().trim()
            if (newEmail.isEmpty()) {
                etNew.error = getString(R.string.profil_hint_new_email)
                return@setOnClickListener
            }
            // Stored locally only, and the label is masked with the same rule used in
            // loadUserData.
            SharedPrefHelper.saveEmail(this, newEmail)
            tvEmail.text = maskEmail(newEmail)
            dialog.dismiss()
            Toast.makeText(this, getString(R.string.profil_toast_email_success), Toast.LENGTH_SHORT).show()
        }
        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showEditRekeningDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_ubah_rekening, null)
        val dialog = Dialog(this)
        dialog.setContentView(dialogView)

        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }

        val etNewBank = dialogView.findViewById<EditText>(R.id.etNewBank)
        val etNewRek = dialogView.findViewById<EditText>(R.id.etNewRekening)
        val etOldBank = dialogView.findViewById<EditText>(R.id.etOldBank)
        val etOldRek = dialogView.findViewById<EditText>(R.id.etOldRekening)

        etOldBank.setText(SharedPrefHelper.getBank(this))
        etOldRek.setText(SharedPrefHelper.getRekening(this))

        dialogView.findViewById<Button>(R.id.btnSaveRekening).setOnClickListener {
            val bank = etNewBank.text.toString().trim()
            val rek = etNewRek.text.toString().trim()
            // Both bank name and account number are required; if either is blank, nothing is
            // saved.
            if (bank.isEmpty() || rek.isEmpty()) {
                Toast.makeText(this, getString(R.string.profil_alert_fill_all), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            SharedPrefHelper.saveBank(this, bank)
            SharedPrefHelper.saveRekening(this, rek)
            tvNamaBank.text = bank
            // The account label is masked the same way as on first load, so a number shorter than
            // 6 characters appears in full.
            tvRekening.text = maskRekening(rek)
            dialog.dismiss()
            Toast.makeText(this, getString(R.string.profil_toast_bank_success), Toast.LENGTH_SHORT).show()
        }
        dialogView.findViewById<Button>(R.id.btnCancelRekening).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showUbahPasswordDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_ubah_password, null)
        val dialog = Dialog(this)
        dialog.setContentView(dialogView)

        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }

        val etOld = dialogView.findViewById<EditText>(R.id.etOldPassword)
        val etNew = dialogView.findViewById<EditText>(R.id.etNewPassword)

        dialogView.findViewById<Button>(R.id.btnSavePassword).setOnClickListener {
            // Passwords are not trimmed here, so leading or trailing spaces are sent to
            // ubahPassword.
            val oldPassword = etOld.text.toString()
            val newPassword = etNew.text.toString()
            if (oldPassword.isEmpty()) {
                etOld.error = getString(R.string.hint_password_lama)
                return@setOnClickListener
            }
            if (newPassword.isEmpty()) {
                etNew.error = getString(R.string.hint_password_baru)
                return@setOnClickListener
            }
            ApiClient.apiService.ubahPassword(cif, oldPassword, newPassword)
                .also { pendingCall = it }.enqueue(object : Callback<ApiResponse> {
                    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                        // On success the dialog closes; on any failure it stays open, with the
                        // server message or HTTP code shown as a toast.
                        if (response.isSuccessful && response.body()?.success == true) {
                            Toast.makeText(this@ProfilActivity, getString(R.string.profil_toast_password_success), Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        } else {
                            Toast.makeText(this@ProfilActivity, response.body()?.message ?: response.code().toString(), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                        // Cancelled calls from onDestroy are ignored, so no toast appears after
                        // the screen is gone.
                        if (call.isCanceled) return
                        Toast.makeText(this@ProfilActivity, t.message ?: t.toString(), Toast.LENGTH_SHORT).show()
                    }
                })
        }
        dialogView.findViewById<Button>(R.id.btnCancelPassword).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
