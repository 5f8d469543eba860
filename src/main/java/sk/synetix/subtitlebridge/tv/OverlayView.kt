/*
 * Draws translated subtitle items over the screen in one of three layouts picked by the frame's
 * mode: a caption at the bottom, a bubble centred on each item's rect, or follow mode, where text
 * is anchored to the source line's rect. show() installs a Frame, records when each new item first
 * appeared and invalidates the view. onDraw then sends each item to a mode-specific routine. Most
 * routines shape the text into a Block with layout() and paint it with drawBlock(); follow lines
 * with their own ink go to drawNative() instead. The panel, border and haze paints are shared
 * across all of these, and every colour passes through lit so the frame's gain dims it.
 */
package sk.synetix.subtitlebridge.tv

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class OverlayView(context: Context) : View(context) {

    /**
     * Replaced as a whole by show() and read by every draw routine, and also by key() and lit.
     */
    private var frame: Frame = Frame.EMPTY
    private val panel = Paint(Paint.ANTI_ALIAS_FLAG)
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Takes a shader and a blur mask filter per draw; each branch sets its colour, shader and
     * filter before use, since values from the previous draw would otherwise carry over.
     */
    private val haze = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Holds three layouts of the same text shaped at the same width so they overlay glyph for
     * glyph; width is the widest shaped line, and centered makes drawBlock centre the text between
     * the paddings.
     */
    private class Block(
        val fill: StaticLayout,
        val stroke: StaticLayout,
        val glow: StaticLayout?,
        val width: Float,
        val height: Float,
        val centered: Boolean,
    )

    /**
     * Uptime millis at which each key first appeared; show() trims it to the current frame's keys,
     * so a line that leaves and comes back fades in again.
     */
    private val appeared = mutableMapOf<String, Long>()
    /**
     * The key includes the mode, so the same text shown under a new mode counts as a new
     * appearance.
     */
    private fun key(item: Item) = "${frame.mode}|${item.text}"

    // Ease-out appearance progress of an item, 0..1; keeps redrawing until done.
    private val fadeMs = 220L
    /**
     * A key with no start time counts as fully shown. Worked example: 110 ms after the start, t is
     * 0.5 and the result is 1 - 0.25 = 0.75.
     */
    private fun progress(item: Item): Float {
        val start = appeared[key(item)] ?: return 1f
        val t = ((SystemClock.uptimeMillis() - start).toFloat() / fadeMs).coerceIn(0f, 1f)
        if (t < 1f) postInvalidateOnAnimation()
        return 1f - (1f - t) * (1f - t)
    }

    // Dims a colour's RGB by the frame's gain, keeping its alpha.
    private val lit: (Int) -> Int = { color ->
        val k = frame.gain
        if (k >= 0.999f) color else Color.argb(
            Color.alpha(color),
            (Color.red(color) * k).toInt(),
            (Color.green(color) * k).toInt(),
            (Color.blue(color) * k).toInt(),
        )
    }

    /**
     * New keys get the current time when the style animates; otherwise they are back-dated by
     * fadeMs, so progress() returns 1 straight away and no fade or rise happens.
     */
    fun show(next: Frame) {
        frame = next
        alpha = 1f
        translationY = 0f
        val now = SystemClock.uptimeMillis()
        val live = next.items.map { key(it) }.toSet()
        appeared.keys.retainAll(live)
        live.forEach {
            if (it !in appeared) appeared[it] = if (next.style.animate) now else now - fadeMs
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Clear mode paints nothing, even though the frame may still hold items.
        if (frame.mode == "clear") return
        val w = width.toFloat(); val h = height.toFloat()
        // Any mode other than follow or inPlace, including an unknown one, is drawn as a bottom
        // subtitle.
        frame.items.forEach { item ->
            when (frame.mode) {
                "follow" -> drawFollow(canvas, item, w, h)
                "inPlace" -> drawInPlace(canvas, item, w, h)
                else -> drawSubtitle(canvas, item, w, h)
            }
        }
    }

    private fun drawSubtitle(canvas: Canvas, item: Item, w: Float, h: Float) {
        // em scales with the view width. Example: fontSize 0.04 on 1920 px gives 76.8 px, and the
        // wrap width is min(1728 - 115.2, 1689.6), which is 1612.
        val em = w * frame.fontSize
        val block = layout(item, em, minOf(w * 0.9f - 1.5f * em, em * 22f).toInt(), Layout.Alignment.ALIGN_CENTER, true)
        val pad = em * 0.75f
        val vpad = em * 0.36f
        // offset is the fraction of the height kept clear below the box. The box's bottom sits
        // there and it grows upward by the text height plus two vpads.
        val bottomEdge = h * (1f - frame.offset)
        val rect = RectF(
            w / 2 - block.width / 2 - pad, bottomEdge - block.height - vpad * 2,
            w / 2 + block.width / 2 + pad, bottomEdge,
        )
        // Not covering, so drawBlock lets the whole caption rise and fade in.
        drawBlock(canvas, block, rect, pad, vpad, em, covers = false, bg = null, progress = progress(item))
    }

    // Bubble centred on the item's rect.
    private fun drawInPlace(canvas: Canvas, item: Item, w: Float, h: Float) {
        val em = w * frame.fontSize
        val rect = RectF(
            item.rect.left * w, item.rect.top * h,
            item.rect.right * w, item.rect.bottom * h,
        )
        // The wrap width is the source width less 1.5 em, and never below 80 px, so a very small
        // source rect still wraps sensibly.
        val block = layout(item, em, (rect.width() - 1.5f * em).toInt().coerceAtLeast(80), Layout.Alignment.ALIGN_CENTER, false)
        val pad = em * 0.75f
        val vpad = em * 0.36f
        // The box is centred on the source rect and may spill past it when the text is larger.
        val dest = RectF(
            rect.centerX() - block.width / 2 - pad, rect.centerY() - block.height / 2 - vpad,
            rect.centerX() + block.width / 2 + pad, rect.centerY() + block.height / 2 + vpad,
        )
        drawBlock(canvas, block, dest, pad, vpad, em, covers = true, bg = null, progress = progress(item))
    }

    private fun drawFollow(canvas: Canvas, item: Item, w: Float, h: Float) {
        // The size comes from the item's lineHeight, a fraction of the view height, times 0.8 and
        // clamped to 16..72 px; 0.05 on a 1080 px view gives 43.2.
        val bubbleEm = min(max(item.lineHeight * h * 0.8f, 16f), 72f)
        val pad = bubbleEm * 0.75f
        val vpad = bubbleEm * 0.36f
        val orig = RectF(item.rect.left * w, item.rect.top * h, item.rect.right * w, item.rect.bottom * h)
        if (item.centered) {
            // Centred line: box centred on the source rect's x-centre, anchored
            // just below its bottom and growing upward as the text needs.
            val block = layout(item, bubbleEm, max(orig.width(), min(w * 0.86f, bubbleEm * 24f)).toInt(), Layout.Alignment.ALIGN_CENTER, false)
            // The box is never narrower than the source line, so the original stays covered.
            val width = max(orig.width(), block.width)
            val yBottom = orig.bottom + vpad // bottom edge
            // The smaller y wins. Example: with source top 500, bottom 540, vpad 10 and text
            // height 100, yBottom is 550 and yTop is min(490, 430) = 430.
            val yTop = min(orig.top - vpad, yBottom - block.height - 2 * vpad) // grow upward
            val dest = RectF(
                orig.centerX() - width / 2 - pad, yTop,
                orig.centerX() + width / 2 + pad, yBottom,
            )
            // Text sits at the foot of the box, one vpad above its bottom edge.
            drawBlock(canvas, block, dest, pad, vpad, bubbleEm, covers = true, bg = item.background, progress = progress(item), ty = yBottom - vpad - block.height)
            return
        }
        // Lines carrying their own ink colour are drawn natively.
        if (item.ink != null) {
            drawNative(canvas, item, orig)
            return
        }
        // Left-aligned lines wrap at the source width, but never narrower than 16% of the view
        // width.
        val width = max(orig.width(), w * 0.16f)
        val block = layout(item, bubbleEm, width.toInt(), Layout.Alignment.ALIGN_NORMAL, false)
        // The box starts at the source's top-left and reaches right and down far enough to cover
        // both the source rect and the shaped text.
        val dest = RectF(
            orig.left - pad, orig.top - vpad,
            orig.left + max(width, block.width) + pad, orig.top + max(orig.height(), block.height) + vpad,
        )
        drawBlock(canvas, block, dest, pad, vpad, bubbleEm, covers = true, bg = item.background, progress = progress(item))
    }

    // Draws the item in its own ink colour, highlight runs applied as spans,
    // over a blurred patch of its sampled background colours.
    private fun drawNative(canvas: Canvas, item: Item, orig: RectF) {
        // Size from the source line height; capitals get a larger factor.
        val size = min(max(item.lineHeight * height * (if (item.capitals) 1.08f else 0.84f), 12f), 80f)
        // pad is used both as the patch margin and as its corner radius.
        val pad = size * 0.18f
        val ink = lit(item.ink ?: Color.WHITE)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = ink
            textSize = size
            typeface = typeface(frame.style.copy(bold = false))
        }
        // A soft shadow only under light ink.
        val luminance = Color.red(ink) * 0.3f + Color.green(ink) * 0.59f + Color.blue(ink) * 0.11f
        if (luminance > 140f) paint.setShadowLayer(size * 0.06f, 0f, size * 0.03f, Color.argb(90, 0, 0, 0))
        val run = SpannableStringBuilder(item.text)
        ButtonSpan.apply(run, 0, frame.gain, item.icons)
        item.highlights.forEach { (phrase, argb) ->
            var i = item.text.indexOf(phrase, 0, true)
            val painted = lit(argb)
            while (i >= 0) {
                run.setSpan(ForegroundColorSpan(painted), i, i + phrase.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                i = item.text.indexOf(phrase, i + phrase.length, true)
            }
        }
        // Shrink the type, not wrap it, when the text is wider than the limit.
        val maxWidth = (orig.width() * 1.9f + 2 * size)
        var wanted = Layout.getDesiredWidth(run, paint)
        if (wanted > maxWidth) {
            paint.textSize = size * max(0.55f, maxWidth / wanted)
            wanted = Layout.getDesiredWidth(run, paint)
        }
        val textWidth = max(orig.width(), wanted)
        // Right-aligned lines keep their right edge fixed and grow leftward.
        val left = if (item.alignRight) orig.right - textWidth else orig.left
        val dest = RectF(left - pad, orig.top - pad, left + textWidth + pad, orig.bottom + pad)
        // Without sampled colours the patch is a semi-opaque black.
        val colors = (item.background ?: intArrayOf(Color.argb(210, 0, 0, 0))).map(lit).toIntArray()
        // Horizontal gradient across the sampled colours.
        haze.shader = if (colors.size > 1)
            LinearGradient(dest.left, 0f, dest.right, 0f, colors, null, Shader.TileMode.CLAMP) else null
        haze.color = colors.first()
        // A blurred, slightly larger patch first so the edges dissolve, then the patch itself.
        haze.maskFilter = BlurMaskFilter(pad * 0.8f, BlurMaskFilter.Blur.NORMAL)
        canvas.drawRoundRect(dest.left - pad * 0.4f, dest.top - pad * 0.4f, dest.right + pad * 0.4f, dest.bottom + pad * 0.4f, pad, pad, haze)
        haze.maskFilter = null
        canvas.drawRoundRect(dest, pad, pad, haze)
        haze.shader = null
        val progress = progress(item)
        // The layout width is rounded up, is at least 20 px, and allows up to four lines, then is
        // centred vertically on the source line.
        val stat = StaticLayout.Builder.obtain(run, 0, run.length, paint, ceil(textWidth).toInt().coerceAtLeast(20))
            .setAlignment(if (item.alignRight) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false).setMaxLines(4).build()
        // The layer is opened after the patch is drawn, so only the text fades in.
        if (progress < 1f) canvas.saveLayerAlpha(dest, (255 * progress).toInt())
        canvas.save()
        canvas.translate(left, orig.centerY() - stat.height / 2f)
        stat.draw(canvas)
        canvas.restore()
        if (progress < 1f) canvas.restore()
    }

    /**
     * ty, when given, replaces the default text top of rect.top + padV; the layer and save calls
     * opened here are balanced by the restores at the end.
     */
    private fun drawBlock(canvas: Canvas, block: Block, rect: RectF, padH: Float, padV: Float, em: Float, covers: Boolean, bg: IntArray?, progress: Float = 1f, ty: Float? = null) {
        val style = frame.style
        // Only non-covering blocks rise; covering blocks stay put and fade only their text.
        val rise = !covers && progress < 1f
        if (rise) {
            canvas.save()
            // The text starts a quarter em low and slides up to rest as progress reaches 1.
            canvas.translate(0f, em * 0.25f * (1f - progress))
            // The layer is grown by two em on each side so the shadow, glow and vignette are not
            // clipped.
            canvas.saveLayerAlpha(rect.left - em * 2, rect.top - em * 2, rect.right + em * 2, rect.bottom + em * 2, (255 * progress).toInt())
        }
        val bubble = em * 0.5f
        // The black outline layout is drawn only for these presets and only when not covering.
        val cinema = !covers && (style.preset == "cinema" || style.preset == "yellow")
        if (style.preset == "natural" && !covers) {
            // A soft radial vignette behind the line.
            val cx = rect.centerX(); val cy = rect.centerY()
            val rx = rect.width() / 2 + 1.4f * em
            val ry = rect.height() / 2 + 0.9f * em
            // Example: background 0.5 gives 0.37 × 255 = 94 at the centre and 70 at the middle
            // stop, fading to clear at the edge.
            val top = (255 * (0.22f + style.background * 0.30f)).toInt()
            haze.maskFilter = null
            // The paint's alpha scales the gradient, so it is reset to opaque first.
            haze.color = Color.BLACK
            // The gradient is defined on a unit circle, and the canvas scale stretches it into an
            // rx by ry ellipse.
            haze.shader = RadialGradient(0f, 0f, 1f,
                intArrayOf(Color.argb(top, 0, 0, 0), Color.argb(top * 3 / 4, 0, 0, 0), Color.TRANSPARENT),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            canvas.save(); canvas.translate(cx, cy); canvas.scale(rx, ry)
            canvas.drawCircle(0f, 0f, 1f, haze)
            canvas.restore(); haze.shader = null
        } else if (style.preset == "natural" && bg != null) {
            // Gradient haze from the sampled colours, blurred at the edges.
            val blur = em * 0.7f
            val colors = bg.map { lit(it) }.toIntArray()
            haze.shader = if (colors.size > 1)
                LinearGradient(rect.left, 0f, rect.right, 0f, colors, null, Shader.TileMode.CLAMP) else null
            haze.color = colors.first()
            haze.maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            canvas.drawRoundRect(rect.left - blur * 0.6f, rect.top - blur * 0.4f, rect.right + blur * 0.6f, rect.bottom + blur * 0.4f, bubble, bubble, haze)
            haze.maskFilter = null
            canvas.drawRoundRect(rect, bubble, bubble, haze)
            haze.shader = null
        } else if (style.preset == "natural") {
            val blur = em * 0.55f
            // Covering patches are nearly opaque so the source line stays hidden; captions follow
            // the style's background setting.
            val alpha = if (covers) 0.85f else 0.25f + style.background * 0.4f
            haze.color = Color.argb((255 * alpha).toInt(), 0, 0, 0)
            haze.maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            canvas.drawRoundRect(rect.left + blur * 0.3f, rect.top + blur * 0.3f,
                rect.right - blur * 0.3f, rect.bottom - blur * 0.3f, bubble, bubble, haze)
        } else if (style.preset == "glass") {
            // Example: background 0.5 gives depth 0.625, an alpha of 159, on a near-black tinted
            // panel.
            val depth = if (covers) 0.92f else 0.35f + style.background * 0.55f
            panel.color = Color.argb((255 * depth).toInt(), 12, 14, 20)
            canvas.drawRoundRect(rect, bubble, bubble, panel)
            border.color = Color.argb(40, 255, 255, 255)
            border.strokeWidth = 1.5f
            canvas.drawRoundRect(rect, bubble, bubble, border)
        } else if (style.preset == "box") {
            panel.color = Color.argb((255 * (0.35f + style.background * 0.6f)).toInt(), 0, 0, 0)
            canvas.drawRoundRect(rect, bubble, bubble, panel)
        } else if (covers) {
            panel.color = Color.argb(210, 0, 0, 0)
            canvas.drawRoundRect(rect, bubble, bubble, panel)
        }
        // When covering, only the text fades in; the patch above is drawn outside the layer.
        val fade = covers && progress < 1f
        if (fade) canvas.saveLayerAlpha(rect, (255 * progress).toInt())
        canvas.save()
        // Centred blocks sit midway between the paddings and others start at padH. Example: rect
        // width 500, padH 40 and block 300 gives an offset of 40 + 40 = 80.
        canvas.translate(rect.left + padH + ((rect.width() - 2 * padH - block.width) / 2) * (if (block.centered) 1f else 0f), ty ?: (rect.top + padV))
        if (cinema) block.stroke.draw(canvas)
        block.glow?.draw(canvas)
        block.fill.draw(canvas)
        canvas.restore()
        if (fade) canvas.restore()
        if (rise) { canvas.restore(); canvas.restore() }
    }

    /**
     * Holds one Inter typeface per weight, keyed by bold.
     */
    private val inter = mutableMapOf<Boolean, Typeface>()

    private fun layout(item: Item, em: Float, width: Int, align: Layout.Alignment, withOriginal: Boolean): Block {
        val style = frame.style
        // Yellow preset text is amber; all other presets use white, and both are dimmed by gain.
        val fill = lit(if (style.preset == "yellow") Color.rgb(255, 219, 51) else Color.WHITE)
        val text = SpannableStringBuilder()
        // Only bottom subtitles pass withOriginal; the source text goes above at 62% size in
        // translucent white.
        if (withOriginal && style.showOriginal && item.original.isNotBlank()) {
            appendSpeakers(text, item.original, lit(Color.argb(200, 255, 255, 255)))
            text.setSpan(RelativeSizeSpan(0.62f), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.append("\n")
        }
        appendSpeakers(text, item.text, fill)
        ButtonSpan.apply(text, 0, frame.gain, item.icons)

        // These presets give the fill a tight shadow and add a separate glow layout with a wide,
        // soft shadow.
        val glowy = style.preset == "glass" || style.preset == "box" || style.preset == "natural"
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            textSize = em
            color = fill
            typeface = typeface(style)
            letterSpacing = -0.006f
            if (glowy) setShadowLayer(em / 16f, 0f, em / 28f, Color.argb(210, 0, 0, 0))
        }
        val glowPaint = TextPaint(paint).apply { setShadowLayer(em / 3.2f, 0f, em / 14f, Color.argb(150, 0, 0, 0)) }
        val outline = TextPaint(paint).apply {
            this.style = Paint.Style.STROKE
            // The stroke is at least 2 px, so small type still gets a visible outline.
            strokeWidth = max(2f, em / 9f)
            strokeJoin = Paint.Join.ROUND
            color = Color.BLACK
            clearShadowLayer()
        }
        // Shape once to find the widest line, then reshape at that width so the
        // box hugs the words instead of spanning the frame.
        fun build(source: CharSequence, using: TextPaint, width: Int) = StaticLayout.Builder.obtain(source, 0, source.length, using, width)
            .setAlignment(align).setMaxLines(14).setLineSpacing(0f, 1.1f)
            .setIncludePad(false).setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build()
        var widest = 0f
        val scout = build(text, paint, width.coerceAtLeast(40))
        for (i in 0 until scout.lineCount) widest = max(widest, scout.getLineWidth(i))
        // The 2 px of slack keeps the reshaped lines from wrapping again because of rounding; the
        // Block's width stays the unpadded widest.
        val inner = widest.toInt() + 2
        val fillLayout = build(text, paint, inner)
        // The copy is built from toString() so it carries no colour spans, which would otherwise
        // repaint the black outline. Icon and size spans are then re-applied so the outline keeps
        // the same layout.
        val strokeText = SpannableStringBuilder(text.toString())
        ButtonSpan.apply(strokeText, 0, frame.gain, item.icons) // plain copy for the stroke layer
        // Size spans are copied so the outline glyphs match the fill's sizes.
        text.getSpans(0, text.length, RelativeSizeSpan::class.java).forEach { strokeText.setSpan(it, text.getSpanStart(it), text.getSpanEnd(it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        val stroke = build(strokeText, outline, inner)
        // Without the glow layout, drawBlock draws just the fill and, in cinema presets, the
        // outline.
        val glow = if (glowy) build(text, glowPaint, inner) else null
        return Block(fillLayout, stroke, glow, widest, fillLayout.height.toFloat(), align == Layout.Alignment.ALIGN_CENTER)
    }

    // Serif uses the system family; everything else uses the bundled variable
    // Inter, cached per weight, falling back to sans-serif-medium.
    private fun typeface(style: Style): Typeface {
        // Serif typefaces are created on each call and are not cached.
        if (style.typeface == "serif") {
            return Typeface.create(Typeface.SERIF, if (style.bold) Typeface.BOLD else Typeface.NORMAL)
        }
        return inter.getOrPut(style.bold) {
            val system = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // If loading Inter fails, the system face is cached for that weight, so the load is
            // not retried.
            runCatching {
            Typeface.Builder(context.assets, "fonts/Inter.ttf")
                .setFontVariationSettings(if (style.bold) "'wght' 620, 'opsz' 32" else "'wght' 480, 'opsz' 32")
                .build()
        }.getOrDefault(system)
        }
    }

    // "Bob: OK." → "Bob: " on its own line start, coloured from frame.speakers
    // (falling back to the base fill), followed by the line
    private fun appendSpeakers(out: SpannableStringBuilder, value: String, base: Int) {
        // Worked example: "Hi. Bob: OK." gives "Hi." in base colour, a newline, "Bob: " in the
        // speaker's colour at 0.88 size, then "OK." in base colour.
        val m = SPEAKER.matcher(value)
        var plain = 0
        var cursor = out.length
        while (m.find()) {
            val start = out.length
            out.append(value.substring(plain, m.start()).trimEnd())
            out.setSpan(ForegroundColorSpan(base), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A break is added only if text from this call precedes the name and does not already
            // end in one; the starting cursor keeps earlier content, such as the original line,
            // from counting.
            if (out.length > cursor && out.last() != '\n') out.append("\n")
            val name = m.group(1)!!
            cursor = out.length
            out.append(name).append(": ")
            // Names missing from frame.speakers keep the base colour.
            val color = frame.speakers[name]?.let(lit) ?: base
            out.setSpan(ForegroundColorSpan(color), cursor, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(RelativeSizeSpan(0.88f), cursor, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            plain = m.end()
        }
        cursor = out.length
        // The text after the last match, or all of value when nothing matched, gets the base
        // colour.
        out.append(value.substring(plain))
        out.setSpan(ForegroundColorSpan(base), cursor, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * MULTILINE lets ^ match after every newline, so a speaker can start any line of a multi-line
     * value.
     */
    companion object {
        // A capitalised name (one or two words) followed by a colon, at a line
        // start or after a sentence end, before a capitalised or numeric line.
        private val SPEAKER = Pattern.compile(
            "(?:^|(?<=[.!?…\"”]\\s))(\\p{Lu}[\\p{L}'’.\\-]*(?: \\p{Lu}[\\p{L}'’.\\-]*)?):\\s+(?=[\"'“(]?[\\p{Lu}0-9])",
            Pattern.MULTILINE,
        )
    }
}
