/*
 * Retrofit callback for the forgot-password request. Every outcome first re-enables the send
 * button and resets its label, then shows a toast. Only a 2xx response whose body has success true
 * closes the screen.
 */
package com.example.GaberApp.activities

import android.app.Activity
import android.widget.Button
import android.widget.Toast
import com.example.GaberApp.R
import com.example.GaberApp.models.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Mengembalikan tombol kirim, menampilkan pesan server, dan menutup layar bila berhasil. */
class ForgotPasswordCallback(
    private val button: Button,
    private val activity: Activity
) : Callback<ApiResponse> {

    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        restoreButton()
        val body = response.body()
        // Retrofit returns a null body for non-2xx responses. Those fall to the else branch and
        // show the default failure text.
        if (response.isSuccessful && body?.success == true) {
            Toast.makeText(activity, body.message ?: activity.getString(R.string.forgot_msg_success_default), Toast.LENGTH_LONG).show()
            activity.finish()
        } else {
            Toast.makeText(activity, body?.message ?: activity.getString(R.string.forgot_msg_failed_default), Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        restoreButton()
        Toast.makeText(activity, activity.getString(R.string.transaksi_error_network, t.message), Toast.LENGTH_SHORT).show()
    }

    private fun restoreButton() {
        button.isEnabled = true
        button.text = activity.getString(R.string.forgot_btn_send)
    }
}
