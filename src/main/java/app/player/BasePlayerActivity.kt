/*
 * An abstract activity base that links Android lifecycle, activity results, permission prompts and
 * accelerometer readings to the machine returned by the subclass's getMachine. A native service
 * stores a CancellableContinuation in one of the nullable fields and starts an activity or prompt.
 * onActivityResult or onRequestPermissionsResult then resumes that continuation, chosen by request
 * code, and onDestroy cancels whatever continuations are still stored. Resume and pause are
 * forwarded to the super app's event sink, and strong acceleration is turned into calls to the
 * super app's shake callbacks. onCreate must run before requestPermissions or any sensor use,
 * because it initializes the launcher and the sensor manager.
 */
package app.player

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.glue.EventSink
import app.machine.EitriMachine
import app.util.ShakeListener
import app.util.ThemeUtils
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.pow
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.calindra.eitri.android.service.model.CameraPermissionResponse
import tech.calindra.eitri.android.service.model.CameraPermissionStatus
import tech.calindra.eitri.android.service.model.NotificationPermissionOutput
import tech.calindra.eitri.android.service.model.NotificationPermissionStatus
import tech.calindra.eitri.android.service.model.WebFlowActivityResultExtraModel
import tech.calindra.eitri.android.service.model.appListeners.AppListenerCommonKeys
import tech.calindra.eitri.android.utils.JsonUtils
import tech.calindra.eitri.eitri_android.R

/**
 * O [BasePlayerActivity] define o esqueleto Android responsável por orquestrar o modo imersivo,
 * capturar inputs físicos (shake) e expor utilitários de permissão para os serviços nativos.
 */
abstract class BasePlayerActivity : AppCompatActivity(), SensorEventListener {
    /**
     * Registered in onCreate. requestPermissions launches it, and its result reaches
     * permissionCallback through dispatchPermissions.
     */
    lateinit var permissionRequestLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Each continuation field holds one suspended caller. File pick is resumed for
     * FILE_PICK_REQUEST_CODE, web flow for 2026, picture for 3020, notification for 2025, and
     * camera permission for code 100 in onRequestPermissionsResult. Only the camera one is cleared
     * after use.
     */
    var filePickContinuation: CancellableContinuation<Set<Uri>>? = null
    var webFlowContinuation: CancellableContinuation<Any?>? = null
    var notificationContinuation: CancellableContinuation<NotificationPermissionOutput>? = null
    var takePictureContinuation: CancellableContinuation<Boolean>? = null
    var cameraPermissionContinuation: CancellableContinuation<CameraPermissionResponse>? = null
    /**
     * Set by requestPermissions and cleared after a single call by dispatchPermissions. A second
     * request made before the result arrives overwrites the first callback.
     */
    var permissionCallback: ((Map<String, Boolean>) -> Unit)? = null

    /**
     * Initialized in onCreate. accelerometer stays null on devices without one, and onResume then
     * skips listener registration.
     */
    lateinit var sensorManager: SensorManager
    var accelerometer: Sensor? = null
    /**
     * Wall-clock milliseconds of the last accepted shake; the initial 0 lets the first shake
     * through.
     */
    var lastShakeTime = 0L

    /**
     * shakeListener is registered in attachShakeListener and unregistered in onDestroy.
     */
    val shakeListener = ShakeHandler(this)
    val backPressCallback = BackPressCallback(this)

