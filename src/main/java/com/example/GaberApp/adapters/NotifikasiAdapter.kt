/*
 * Shows notifications and hands the tapped one to the onClick lambda supplied by the owner, which
 * decides what a tap does. Rows are styled by is_read, and updateData replaces the whole list and
 * redraws it.
 */
package com.example.GaberApp.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.models.Notifikasi

class NotifikasiAdapter(
    private var list: List<Notifikasi>,
    private val onClick: (Notifikasi) -> Unit
) : RecyclerView.Adapter<NotifikasiAdapter.ViewHolder>() {

    fun updateData(newList: List<Notifikasi>) {
        list = newList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvJudul: TextView = view.findViewById(R.id.tvJudul)
        val tvPesan: TextView = view.findViewById(R.id.tvPesan)
        val tvTanggal: TextView = view.findViewById(R.id.tvTanggal)
        val viewUnreadDot: View = view.findViewById(R.id.viewUnreadDot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notifikasi, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notif = list[position]
        // A missing title shows "-"; a missing message or date shows empty text.
        holder.tvJudul.text = notif.judul ?: "-"
        holder.tvPesan.text = notif.pesan ?: ""
        holder.tvTanggal.text = notif.tanggal ?: ""

        // Belum dibaca: judul tebal dan titik merah
        holder.tvJudul.setTypeface(null, if (notif.is_read) Typeface.NORMAL else Typeface.BOLD)
        // Both read states are set on every bind because recycled rows keep the previous row's
        // typeface and dot visibility.
        holder.viewUnreadDot.visibility = if (notif.is_read) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener { onClick(notif) }
    }
}
