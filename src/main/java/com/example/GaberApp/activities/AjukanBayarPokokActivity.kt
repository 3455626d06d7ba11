/*
 * Shows a customer's active transactions so one can be picked for a principal payment and passed
 * on to FormBayarPokokActivity. onCreate sets up the toolbar, reads the cif extra, shows the
 * progress bar and fires one asynchronous getTransaksiAktif request. The callback hides the
 * progress bar. It then either builds a TransaksiAdapter whose click listener copies the chosen
 * transaction's fields into intent extras, or shows an error toast. The adapter field is assigned
 * only inside that successful response, so nothing may touch it before the data arrives.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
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

class AjukanBayarPokokActivity : BaseActivity() {

    /**
     * Created only in a successful response; being lateinit, any read before then throws.
     */
    private lateinit var adapter: TransaksiAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajukan_bayar_pokok)

        // Setup toolbar dengan tombol kembali
        setupToolbar()

        recyclerView = findViewById(R.id.rvTransaksiBayarPokok)
        progressBar  = findViewById(R.id.progressBar)

        // Without a cif extra, onCreate stops here: the toolbar is set, but no layout manager is
        // attached, the progress bar is left as the layout has it, and no request is made.
        val cif = intent.getStringExtra("cif") ?: return
        recyclerView.layoutManager = LinearLayoutManager(this)

        progressBar.visibility = View.VISIBLE
        // Retrofit runs the call off the main thread and delivers both callbacks on the main
        // thread on Android, so the views can be changed directly inside them.
        ApiClient.apiService.getTransaksiAktif(cif)
            .enqueue(object : Callback<List<Transaksi>> {
                override fun onResponse(
                    call: Call<List<Transaksi>>,
                    response: Response<List<Transaksi>>
                ) {
                    // Hidden before branching so the spinner goes away on both the data path and
                    // the error path.
                    progressBar.visibility = View.GONE
                    // A successful status with a null body counts as an error here, unlike the
                    // pelunasan screen, which falls back to an empty list.
                    if (response.isSuccessful && response.body() != null) {
                        val list = response.body()!!
                        adapter = TransaksiAdapter(list, showPelunasan = false)
                        recyclerView.adapter = adapter

                        // Set listener untuk klik
                        adapter.setOnAjukanBayarPokokClick { transaksi ->
                            val intent = Intent(
                                this@AjukanBayarPokokActivity,
                                FormBayarPokokActivity::class.java
                            )
                            intent.putExtra("no_sbg", transaksi.no_sbg)
                            intent.putExtra("nama", transaksi.nama)
                            intent.putExtra("kategori", transaksi.kategori)
                            intent.putExtra("barang_jaminan", transaksi.barang_jaminan)
                            intent.putExtra("taksiran", transaksi.taksiran)
                            intent.putExtra("pinjaman", transaksi.pinjaman)
                            intent.putExtra("tanggal_gadai", transaksi.tanggal_gadai)
                            intent.putExtra("jatuh_tempo", transaksi.jatuh_tempo)
                            intent.putExtra("umur_pinjaman", transaksi.umur_pinjaman)
                            intent.putExtra("status", transaksi.status)
                            // Sent as text, with "0" when biaya_titip is null, so the receiving
                            // form has to read it with getStringExtra.
                            intent.putExtra("biaya_titip", transaksi.biaya_titip?.toString() ?: "0")
                            intent.putExtra("cif", transaksi.cif)
                            // Sent as a Double that defaults to 0.0 when absent; of the three
                            // screens, only this one forwards minimal_cicil.
                            intent.putExtra("minimal_cicil", transaksi.minimal_cicil ?: 0.0)
                            startActivity(intent)
                        }

                        // Load sisa limit
                        adapter.loadSisaLimit(cif)
                    } else {
                        Toast.makeText(
                            this@AjukanBayarPokokActivity,
                            getString(R.string.transaksi_error_load),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<List<Transaksi>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        this@AjukanBayarPokokActivity,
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
            supportActionBar?.title = getString(R.string.title_pilih_bayar_pokok)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.setNavigationOnClickListener { finish() }
        }
    }
}
