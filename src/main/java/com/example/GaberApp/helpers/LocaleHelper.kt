package com.example.GaberApp.helpers

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Keeps the chosen language ("in" until set) and opens every screen in it. */
object LocaleHelper {

    private const val PREFS = "locale_prefs"
    private const val KEY_LANGUAGE = "language"

    fun onAttach(context: Context): Context = updateResources(context, getLanguage(context))

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "in") ?: "in"

    fun setLocale(context: Context, language: String): Context {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply()
        return updateResources(context, language)
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
