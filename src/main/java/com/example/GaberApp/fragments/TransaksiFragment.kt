/*
 * Shows the active transactions of the customer whose CIF is stored in SharedPrefHelper, and
 * routes each row action to a form activity. When the view is built, the CIF is read from
 * SharedPrefHelper. If it is present, fetchData requests that customer's transactions, keeps only
 * those with status "aktif" or "proses lelang", and has setupAdapter build a new adapter.
 * setupAdapter connects the adapter's four click callbacks to five result launchers registered in
 * onCreate. Each launcher calls fetchData again when its form returns RESULT_OK, and onResume
 * refetches whenever the fragment comes back into view.
 */
package com.example.GaberApp.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.activities.FormAngsuranActivity
import com.example.GaberApp.activities.FormBayarPokokActivity
import com.example.GaberApp.activities.FormPelunasanActivity
import com.example.GaberApp.activities.FormPelunasanAngsuranActivity
import com.example.GaberApp.activities.FormPerpanjanganActivity
import com.example.GaberApp.adapters.TransaksiAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.models.Transaksi
import com.example.GaberApp.models.TransaksiResponse
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransaksiFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmptyState: TextView
    private lateinit var transaksiAdapter: TransaksiAdapter
    /**
     * Holds the last filtered result. It starts empty, is replaced as a whole on each successful
     * response, and is handed to a newly built adapter.
     */
    private var transaksiList: List<Transaksi> = emptyList()
    /**
     * Stays null until onCreateView reads it. fetchData dereferences it with !!, so callers check
     * that it is non-empty or run only after a fetch has already succeeded.
     */
    private var cif: String? = null
    /**
     * There is one launcher per form. Launchers must be registered before the fragment reaches
     * STARTED, which is why they are created in onCreate and not at click time.
     */
    private lateinit var pelunasanLauncher: ActivityResultLauncher<Intent>
    private lateinit var perpanjanganLauncher: ActivityResultLauncher<Intent>
    private lateinit var bayarPokokLauncher: ActivityResultLauncher<Intent>
    private lateinit var angsuranLauncher: ActivityResultLauncher<Intent>
    private lateinit var pelunasanAngsuranLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every launcher callback ignores results other than RESULT_OK. A form that closes without
        // setting OK does not trigger a refresh from here.
        pelunasanLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                fetchData()
            }
        }
        perpanjanganLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                fetchData()
            }
        }
        bayarPokokLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                fetchData()
            }
        }

        angsuranLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                fetchData()
            }
        }
        pelunasanAngsuranLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                fetchData()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_transaksi, container, false)
        // The CIF is read again each time the view is created, so a value changed while the view
        // was destroyed is picked up when it is rebuilt.
        cif = SharedPrefHelper.getCif(requireContext())

        recyclerView = view.findViewById(R.id.recyclerViewTransaksi)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setHasFixedSize(true)

        tvEmptyState = view.findViewById(R.id.tvEmptyState)

        // Set notifikasi unread count pada badge bottom navigation
        MyFirebaseMessagingService.globalUnreadCount.observe(viewLifecycleOwner) { unreadCount ->
            val bottomNavigation = requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            // Observing with viewLifecycleOwner stops updates once this view is destroyed. The
            // bottom navigation is looked up in the host activity on every emission. For example,
            // a count of 3 shows a badge reading 3, while 0 or less clears the number and hides
            // the badge.
            val badge = bottomNavigation.getOrCreateBadge(R.id.nav_notifikasi)
            if (unreadCount > 0) {
                badge.isVisible = true
                badge.number = unreadCount
            } else {
                badge.clearNumber()
                badge.isVisible = false
            }
        }

        // Jika CIF kosong, tampilkan pesan error dan return
        if (cif.isNullOrEmpty()) {
            // With no CIF, this message becomes the empty-state text and the method returns before
            // any request is made. onResume makes the same check, so no request is sent for this
            // view.
            tvEmptyState.text = getString(R.string.transaksi_alert_cif_not_found)
            tvEmptyState.visibility = View.VISIBLE
            return view
        }

        // Fetch data dari API
        fetchData()

        return view
    }

    private fun fetchData() {
        // The request runs asynchronously through Retrofit's enqueue. Its callbacks arrive after
        // the call completes, possibly when the fragment is no longer attached.
        ApiClient.apiService.getTransaksiByCif(cif!!).enqueue(object : Callback<TransaksiResponse> {
            override fun onResponse(
                call: Call<TransaksiResponse>,
                response: Response<TransaksiResponse>
            ) {
                // Returning early when detached avoids touching views and calling requireContext,
                // which throws once the fragment is detached.
                if (!isAdded) return

                // A successful HTTP status alone is not enough: the body's success flag must also
                // be true. A null body goes to the error toast.
                if (response.isSuccessful && response.body()?.success == true) {
                    // Filter transaksi
                    val filtered = response.body()?.data?.filter {
                        // Status is trimmed and lowercased before matching. " Aktif " is kept,
                        // while "Lunas" and a null status are dropped. A null data list becomes an
                        // empty list.
                        val status = it.status?.trim()?.lowercase()
                        status == "aktif" || status == "proses lelang"
                    } ?: emptyList()
                    transaksiList = filtered

                    // An empty result hides the list without replacing the adapter, so the
                    // previously attached adapter stays in place but is not visible.
                    if (transaksiList.isEmpty()) {
                        tvEmptyState.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvEmptyState.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        setupAdapter()
                    }
                } else {
                    // An unsuccessful response only shows a toast. transaksiList and the current
                    // view visibility keep their previous state.
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.transaksi_error_load),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<TransaksiResponse>, t: Throwable) {
                if (isAdded) {
                    // The throwable's message, which may be null, is passed as the format argument
                    // of the error string.
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.transaksi_error_network, t.message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    private fun setupAdapter() {
        // A new adapter is built on every successful non-empty fetch. All click callbacks are
        // attached again, because they belong to the adapter instance.
        transaksiAdapter = TransaksiAdapter(transaksiList, showAjukanButton = true)
        transaksiAdapter.setOnAjukanPelunasanClick { transaksi ->
            if (transaksi.jenis_transaksi?.trim()?.lowercase() == "angsuran") {
                val intent = Intent(requireContext(), FormPelunasanAngsuranActivity::class.java).apply {
                    putExtra("no_sbg", transaksi.no_sbg)
                    putExtra("cif", transaksi.cif)
                    putExtra("barang_jaminan", transaksi.barang_jaminan)
                    // pinjaman is a string that is parsed here. A value that does not parse as a
                    // double, such as "1.000.000", is sent as 0.0.
                    putExtra("pinjaman_awal", transaksi.pinjaman?.toDoubleOrNull() ?: 0.0)
                    putExtra("sisa_pokok", transaksi.sisa_pinjaman_angsuran ?: 0.0)
                    putExtra("sewa_modal", transaksi.nominal_sewa_modal_angsuran ?: 0.0)
                    putExtra("denda", transaksi.denda_angsuran ?: 0.0)
                    // Remaining tenor is tenor minus instalments paid, each defaulting to 0. For
                    // example, 12 - 5 gives 7, while a null tenor with 5 paid gives -5.
                    putExtra("sisa_tenor", (transaksi.tenor ?: 0) - (transaksi.total_angsuran_dibayar ?: 0))
                }
                pelunasanAngsuranLauncher.launch(intent)
            } else {
                val intent = Intent(requireContext(), FormPelunasanActivity::class.java)
                intent.apply {
                    putExtra("no_sbg", transaksi.no_sbg)
                    putExtra("nama", transaksi.nama)
                    putExtra("cif", transaksi.cif)
                    putExtra("kategori", transaksi.kategori)
                    putExtra("taksiran", transaksi.taksiran)
                    putExtra("pinjaman", transaksi.pinjaman)
                    putExtra("tanggal_gadai", transaksi.tanggal_gadai)
                    putExtra("jatuh_tempo", transaksi.jatuh_tempo)
                    putExtra("umur_pinjaman", transaksi.umur_pinjaman)
                    putExtra("status", transaksi.status)
                    // biaya_titip is sent as its string form, or "0" when it is null.
                    putExtra("biaya_titip", transaksi.biaya_titip?.toString() ?: "0")
                }
                pelunasanLauncher.launch(intent)
            }

        }
        // The extension and principal-payment handlers send the same extras, including
        // minimal_cicil defaulting to 0.0. They differ only in the target activity and the
        // launcher used.
        transaksiAdapter.setOnAjukanPerpanjanganClick { transaksi ->
            val intent = Intent(requireContext(), FormPerpanjanganActivity::class.java)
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
            intent.putExtra("biaya_titip", transaksi.biaya_titip?.toString() ?: "0")
            intent.putExtra("cif", transaksi.cif)
            intent.putExtra("minimal_cicil", transaksi.minimal_cicil ?: 0.0)
            perpanjanganLauncher.launch(intent)
        }

        transaksiAdapter.setOnAjukanBayarPokokClick { transaksi ->
            val intent = Intent(requireContext(), FormBayarPokokActivity::class.java)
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
            intent.putExtra("biaya_titip", transaksi.biaya_titip?.toString() ?: "0")
            intent.putExtra("cif", transaksi.cif)
            intent.putExtra("minimal_cicil", transaksi.minimal_cicil ?: 0.0)
            bayarPokokLauncher.launch(intent)
        }

        transaksiAdapter.setOnAjukanAngsuranClick { transaksi ->
            val intent = Intent(requireContext(), FormAngsuranActivity::class.java).apply {
                putExtra("no_sbg", transaksi.no_sbg)
                putExtra("cif", transaksi.cif)
                putExtra("angsuran_ke", transaksi.angsuran_ke)
                // Missing instalment amounts are sent as 0.0, so the form always receives a double
                // for pokok, sewa modal and denda.
                putExtra("nominal_pokok", transaksi.nominal_pokok_angsuran ?: 0.0)
                putExtra("nominal_sewa_modal", transaksi.nominal_sewa_modal_angsuran ?: 0.0)
                putExtra("denda", transaksi.denda_angsuran ?: 0.0)
            }
            angsuranLauncher.launch(intent)
        }
        // All four callbacks are set before the adapter is attached. The stored CIF is then passed
        // to loadSisaLimit, but only when it is not null.
        recyclerView.adapter = transaksiAdapter
        // Kirim CIF ke adapter untuk memuat sisa limit
        cif?.let { transaksiAdapter.loadSisaLimit(it) }
    }
    override fun onResume() {
        super.onResume()
        // Returning from a form resumes the fragment, so this refetch runs in addition to any
        // launcher callback, whatever result code the form set.
        if (!cif.isNullOrEmpty()) {
            fetchData() // Fetch ulang data saat fragment kembali muncul
        }
    }
}
