package io.privovio.app.i18n

import android.app.Activity
import android.content.Context

/**
 * Resolves Android framework lookups in the same language as the generated `ui` strings.
 */
open class LocalizedActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate and again on recreate, so framework lookups follow the chosen
        // language.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }
}
