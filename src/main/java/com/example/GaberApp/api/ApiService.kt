package com.example.GaberApp.api

import com.example.GaberApp.models.ApiResponse
import com.example.GaberApp.models.LelangDetailResponse
import com.example.GaberApp.models.LelangResponse
import com.example.GaberApp.models.LoginResponse
import com.example.GaberApp.models.NotifikasiResponse
import com.example.GaberApp.models.Transaksi
import com.example.GaberApp.models.TransaksiResponse
import com.example.GaberApp.models.UnreadCountResponse
import com.example.GaberApp.models.UploadFotoResponse
import com.example.GaberApp.models.VersionResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {

    @FormUrlEncoded
    @POST("login_nasabah.php")
    fun login(@Field("username") username: String, @Field("password") password: String): Call<LoginResponse>

    @FormUrlEncoded
    @POST("register_nasabah.php")
    fun registerNasabah(
        @Field("username") username: String,
        @Field("nomor_cif") nomorCif: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("forgot_password.php")
    fun forgotPassword(@Field("email") email: String): Call<ApiResponse>

    @FormUrlEncoded
    @POST("ubah_password.php")
    fun ubahPassword(@Field("cif") cif: String, @Field("password_lama") passwordLama: String, @Field("password_baru") passwordBaru: String): Call<ApiResponse>

    @FormUrlEncoded
    @POST("cek_password.php")
    fun cekPassword(@Field("cif") cif: String, @Field("password") password: String): Call<ApiResponse>

    @GET("get_transaksi_aktif.php")
    fun getTransaksiAktif(@Query("cif") cif: String): Call<List<Transaksi>>

    @GET("get_transaksi.php")
    fun getTransaksiByCif(@Query("cif") cif: String): Call<TransaksiResponse>

    /** Remaining limit per loan, keyed by no_sbg. */
    @GET("get_sisa_limit.php")
    fun getSisaLimit(@Query("cif") cif: String): Call<Map<String, Double>>

    @GET("get_lelang.php")
    fun getLelang(): Call<LelangResponse>

    @GET("get_lelang_detail.php")
    fun getLelangDetail(@Query("id") id: String): Call<LelangDetailResponse>

    @FormUrlEncoded
    @POST("kirim_tawaran.php")
    fun kirimTawaran(
        @Field("id_lelang") id: String,
        @Field("nama_penawar") nama: String,
        @Field("hp") hp: String,
        @Field("harga_tawaran") harga: String
    ): Call<ApiResponse>

    @Multipart
    @POST("upload_bukti_tebus.php")
    fun uploadBuktiTebus(
        @Part("no_sbg") noSbg: RequestBody,
        @Part("metode_bayar") metode: RequestBody,
        @Part("nama_pengirim") namaPengirim: RequestBody,
        @Part("biaya_titip") biayaTitip: RequestBody,
        @Part("total_tebus") totalTebus: RequestBody,
        @Part("nominal_transfer") nominalTransfer: RequestBody,
        @Part bukti: MultipartBody.Part
    ): Call<Any>

    @Multipart
    @POST("upload_bukti_perpanjangan.php")
    fun uploadBuktiPerpanjangan(
        @Part("no_sbg") noSbg: RequestBody,
        @Part("cif") cif: RequestBody,
        @Part("metode_bayar") metode: RequestBody,
        @Part("pinjaman") pinjaman: RequestBody,
        @Part("biaya_titip") biayaTitip: RequestBody,
        @Part("biaya_admin") biayaAdmin: RequestBody,
        @Part("denda_keterlambatan") denda: RequestBody,
        @Part("total_bayar") totalBayar: RequestBody,
        @Part("nama_pengirim") namaPengirim: RequestBody,
        @Part("nominal_transfer") nominalTransfer: RequestBody,
        @Part bukti: MultipartBody.Part
    ): Call<Map<String, String>>

    @Multipart
    @POST("upload_bukti_bayar_pokok.php")
    fun uploadBuktiBayarPokok(
        @Part("no_sbg") noSbg: RequestBody,
        @Part("cif") cif: RequestBody,
        @Part("metode_bayar") metode: RequestBody,
        @Part("pinjaman") pinjaman: RequestBody,
        @Part("bayar_pokok") bayarPokok: RequestBody,
        @Part("biaya_titip") biayaTitip: RequestBody,
        @Part("total_bayar") totalBayar: RequestBody,
        @Part("nama_pengirim") namaPengirim: RequestBody,
        @Part("nominal_transfer") nominalTransfer: RequestBody,
        @Part bukti: MultipartBody.Part
    ): Call<Map<String, String>>

    @Multipart
    @POST("upload_bukti_angsuran.php")
    fun kirimBuktiAngsuran(
        @Part("no_sbg") noSbg: RequestBody,
        @Part("cif") cif: RequestBody,
        @Part("angsuran_ke") angsuranKe: RequestBody,
        @Part("metode_bayar") metode: RequestBody,
        @Part("nama_pengirim") namaPengirim: RequestBody,
        @Part("nominal_transfer") nominalTransfer: RequestBody,
        @Part("nominal_angsuran") nominalAngsuran: RequestBody,
        @Part bukti: MultipartBody.Part?
    ): Call<Map<String, Any>>

    /**
     * FormAngsuranActivity reads the answer as Map<*, *>. Retrofit refuses a wildcard in a return
     * type, so the request itself is kirimBuktiAngsuran and this only retypes its call.
     */
    @Suppress("UNCHECKED_CAST")
    fun uploadBuktiAngsuran(
        noSbg: RequestBody, cif: RequestBody, angsuranKe: RequestBody, metode: RequestBody,
        namaPengirim: RequestBody, nominalTransfer: RequestBody, nominalAngsuran: RequestBody,
        bukti: MultipartBody.Part?
    ): Call<Map<*, *>> = kirimBuktiAngsuran(
        noSbg, cif, angsuranKe, metode, namaPengirim, nominalTransfer, nominalAngsuran, bukti
    ) as Call<Map<*, *>>

    @Multipart
    @POST("upload_bukti_pelunasan_angsuran.php")
    fun uploadBuktiPelunasanAngsuran(
        @Part("no_sbg") noSbg: RequestBody,
        @Part("cif") cif: RequestBody,
        @Part("metode_bayar") metode: RequestBody,
        @Part("nama_pengirim") namaPengirim: RequestBody,
        @Part bukti: MultipartBody.Part?
    ): Call<Map<String, String>>

    @Multipart
    @POST("upload_foto_user.php")
    fun uploadFotoUser(@Part("cif") cif: RequestBody, @Part foto: MultipartBody.Part): Call<UploadFotoResponse>

    @GET("get_notifikasi.php")
    fun getNotifikasi(@Query("cif") cif: String): Call<NotifikasiResponse>

    @GET("get_unread_count.php")
    fun getUnreadCount(@Query("cif") cif: String): Call<UnreadCountResponse>

    @FormUrlEncoded
    @POST("mark_notifikasi_read.php")
    fun markNotifikasiRead(@Field("id") id: String, @Field("cif") cif: String): Call<ApiResponse>

    @FormUrlEncoded
    @POST("update_token.php")
    fun updateToken(@Field("cif") cif: String, @Field("token") token: String): Call<ApiResponse>

    @GET("get_latest_version.php")
    suspend fun getLatestVersion(): VersionResponse
}
