/*
 * Screen that lists auction items. It sets up a toolbar with up navigation and attaches a
 * RecyclerView with an empty adapter. It then requests the list asynchronously through Retrofit's
 * enqueue. The callback either fills the adapter and shows the list, or hides the list and shows
 * the empty layout. HTTP errors and network failures only show a toast.
 */
package com.example.GaberApp.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.GaberApp.R
import com.example.GaberApp.adapters.LelangAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.models.LelangResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DaftarLelangActivity : BaseActivity() {

    private lateinit var recyclerLelang: RecyclerView
    private lateinit var layoutEmpty   : LinearLayout
    private lateinit var lelangAdapter : LelangAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daftar_lelang)

        setupToolbar()

        recyclerLelang = findViewById(R.id.recyclerLelang)
        layoutEmpty    = findViewById(R.id.layoutEmpty)

        recyclerLelang.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty so the list is attached before the asynchronous response
        // arrives; updateData replaces its contents later.
        lelangAdapter  = LelangAdapter(emptyList())
        recyclerLelang.adapter = lelangAdapter

        fetchLelangFromServer()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.lelang_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation icon simply finishes this activity instead of relying on a parent
        // activity declaration.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun fetchLelangFromServer() {
        ApiClient.apiService.getLelang().enqueue(object : Callback<LelangResponse> {
            override fun onResponse(
                call: Call<LelangResponse>,
                response: Response<LelangResponse>
            ) {
                if (response.isSuccessful) {
                    val data = response.body()
                    // A null body, a status other than "success", or an empty list all fall to the
                    // else branch, which shows the empty layout.
                    if (data != null && data.status == "success" &&
                        data.lelang.isNotEmpty()
                    ) {
                        lelangAdapter.updateData(data.lelang)
                        recyclerLelang.visibility = View.VISIBLE
                        layoutEmpty.visibility    = View.GONE
                    } else {
                        recyclerLelang.visibility = View.GONE
                        layoutEmpty.visibility    = View.VISIBLE
                    }
                } else {
                    // A non-2xx response leaves both views' visibility as it was and only shows a
                    // toast.
                    Toast.makeText(this@DaftarLelangActivity, getString(R.string.lelang_error_load), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<LelangResponse>, t: Throwable) {
                // The throwable's message is formatted into the string resource and may be null.
                // This covers connection errors and response parsing failures.
                Toast.makeText(this@DaftarLelangActivity, getString(R.string.transaksi_error_network, t.message), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
