/*
 * Asks the machine's super app close service to close, passing null.
 */
package app.player

import app.machine.EitriMachine

class CloseAppAction(
    private val machine: EitriMachine
) {
    suspend fun invoke() {
        machine.getSuperApp()?.getCloseService()?.close(null)
    }
}
