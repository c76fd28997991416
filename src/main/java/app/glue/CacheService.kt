/*
 * Serves string values from an in-memory map of timestamped entries backed by JSON copies in
 * storage. getItem looks in memory, then in storage. If neither holds the key and a refresh
 * function is given, it waits for that function. Otherwise it returns what it has and may start a
 * background refresh through executeRefresh, which writes new values to both memory and storage.
 */
package app.glue

import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.calindra.eitri.android.utils.JsonUtils

class CacheService(private val storageService: StorageService) {
    companion object {
        var instance: CacheService? = null
    }

    var syncEnabled: Boolean = true
    // Calls and their background refreshes run on several threads at once, so both are concurrent.
    private val syncedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val entries: ConcurrentHashMap<String, CacheEntry> = ConcurrentHashMap()

    suspend fun getItem(key: String, timeoutMs: Duration = 5.minutes, refresh: (suspend () -> String?)? = null): String? {
        Log.d("CacheService", "cacheService.getItem.start $key")

        val cachedEntry = entries[key]
        if (cachedEntry == null) {
            val valueInStorage = storageService.readString(key)
            // Only a key missing from both memory and storage waits for refresh. The result is
            // returned even when null, and marking the key synced stops a later first-sync refresh
            // of it.
            if (valueInStorage == null && refresh != null) {
                Log.d("CacheService", "cacheService($key): no cache found. Fetching sync...")
                val result = executeRefresh(key, refresh)
                Log.d("CacheService", "cacheService($key): refresh sync SUCCESS.")
                syncedKeys.add(key)
                return result
            }
        }

        // Storage is read again before falling back to the cached entry
        val storedValue = storageService.readString(key)
        val value = if (cachedEntry != null) {
            cachedEntry
        } else if (storedValue != null) {
            Log.d("CacheService", "recovering key from disk $key")
            // Parses the stored JSON back into a CacheEntry, the shape executeRefresh persists,
            // and keeps it in memory so later calls skip storage.
            JsonUtils.getBaseGson().fromJson(storedValue, CacheEntry::class.java).also {
                entries[key] = it
            }
        } else {
            null
        }

        // A missing entry counts as timestamp 0, so a refresh is always due. Example: an entry
        // written at 10:00 and read at 10:06 with the default 5 minutes gives 6 > 5, so a refresh
        // starts.
        val lastUpdatedTime = value?.timestamp ?: 0L
        val now = System.currentTimeMillis()
        val elapsed = (now - lastUpdatedTime).toDuration(DurationUnit.MILLISECONDS)
        val shouldRefreshByTime = elapsed > timeoutMs
        // With sync enabled, syncedKeys.add(key) marks the key synced on its first call, which
        // triggers one background refresh per key per service lifetime; later calls refresh only
        // on timeout.
        val firstSync = syncEnabled && syncedKeys.add(key)
        if ((shouldRefreshByTime || firstSync) && refresh != null) {
            // Nothing awaits this refresh, so the call returns the old value, possibly null, and
            // the new one shows up on a later call.
            CoroutineScope(Dispatchers.IO).launch {
                executeRefresh(key, refresh)
            }
        }

        Log.d("CacheService", "returning from cache $key")
        return value?.value
    }

    private suspend fun executeRefresh(key: String, refresh: suspend () -> String?): String? {
        val newValue = refresh()
        // A null refresh result leaves memory and storage unchanged.
        if (newValue != null) {
            Log.d("CacheService", "cacheService($key): executeRefresh: saving new value on storage...")

            val entry = CacheEntry(
                newValue,
                System.currentTimeMillis()
            )
            // Memory is set before the storage write, so other calls see the value before it is
            // persisted.
            entries[key] = entry

            val json = JsonUtils.getBaseGson().toJson(entry)
            storageService.dataStore.edit {
                it[stringPreferencesKey(key)] = json
            }
        }
        return newValue
    }
}
