package app.player

import tech.calindra.eitri.eitri_android.R

/**
 * Loads the owner's running app, "<apps base address><slug>", into its WebView.
 */
class RefreshAppAction(private val owner: BasePlayerActivity) {
    fun invoke() {
        val machine = owner.getMachine() ?: return
        // Does nothing when there is no machine or no super app, or when the WebView has been
        // collected.
        val webView = machine.getSuperApp()?.viewHolder()?.webViewRef()?.get() ?: return
        webView.loadUrl(owner.getString(R.string.eitri_apps_base_url) + machine.slug)
    }
}
