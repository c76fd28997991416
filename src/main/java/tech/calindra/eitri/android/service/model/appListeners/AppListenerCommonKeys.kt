/*
 * Listener key constants whose values equal their own names.
 */
package tech.calindra.eitri.android.service.model.appListeners

object AppListenerCommonKeys {
    const val onResume = "onResume"
    const val onLostUserFocus = "onLostUserFocus"
}
