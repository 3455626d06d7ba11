/*
 * Asks the server for the latest version on an IO coroutine and compares its version code with the
 * build code hard-coded below. When the server's code is higher, it switches to the main thread
 * and shows a non-cancelable custom dialog whose only action opens the download URL. Otherwise, or
 * on any exception, it runs the optional onNoUpdate callback on the main thread.
 */
package com.example.GaberApp.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UpdateChecker {

    fun checkUpdate(context: Context, onNoUpdate: (() -> Unit)? = null) {
        // Version code of this build
        val currentVersion = 1788250409

        // A fresh scope is made on each call and is not tied to any lifecycle, so the request
        // keeps running after the calling screen closes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = ApiClient.apiService.getLatestVersion()
                // Only a strictly higher code triggers the dialog: server 1788250410 against
                // 1788250409 shows it, while an equal code goes to onNoUpdate.
                if (response.versionCode > currentVersion) {
                    // Inflating views and showing the dialog must happen on the main thread, so
                    // the work moves off IO here.
                    withContext(Dispatchers.Main) {
                        // Inflate layout dialog_update_modern
                        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update_modern, null)

                        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                        val btnUpdate = dialogView.findViewById<Button>(R.id.btnUpdate)
                        val btnLater = dialogView.findViewById<Button>(R.id.btnLater)

                        // Mode Wajib Update → hilangkan tombol "Nanti"
                        btnLater.visibility = View.GONE

                        // Ganti teks untuk mode wajib update
                        tvTitle.text = "Update Wajib Tersedia \uD83D\uDE80"
                        tvMessage.text = "Versi terbaru ${response.latestVersion} sudah tersedia.\n" +
                                "Untuk tetap menggunakan aplikasi, Anda harus melakukan update ke versi terbaru."

                        // Build dialog
                        val dialog = MaterialAlertDialogBuilder(context)
                            .setView(dialogView)   // pakai layout custom
                            .setCancelable(false)  // Tidak bisa ditutup sembarang
                            .create()

                        // The transparent window background lets the custom layout's own
                        // background show instead of the default dialog frame.
                        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation

                        // Hanya tombol update
                        btnUpdate.setOnClickListener {
                            // The dialog is not dismissed here, so it is still showing when the
                            // user comes back from the download page.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.downloadUrl))
                            context.startActivity(intent)
                        }

                        // The context must be an Activity. A failed cast is caught below and ends
                        // in onNoUpdate, and a finishing Activity simply gets no dialog.
                        if (!(context as Activity).isFinishing) {
                            dialog.show()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onNoUpdate?.invoke()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Network and parsing errors reach the same callback as an up-to-date result, so
                // the caller cannot tell the two apart.
                withContext(Dispatchers.Main) {
                    onNoUpdate?.invoke()
                }
            }
        }
    }
}
