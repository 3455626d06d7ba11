/*
 * Binds promo entries held as raw JSONObjects into cards with a title, a description and an
 * optional image. It inflates with the context passed to the constructor rather than the parent's.
 */
package com.example.GaberApp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.GaberApp.R
import org.json.JSONObject

class PromoAdapter(
    private val context: Context,
    private val list: List<JSONObject>
) : RecyclerView.Adapter<PromoAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivGambar: ImageView = view.findViewById(R.id.ivPromo)
        val tvJudul: TextView = view.findViewById(R.id.tvJudulPromo)
        val tvDeskripsi: TextView = view.findViewById(R.id.tvDeskripsiPromo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_promo, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val promo = list[position]
        // optString returns an empty string for a missing key, so absent fields show blank text.
        holder.tvJudul.text = promo.optString("judul")
        holder.tvDeskripsi.text = promo.optString("deskripsi")

        // Gambar hanya dimuat bila URL-nya ada
        val gambar = promo.optString("gambar")
        if (gambar.isNotEmpty()) {
            holder.ivGambar.visibility = View.VISIBLE
            Glide.with(context).load(gambar).into(holder.ivGambar)
        } else {
            // Clearing cancels any load still pending for this recycled view. Without it, an image
            // from an earlier promo could appear on a card that has none.
            Glide.with(context).clear(holder.ivGambar)
            holder.ivGambar.visibility = View.GONE
        }
    }
}
