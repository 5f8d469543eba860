/*
 * Turns ⟦name⟧ tokens in a SpannableStringBuilder into inline controller-button glyphs drawn at
 * the size of the surrounding text. The companion apply scans the text from a start offset. It
 * attaches a ButtonSpan to each known name, and to each ⟦imgN⟧ token whose base64 icon decodes to
 * a bitmap. Decoded bitmaps sit in one companion-level cache shared by every apply call. For each
 * span, getSize reserves the width from the paint's textSize, and draw reuses getSize so the shape
 * fills exactly that space.
 */
package sk.synetix.subtitlebridge.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ReplacementSpan
import android.util.Base64
import java.util.regex.Pattern

/** Inline span that draws a PS-button glyph for a ⟦name⟧ token: geometric
 *  shapes vector-drawn on the canvas, or a decoded icon bitmap for
 *  ⟦imgN⟧ tokens. */
class ButtonSpan(
    private val name: String,
    private val gain: Float,
    private val bitmap: Bitmap? = null,
) : ReplacementSpan() {
    /**
     * Width scales with textSize and leaves fm untouched, so line height is unchanged. With
     * textSize 40, an 80×40 bitmap gives 40*1.1*2 = 88 plus 8 padding = 96. Only l1, l2, r1 and r2
     * count as wide, so "l1" gets 58 and "cross" gets 44.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        val h = paint.textSize
        // coerceAtLeast(1) keeps a zero-height bitmap from dividing by zero.
        bitmap?.let { b ->
            return (h * 1.1f * b.width / b.height.coerceAtLeast(1)).toInt() + (h * 0.2f).toInt()
        }
        val wide =
            name.length == 2 && name[0] in "lr" && name[1] in "12"
        return (h * if (wide) 1.45f else 1.12f).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        // Returns without painting when the paint is in STROKE style, so an outline pass over the
        // text leaves the glyph alone.
        if (paint.style == Paint.Style.STROKE) return
        val h = paint.textSize
        bitmap?.let { b ->
            val bw = h * 1.1f * b.width / b.height.coerceAtLeast(1)
            val bh = h * 1.1f
            val cy = y - h * 0.34f
            // The 0.1h inset matches half of the 0.2h padding that getSize adds, which centres the
            // bitmap in its reserved width.
            val left = x + h * 0.1f
            val dst = RectF(left, cy - bh / 2, left + bw, cy + bh / 2)
            canvas.drawBitmap(b, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
            return
        }
        // Calls getSize again so the vector shape is centred in the same width that layout
        // reserved.
        val w = getSize(paint, text, start, end, null).toFloat()
        // Vertical centre sits near the x-height, not the middle of the full line.
        val cy = y - h * 0.34f
        // The disc radius is 0.46h, so its 0.92h diameter fits inside the 1.12h width of a narrow
        // glyph.
        val d = h * 0.46f
        val cx = x + w / 2
        val face =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Only the four face buttons have colours; every other name starts white, and each
                // colour is dimmed by lit.
                color = lit(COLORS[name] ?: Color.WHITE)
            }
        val ring =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(235, 18, 20, 24)
                style = Paint.Style.STROKE
                strokeWidth = d * 0.2f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        // Shoulder buttons are a rounded pill with their label. With h=40 and w=58 the pill runs
        // from x+3.2 to x+54.8.
        if (name in setOf("l1", "l2", "r1", "r2")) {
            val ww = h * 0.08f
            val hh = d * 0.95f
            val r = RectF(x + ww, cy - hh, x + w - ww, cy + hh)
            canvas.drawRoundRect(r, d * 0.45f, d * 0.45f, face)
            val tp =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = ring.color
                    textSize = h * 0.62f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }
            // The baseline is offset by 0.36 of the text size, which roughly centres capital
            // letters on cy.
            canvas.drawText(name.uppercase(), r.centerX(), cy + tp.textSize * 0.36f, tp)
            return
        }
        canvas.drawCircle(cx, cy, d, face)
        val s = d * 0.46f
        // "button" returns after the plain disc, so it draws the disc with no mark on it.
        when (name) {
            "cross" -> {
                canvas.drawLine(cx - s, cy - s, cx + s, cy + s, ring)
                canvas.drawLine(cx - s, cy + s, cx + s, cy - s, ring)
            }
            "circle" -> canvas.drawCircle(cx, cy, s, ring)
            "square" -> canvas.drawRect(cx - s * .9f, cy - s * .9f, cx + s * .9f, cy + s * .9f, ring)
            "triangle" -> {
                val p =
                    Path().apply {
                        moveTo(cx, cy - s * 1.05f)
                        lineTo(cx - s * 1.1f, cy + s * .75f)
                        lineTo(cx + s * 1.1f, cy + s * .75f)
                        close()
                    }
                canvas.drawPath(p, ring)
            }
            "options" ->
                for (i in -1..1) canvas.drawLine(cx - s, cy + i * s * .6f, cx + s, cy + i * s * .6f, ring)
            "up", "down", "left", "right" -> {
                // The lookup always finds a key because this branch matches only those four names.
                val rot = mapOf("up" to 0f, "right" to 90f, "down" to 180f, "left" to 270f)[name]!!
                // save/restore keeps the rotation from affecting anything drawn on the canvas
                // afterwards.
                canvas.save()
                canvas.rotate(rot, cx, cy)
                val p = Path().apply {
                    moveTo(cx, cy - s)
                    lineTo(cx - s * .8f, cy + s * .5f)
                    lineTo(cx + s * .8f, cy + s * .5f)
                    close()
                }
                canvas.drawPath(p, Paint(ring).apply { style = Paint.Style.FILL })
                canvas.restore()
            }
            "button" -> return
            else -> {
                val tp =
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = ring.color
                        // Labels longer than two characters use a smaller size so they fit inside
                        // the disc.
                        textSize = h * (if (name.length > 2) 0.34f else 0.50f)
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        textAlign = Paint.Align.CENTER
                    }
                // Any name missing from this map shows its first two letters in upper case, e.g.
                // "xyz" becomes "XY".
                val glyph = mapOf(
                    "l3" to "L3", "r3" to "R3", "ps" to "PS", "touchpad" to "▭", "create" to "⇪"
                )[name] ?: name.take(2).uppercase()
                canvas.drawText(glyph, cx, cy + tp.textSize * 0.36f, tp)
            }
        }
    }

    private fun lit(c: Int): Int {
        // At full gain the colour is returned as is. At gain 0.5, 0xff7cb2f2 becomes red 62, green
        // 89, blue 121, with alpha kept at 255.
        if (gain >= 0.999f) return c
        return Color.argb(
            Color.alpha(c),
            (Color.red(c) * gain).toInt(),
            (Color.green(c) * gain).toInt(),
            (Color.blue(c) * gain).toInt(),
        )
    }

    companion object {
        /**
         * \w+ admits letters, digits and underscore, so ⟦img12⟧ and ⟦cross⟧ both match, but names
         * with hyphens or spaces stay as plain text.
         */
        private val TOKEN = Pattern.compile("⟦(\\w+)⟧")
        private val KNOWN =
            setOf(
                "cross",
                "circle",
                "square",
                "triangle",
                "l1",
                "l2",
                "r1",
                "r2",
                "l3",
                "r3",
                "options",
                "create",
                "touchpad",
                "ps",
                "up",
                "down",
                "left",
                "right",
                "button",
            )
        private val COLORS =
            mapOf(
                "cross" to 0xff7cb2f2.toInt(),
                "circle" to 0xffff6b6b.toInt(),
                "square" to 0xfff599cc.toInt(),
                "triangle" to 0xff42d6ad.toInt(),
            )
        /**
         * The cache is keyed by token name only, so a cached bitmap takes precedence over icons. A
         * later call with different data under the same name still gets the first decode.
         */
        private val bitmaps = mutableMapOf<String, Bitmap>()

        /** Rewrite ⟦token⟧ (and ⟦imgN⟧ silhouettes from [icons]) inside
         *  [from, out.length) into button spans, at [gain] dimming. A
         *  decode failure (bad base64) leaves the raw ⟦imgN⟧ text — never a
         *  crash. */
        fun apply(
            out: SpannableStringBuilder,
            from: Int,
            gain: Float,
            icons: Map<String, String> = emptyMap(),
        ) {
            // The matcher reads the builder directly. setSpan never changes the text, so match
            // offsets stay valid while spans are added.
            val m = TOKEN.matcher(out)
            var loc = from
            // find(loc) restarts the search at loc, which moves to each match's end, so text
            // before from is never touched.
            while (m.find(loc)) {
                val raw = m.group(1)!!
                // Tokens that are neither known names nor img-prefixed are left as raw text.
                if (raw in KNOWN) {
                    out.setSpan(
                        ButtonSpan(raw, gain),
                        m.start(),
                        m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                } else if (raw.startsWith("img")) {
                    val bmp =
                        bitmaps[raw]
                            ?: icons[raw]?.let { b64 ->
                                runCatching {
                                        // Bad base64 throws and is caught by runCatching. Bytes
                                        // that are not an image make decodeByteArray return null.
                                        // Either way no span is set and the token text stays.
                                        val bytes = Base64.decode(b64, Base64.DEFAULT)
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                    }
                                    .getOrNull()
                                    ?.also {
                                        // Once more than 200 icons are held, the whole cache is
                                        // dropped before the new one is stored.
                                        if (bitmaps.size > 200) bitmaps.clear()
                                        bitmaps[raw] = it
                                    }
                            }
                    bmp?.let {
                        out.setSpan(
                            ButtonSpan(raw, gain, it),
                            m.start(),
                            m.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                    }
                }
                loc = m.end()
                // Stops once a match ends at the end of the text, since nothing is left to scan.
                if (loc >= out.length) break
            }
        }
    }
}
