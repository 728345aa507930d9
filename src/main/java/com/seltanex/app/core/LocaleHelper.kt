/*
 * Maps a language code to English or Indonesian and applies it either app-wide through AppCompat
 * or to one Context's resources.
 */
package com.seltanex.app.core

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** Applies the in-app language (Bahasa Indonesia default / English). */
object LocaleHelper {
    fun applyLanguage(languageCode: String) {
        // Any code other than "en", in any case, including blank or unknown, falls back to "id".
        val tag = if (languageCode.equals("en", ignoreCase = true)) "en" else "id"
        val locales = LocaleListCompat.forLanguageTags(tag)
        // AppCompat applies the chosen locale list to its activities.
        AppCompatDelegate.setApplicationLocales(locales)
    }

    fun wrapContext(context: Context, languageCode: String): Context {
        // Unlike applyLanguage, a blank code leaves the context unchanged instead of choosing
        // "id".
        if (languageCode.isBlank()) return context
        val locale = Locale(if (languageCode.equals("en", ignoreCase = true)) "en" else "id")
        // Changes the process-wide default locale too, which affects later String.format calls
        // such as AlarmRule's number formatting.
        Locale.setDefault(locale)
        // Copies the configuration so the incoming context's resources are not altered.
        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList(locale))
        return context.createConfigurationContext(config)
    }
}
