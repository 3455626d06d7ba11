/*
 * Handles the result of a profile photo upload started from ProfilActivity. A response first
 * dismisses the dialog. On success, the new URL is saved to preferences, posted to
 * MyFirebaseMessagingService.globalUserPhotoUrl and loaded into the profile image. Otherwise, a
 * toast shows the server message or the HTTP code.
 */
package com.example.GaberApp.activities

import android.app.Dialog
import android.widget.Toast
import com.example.GaberApp.R
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.helpers.UserPhotoHelper
import com.example.GaberApp.models.UploadFotoResponse
import com.example.GaberApp.services.MyFirebaseMessagingService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Menyimpan URL foto baru dan memuatnya ulang di profil. */
class UploadImageCallback(
    private val dialog: Dialog,
    private val activity: ProfilActivity
) : Callback<UploadFotoResponse> {

    override fun onResponse(call: Call<UploadFotoResponse>, response: Response<UploadFotoResponse>) {
        dialog.dismiss()
        val body = response.body()
        val fotoUrl = body?.foto_url
        // An empty or missing photo URL counts as failure even when success is true.
        if (response.isSuccessful && body?.success == true && !fotoUrl.isNullOrEmpty()) {
            SharedPrefHelper.saveFotoUserUrl(activity, fotoUrl)
            // postValue can be called from any thread; observers of this LiveData elsewhere
            // receive the new URL on the main thread.
            MyFirebaseMessagingService.globalUserPhotoUrl.postValue(fotoUrl)
            UserPhotoHelper.loadUserPhoto(activity.ivPotoUser, fotoUrl, SharedPrefHelper.getGender(activity), true)
            Toast.makeText(activity, activity.getString(R.string.profil_toast_photo_success), Toast.LENGTH_SHORT).show()
        } else {
            // Without a body message, the HTTP status code is shown instead, e.g. "500".
            val message = body?.message ?: response.code().toString()
            Toast.makeText(activity, activity.getString(R.string.profil_toast_photo_failed, message), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<UploadFotoResponse>, t: Throwable) {
        if (call.isCanceled) return // the profile screen was destroyed and cancelled the upload
        dialog.dismiss()
        Toast.makeText(activity, activity.getString(R.string.profil_toast_photo_failed, t.message), Toast.LENGTH_SHORT).show()
    }
}
