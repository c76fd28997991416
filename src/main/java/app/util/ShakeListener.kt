package app.util

import app.player.BasePlayerActivity
import app.player.ShakeHandler

/**
 * Adds a player's shake handler to its super app's shake callbacks, and takes it away again.
 */
object ShakeListener {
    fun register(activity: BasePlayerActivity, shakeListener: ShakeHandler) {
        activity.getMachine()?.getSuperApp()?.deviceShakeCallbacks?.add(shakeListener)
    }

    /**
     * Removal finds the super app through the handler's owner. It must run while that owner's
     * machine still holds the super app the handler was added to.
     */
    fun unregister(shakeListener: ShakeHandler) {
        shakeListener.owner.getMachine()?.getSuperApp()?.deviceShakeCallbacks?.remove(shakeListener)
    }
}
