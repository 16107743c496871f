/*
 * Sets up the app once per process start. It initializes crash diagnostics, language handling, the
 * other diagnostics modules and a detach monitor, in that fixed order. When the configuration
 * changes, it refreshes the language and tells AppState observers.
 */
package io.privovio.app

import android.app.Application
import android.content.res.Configuration
import io.privovio.app.auto.AaDiagnostics
import io.privovio.app.connection.BluetoothStatusDiagnostics
import io.privovio.app.connection.ConnectionDiagnostics
import io.privovio.app.connection.QdLinkForegroundRecovery
import io.privovio.app.connection.ServiceLifecycleDiagnostics
import io.privovio.app.diagnostics.FatalCrashDiagnostics
import io.privovio.app.i18n.AppLanguage
import io.privovio.app.input.SteeringKeyDiagnostics
import io.privovio.app.media.CodecDiagnostics

/**
 * Installs the application-wide diagnostics and language handling when the process starts.
 */
class QdApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A failure here is swallowed so startup continues, while an exception from any later
        // initializer propagates out of onCreate.
        runCatching { FatalCrashDiagnostics.initialize(this) }
        AppLanguage.initialize(this)
        CodecDiagnostics.initialize(this)
        ConnectionDiagnostics.initialize(this)
        ServiceLifecycleDiagnostics.initialize(this)
        AaDiagnostics.initialize(this)
        SteeringKeyDiagnostics.initialize(this)
        BluetoothStatusDiagnostics.initialize(this)
        QdLinkForegroundRecovery.monitorDetach(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refresh the app language and notify state observers of the change.
        AppLanguage.changed()
        AppState.notifyChanged()
    }
}
