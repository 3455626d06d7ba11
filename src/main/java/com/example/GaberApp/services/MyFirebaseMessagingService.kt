/*
 * Handles the push service's callbacks. A new token is stored in private preferences and then sent
 * with the stored CIF. Each incoming message becomes a local notification and adds one to a
 * process-wide LiveData count. Both values are read back from storage, so a token that arrives
 * before login can be sent later, once a CIF has been saved and updateTokenToServer is called
 * again with any Context.
 */
package com.example.GaberApp.services

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.NotificationHelper
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.models.ApiResponse
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the push service's token and messages. A message is shown as a notification and raises
 * the unread count that the bottom bar's badge follows.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is written before the send because updateTokenToServer reads it back from
        // preferences instead of taking it as a parameter; apply() updates the in-memory
        // preferences at once, so that read sees the new token.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
        updateTokenToServer(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The title falls back from the notification payload to the data key and then to the app
        // name, so a data-only message like the one in AccountTest takes its data values.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        NotificationHelper.createNotificationChannel(this)
        NotificationHelper.showNotification(this, title, body)
        // postValue is used because this callback can run off the main thread; an unset count is
        // read as 0, so the first message posts 1.
        globalUnreadCount.postValue((globalUnreadCount.value ?: 0) + 1)
    }

    companion object {
        private const val PREFS = "fcm_prefs"
        private const val KEY_TOKEN = "token"

        val globalUnreadCount = MutableLiveData<Int>()
        val globalUserPhotoUrl = MutableLiveData<String?>()

        /** Sends the last token received, with the stored CIF; without either nothing is sent. */
        fun updateTokenToServer(context: Context) {
            val token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)
            val cif = SharedPrefHelper.getCif(context)
            if (token.isNullOrEmpty() || cif.isNullOrEmpty()) return
            // The reply is ignored and a failure is only logged, so a token that fails to send
            // waits for the next call to this method.
            ApiClient.apiService.updateToken(cif, token).enqueue(object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {}
                override fun onFailure(call: Call<ApiResponse>, t: Throwable) { t.printStackTrace() }
            })
        }
    }
}
