package io.privovio.app.i18n

/**
 * Lookup of generated UI strings by Android resource ID.
 *
 * If no resolver is installed, a placeholder naming the resource and its arguments is returned
 * instead of blank text.
 */
object L {
    // Installed by AppLanguage.initialize.
    @Volatile
    internal var resolver: ((Int, Array<out Any?>) -> String)? = null

    /**
     * Resolves [resource] in the language the app is currently showing (see [AppLanguage]).
     */
    fun text(resource: Int, vararg args: Any?): String =
        resolver?.invoke(resource, args)
            ?: "message($resource) ${args.joinToString()}"

    /** A reference to a string without the Context that will eventually render it. */
    fun message(resource: Int, vararg args: Any?) = UiMessage(resource, args.toList())

    /** Marks dynamic text as deliberately not localizable. */
    fun raw(text: String) = UiMessage(literal = text)
}
