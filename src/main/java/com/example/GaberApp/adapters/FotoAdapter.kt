/*
 * Feeds photo URLs to a pager, one ImageView page per URL. Each image is loaded with Glide and
 * shows a placeholder while loading.
 */
package com.example.GaberApp.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.GaberApp.R

/** Halaman foto untuk ViewPager2; setiap halaman satu ImageView. */
class FotoAdapter(private val list: List<String>) : RecyclerView.Adapter<FotoAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The root of item_foto must be an ImageView, or this cast throws ClassCastException.
         */
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_foto, parent, false) as ImageView
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.imageView.context)
            .load(list[position])
            .placeholder(R.drawable.ic_lelang)
            .into(holder.imageView)
    }
}
