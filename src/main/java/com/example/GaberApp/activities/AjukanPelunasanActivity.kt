/*
 * Lists a customer's active transactions for redemption and opens FormPelunasanActivity with the
 * chosen one. onCreate sets up the toolbar, attaches a layout manager, reads the cif extra and
 * fires one asynchronous getTransaksiAktif request. A successful response builds a
 * TransaksiAdapter with showPelunasan set to true, registers the redemption click listener and
 * only then attaches the adapter. Any other outcome shows a toast. This screen has no progress
 * indicator.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.adapters.TransaksiAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.models.Transaksi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AjukanPelunasanActivity : BaseActivity() {

    private lateinit var adapter: TransaksiAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajukan_pelunasan)

        // Setup toolbar dengan tombol kembali
        setupToolbar()

        recyclerView = findViewById(R.id.recyclerPelunasan)
        // The layout manager is set before the cif check, so it is in place even when onCreate
        // returns early on a missing cif.
        recyclerView.layoutManager = LinearLayoutManager(this)

        val cif = intent.getStringExtra("cif") ?: return

        ApiClient.apiService.getTransaksiAktif(cif)
            .enqueue(object : Callback<List<Transaksi>> {
                override fun onResponse(
                    call: Call<List<Transaksi>>,
                    response: Response<List<Transaksi>>
                ) {
                    // Any successful status is accepted. A null body becomes an empty list, so the
                    // screen shows no rows instead of an error toast.
                    if (response.isSuccessful) {
                        val list = response.body() ?: emptyList()
                        adapter = TransaksiAdapter(list, showPelunasan = true)

                        // Set listener untuk tombol "Ajukan Pelunasan"
                        adapter.setOnAjukanPelunasanClick { transaksi ->
                            val intent = Intent(this@AjukanPelunasanActivity, FormPelunasanActivity::class.java)
                            // Only six fields are forwarded, fewer than the principal-payment and
                            // extension screens send.
                            intent.putExtra("no_sbg", transaksi.no_sbg)
                            intent.putExtra("cif", transaksi.cif)
                            intent.putExtra("nama", transaksi.nama)
                            intent.putExtra("pinjaman", transaksi.pinjaman)
                            intent.putExtra("umur_pinjaman", transaksi.umur_pinjaman)
                            // biaya_titip travels as text, and is "0" when null.
                            intent.putExtra("biaya_titip", transaksi.biaya_titip?.toString() ?: "0")
                            startActivity(intent)
                        }

                        recyclerView.adapter = adapter
                    } else {
                        Toast.makeText(
                            this@AjukanPelunasanActivity,
                            getString(R.string.transaksi_error_load),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // On failure the list stays without an adapter, and the toast carries the
                // throwable's message.
                override fun onFailure(call: Call<List<Transaksi>>, t: Throwable) {
                    Toast.makeText(
                        this@AjukanPelunasanActivity,
                        getString(R.string.transaksi_error_network, t.message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.let {
            setSupportActionBar(it)
            supportActionBar?.title = getString(R.string.title_pilih_tebus)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.setNavigationOnClickListener { finish() }
        }
    }
}
