/*
 * Drives CameraService against Robolectric shadows. The camera app is simulated by writing a
 * picture to the capture intent's output Uri and delivering an activity result. The saved JPEG is
 * then checked for size, scale and quality, and permission states are checked too. Native graphics
 * mode makes Bitmap encode and decode real images.
 */
package app.glue

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import app.player.errorOf
import app.player.onMain
import app.player.result
import app.player.startPlayer
import app.player.superApp
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tech.calindra.eitri.android.service.model.CameraPermissionResponse
import tech.calindra.eitri.android.service.model.CameraPermissionStatus
import tech.calindra.eitri.android.service.model.CameraTakePictureInput
import tech.calindra.eitri.android.service.model.EitriFile

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraServiceTest {
    private val player = startPlayer().get()
    private val camera = player.superApp.services.cameraService

    private fun allowCamera() {
        // The call needs both the camera feature and the CAMERA grant; the failure case shows the
        // error for each missing one.
        shadowOf(player.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(player.application).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Takes a picture; the camera app writes a 400x300 PNG to EXTRA_OUTPUT. Gives the saved bytes. */
    private fun takePicture(input: CameraTakePictureInput, resultCode: Int = Activity.RESULT_OK): ByteArray {
        // takePicture stays pending here, and its result is read only after the camera result is
        // delivered below.
        val picture = onMain { camera.takePicture(input) }
        val request = shadowOf(player).nextStartedActivityForResult
        // Checks the capture action and the request code the service sends.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 3020, request.intent.action to request.requestCode)
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Seeded random noise with the alpha byte forced to 0xff makes every pixel opaque. It also
        // makes the output repeat across calls and lets the JPEG size respond to quality.
        val pixels = Random(7).let { random -> IntArray(400 * 300) { random.nextInt() or (0xff shl 24) } }
        player.contentResolver.openOutputStream(output)!!.use {
            // Written as a PNG, so any JPEG found afterwards is the service's own encoding.
            Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(player).receiveResult(request.intent, resultCode, null)
        val saved = picture.result() as EitriFile
        // Read back from the same Uri, because the service overwrites the PNG with its JPEG.
        val bytes = player.contentResolver.openInputStream(output)!!.use { it.readBytes() }
        assertEquals(listOf(output.lastPathSegment, bytes.size, "image/jpeg"), listOf(saved.name, saved.size, saved.type))
        return bytes
    }

    private fun size(jpeg: ByteArray): List<Int> {
        // A JPEG starts with the bytes FF D8.
        assertEquals(listOf(0xff, 0xd8), jpeg.take(2).map { it.toInt() and 0xff })
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { listOf(it.width, it.height) }
    }

    @Test
    fun checkAndRequestPermissionReadTheCameraGrant() {
        // With no grant and no rationale to show, the status reads BLOCKED; when a rationale
        // should show, it reads DENIED.
        assertEquals(CameraPermissionStatus.BLOCKED, camera.checkPermission().status)
        shadowOf(player.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        assertEquals(CameraPermissionStatus.DENIED, camera.checkPermission().status)

        val requested = onMain { camera.requestPermission() }
        assertEquals(100, shadowOf(player).lastRequestedPermission.requestCode)
        shadowOf(player.application).grantPermissions(Manifest.permission.CAMERA)
        // 0 is PERMISSION_GRANTED.
        player.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertEquals(CameraPermissionResponse(CameraPermissionStatus.GRANTED), requested.result())
    }

    @Test
    fun takePictureSavesAScaledJpegAtTheAskedQuality() {
        allowCamera()
        // Width 200 on a 400x300 picture keeps the ratio and gives 200x150; height 60 gives 80x60.
        assertEquals(listOf(200, 150), size(takePicture(CameraTakePictureInput(width = 200))))
        assertEquals(listOf(80, 60), size(takePicture(CameraTakePictureInput(height = 60))))
        val full = takePicture(CameraTakePictureInput())
        assertEquals(listOf(400, 300), size(full))
        // Quality 5 gives the same byte count as the default, and quality 0.1 gives fewer bytes.
        assertEquals(full.size, takePicture(CameraTakePictureInput(quality = 5f)).size)
        assertTrue(takePicture(CameraTakePictureInput(quality = 0.1f)).size < full.size)
    }

    @Test
    fun takePictureFailsWithoutCameraPermissionOrCapture() {
        // With no camera feature the error is cameraUnavailable; with the feature but no grant it
        // reports the BLOCKED permission status.
        assertEquals("CameraService.error.cameraUnavailable", errorOf { onMain { camera.takePicture(CameraTakePictureInput()) }.result() })
        shadowOf(player.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        assertEquals(
            "CameraService.takePicture.error: permission.status.BLOCKED",
            errorOf { onMain { camera.takePicture(CameraTakePictureInput()) }.result() }
        )
        allowCamera()
        // A cancelled capture fails with aborted.
        assertEquals("CameraService.takePicture.aborted", errorOf { takePicture(CameraTakePictureInput(), Activity.RESULT_CANCELED) })
    }
}
