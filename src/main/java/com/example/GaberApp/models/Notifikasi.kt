/*
 * Notification records with their read flag, the list reply holding them, and the unread-count
 * reply.
 */
package com.example.GaberApp.models

data class Notifikasi(
    val id: String,
    val judul: String?,
    val pesan: String?,
    val tanggal: String?,
    val is_read: Boolean
)

data class NotifikasiResponse(val success: Boolean, val data: List<Notifikasi>?)

data class UnreadCountResponse(val success: Boolean, val unread_count: Int)
