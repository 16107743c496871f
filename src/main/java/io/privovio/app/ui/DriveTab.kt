package io.privovio.app.ui

/**
 * Declaration order sets the navigation button order; CONNECTION is selected first.
 */
internal enum class DriveTab { CONNECTION, SETTINGS, LICENSE, HELP }
