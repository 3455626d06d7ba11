/*
 * Shows the user's transaction history. It reads a cif from shared preferences, asks the Retrofit
 * service for that cif's transactions and keeps only those whose status marks them as history. The
 * request is asynchronous, and its callback filters the data. It then either shows the empty-state
 * text or shows the RecyclerView with a fresh adapter. The views are bound in onCreateView before
 * any request is sent, because the callback writes to them, and a failed call only shows a short
 * toast.
 */
package com.example.GaberApp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.adapters.TransaksiAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.models.Transaksi
import com.example.GaberApp.models.TransaksiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RiwayatFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var transaksiAdapter: TransaksiAdapter
    private lateinit var tvEmptyState: TextView

    /**
     * Holds only the filtered entries from the latest successful response, and setupAdapter passes
     * it to the adapter, so it must be assigned before that call.
     */
    private var riwayatList: List<Transaksi> = emptyList()

    private var cif: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_riwayat, container, false)

        cif = SharedPrefHelper.getCif(requireContext())

        recyclerView = view.findViewById(R.id.recyclerViewRiwayat)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setHasFixedSize(true)
        tvEmptyState = view.findViewById(R.id.tvEmptyState)

        // A missing or empty cif skips the request and shows only the empty-state text, since
        // fetchData asserts that cif is non-null.
        if (!cif.isNullOrEmpty()) {
            fetchData()
        } else {
            tvEmptyState.visibility = View.VISIBLE
        }

        return view
    }

    private fun fetchData() {
        val call = ApiClient.apiService.getTransaksiByCif(cif!!) // non-null karena pasti cif nya dah divalidasi

        call.enqueue(object : Callback<TransaksiResponse> {
            override fun onResponse(
                call: Call<TransaksiResponse>,
                response: Response<TransaksiResponse>
            ) {
                // The callback can arrive after the fragment is detached, and without this check
                // requireContext and the view updates below could throw or touch views no longer
                // shown.
                if (!isAdded) return

                // An unsuccessful HTTP code, or a body whose success flag isn't true, changes
                // nothing on screen, so the previous list or empty state stays.
                if (response.isSuccessful && response.body()?.success == true) {
                    // A null data field becomes an empty list, which leads to the empty state
                    // below.
                    riwayatList = response.body()?.data ?: emptyList()

                    // FILTER -> hanya ambil data riwayat
                    riwayatList = riwayatList.filter {
                        // Trimming and lowercasing makes the match ignore case and spaces, so "
                        // Sudah Dilelang " becomes "sudah dilelang" and is kept. "aktif" is
                        // dropped, and a null status stays null and is dropped.
                        val status = it.status?.trim()?.lowercase()
                        status == "nonaktif" ||
                                status == "sudah dilelang"
                    }

                    if (riwayatList.isEmpty()) {
                        tvEmptyState.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvEmptyState.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        setupAdapter()
                    }
                }
            }

            override fun onFailure(call: Call<TransaksiResponse>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(
                    requireContext(),
                    getString(R.string.riwayat_error_load),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    private fun setupAdapter() {
        // A new adapter is built on every successful load instead of handing the new list to the
        // old one.
        transaksiAdapter = TransaksiAdapter(
            list = riwayatList,
            isRiwayat = false
        )
        recyclerView.adapter = transaksiAdapter
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreateView, so the first display sends two requests and every
        // return to the fragment reloads. Each successful response replaces the shown list.
        if (!cif.isNullOrEmpty()) {
            fetchData()
        }
    }
}
