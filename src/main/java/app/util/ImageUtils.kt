/*
 * Turns a camera picture at a content Uri into JPEG bytes. prepareSource sizes it from its bounds
 * alone, resizeImage decodes and scales it, and compressBitmap and compressImage encode JPEG.
 * saveImage writes the bytes back over the same Uri.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import tech.calindra.eitri.android.service.model.CameraTakePictureInput
import tech.calindra.eitri.android.service.model.EitriFile
import tech.calindra.eitri.android.service.model.FileOriginEnum

/**
 * Decodes, scales and JPEG-encodes the pictures that the camera writes to a content Uri.
 */
class ImageUtils {
    /**
     * The size to scale the picture at uri to: a side that the input leaves out keeps the aspect
     * ratio.
     */
    fun prepareSource(input: CameraTakePictureInput, uri: Uri, context: Context): Size {
        // A bounds-only decode reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        // At least one of width and height must be set, or height!! throws. Integer math
        // truncates: width 200 on a 400x300 picture gives height 200*300/400 = 150, and height 60
        // gives width 60*400/300 = 80.
        val width = input.width ?: (input.height!! * bounds.outWidth / bounds.outHeight)
        val height = input.height ?: (width * bounds.outHeight / bounds.outWidth)
        return Size(width, height)
    }

    fun resizeImage(context: Context, size: Size, uri: Uri): Bitmap =
        Bitmap.createScaledBitmap(decode(context, uri), size.width, size.height, true)

    fun compressBitmap(bitmap: Bitmap, quality: Float): ByteArray {
        val output = ByteArrayOutputStream()
        // quality is a fraction, so 0.1 becomes JPEG quality 10.
        bitmap.compress(Bitmap.CompressFormat.JPEG, (quality * 100).roundToInt(), output)
        return output.toByteArray()
    }

    fun compressImage(context: Context, uri: Uri, quality: Float): ByteArray =
        compressBitmap(decode(context, uri), quality)

    fun saveImage(context: Context, uri: Uri, bytes: ByteArray): EitriFile {
        // Mode wt truncates the target, so a larger earlier file leaves no trailing bytes.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(bytes) }
        val name = uri.lastPathSegment ?: ""
        return EitriFile(name, name, bytes.size, "image/jpeg", FileOriginEnum.IO, false)
    }

    private fun decode(context: Context, uri: Uri): Bitmap =
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            ?: throw Exception("CameraService.takePicture.error: image.unreadable")
}
