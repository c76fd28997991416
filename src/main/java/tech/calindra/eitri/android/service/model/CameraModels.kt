/*
 * Camera picture options and permission answers; a width or height left null follows the picture's
 * aspect ratio.
 */
package tech.calindra.eitri.android.service.model

data class CameraTakePictureInput(val quality: Float? = null, val width: Int? = null, val height: Int? = null)

data class CameraPermissionResponse(val status: CameraPermissionStatus)

enum class CameraPermissionStatus { GRANTED, DENIED, BLOCKED }
