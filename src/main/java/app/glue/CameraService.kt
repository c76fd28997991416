/*
 * Checks and requests the camera permission and takes a picture through the system camera app,
 * always against the current activity, which must be a BasePlayerActivity. Each suspending step
 * parks its continuation on that activity and waits for it to be resumed. takePicture checks for a
 * camera and for permission, creates a fresh target URI and launches capture into it. It then
 * either resizes the file or only recompresses it before saving.
 */
package app.glue

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import app.core.SuperApp
import app.player.BasePlayerActivity
import app.util.FileUtils
import app.util.ImageUtils
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.calindra.eitri.android.service.model.CameraPermissionResponse
import tech.calindra.eitri.android.service.model.CameraPermissionStatus
import tech.calindra.eitri.android.service.model.CameraTakePictureInput

class CameraService(private val superApp: SuperApp, private val fileUtils: FileUtils, private val imageUtils: ImageUtils) {
    fun checkPermission(): CameraPermissionResponse {
        // The cast throws if the current activity is missing or is not a BasePlayerActivity.
        val activity = superApp.activityTracker().currentActivity() as BasePlayerActivity
        return BasePlayerActivity.checkCameraPermission(activity)
    }

    suspend fun requestPermission(): Any {
        val activity = superApp.activityTracker().currentActivity() as BasePlayerActivity

        // Suspends until the continuation stored on the activity is resumed with a
        // CameraPermissionResponse; 100 is passed as the request code.
        return suspendCancellableCoroutine<CameraPermissionResponse> { continuation ->
            activity.cameraPermissionContinuation = continuation
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                100
            )
        }
    }

    suspend fun takePicture(input: CameraTakePictureInput): Any {
        val activity = superApp.activityTracker().currentActivity() as BasePlayerActivity

        // Check if the device has a camera
        val hasSystemFeatureCamera = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        if (!hasSystemFeatureCamera) {
            throw Exception("CameraService.error.cameraUnavailable")
        }

        // This only reads the current status and never asks the user, so callers must obtain the
        // permission beforehand through requestPermission.
        val permission = checkPermission()

        if (permission.status != CameraPermissionStatus.GRANTED) {
            throw Exception("CameraService.takePicture.error: permission.status." + permission.status)
        }

        val quality = input.quality ?: 1.0f
        // Quality defaults to 1.0 and is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val normalizedQuality = quality.coerceIn(0.0f, 1.0f)

        // Resolve the target URI for the captured picture
        val imageCapturedPath = createImageUri()

        // Launch the camera to capture an image
        val result: Boolean = suspendCancellableCoroutine { continuation ->
            activity.takePictureContinuation = continuation

            // EXTRA_OUTPUT makes the camera app write the image to the URI from createImageUri,
            // which the steps below read from and pass to saveImage.
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                MediaStore.EXTRA_OUTPUT,
                imageCapturedPath
            )
            activity.startActivityForResult(takePictureIntent, 3020)
        }

        // The block resumes at once: a false capture result fails with the aborted error, a width
        // or height selects resizing, and otherwise the file is only recompressed at the chosen
        // quality.
        return suspendCancellableCoroutine { continuation ->
            if (!result) {
                continuation.resumeWithException(Exception("CameraService.takePicture.aborted"))
            } else if (input.height != null || input.width != null) {
                // Errors while resizing, compressing or saving reach the caller through the
                // continuation.
                try {
                    val size = imageUtils.prepareSource(input, imageCapturedPath, activity)

                    val bitmap = imageUtils.resizeImage(activity, size, imageCapturedPath)

                    val bytes = imageUtils.compressBitmap(bitmap, normalizedQuality)

                    continuation.resume(imageUtils.saveImage(activity, imageCapturedPath, bytes))
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            } else {
                val bytes = imageUtils.compressImage(activity, imageCapturedPath, normalizedQuality)

                continuation.resume(imageUtils.saveImage(activity, imageCapturedPath, bytes))
            }
        }
    }

    fun createImageUri(): Uri {
        // A random UUID in the name keeps each capture from reusing an earlier file name.
        val fileName = "capture_" + UUID.randomUUID().toString() + ".jpg"

        val appDir = fileUtils.getAppDirectory()

        if (appDir == null) {
            throw Exception("Eitri.FileServiceError.failed.to.save")
        }

        // The file path uses the name returned by resolveFileName, while getFileUri receives the
        // original fileName.
        val imageFile = File(appDir.path, fileUtils.resolveFileName(fileName, appDir, false))
        val filePathUri = fileUtils.getFileUri(imageFile, fileName)

        if (filePathUri == null) {
            throw Exception("CameraService.error.invalidTargetImageUri")
        }

        return filePathUri
    }
}
