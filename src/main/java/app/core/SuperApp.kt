/*
 * Builds the native services of one running app around a player activity and its WebView, and
 * hands them out through getters. The constructor wires everything once. The activity goes into a
 * ContextHolder that the close service and the service map share, and one FileUtils feeds both the
 * file and camera services. The event sink holds the WebView strongly and the view holder holds it
 * weakly, so code that reads it through viewHolder must handle a cleared reference.
 */
package app.core

import android.app.Activity
import android.webkit.WebView
import app.glue.CacheService
import app.glue.CameraService
import app.glue.DocumentPickerService
import app.glue.EventSink
import app.glue.FileService
import app.glue.StorageService
import app.machine.EitriMachine
import app.player.BasePlayerActivity
import app.util.FileUtils
import app.util.ImageUtils
import java.lang.ref.WeakReference
import tech.calindra.eitri.android.service.HttpService
import tech.calindra.eitri.android.service.model.CloseEitriAppOptions

/**
 * The native side of a running mini app: its player activity, view, events and services.
 */
class SuperApp(machine: EitriMachine, activity: BasePlayerActivity, webView: WebView) {
    val contextHolder = ContextHolder(activity)
    val serviceLocator: Map<Class<*>, Any> = mapOf(ContextHolder::class.java to contextHolder)
    val deviceShakeCallbacks = mutableListOf<(Activity) -> Unit>()
    private val eventSink = EventSink(webView)
    private val viewHolder = ViewHolder(WeakReference(webView))
    private val closeService = CloseService(contextHolder)
    /**
     * Kotlin initialises fields in declaration order, so the fields above are already set when
     * FileService and CameraService receive this. Each new SuperApp replaces CacheService.instance
     * with its own cache.
     */
    val services: Services = FileUtils(activity, machine).let { fileUtils ->
        Services(
            httpService = HttpService(),
            fileService = FileService(this, DocumentPickerService(), fileUtils),
            cameraService = CameraService(this, fileUtils, ImageUtils()),
            cacheService = CacheService(StorageService(activity)).also { CacheService.instance = it },
        )
    }

    fun activityTracker(): ContextHolder = contextHolder

    fun viewHolder(): ViewHolder = viewHolder

    fun getEventSink(): EventSink = eventSink

    fun getCloseService(): CloseService = closeService
}

class Services(
    val httpService: HttpService,
    val fileService: FileService,
    val cameraService: CameraService,
    val cacheService: CacheService,
)

class ViewHolder(private val webView: WeakReference<WebView>) {
    fun webViewRef(): WeakReference<WebView> = webView
}

class CloseService(private val contextHolder: ContextHolder) {
    suspend fun close(options: CloseEitriAppOptions?) {
        contextHolder.get().finish()
    }
}
