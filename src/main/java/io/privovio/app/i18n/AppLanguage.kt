package io.privovio.app.i18n

import android.app.Activity
import android.app.AlertDialog
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import io.privovio.app.R
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Per-app language override.
 *
 *  - On API 33+ the choice is written to `LocaleManager`; below that it is kept in shared
 *    preferences.
 *  - The window language is a single source ([effective]) that drives both Android resources
 *    ([wrap], via `createConfigurationContext`) and the generated strings ([locale]).
 *
 * While no explicit language is stored the app follows the system language.
 */
object AppLanguage {
    /** Stored values; "" means "follow the system". Order is the picker order. */
    val supported = listOf("", "ru", "en", "vi")

    /**
     * Read by the default arguments below, so calling them before initialize throws.
     */
    private lateinit var app: Context

    fun initialize(context: Context) {
        // Keeping the application context avoids holding an activity in this singleton.
        app = context.applicationContext
        // Route string lookups through the selected language.
        L.resolver = ::resolve
    }

    private fun resolve(resource: Int, args: Array<out Any?>): String {
        // Without arguments the text is returned unformatted, so a literal '%' needs no escaping.
        if (args.isEmpty()) return resources().getString(resource)
        // UiMessage arguments are turned into their text before formatting.
        val resolvedArgs = args.map { if (it is UiMessage) it.toString() else it }.toTypedArray()
        return resources().getString(resource, *resolvedArgs)
    }

    /**
     * The language we control: "" follows the system, otherwise one of [supported].
     * Defaults to the application context.
     */
    fun selection(context: Context = app): String {
        // toLanguageTags() gives a comma-separated list. Only the first tag counts, and an empty
        // list yields "".
        val stored = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java)
                .applicationLocales.toLanguageTags().substringBefore(',')
        } else {
            // If the preferences cannot be read, this falls back to "", which means follow the
            // system.
            runCatching {
                context.getSharedPreferences("app_language", Context.MODE_PRIVATE)
                    .getString("tag", "")
            }.getOrNull().orEmpty()
        }
        // Regions are dropped and unknown languages clamp to "". For example, "vi-VN" becomes "vi"
        // and "fr" becomes "".
        val tag = Locale.forLanguageTag(stored).language
        return if (tag in supported) tag else ""
    }

    /** The language actually in use: the override when set, otherwise the device's own language
     *  (clamped to the supported set, defaulting to English). */
    fun effective(context: Context = app): String {
        val explicit = selection(context)
        if (explicit.isNotEmpty()) return explicit
        val system = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java).systemLocales
        } else {
            Resources.getSystem().configuration.locales
        }
        // The first supported language in the user's order wins. For example, [fr, vi, en] gives
        // "vi", and no match gives "en". A blank language is skipped because "" is in supported.
        return (0 until system.size())
            .map { system[it].language }
            .firstOrNull { it in supported && it.isNotEmpty() }
            ?: "en"
    }

    /** Derives a context that resolves resources in [effective]. */
    fun wrap(context: Context): Context {
        val config = Configuration()
        config.setLocales(LocaleList(Locale.forLanguageTag(effective(context))))
        return context.createConfigurationContext(config)
    }

    private var cachedTag: String? = null
    private var cachedResources: Resources? = null

    /** Resources in [effective], rebuilt only when the language changes. */
    @Synchronized
    private fun resources(): Resources {
        // effective() is read on every lookup. This makes a change of system language rebuild the
        // cache even with no override.
        val tag = effective()
        if (tag != cachedTag || cachedResources == null) {
            cachedTag = tag
            cachedResources = wrap(app).resources
        }
        return checkNotNull(cachedResources)
    }

    /** Locale for the generated `ui` strings. */
    fun locale(): Locale = Locale.forLanguageTag(effective())

    /**
     * Applies [tag] ("" for system) and notifies observers. Below API 33 the activity is
     * recreated so it picks up the stored language.
     */
    fun select(activity: Activity, tag: String) {
        require(tag in supported)
        // An unchanged choice writes nothing, notifies no one and does not recreate the activity.
        if (selection(activity) == tag) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            // apply() writes asynchronously, but the new value is readable at once, so the
            // recreated activity sees it.
            activity.getSharedPreferences("app_language", Context.MODE_PRIVATE)
                .edit().putString("tag", tag).apply()
        }
        // The cache is cleared before recreate, so the next lookup uses the new language.
        changed()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            activity.recreate()
        }
    }

    /** Invalidates cached resources and notifies observers. */
    fun changed() {
        // The cache is cleared under the same lock as resources(). Observers run outside it, on
        // the caller's thread.
        synchronized(this) { cachedTag = null; cachedResources = null }
        observers.forEach { it() }
    }

    /**
     * Copy-on-write lets an observer add or remove observers while the list is being iterated.
     */
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    fun observe(observer: () -> Unit) { observers += observer }

    fun removeObserver(observer: () -> Unit) { observers -= observer }

    /** A language's own name in its own script. */
    private fun nativeName(tag: String) = when (tag) {
        "ru" -> "Русский"
        "vi" -> "Tiếng Việt"
        else -> "English"
    }

    /** A button showing the current language that opens the language picker. */
    fun button(activity: Activity) = Button(activity).apply {
        isAllCaps = false
        // This uses effective rather than selection, so the system option shows the resolved
        // language's name.
        val text = "🌐 ${L.text(R.string.language)} · ${nativeName(effective(activity))}"
        this.text = text
        contentDescription = text
        minHeight = (56f * resources.displayMetrics.density).toInt()
        setOnClickListener { showPicker(activity) }
    }

    /** Radio list of the supported languages; choosing one closes the dialog and applies it. */
    fun showPicker(activity: Activity) {
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // The hint sits above the choices.
        content.addView(TextView(activity).apply {
            text = L.text(R.string.language_hint)
            textSize = 15f
            setPadding(0, 0, 0, dp(12))
        })
        val group = RadioGroup(activity)
        // This uses selection, so with no override the system row ("") is checked.
        val current = selection(activity)
        // Generated ids are unique, so a checked id maps back to exactly one tag.
        val buttons = supported.associateWithTo(mutableMapOf()) { View.generateViewId() }
        supported.forEach { tag ->
            group.addView(RadioButton(activity).apply {
                id = buttons.getValue(tag)
                textSize = 18f
                minHeight = dp(52)
                // Each language is labelled with its own name; "" is the system option.
                text = if (tag.isEmpty()) L.text(R.string.language_system) else nativeName(tag)
                isChecked = tag == current
            })
        }
        content.addView(group)
        // Fixed multilingual title.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Language · Язык · Ngôn ngữ")
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton(L.text(R.string.close), null)
            .create()
        // The listener is set after the initial isChecked, so building the list does not apply a
        // language.
        group.setOnCheckedChangeListener { _, id ->
            val tag = buttons.entries.firstOrNull { it.value == id }?.key ?: return@setOnCheckedChangeListener
            // The dialog is dismissed first because select may recreate the activity.
            dialog.dismiss()
            select(activity, tag)
        }
        dialog.show()
    }
}
