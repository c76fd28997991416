package app.machine

import android.webkit.WebView
import app.core.SuperApp
import app.player.BasePlayerActivity
import java.util.UUID

/**
 * Runs one mini app, named by its slug, and owns the super app that serves it.
 */
class EitriMachine(var slug: String) {
    /**
     * A fresh random id per machine, so it differs per instance and between runs.
     */
    private val id = UUID.randomUUID().toString()
    private var superApp: SuperApp? = null

    fun id(): String = id

    fun getSuperApp(): SuperApp? = superApp

    fun start(activity: BasePlayerActivity, webView: WebView) {
        // Each start replaces the super app, and with it its services and shake callbacks.
        superApp = SuperApp(this, activity, webView)
    }
}
