/*
 * Builds the app's styled Android views in code from a fixed dark palette, with no state beyond
 * the colour constants. The factory functions return text views, buttons, cards, list rows,
 * dividers and spacers, each set to fill the parent's width inside a LinearLayout. Every size
 * passes through dp, so callers give density-independent units. Buttons, cards and rows get their
 * backgrounds from rounded, and row draws its leading icon and trailing chevron through icon.
 */
package io.privovio.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object DriveUi {
    /**
     * Hex literals above Int.MAX_VALUE are Long in Kotlin, so toInt keeps the ARGB bit pattern as
     * the negative Int that Android colour APIs expect.
     */
    const val BG = 0xFF0C1216.toInt()
    const val SURFACE = 0xFF18262D.toInt()
    const val LINE = 0xFF536A78.toInt()
    const val TEXT = 0xFFF1F6F8.toInt()
    const val MUTED = 0xFFA4B7C4.toInt()
    const val MINT = 0xFF92F7D6.toInt()
    const val ERROR = 0xFFFFB4AB.toInt()

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density 2.625
     * gives 7.875 + 0.5 = 8.375, which becomes 8.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    fun text(
        context: Context,
        value: String,
        size: Float = 16f,
        color: Int = TEXT,
        bold: Boolean = false,
    ): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            // Adds 3 dp of extra spacing between lines and keeps the height multiplier at 1.
            setLineSpacing(dp(context, 3).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

    /** A tab's title, a section's heading and the muted hint lines the tabs share. */
    fun title(context: Context, value: String): TextView = text(context, value, size = 28f, bold = true)

    fun heading(context: Context, value: String): TextView = text(context, value, size = 20f, bold = true)

    fun hint(context: Context, value: String): TextView = text(context, value, size = 14f, color = MUTED)

    fun button(
        context: Context,
        label: String,
        primary: Boolean = false,
        onClick: () -> Unit,
    ): Button =
        Button(context).apply {
            text = label
            isAllCaps = false
            textSize = 18f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            minHeight = dp(context, 56)
            // minHeight is the TextView bound and minimumHeight is the View bound, so both are set
            // to hold the button at 56 dp or taller.
            minimumHeight = dp(context, 56)
            setPadding(dp(context, 20), dp(context, 14), dp(context, 20), dp(context, 14))
            // Clearing the theme's tint stops it from recolouring the custom background set below.
            backgroundTintList = null
            val fillColor = if (primary) MINT else SURFACE
            // Disabled buttons fall back to the surface colour.
            val shape = rounded(context, fillColor, 14).apply {
                // A ColorStateList uses the first entry whose states match. The disabled entry
                // must therefore come before the empty array, which matches every state.
                color = ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(SURFACE, fillColor),
                )
                if (!primary) setStroke(dp(context, 1), LINE)
            }
            // With a null mask, the mint ripple at low alpha is clipped to the rounded shape.
            background = RippleDrawable(
                ColorStateList.valueOf(0x3092F7D6),
                shape,
                null,
            )
            // Primary buttons use the dark background colour for text on the mint fill. Disabled
            // buttons use muted text in both styles.
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(MUTED, if (primary) BG else TEXT),
                ),
            )
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setOnClickListener { onClick() }
        }

    fun card(context: Context, body: (LinearLayout.() -> Unit)? = null): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20))
            background = rounded(context, SURFACE, 16)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // Runs after padding and background are set, with the card as receiver, so children
            // added in body appear in call order.
            body?.invoke(this)
        }

    fun row(
        context: Context,
        title: String,
        subtitle: String? = null,
        icon: DriveIcon? = null,
        onClick: (() -> Unit)? = null,
    ): Button =
        Button(context).apply {
            // A blank subtitle is treated the same as a missing one.
            val detail = subtitle?.takeIf { it.isNotBlank() }
            val label = detail?.let { "$title\n$it" } ?: title
            // Bold title; the optional second line is smaller and muted.
            val spannable = SpannableString(label)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            detail?.let {
                // The detail spans start after the newline. With title "Maps" and subtitle
                // "Offline", the label is "Maps\nOffline", bold covers 0 to 4, and the muted 0.833
                // size covers 5 to 12, which is 15sp of the 18sp text.
                val start = title.length + 1
                spannable.setSpan(
                    RelativeSizeSpan(0.8333333f),
                    start,
                    label.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                spannable.setSpan(
                    ForegroundColorSpan(MUTED),
                    start,
                    label.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            text = spannable
            isAllCaps = false
            textSize = 18f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(MUTED, TEXT),
                ),
            )
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            minHeight = if (subtitle.isNullOrBlank()) dp(context, 60) else dp(context, 76)
            // Reads back the TextView minHeight set above, so both height bounds agree.
            minimumHeight = minHeight
            setPadding(dp(context, 4), dp(context, 16), dp(context, 4), dp(context, 16))
            setLineSpacing(dp(context, 4).toFloat(), 1f)
            backgroundTintList = null
            background = RippleDrawable(
                ColorStateList.valueOf(0x2092F7D6),
                rounded(context, BG, 8),
                null,
            )
            compoundDrawablePadding = dp(context, 16)
            // Relative drawables swap sides in right-to-left layouts. The chevron appears only
            // when onClick is given. The qualified call is needed because the parameter named icon
            // hides the function.
            setCompoundDrawablesRelative(
                icon?.let { this@DriveUi.icon(context, it, TEXT, 28) },
                null,
                onClick?.let { this@DriveUi.icon(context, DriveIcon.CHEVRON, TEXT, 22) },
                null,
            )
            // Tinting the drawables with the text colours greys the icons when the row is
            // disabled, in place of the tint that icon applied.
            compoundDrawableTintList = textColors
            // Button is clickable by default, so rows without onClick turn clicks and focus off.
            isClickable = onClick != null
            isFocusable = onClick != null
            if (onClick != null) setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

    fun divider(context: Context): View =
        View(context).apply {
            setBackgroundColor(LINE)
            // The line is only decoration, so accessibility services skip it.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 1),
            )
        }

    fun space(context: Context, heightDp: Int = 16): View =
        View(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, heightDp),
            )
        }

    /**
     * requireNotNull throws if the resource cannot be loaded. mutate gives this drawable its own
     * state, so setTint does not recolour other drawables loaded from the same resource. Explicit
     * bounds are required because setCompoundDrawablesRelative uses the drawable's bounds rather
     * than its intrinsic size.
     */
    fun icon(context: Context, icon: DriveIcon, color: Int = TEXT, sizeDp: Int = 24): Drawable =
        requireNotNull(context.getDrawable(icon.resource)).mutate().also {
            it.setTint(color)
            val size = dp(context, sizeDp)
            it.setBounds(0, 0, size, size)
        }

    internal fun rounded(context: Context, fill: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(context, radiusDp).toFloat()
        }
}
