package com.example.GaberApp.api

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the server addresses (settings that a run may point elsewhere before the first call) and
 * the Retrofit service. Callbacks are delivered on the main looper, as every caller assumes.
 */
object ApiClient {

    var baseUrl = "https://pawnshop-api.example/api/"
    var goldPriceUrl = "https://gold-cache.example/harga_emas_cache.txt"

    private var service: ApiService? = null
    private var serviceUrl: String? = null

    val apiService: ApiService
        get() {
            if (service == null || serviceUrl != baseUrl) {
                val mainHandler = Handler(Looper.getMainLooper())
                service = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor { mainHandler.post(it) }
                    .build()
                    .create(ApiService::class.java)
                serviceUrl = baseUrl
            }
            return service!!
        }
}
