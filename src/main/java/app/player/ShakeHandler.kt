package app.player

import android.app.Activity

/**
 * The shake callback of a player: a shake reloads its running app.
 */
class ShakeHandler(val owner: BasePlayerActivity) : (Activity) -> Unit {
    /**
     * The activity passed in is ignored; the owner given at construction is reloaded.
     */
    override fun invoke(activity: Activity) {
        RefreshAppAction(owner).invoke()
    }
}
