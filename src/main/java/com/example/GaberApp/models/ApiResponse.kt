/*
 * Data classes that the server's JSON replies map onto: the plain success and message reply, the
 * customer record carried inside the login reply, the photo upload reply and the version check
 * reply with its code and download address.
 */
package com.example.GaberApp.models

/** The plain answer of the server: a success flag and its message. */
data class ApiResponse(val success: Boolean, val message: String?)

/**
 * GenericResponse is ApiResponse under a second name, so either name works wherever the other is
 * expected.
 */
typealias GenericResponse = ApiResponse

data class Nasabah(
    val role: String?,
    val nama: String?,
    val cif: String?,
    val username: String?,
    val email: String?,
    val hp: String?,
    val rekening: String?,
    val ktp: String?,
    val alamat_ktp: String?,
    val gender: String?,
    val bank: String?,
    val foto_user: String?,
    val nomor_sbg: String?
)

data class LoginResponse(val success: Boolean, val message: String?, val data: Nasabah?)

data class UploadFotoResponse(val success: Boolean, val message: String?, val foto_url: String?)

data class VersionResponse(val versionCode: Int, val latestVersion: String?, val downloadUrl: String?)
