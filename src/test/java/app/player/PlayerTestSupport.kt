package app.player

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import app.core.SuperApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tech.calindra.eitri.eitri_android.R

/** Starts the player as a host does: from an intent that names the app's slug. */
fun startPlayer(slug: String = "my-app", intent: Intent? = null): ActivityController<PlayerActivity> {
    // FileProvider keeps each authority's roots for the process: each test starts a new app.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    // A caller-supplied intent is used as is, and slug is then ignored.
    val start = intent ?: Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        .putExtra(PlayerActivity.EXTRA_SLUG, slug)
    // setup() drives the activity through create, start and resume to a visible state.
    return Robolectric.buildActivity(PlayerActivity::class.java, start).setup()
}

/**
 * Throws if the machine or its super app is absent.
 */
val PlayerActivity.superApp: SuperApp get() = getMachine()!!.getSuperApp()!!

val PlayerActivity.webView: WebView get() = findViewById(R.id.web_view)!!

fun PlayerActivity.loadedUrl(): String? = shadowOf(webView).lastLoadedUrl

/** Runs a suspending job on the main thread, as the player's callers do. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): Deferred<T> =
    CoroutineScope(Dispatchers.Main).async(block = block).also { shadowOf(Looper.getMainLooper()).idle() }

/** Idles the main looper until the job ends, then gives its result or throws its error. */
fun <T> Deferred<T>.result(): T {
    // 20_000_000_000 ns is a 20-second limit.
    val deadline = System.nanoTime() + 20_000_000_000
    while (!isCompleted && System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives work on other threads time to finish.
        Thread.sleep(5)
    }
    // await rethrows the job's failure to the caller.
    return runBlocking { await() }
}

/**
 * Returns null when the block succeeds.
 */
fun errorOf(block: () -> Any?): String? = runCatching { block() }.exceptionOrNull()?.message
