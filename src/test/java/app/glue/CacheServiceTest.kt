/*
 * Exercises CacheService.getItem over the player's DataStore file. It covers the first fetch,
 * serving stored values across restarts, background refresh of stale entries, and keeping keys
 * synced under heavy concurrency.
 */
package app.glue

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.player.startPlayer
import app.player.superApp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.calindra.eitri.android.utils.JsonUtils

@RunWith(RobolectricTestRunner::class)
class CacheServiceTest {
    /**
     * Guarded by a lock because fetchers can run on background threads during refreshes.
     */
    private val refreshes = mutableListOf<String>()

    private fun get(key: String, value: String?, timeout: Duration = 5.minutes): String? = runBlocking {
        CacheService.instance!!.getItem(key, timeout) { synchronized(refreshes) { refreshes += key }; value }
    }

    private fun stored(key: String): String? = runBlocking {
        StorageService(RuntimeEnvironment.getApplication()).readString(key)
    }?.let { JsonUtils.baseGson.fromJson(it, CacheEntry::class.java).value }

    /** Waits for a background refresh. */
    private fun eventually(check: () -> Boolean) {
        // Polls up to 400 times at 5 ms, about two seconds, then asserts once more so a timeout
        // fails clearly.
        repeat(400) { if (check()) return else Thread.sleep(5) }
        assertTrue(check())
    }

    @Test
    fun getItemFetchesAMissingKeyAndServesItAfterARestart() {
        // Starting a player makes its cache service the static instance that get uses.
        assertSame(startPlayer().get().superApp.services.cacheService, CacheService.instance)
        assertEquals("v1", get("menu", "v1"))
        assertEquals("v1", stored("menu"))

        // A second player builds a new CacheService, which still finds v1 in the file.
        startPlayer()
        // v1 is served at once while the fetcher's v2 is written in the background.
        assertEquals("v1", get("menu", "v2"))
        eventually { stored("menu") == "v2" }
        assertEquals("v2", runBlocking { CacheService.instance!!.getItem("menu") })
    }

    @Test
    fun cachedKeysRefreshOncePerLifetimeOrPastTheTimeout() {
        startPlayer()
        assertEquals("v1", get("menu", "v1"))
        assertEquals("v1", get("menu", "v2"))
        assertEquals(listOf("menu"), refreshes)

        // A zero timeout makes the entry stale, so the stored v1 is returned while a refresh runs
        // behind it. That refresh returns null and leaves v1 in place, as the next call shows.
        assertEquals("v1", get("menu", null, timeout = Duration.ZERO))
        eventually { synchronized(refreshes) { refreshes.size == 2 } }
        assertEquals("v1", get("menu", "v3", timeout = Duration.ZERO))
        eventually { stored("menu") == "v3" }
        // The entry is fresh and already refreshed in this lifetime, so the v4 fetcher never runs
        // and the count stays at 3.
        assertEquals("v3", get("menu", "v4"))
        assertEquals(3, refreshes.size)
        assertNull(runBlocking { CacheService.instance!!.getItem("unknown") })
    }

    @Test
    fun concurrentCallsKeepEveryKeySynced() {
        val app = RuntimeEnvironment.getApplication()
        val keys = (1..20000).map { "k$it" }
        runBlocking {
            // StorageService shares one store per path, so this writes into the same DataStore the
            // caches read.
            StorageService(app).dataStore.edit { prefs ->
                val json = JsonUtils.baseGson.toJson(CacheEntry("v", System.currentTimeMillis()))
                keys.forEach { prefs[stringPreferencesKey(it)] = json }
            }
        }
        repeat(20) {
            // A new cache each round, so all 20000 keys start unsynced for it.
            val cache = CacheService(StorageService(app))
            runBlocking(Dispatchers.Default) { keys.map { async { cache.getItem(it) } }.awaitAll() }
            // Each key is synced and fresh now, so a refresh below means a key was lost.
            runBlocking(Dispatchers.Default) {
                keys.map { async { cache.getItem(it) { synchronized(refreshes) { refreshes += it }; null } } }.awaitAll()
            }
        }
        // Gives any background refresh time to log itself before the check.
        Thread.sleep(100)
        assertEquals(emptyList<String>(), synchronized(refreshes) { refreshes.toList() })
    }
}
