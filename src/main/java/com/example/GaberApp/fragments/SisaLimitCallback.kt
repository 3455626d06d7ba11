package com.example.GaberApp.fragments

import com.example.GaberApp.models.Transaksi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Meneruskan sisa limit transaksi aktif saja ke dashboard; gagal berarti map kosong. */
class SisaLimitCallback(
    private val fragment: DashboardFragment,
    private val active: List<Transaksi>
) : Callback<Map<String, Double>> {

    override fun onResponse(call: Call<Map<String, Double>>, response: Response<Map<String, Double>>) {
        val limitMap = if (response.isSuccessful) response.body() ?: emptyMap() else emptyMap()
        val activeSbg = active.mapNotNull { it.no_sbg }.toSet()
        fragment.updateTotalSisaLimit(limitMap.filterKeys { it in activeSbg }, active)
    }

    override fun onFailure(call: Call<Map<String, Double>>, t: Throwable) {
        t.printStackTrace()
        fragment.updateTotalSisaLimit(emptyMap(), active)
    }
}
