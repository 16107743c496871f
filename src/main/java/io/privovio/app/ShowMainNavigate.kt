/*
 * Callback that passes a DriveTab to MainActivity.navigate.
 */
package io.privovio.app

import io.privovio.app.ui.DriveTab

internal class ShowMainNavigate(
    private val receiver: MainActivity,
) : (DriveTab) -> Unit {
    override fun invoke(tab: DriveTab) {
        receiver.navigate(tab)
    }
}
