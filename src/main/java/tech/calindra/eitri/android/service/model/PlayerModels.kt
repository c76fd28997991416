/*
 * Player-side models: notification permission status, web flow result extras and close options.
 */
package tech.calindra.eitri.android.service.model

data class NotificationPermissionOutput(val status: NotificationPermissionStatus)

enum class NotificationPermissionStatus { GRANTED, DENIED }

data class WebFlowActivityResultExtraModel(
    val success: Boolean,
    val webFlowOutput: Any?,
    val errorMessage: String?,
)

class CloseEitriAppOptions
