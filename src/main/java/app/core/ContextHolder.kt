/*
 * Wraps one activity for its callers; of() looks the holder up in a service map and throws when no
 * holder is there.
 */
package app.core

import android.app.Activity

/**
 * Holds the player activity that runs now.
 */
class ContextHolder(private val activity: Activity) {
    fun get(): Activity = activity

    fun currentActivity(): Activity = activity

    companion object {
        fun of(serviceLocator: Map<Class<*>, Any>): ContextHolder =
            serviceLocator[ContextHolder::class.java] as ContextHolder
    }
}
