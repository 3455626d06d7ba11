/*
 * Shows a strip of image thumbnails with one highlighted. A tap reports the tapped position to
 * onClick. The owner must then call setSelectedPosition to move the highlight, since the adapter
 * never calls it itself.
 */
package com.example.GaberApp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.GaberApp.R

class ThumbnailAdapter(
    private val list: List<String>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ThumbnailAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first thumbnail is highlighted before any selection is made.
     */
    private var selectedPosition = 0

    /** Thumbnail terpilih tampil penuh, yang lain redup. */
    fun setSelectedPosition(pos: Int) {
        val old = selectedPosition
        selectedPosition = pos
        // Only the old and new rows are rebound. Selecting the current position rebinds that row
        // twice with no visible change.
        notifyItemChanged(old)
        notifyItemChanged(pos)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumbnail: ImageView = view.findViewById(R.id.ivThumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_thumbnail, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.ivThumbnail.context)
            .load(list[position])
            .placeholder(R.drawable.ic_lelang)
            .centerCrop()
            .into(holder.ivThumbnail)

        holder.ivThumbnail.alpha = if (position == selectedPosition) 1f else 0.5f
        holder.itemView.setOnClickListener {
            // Read at click time rather than captured at bind, so the position stays correct after
            // items move. NO_POSITION, reported while the row is being removed or laid out, is
            // ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
    }
}
