/*
 * Lists auction items with name, price, status and photo. Tapping a row opens DetailLelangActivity
 * with the item's id. The owner swaps in a whole new list through updateData.
 */
package com.example.GaberApp.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.GaberApp.R
import com.example.GaberApp.activities.DetailLelangActivity
import com.example.GaberApp.helpers.RupiahHelper
import com.example.GaberApp.models.Lelang

class LelangAdapter(private var list: List<Lelang>) : RecyclerView.Adapter<LelangAdapter.ViewHolder>() {

    /**
     * Replaces the list reference and redraws every row; there is no item-level diffing.
     */
    fun updateData(newList: List<Lelang>) {
        list = newList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivFoto: ImageView = view.findViewById(R.id.ivFotoLelang)
        val tvNamaBarang: TextView = view.findViewById(R.id.tvNamaBarang)
        val tvHarga: TextView = view.findViewById(R.id.tvHarga)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lelang, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val lelang = list[position]
        val context = holder.itemView.context

        holder.tvNamaBarang.text = lelang.nama_barang ?: "-"
        holder.tvHarga.text = RupiahHelper.formatRupiah(lelang.harga_lelang)
        // Matching ignores case, so "AKTIF" and "aktif" both map to the localized text. Any other
        // status is shown upper-cased (e.g. "ditutup" becomes "DITUTUP"), and null shows "-".
        holder.tvStatus.text = when (lelang.status?.lowercase()) {
            "aktif" -> context.getString(R.string.lelang_status_aktif)
            "terjual" -> context.getString(R.string.lelang_status_terjual)
            else -> lelang.status?.uppercase() ?: "-"
        }

        Glide.with(holder.itemView.context)
            .load(lelang.foto)
            .placeholder(R.drawable.ic_lelang)
            .into(holder.ivFoto)

        // The listener is set again on every bind, so a recycled row opens the item currently
        // bound to it.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, DetailLelangActivity::class.java)
            intent.putExtra("id", lelang.id)
            context.startActivity(intent)
        }
    }
}
