/*
 * Callback that calls saveLog on the held MainActivity.
 */
package io.privovio.app

internal class BuildHelpSaveLog(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.saveLog()
    }
}
