package io.privovio.app.connection

/**
 * Closes the given [ConnectionTasks].
 */
internal class StopConnectionClose(private val tasks: ConnectionTasks) : () -> Unit {
    /**
     * Lets closing the tasks be passed around as a no-argument function.
     */
    override fun invoke() = tasks.close()
}
