/*
 * Handles system back presses for BasePlayerActivity: if the machine's event sink has something
 * pending, it dispatches that; otherwise it closes the app through CloseAppAction.
 */
package app.player

import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The callback is enabled from construction, so while registered it consumes every back press. A
 * missing machine or event sink makes back do nothing.
 */
class BackPressCallback(
    private val owner: BasePlayerActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val machine = owner.getMachine() ?: return
        println("EitriBasePlayer.handleOnBackPressed eitriMachine(${machine.id()})")
        val eventSink = machine.getSuperApp()?.getEventSink() ?: return

        if (eventSink.pending() != null) {
            eventSink.dispatch()
        } else {
            // Closing is a suspend call, so it is launched on the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                CloseAppAction(machine).invoke()
            }
        }
    }
}
