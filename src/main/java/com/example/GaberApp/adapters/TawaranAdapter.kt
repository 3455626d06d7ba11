/*
 * Lists bids with bidder name, formatted price and date. updateData swaps the list and redraws all
 * rows.
 */
package com.example.GaberApp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.helpers.RupiahHelper
import com.example.GaberApp.models.Tawaran

class TawaranAdapter(private var list: List<Tawaran>) : RecyclerView.Adapter<TawaranAdapter.ViewHolder>() {

    fun updateData(newList: List<Tawaran>) {
        list = newList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNamaPenawar: TextView = view.findViewById(R.id.tvNamaPenawar)
        val tvHargaTawaran: TextView = view.findViewById(R.id.tvHargaTawaran)
        val tvTanggal: TextView = view.findViewById(R.id.tvTanggalTawaran)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tawaran, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tawaran = list[position]
        // A missing name or date shows "-". The price goes straight to RupiahHelper.formatRupiah.
        holder.tvNamaPenawar.text = tawaran.nama_penawar ?: "-"
        holder.tvHargaTawaran.text = RupiahHelper.formatRupiah(tawaran.harga_tawaran)
        holder.tvTanggal.text = tawaran.tanggal ?: "-"
    }
}
