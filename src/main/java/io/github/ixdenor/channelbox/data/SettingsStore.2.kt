package io.github.ixdenor.channelbox.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore by preferencesDataStore(name = "settings")

/** Reload intervals in hours; 0 means reload only on demand. */
val REFRESH_CHOICES = listOf(6, 12, 24, 48, 0)

fun refreshLabel(hours: Int): String =
    if (hours <= 0) "Off (only when you choose Reload)" else "Every $hours hours"
