package com.example.GaberApp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.adapters.NotifikasiAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.example.GaberApp.viewmodel.NotifikasiViewModel
import com.example.GaberApp.viewmodel.NotifikasiViewModelFactory

/**
 * Daftar notifikasi untuk CIF yang tersimpan. Dimuat ulang saat tab ditampilkan lagi, karena
 * MainActivity hanya melakukan show/hide.
 */
class NotifikasiFragment : Fragment() {

    private lateinit var rvNotifikasi: RecyclerView
    private lateinit var tvEmptyState: TextView
    private lateinit var notifikasiAdapter: NotifikasiAdapter
    private lateinit var viewModel: NotifikasiViewModel
    private var cif: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_notifikasi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvNotifikasi = view.findViewById(R.id.rvNotifikasi)
        tvEmptyState = view.findViewById(R.id.tvEmptyState)
        cif = SharedPrefHelper.getCif(requireContext()).orEmpty()

        val factory = NotifikasiViewModelFactory(ApiClient.apiService, requireContext())
        viewModel = factory.create(NotifikasiViewModel::class.java)

        // Hanya notifikasi yang belum dibaca yang ditandai dibaca
        notifikasiAdapter = NotifikasiAdapter(emptyList()) { notif ->
            if (!notif.is_read && cif.isNotEmpty()) viewModel.markAsRead(notif.id, cif)
        }
        rvNotifikasi.layoutManager = LinearLayoutManager(requireContext())
        rvNotifikasi.adapter = notifikasiAdapter

        viewModel.notifikasi.observe(viewLifecycleOwner) { list ->
            notifikasiAdapter.updateData(list)
            tvEmptyState.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            rvNotifikasi.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        }
        viewModel.unreadCount.observe(viewLifecycleOwner) { count ->
            MyFirebaseMessagingService.globalUnreadCount.postValue(count)
        }
    }

    // Also the first load: onResume follows onViewCreated.
    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) loadData()
    }

    private fun loadData() {
        if (cif.isEmpty()) {
            tvEmptyState.visibility = View.VISIBLE
            return
        }
        viewModel.loadNotifikasi(cif)
        viewModel.loadUnreadCount(cif, null)
    }
}
