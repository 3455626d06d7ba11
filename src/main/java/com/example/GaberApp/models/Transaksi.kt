package com.example.GaberApp.models

/**
 * One loan as the server sends it. jenis_transaksi is "gadai" or "angsuran"; the angsuran fields
 * are filled only for an instalment loan.
 */
data class Transaksi(
    val no_sbg: String?,
    val cif: String?,
    val nama: String?,
    val kategori: String?,
    val barang_jaminan: String?,
    val taksiran: String?,
    val pinjaman: String?,
    val tanggal_gadai: String?,
    val jatuh_tempo: String?,
    val umur_pinjaman: Int,
    val status: String?,
    val biaya_titip: Double?,
    val minimal_cicil: Double?,
    val jenis_transaksi: String?,
    val tenor: Int?,
    val total_angsuran_dibayar: Int?,
    val angsuran_ke: Int,
    val nominal_pokok_angsuran: Double?,
    val nominal_sewa_modal_angsuran: Double?,
    val denda_angsuran: Double?,
    val sisa_pinjaman_angsuran: Double?
)

data class TransaksiResponse(val success: Boolean, val data: List<Transaksi>?)
