/*
 * Drives PlayerActivity under Robolectric after startPlayer has built it from an intent. The tests
 * check how it loads the app URL and applies window insets. They also check how it turns pauses,
 * resumes and back presses into queued web events, how it reacts to shakes, and how it resumes
 * coroutine continuations from permission and activity results. Events are read through the app's
 * event sink, and page activity through the WebView shadow's last loaded URL or evaluated script.
 * Suspending calls run through onMain and are awaited with result(), which idles the main looper.
 * Each continuation must therefore be set before its result is delivered.
 */
package app.player

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.WindowInsets
import android.widget.RelativeLayout
import app.glue.EventSink
import java.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSensor
import tech.calindra.eitri.android.service.model.NotificationPermissionStatus
import tech.calindra.eitri.eitri_android.R

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Test
    fun startLoadsTheAppAndAppliesTheImmersiveStatusBar() {
        val player = startPlayer("my-app").get()

        assertEquals("http://localhost:8080/my-app", player.loadedUrl())
        assertEquals(Color.TRANSPARENT, player.window.statusBarColor)
        val root = player.findViewById<RelativeLayout>(R.id.root_layout)!!
        // The top inset of 30 is not applied as padding while the bottom 48 is, so content runs
        // under the transparent status bar but stays above the bottom system bar.
        root.dispatchApplyWindowInsets(
            WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 30, 0, 48)).build()
        )
        assertEquals(listOf(0, 0, 0, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun pauseAndResumeQueueEventsUnlessTheResumeIsSuppressed() {
        val controller = startPlayer()
        val sink = controller.get().superApp.getEventSink()
        assertNull(sink.pending())

        // Pausing queues onLostUserFocus; pending() shows the oldest undispatched event, so each
        // dispatch clears it before the next check.
        controller.pause()
        assertEquals("onLostUserFocus", sink.pending())
        controller.resume()
        sink.dispatch()
        assertEquals("onResume", sink.pending())
        sink.dispatch()

        // After suppressResume, one pause and resume pair leaves nothing pending after a single
        // dispatch, so no onResume is queued behind the pause event.
        controller.get().suppressResume()
        controller.pause().resume()
        sink.dispatch()
        assertNull(sink.pending())
    }

    @Test
    fun backDispatchesAPendingEventElseClosesTheApp() {
        val player = startPlayer().get()
        EventSink.send(player.superApp.getEventSink(), "onLostUserFocus")

        // With an event pending, back sends it to the page as a DOM Event and keeps the activity
        // open.
        player.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.dispatchEvent(new Event('onLostUserFocus'));", shadowOf(player.webView).lastEvaluatedJavascript)
        assertFalse(player.isFinishing)

        // With nothing pending, back finishes the activity, which shows only after the main looper
        // runs its queued work.
        player.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isFinishing)
    }

    @Test
    fun aShakeCallsEveryCallbackOncePerSecondUntilTheScreenIsDestroyed() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val controller = startPlayer("shaken")
        val player = controller.get()
        val calls = mutableListOf<String>()
        // The throwing callback is placed first to show that one failing callback does not stop
        // the callbacks after it.
        player.superApp.deviceShakeCallbacks.add(0) { throw IllegalStateException("host failed") }
        player.superApp.deviceShakeCallbacks.add { calls += "host" }
        fun shake(g: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f)).build()
        )
        // Moves the main looper's clock two seconds forward before any shake is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Loading a blank page first lets the later URL check show that a shake reloads the app's
        // URL.
        player.webView.loadUrl("about:blank")

        // Values are multiples of standard gravity on the x axis: 2.9 g triggers nothing and 3.5 g
        // does, so the threshold lies between them.
        shake(2.9f)
        assertEquals(emptyList<String>(), calls)
        shake(3.5f)
        assertEquals(listOf("host"), calls)
        assertEquals("http://localhost:8080/shaken", player.loadedUrl())
        // A second strong shake only 900 ms later is ignored, so the callbacks fire at most once
        // in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        shake(3.5f)
        assertEquals(listOf("host"), calls)

        // Destroying the activity removes its ShakeHandler from the shared callback list.
        controller.pause().stop().destroy()
        assertFalse(player.superApp.deviceShakeCallbacks.any { it is ShakeHandler })
    }

    @Test
    fun requestPermissionsReturnsTheGrantsThroughTheLauncher() {
        val player = startPlayer().get()
        val grants = onMain { player.requestPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
        val request = shadowOf(player).lastRequestedPermission
        // Results 0 and -1 are the platform's granted and denied codes, mapped per permission to
        // true and false.
        player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        assertEquals(mapOf(Manifest.permission.CAMERA to true, Manifest.permission.RECORD_AUDIO to false), grants.result())
    }

    /**
     * Starts a placeholder activity for result under requestCode so the shadow holds a request to
     * answer, then answers it, which routes resultCode and data to the player's onActivityResult.
     */
    private fun PlayerActivity.deliver(requestCode: Int, resultCode: Int, data: Intent? = null) {
        startActivityForResult(Intent(), requestCode)
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, resultCode, data)
    }

    @Test
    fun activityResultsResumeTheirContinuations() {
        val controller = startPlayer()
        val player = controller.get()
        val uris = onMain { suspendCancellableCoroutine { player.filePickContinuation = it } }
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // The picked set joins the intent's data Uri with each Uri in its clip data.
        player.deliver(2019, Activity.RESULT_OK, Intent().setData(one).apply { clipData = ClipData.newRawUri("", two) })
        assertEquals(setOf(one, two), uris.result())

        fun webFlow(resultCode: Int, output: String?): Any? {
            val result = onMain { suspendCancellableCoroutine { player.webFlowContinuation = it } }
            player.deliver(2026, resultCode, Intent().putExtra("EXTRA_WEB_FLOW_OUTPUT", output))
            // Returns the resumed value, or the message of the exception the continuation was
            // resumed with.
            return runCatching { result.result() }.fold({ it }, { it.message })
        }
        assertEquals("token", webFlow(Activity.RESULT_OK, """{"success":true,"webFlowOutput":"token"}"""))
        assertEquals("denied", webFlow(Activity.RESULT_OK, """{"success":false,"errorMessage":"denied"}"""))
        // A missing output and a cancelled result both fail with the same message, even when the
        // cancelled intent carries a success payload.
        assertEquals("WebFlowService.unknown.error", webFlow(Activity.RESULT_OK, null))
        assertEquals("WebFlowService.unknown.error", webFlow(Activity.RESULT_CANCELED, """{"success":true,"webFlowOutput":"x"}"""))

        fun takePicture(resultCode: Int): Boolean {
            val result = onMain { suspendCancellableCoroutine { player.takePictureContinuation = it } }
            player.deliver(3020, resultCode)
            return result.result()
        }
        // Taking a picture resumes with true only for RESULT_OK.
        assertEquals(listOf(true, false), listOf(takePicture(Activity.RESULT_OK), takePicture(Activity.RESULT_CANCELED)))

        fun notification(): NotificationPermissionStatus {
            val result = onMain { suspendCancellableCoroutine { player.notificationContinuation = it } }
            player.deliver(2025, Activity.RESULT_OK)
            return result.result().status
        }
        // The reported status follows the exact-alarm setting, not the result code, which is
        // RESULT_OK both times.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(NotificationPermissionStatus.DENIED, notification())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(NotificationPermissionStatus.GRANTED, notification())

        // A web flow still waiting is cancelled when the activity is destroyed.
        val waiting = onMain { suspendCancellableCoroutine<Any?> { player.webFlowContinuation = it } }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(waiting.isCancelled)
    }
}
