/*
 * Shapes of the auction replies: a list reply of auction items, and a detail reply that pairs one
 * item's full record and photo list with its bids, any of which may be null.
 */
package com.example.GaberApp.models

data class Lelang(
    val id: String,
    val nama_barang: String?,
    val harga_lelang: Double,
    val status: String?,
    val foto: String?
)

data class LelangResponse(val status: String?, val lelang: List<Lelang>)

data class DetailLelang(
    val id: String,
    val nama_barang: String?,
    val harga_lelang: Double,
    val kondisi_barang: String?,
    val deskripsi: String?,
    val status: String?,
    val tanggal_input: String?,
    val foto_list: List<String>?
)

data class Tawaran(val nama_penawar: String?, val harga_tawaran: Double, val tanggal: String?)

data class LelangDetailResponse(val success: Boolean, val detail: DetailLelang?, val tawaran: List<Tawaran>?)
