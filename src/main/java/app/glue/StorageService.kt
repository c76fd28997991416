/*
 * Reads string preferences from one file in the app's files directory, and shares a single
 * DataStore per file path across all instances.
 */
package app.glue

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * Key and value storage in the app's files. A file has one DataStore in a process.
 */
class StorageService(context: Context) {
    val dataStore: DataStore<Preferences> = File(context.filesDir, "eitri_storage.preferences_pb").let { file ->
        synchronized(stores) {
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }

    suspend fun readString(key: String): String? = dataStore.data.first()[stringPreferencesKey(key)]

    companion object {
        private val stores = HashMap<String, DataStore<Preferences>>()
    }
}
