/*
 * Binds pawn transactions into rows showing number, collateral, loan, due date, status, an
 * optional remaining limit and up to four action buttons. The owner sets click handlers through
 * the setters and may call loadSisaLimit, which fetches limits by cif and rebinds every row when
 * they arrive. Button visibility depends on the constructor flags and on whether the row is an
 * installment. When showAjukanButton is false, it also depends on which handlers are already set.
 */
package com.example.GaberApp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.RupiahHelper
import com.example.GaberApp.models.Transaksi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Baris transaksi. showAjukanButton menampilkan tombol sesuai jenis transaksi; tanpa itu tombol
 * hanya muncul untuk showPelunasan atau listener yang dipasang.
 */
class TransaksiAdapter(
    private val list: List<Transaksi>,
    private val isRiwayat: Boolean = false,
    private val showAjukanButton: Boolean = false,
    private val showPelunasan: Boolean = false
) : RecyclerView.Adapter<TransaksiAdapter.ViewHolder>() {

    /**
     * These handlers are optional; a visible button whose handler is unset does nothing when
     * tapped. When showAjukanButton is false, the perpanjangan and bayar pokok handlers also
     * control visibility, so they must be set before rows are bound.
     */
    private var onAjukanPelunasanClick: ((Transaksi) -> Unit)? = null
    private var onAjukanPerpanjanganClick: ((Transaksi) -> Unit)? = null
    private var onAjukanBayarPokokClick: ((Transaksi) -> Unit)? = null
    private var onAjukanAngsuranClick: ((Transaksi) -> Unit)? = null

    // Sisa limit per no_sbg, kosong sampai server menjawab
    private var sisaLimitMap: Map<String, Double> = emptyMap()

    fun setOnAjukanPelunasanClick(listener: (Transaksi) -> Unit) { onAjukanPelunasanClick = listener }
    fun setOnAjukanPerpanjanganClick(listener: (Transaksi) -> Unit) { onAjukanPerpanjanganClick = listener }
    fun setOnAjukanBayarPokokClick(listener: (Transaksi) -> Unit) { onAjukanBayarPokokClick = listener }
    fun setOnAjukanAngsuranClick(listener: (Transaksi) -> Unit) { onAjukanAngsuranClick = listener }

    /**
     * Only a 2xx response replaces the map, and a null body empties it. A failure just prints the
     * stack trace and keeps the previous limits.
     */
    fun loadSisaLimit(cif: String) {
        ApiClient.apiService.getSisaLimit(cif).enqueue(object : Callback<Map<String, Double>> {
            override fun onResponse(call: Call<Map<String, Double>>, response: Response<Map<String, Double>>) {
                if (response.isSuccessful) {
                    sisaLimitMap = response.body() ?: emptyMap()
                    notifyDataSetChanged()
                }
            }
            override fun onFailure(call: Call<Map<String, Double>>, t: Throwable) { t.printStackTrace() }
        })
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNoSbg: TextView = view.findViewById(R.id.tvNoSbg)
        val tvBarangJaminan: TextView = view.findViewById(R.id.tvBarangJaminan)
        val tvPinjaman: TextView = view.findViewById(R.id.tvPinjaman)
        val tvJatuhTempo: TextView = view.findViewById(R.id.tvJatuhTempo)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val tvSisaLimit: TextView = view.findViewById(R.id.tvSisaLimit)
        val btnTebus: Button = view.findViewById(R.id.btnTebus)
        val btnPerpanjangan: Button = view.findViewById(R.id.btnPerpanjangan)
        val btnBayarPokok: Button = view.findViewById(R.id.btnBayarPokok)
        val btnAngsuran: Button = view.findViewById(R.id.btnAngsuran)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaksi, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transaksi = list[position]
        val context = holder.itemView.context
        // The value is trimmed and lower-cased, so " Angsuran " also counts as an installment.
        val isAngsuran = transaksi.jenis_transaksi?.trim()?.lowercase() == "angsuran"

        holder.tvNoSbg.text = context.getString(R.string.item_transaksi_no_sbg, transaksi.no_sbg ?: "-")
        holder.tvBarangJaminan.text = transaksi.barang_jaminan ?: "-"
        // pinjaman arrives as a string; a missing or non-numeric value is shown as 0.
        holder.tvPinjaman.text = context.getString(R.string.item_transaksi_pinjaman,
            RupiahHelper.formatRupiah(transaksi.pinjaman?.toDoubleOrNull() ?: 0.0))
        holder.tvJatuhTempo.text = context.getString(R.string.item_transaksi_jatuh_tempo, transaksi.jatuh_tempo ?: "-")
        holder.tvStatus.text = context.getString(R.string.item_transaksi_status, transaksi.status ?: "-")

        // Baris riwayat tidak menampilkan sisa limit
        val sisaLimit = transaksi.no_sbg?.let { sisaLimitMap[it] }
        // A row with no limit entry for its no_sbg hides the line. This includes every row before
        // loadSisaLimit gets an answer.
        if (!isRiwayat && sisaLimit != null) {
            holder.tvSisaLimit.text = context.getString(R.string.item_transaksi_sisa_limit, RupiahHelper.formatRupiah(sisaLimit))
            holder.tvSisaLimit.visibility = View.VISIBLE
        } else {
            holder.tvSisaLimit.visibility = View.GONE
        }

        // Angsuran memakai tombol tebus sebagai pelunasan
        holder.btnTebus.text = context.getString(
            if (isAngsuran) R.string.item_transaksi_btn_pelunasan else R.string.item_transaksi_btn_tebus
        )

        // Example: with showAjukanButton true, an installment row shows the tebus button labelled
        // as pelunasan plus the angsuran button. A pawn row shows tebus, perpanjangan and bayar
        // pokok.
        if (showAjukanButton) {
            holder.btnTebus.visibility = View.VISIBLE
            holder.btnPerpanjangan.visibility = if (isAngsuran) View.GONE else View.VISIBLE
            holder.btnBayarPokok.visibility = if (isAngsuran) View.GONE else View.VISIBLE
            holder.btnAngsuran.visibility = if (isAngsuran) View.VISIBLE else View.GONE
        } else {
            // Layar pilih hanya melayani gadai: angsuran punya formnya sendiri di tab transaksi
            holder.btnTebus.visibility = if (showPelunasan && !isAngsuran) View.VISIBLE else View.GONE
            // Handler presence is checked at bind time. A handler set later only changes
            // visibility once the rows rebind.
            holder.btnPerpanjangan.visibility = if (onAjukanPerpanjanganClick != null && !isAngsuran) View.VISIBLE else View.GONE
            holder.btnBayarPokok.visibility = if (onAjukanBayarPokokClick != null && !isAngsuran) View.VISIBLE else View.GONE
            holder.btnAngsuran.visibility = View.GONE
        }

        // Click listeners are attached on every bind, even for hidden buttons. They look up the
        // handler only when tapped, so a setter called later still reaches rows that are already
        // bound.
        holder.btnTebus.setOnClickListener { onAjukanPelunasanClick?.invoke(transaksi) }
        holder.btnPerpanjangan.setOnClickListener { onAjukanPerpanjanganClick?.invoke(transaksi) }
        holder.btnBayarPokok.setOnClickListener { onAjukanBayarPokokClick?.invoke(transaksi) }
        holder.btnAngsuran.setOnClickListener { onAjukanAngsuranClick?.invoke(transaksi) }
    }
}
