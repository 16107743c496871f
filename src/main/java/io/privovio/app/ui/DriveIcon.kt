package io.privovio.app.ui

import io.privovio.app.R

/**
 * Each entry binds one drawable resource. DriveShell.icon picks one entry per DriveTab and tints
 * it with the tab's colour, so every tab needs a matching entry.
 */
enum class DriveIcon(val resource: Int) {
    USB(R.drawable.qd_ui_ic_usb),
    SETTINGS(R.drawable.qd_ui_ic_settings),
    SHIELD(R.drawable.qd_ui_ic_shield),
    HELP(R.drawable.qd_ui_ic_help),
    DISPLAY(R.drawable.qd_ui_ic_display),
    PHONE(R.drawable.qd_ui_ic_phone),
    SUN(R.drawable.qd_ui_ic_sun),
    PERMISSIONS(R.drawable.qd_ui_ic_permissions),
    TUNE(R.drawable.qd_ui_ic_tune),
    LANGUAGE(R.drawable.qd_ui_ic_language),
    CHEVRON(R.drawable.qd_ui_ic_chevron),
    CHECK(R.drawable.qd_ui_ic_check),
    CLOCK(R.drawable.qd_ui_ic_clock),
    DOCUMENT(R.drawable.qd_ui_ic_document),
    EXTERNAL(R.drawable.qd_ui_ic_external),
    MAIL(R.drawable.qd_ui_ic_mail),
    PLAY(R.drawable.qd_ui_ic_play),
    STOP(R.drawable.qd_ui_ic_stop),
    INFO(R.drawable.qd_ui_ic_info),
    WARNING(R.drawable.qd_ui_ic_warning),
    BLUETOOTH(R.drawable.qd_ui_ic_bluetooth),
    LOCATION(R.drawable.qd_ui_ic_location),
    MICROPHONE(R.drawable.qd_ui_ic_microphone),
    NOTIFICATIONS(R.drawable.qd_ui_ic_notifications),
    AUTO_RENEW(R.drawable.qd_ui_ic_auto_renew),
    CAR(R.drawable.qd_ui_ic_car),
}
