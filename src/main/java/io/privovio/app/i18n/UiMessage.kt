package io.privovio.app.i18n

/** Deferred UI text: a string resource with arguments, or a literal when [resource] is 0. */
data class UiMessage(
    val resource: Int = 0,
    val args: List<Any?> = emptyList(),
    val literal: String = "",
) {
    /**
     * Resolved on each call, so the text follows the language at render time.
     */
    override fun toString(): String =
        if (resource == 0) literal else L.text(resource, *args.toTypedArray())
}
