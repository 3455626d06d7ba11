package com.example.GaberApp.helpers

import android.content.Context
import android.widget.ImageView
import com.example.GaberApp.models.Nasabah

/**
 * The login session, and apart from it the fingerprint flag and the fingerprint session, which a
 * logout keeps so that fingerprint log in can restore them.
 */
object SharedPrefHelper {

    private const val PREFS = "gaber_session"
    private const val FP_PREFS = "gaber_fingerprint"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun fpPrefs(context: Context) = context.getSharedPreferences(FP_PREFS, Context.MODE_PRIVATE)
    private fun get(context: Context, key: String): String? = prefs(context).getString(key, null)
    private fun save(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()

    fun saveLoginSession(context: Context, nasabah: Nasabah) {
        prefs(context).edit()
            .putString("role", nasabah.role)
            .putString("nama", nasabah.nama)
            .putString("cif", nasabah.cif)
            .putString("username", nasabah.username)
            .putString("email", nasabah.email)
            .putString("hp", nasabah.hp)
            .putString("rekening", nasabah.rekening)
            .putString("ktp", nasabah.ktp)
            .putString("alamat_ktp", nasabah.alamat_ktp)
            .putString("gender", nasabah.gender)
            .putString("bank", nasabah.bank)
            .putString("foto_user", nasabah.foto_user)
            .putString("nomor_sbg", nasabah.nomor_sbg)
            .apply()
    }

    fun clearLoginSession(context: Context) = prefs(context).edit().clear().apply()

    fun getRole(context: Context) = get(context, "role")
    fun getNama(context: Context) = get(context, "nama")
    fun getCif(context: Context) = get(context, "cif")
    fun getUsername(context: Context) = get(context, "username")
    fun getEmail(context: Context) = get(context, "email")
    fun getHp(context: Context) = get(context, "hp")
    fun getRekening(context: Context) = get(context, "rekening")
    fun getKtp(context: Context) = get(context, "ktp")
    fun getAlamatKtp(context: Context) = get(context, "alamat_ktp")
    fun getGender(context: Context) = get(context, "gender")
    fun getBank(context: Context) = get(context, "bank")
    fun getFotoUserUrl(context: Context) = get(context, "foto_user")
    fun getNomorSbg(context: Context) = get(context, "nomor_sbg")

    fun saveUsername(context: Context, value: String) = save(context, "username", value)
    fun saveEmail(context: Context, value: String) = save(context, "email", value)
    fun saveBank(context: Context, value: String) = save(context, "bank", value)
    fun saveRekening(context: Context, value: String) = save(context, "rekening", value)
    fun saveFotoUserUrl(context: Context, value: String) = save(context, "foto_user", value)

    fun loadDashboardPhoto(imageView: ImageView, forceUpdate: Boolean) {
        val context = imageView.context
        UserPhotoHelper.loadUserPhoto(imageView, getFotoUserUrl(context), getGender(context), forceUpdate)
    }

    fun isFingerprintEnabled(context: Context) = fpPrefs(context).getBoolean("enabled", false)
    fun setFingerprintEnabled(context: Context, enabled: Boolean) = fpPrefs(context).edit().putBoolean("enabled", enabled).apply()

    fun saveFingerprintLogin(context: Context, cif: String, nama: String, username: String, gender: String?, fotoUrl: String?, nomorSbg: String?) {
        fpPrefs(context).edit()
            .putString("cif", cif).putString("nama", nama).putString("username", username)
            .putString("gender", gender).putString("foto_user", fotoUrl).putString("nomor_sbg", nomorSbg)
            .apply()
    }

    fun hasFingerprintSession(context: Context) = !fpPrefs(context).getString("cif", null).isNullOrEmpty()

    fun clearFingerprintSession(context: Context) {
        val enabled = isFingerprintEnabled(context)
        fpPrefs(context).edit().clear().putBoolean("enabled", enabled).apply()
    }

    /** Puts the stored fingerprint session back as the login session of a nasabah. */
    fun restoreFingerprintSession(context: Context) {
        val fp = fpPrefs(context)
        prefs(context).edit()
            .putString("role", "nasabah")
            .putString("cif", fp.getString("cif", null))
            .putString("nama", fp.getString("nama", null))
            .putString("username", fp.getString("username", null))
            .putString("gender", fp.getString("gender", null))
            .putString("foto_user", fp.getString("foto_user", null))
            .putString("nomor_sbg", fp.getString("nomor_sbg", null))
            .apply()
    }
}
