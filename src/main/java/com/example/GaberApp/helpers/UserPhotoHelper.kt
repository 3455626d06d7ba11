package com.example.GaberApp.helpers

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.example.GaberApp.R

object UserPhotoHelper {

    private const val BASE_URL = "https://photos.example/uploads/foto_user/"

    /**
     * Load foto profil user berdasarkan nama file dari database.
     *
     * @param imageView ImageView target
     * @param photoFileName Nama file dari DB (bisa null / kosong / full URL)
     * @param gender Jenis kelamin user untuk placeholder default
     * @param forceUpdate Jika true, mencegah gambar lama muncul (cache refresh)
     */
    fun loadUserPhoto(
        imageView: ImageView,
        photoFileName: String?,
        gender: String?,
        forceUpdate: Boolean = false
    ) {
        // A null or empty gender, or any value not containing "wanita" in any case, gets the male
        // placeholder.
        val placeholderRes = if (!gender.isNullOrEmpty() && gender.contains("wanita", ignoreCase = true))
            R.drawable.ic_user_wanita
        else
            R.drawable.ic_user_pria

        // For example, "abc" becomes BASE_URL + "abc.png", "abc.jpg" is appended unchanged, and a
        // value starting with "http" is used as is.
        val imageUrl = when {
            photoFileName.isNullOrBlank() -> null
            photoFileName.startsWith("http") -> photoFileName // kalau full URL
            photoFileName.contains(".") -> BASE_URL + photoFileName // kalau ada ekstensi
            else -> "$BASE_URL$photoFileName.png" // kalau tanpa ekstensi → tambahkan .png
        }

        // tambahkan parameter waktu biar tidak pakai cache lama (khusus untuk update foto)
        val finalUrl = if (imageUrl != null && forceUpdate) {
            val timestamp = System.currentTimeMillis()
            // "&" is used when the URL already has a query, so "x.png?s=1" becomes
            // "x.png?s=1&t=<millis>".
            if (imageUrl.contains("?")) "$imageUrl&t=$timestamp" else "$imageUrl?t=$timestamp"
        } else imageUrl

        // A null URL loads the placeholder resource itself, still circle-cropped.
        val requestBuilder = Glide.with(imageView.context)
            .load(finalUrl ?: placeholderRes)
            .apply(RequestOptions.circleCropTransform()
                .placeholder(placeholderRes)
                .error(placeholderRes))

        // A fresh signature plus skipping both caches makes every forced call download again.
        val finalBuilder = if (forceUpdate) {
            // Paksa unik signature agar Glide tidak pakai cache lama
            requestBuilder.signature(ObjectKey(System.currentTimeMillis().toString()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        } else {
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        }

        finalBuilder.into(imageView)
    }
}
