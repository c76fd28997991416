package app.player

import app.machine.EitriMachine
import tech.calindra.eitri.android.service.model.CloseEitriAppOptions

class CloseAppAction(
    private val machine: EitriMachine
) {
    /**
     * Asks the super app to close with no options. Nothing happens when there is no super app or
     * close service.
     */
    suspend fun invoke() {
        val payload: CloseEitriAppOptions? = null
        machine.getSuperApp()?.getCloseService()?.close(payload)
    }
}
