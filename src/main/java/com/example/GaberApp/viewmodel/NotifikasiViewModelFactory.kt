/*
 * Lets a ViewModelProvider build NotifikasiViewModel, which needs an ApiService and a Context that
 * the default factory cannot supply; any other class requested throws IllegalArgumentException.
 */
package com.example.GaberApp.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.GaberApp.api.ApiService

class NotifikasiViewModelFactory(private val apiService: ApiService, private val context: Context) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(NotifikasiViewModel::class.java)) {
            return NotifikasiViewModel(apiService, context) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