    /**
     * Every event-forwarding and back-press path treats a null machine as nothing to do.
     */
    abstract fun getMachine(): EitriMachine?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // registerForActivityResult has to be called before the activity is started, which is why
        // the launcher is registered here in onCreate.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        permissionRequestLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                dispatchPermissions(this, permissions)
            }
        // The refresh is launched asynchronously on the main dispatcher, so onCreate returns
        // before it completes.
        CoroutineScope(Dispatchers.Main).launch {
            RefreshAppAction(this@BasePlayerActivity).invoke()
        }
    }

    override fun onResume() {
        super.onResume()
        
        // Registered here and unregistered in onPause, so readings only arrive while the activity
        // is in the foreground.
        accelerometer?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        
        
        // skipNextResume starts true, so the first onResume after creation sends no event;
        // suppressResume sets it again to skip exactly one later resume. The sensor listener is
        // registered in either case, because this check comes after registration.
        if (skipNextResume) {
            skipNextResume = false
            return
        }
        
        getMachine()?.getSuperApp()?.getEventSink()?.let { eventSink ->
            EventSink.send(
                eventSink,
                AppListenerCommonKeys.onResume
            )
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
        // Every pause sends onLostUserFocus; no suppression flag applies here.
        getMachine()?.getSuperApp()?.getEventSink()?.let { eventSink ->
            EventSink.send(eventSink, AppListenerCommonKeys.onLostUserFocus)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sensorManager.unregisterListener(this)
        ShakeListener.unregister(shakeListener)
        // Local helper, so a cancel that throws is logged without stopping the remaining cancels.
        fun cancel(pending: CancellableContinuation<*>?) {
            if (pending != null) {
                try {
                    pending.cancel()
                } catch (exception: Exception) {
                    Log.e("EitriAppBasePlayer", "continuation.safeCancel.error", exception)
                }
            }
        }
        cancel(filePickContinuation)
        cancel(webFlowContinuation)
        cancel(notificationContinuation)
        cancel(takePictureContinuation)
        cancel(cameraPermissionContinuation)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Request codes are checked in separate ifs, and each resumes only its own continuation. A
        // null continuation turns the resume into a no-op through the safe call.
        if (requestCode == FILE_PICK_REQUEST_CODE) {
            val uris = mutableSetOf<Uri>()
            // A cancelled pick or missing data resumes the caller with an empty set rather than an
            // exception.
            if (resultCode != RESULT_OK || data == null) {
                filePickContinuation?.resume(uris)
                return
            }

            // A single pick arrives in data and a multiple pick in clipData. Both are collected,
            // and the set drops duplicates, so the same URI appearing in both yields one entry.
            val single = data.data
            if (single != null) {
                uris.add(single)
            }

            data.clipData?.let { clip ->
                for (index in 0 until clip.itemCount) {
                    uris.add(clip.getItemAt(index).uri)
                }
            }
            filePickContinuation?.resume(uris)
        }
        
        // Success with output resumes with that output, and failure with a message throws that
        // message to the caller. Anything else, including a result other than RESULT_OK, throws
        // the generic unknown error.
        if (requestCode == 2026) {
            if (resultCode == RESULT_OK) {
                val stringResponse = data?.getStringExtra("EXTRA_WEB_FLOW_OUTPUT")
                val responseData = JsonUtils.baseGson.fromJson(
                    stringResponse,
                    WebFlowActivityResultExtraModel::class.java
                )

                // A missing output extra parses to null and falls through to the generic error.
                if (responseData?.success == true && responseData.webFlowOutput != null) {
                    webFlowContinuation?.resume(responseData.webFlowOutput)
                    return
                }

                if (responseData?.success == false && responseData.errorMessage != null) {
                    webFlowContinuation?.resumeWithException(Exception(responseData.errorMessage))
                    return
                }
            }

            webFlowContinuation?.resumeWithException(Exception("WebFlowService.unknown.error"))
        }

        if (requestCode == 3020) {
            // Only RESULT_OK counts as a taken picture.
            takePictureContinuation?.resume(resultCode == RESULT_OK)
        }

        // resultCode is ignored. On Android S and above the answer follows
        // AlarmManager.canScheduleExactAlarms; below S it is always GRANTED.
        if (requestCode == 2025) {
            when (val continuation = notificationContinuation) {
                null -> Unit
                else -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        if (alarmManager.canScheduleExactAlarms()) {
                            continuation.resume(
                                NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
                            )
                        } else {
                            continuation.resume(
                                NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
                            )
                        }
                    } else {
                        continuation.resume(
                            NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
                        )
                    }
                }
            }
        }
    }

        /**
         * Responde à continuação de permissão de câmera com o status atual da permissão.
         */
        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // The result arrays are ignored and the status is read again through
        // checkCameraPermission. Clearing the field means a later result for code 100 finds
        // nothing to resume.
        if (requestCode == 100) {
            val status = checkCameraPermission(this)
            cameraPermissionContinuation?.resume(status)
            cameraPermissionContinuation = null
        }
    }

        /**
         * Traduz a leitura do acelerômetro para o evento de shake. O intervalo de 1 segundo evita
         * múltiplos disparos de uma única sacudida.
         */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_ACCELEROMETER) {
            return
        }

        // Each axis is divided by standard gravity, so a device at rest reads about 1 g. For
        // example, axes of 20, 20 and 9.81 m/s² give about 2.04, 2.04 and 1.0 g, a magnitude near
        // 3.05, which passes the 3.0 threshold.
        val gforce = FloatArray(3)
        gforce[0] = event.values[0] / SensorManager.GRAVITY_EARTH
        gforce[1] = event.values[1] / SensorManager.GRAVITY_EARTH
        gforce[2] = event.values[2] / SensorManager.GRAVITY_EARTH

        val gForce = kotlin.math.sqrt(
            gforce[0].pow(2) + gforce[1].pow(2) + gforce[2].pow(2)
        )

        if (gForce > 3.0) {
            val currentTime = System.currentTimeMillis()
            if (lastShakeTime + 1000 > currentTime) {
                return
            }

            lastShakeTime = currentTime

            // Callbacks run in list order. One that throws is logged, and the rest still run.
            getMachine()?.getSuperApp()?.let { superApp ->
                for (callback in superApp.deviceShakeCallbacks) {
                    try {
                        callback.invoke(this)
                    } catch (exception: Exception) {
                        Log.e("SuperApp", "notifyOnDeviceShake.error", exception)
                    }
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged is used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
        const val FILE_PICK_REQUEST_CODE = 2019

        /**
         * The result is delivered once, and the callback is then cleared so a later launch cannot
         * invoke a stale lambda.
         */
        fun dispatchPermissions(owner: BasePlayerActivity, permissions: Map<String, Boolean>) {
            owner.permissionCallback?.invoke(permissions)
            owner.permissionCallback = null
        }

        /**
         * Only the bottom padding is set from the system window inset. The insets are then
         * consumed so they are not applied again further down.
         */
        fun applyBottomInset(
            view: View,
            insets: WindowInsets
        ): WindowInsets {
            val bottomInset = insets.systemWindowInsetBottom
            view.setPadding(0, 0, 0, bottomInset)

            return insets.consumeSystemWindowInsets()
        }

        /**
         * Returns GRANTED if the permission is held. Otherwise it returns DENIED when Android
         * would show a rationale, and BLOCKED when it would not, which covers both never having
         * asked and a permanent refusal.
         */
        fun checkCameraPermission(activity: BasePlayerActivity): CameraPermissionResponse {
            val granted = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            return when {
                granted -> CameraPermissionResponse(CameraPermissionStatus.GRANTED)
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.CAMERA
                ) -> CameraPermissionResponse(CameraPermissionStatus.DENIED)
                else -> CameraPermissionResponse(CameraPermissionStatus.BLOCKED)
            }
        }
    }

    /**
     * Suspends until dispatchPermissions passes the launcher's map of permission to granted flag.
     * For example, a list holding only the camera permission resumes with a one-entry map such as
     * CAMERA to true.
     */
    suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean> {
        return suspendCancellableCoroutine { continuation ->
            permissionCallback = { result ->
                continuation.resume(result)
            }
            permissionRequestLauncher.launch(permissions.toTypedArray())
        }
    }

    /**
     * Content is drawn under a transparent, fullscreen-layout status bar, and the root layout's
     * bottom padding follows the system inset. setContentView must already have provided
     * root_layout, or the listener call on the null view throws.
     */
    fun applyImmersiveStatusBar() {
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            val controller = WindowCompat.getInsetsController(window, decorView)
            
            
            // A light status bar appearance means dark icons; it is on unless the UI mode is
            // night.
            controller.isAppearanceLightStatusBars = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES

            statusBarColor = Color.TRANSPARENT

            findViewById<RelativeLayout>(R.id.root_layout).setOnApplyWindowInsetsListener {
                    view: View,
                    insets: WindowInsets -> applyBottomInset(view, insets)
            }
        }
    }

    /**
     * Writes through the delegated resumeSuppressed to skipNextResume, so the next onResume skips
     * its event.
     */
    fun suppressResume() {
        resumeSuppressed = true
    }

    fun getStatusBarHeight(): Int = ThemeUtils.getStatusBarHeight(resources)

    /**
     * This property has no storage of its own; every read and write goes to skipNextResume.
     */
    var resumeSuppressed by this::skipNextResume
    var skipNextResume = true

    /**
     * Aplica a barra de status imersiva e registra o listener compartilhado desta Activity.
     */
    fun attachShakeListener() {
        applyImmersiveStatusBar()
        ShakeListener.register(this, shakeListener)
    }
}
