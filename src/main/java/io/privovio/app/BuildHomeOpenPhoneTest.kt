/*
 * Callback that calls openPhoneTest on the held MainActivity.
 */
package io.privovio.app

internal class BuildHomeOpenPhoneTest(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.openPhoneTest()
    }
}
