package app.glue

import android.webkit.WebView

/**
 * The events waiting for the running app, oldest first. Dispatching one delivers it to the app as
 * a DOM event of the same name.
 */
class EventSink(private val webView: WebView) {
    private val queue = ArrayDeque<String>()

    /**
     * Peeks without removing; only dispatch takes the event off.
     */
    fun pending(): String? = queue.firstOrNull()

    fun dispatch() {
        val key = queue.removeFirstOrNull() ?: return
        webView.evaluateJavascript("window.dispatchEvent(new Event('$key'));", null)
    }

    companion object {
        /**
         * Only queues the key. Nothing reaches the page until dispatch runs.
         */
        fun send(sink: EventSink, key: String) {
            sink.queue.addLast(key)
        }
    }
}
