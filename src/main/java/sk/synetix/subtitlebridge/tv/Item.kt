/*
 * Holds one parsed caption block: its text, the source wording, a fractional placement rect,
 * optional colors, alignment flags, highlights and icon names.
 */
package sk.synetix.subtitlebridge.tv

import android.graphics.RectF

data class Item(
    val text: String,
    val original: String,
    val rect: RectF,
    val lineHeight: Float,
    val background: IntArray? = null,
    val centered: Boolean = false,
    val ink: Int? = null,
    val alignRight: Boolean = false,
    val capitals: Boolean = false,
    val highlights: List<Pair<String, Int>> = emptyList(),
    val icons: Map<String, String> = emptyMap(),
)
