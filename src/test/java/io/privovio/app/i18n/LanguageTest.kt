/*
 * Switches AppLanguage among three languages on a Robolectric activity and checks that L returns a
 * different close text for each, so the selection reaches text lookup.
 */
package io.privovio.app.i18n

import android.app.Activity
import io.privovio.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun selectingALanguageChangesTheTexts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texts = listOf("ru", "en", "vi").associateWith {
            AppLanguage.select(activity, it)
            L.text(R.string.close)
        }
        assertEquals(3, texts.values.toSet().size)
    }
}
