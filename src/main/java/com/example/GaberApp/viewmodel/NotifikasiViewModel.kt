/*
 * Holds the notification screen's state in two LiveData fields that are fed by enqueued calls to
 * the given ApiService. The callbacks assign value directly, which depends on Retrofit delivering
 * them on the main thread. markAsRead chains the two loaders, so after a read both the list and
 * the count refresh. Only the application Context is kept, so the model holds no activity.
 */
package com.example.GaberApp.viewmodel

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.example.GaberApp.api.ApiService
import com.example.GaberApp.models.ApiResponse
import com.example.GaberApp.models.Notifikasi
import com.example.GaberApp.models.NotifikasiResponse
import com.example.GaberApp.models.UnreadCountResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotifikasiViewModel(private val apiService: ApiService, context: Context) : ViewModel() {

    private val appContext = context.applicationContext

    private val _unreadCount = MutableLiveData<Int>()
    val unreadCount: LiveData<Int> = _unreadCount

    private val _notifikasi = MutableLiveData<List<Notifikasi>>()
    val notifikasi: LiveData<List<Notifikasi>> = _notifikasi

    /** onLoaded, when given, gets the count too. */
    fun loadUnreadCount(cif: String, onLoaded: ((Int) -> Unit)?) {
        apiService.getUnreadCount(cif).enqueue(object : Callback<UnreadCountResponse> {
            override fun onResponse(call: Call<UnreadCountResponse>, response: Response<UnreadCountResponse>) {
                val body = response.body()
                // A failed status or success=false keeps the previous count and skips onLoaded, so
                // observers never see a failed load as a count of 0.
                if (response.isSuccessful && body?.success == true) {
                    _unreadCount.value = body.unread_count
                    onLoaded?.invoke(body.unread_count)
                }
            }
            override fun onFailure(call: Call<UnreadCountResponse>, t: Throwable) { t.printStackTrace() }
        })
    }

    fun loadNotifikasi(cif: String) {
        apiService.getNotifikasi(cif).enqueue(object : Callback<NotifikasiResponse> {
            override fun onResponse(call: Call<NotifikasiResponse>, response: Response<NotifikasiResponse>) {
                // An error status and a missing data field both replace the list with an empty
                // one, so old rows are cleared and none are left stale.
                _notifikasi.value = if (response.isSuccessful) response.body()?.data.orEmpty() else emptyList()
            }
            override fun onFailure(call: Call<NotifikasiResponse>, t: Throwable) {
                _notifikasi.value = emptyList()
                // Only a network failure shows a toast, and it uses the application context.
                Toast.makeText(appContext, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /** Marks one notification read, then reloads the list and the unread count. */
    fun markAsRead(id: String, cif: String) {
        apiService.markNotifikasiRead(id, cif).enqueue(object : Callback<ApiResponse> {
            // Both reloads run on any HTTP answer, an error status included; only onFailure skips
            // them.
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                loadNotifikasi(cif)
                loadUnreadCount(cif, null)
            }
            override fun onFailure(call: Call<ApiResponse>, t: Throwable) { t.printStackTrace() }
        })
    }
}
