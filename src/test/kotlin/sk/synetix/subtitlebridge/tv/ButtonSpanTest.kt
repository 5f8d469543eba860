/*
 * Checks ButtonSpan.apply: which ⟦token⟧ runs become spans, where scanning starts, how icon
 * entries are decoded, and how wide the glyphs are at a given paint size. Each test goes through
 * the spans helper, which applies the spans to a fresh builder and pairs each span with the text
 * it covers.
 */
package sk.synetix.subtitlebridge.tv

import android.graphics.Bitmap
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ButtonSpanTest {
    /**
     * Passes 1f as the third argument. Returns the covered substring and the span object, so a
     * test can check both the placement and the measured size.
     */
    private fun spans(text: String, from: Int = 0, icons: Map<String, String> = emptyMap()) =
        SpannableStringBuilder(text).let { out ->
            ButtonSpan.apply(out, from, 1f, icons)
            out.getSpans(0, out.length, ButtonSpan::class.java).map { out.substring(out.getSpanStart(it), out.getSpanEnd(it)) to it }
        }

    @Test
    fun knownTokensBecomeGlyphsAndUnknownStayText() {
        // ⟦nope⟧ is not a known token, so it gets no span while its neighbours do.
        assertEquals(listOf("⟦cross⟧", "⟦l1⟧"), spans("Press ⟦cross⟧, ⟦nope⟧ or ⟦l1⟧").map { it.first })
        // The first token, ⟦cross⟧, fills indices 0–6. Starting at index 8 therefore skips it, and
        // only ⟦r2⟧ is converted.
        assertEquals(listOf("⟦r2⟧"), spans("⟦cross⟧ then ⟦r2⟧", from = 8).map { it.first })
    }

    @Test
    fun iconsDecodeFromBase64OrStayRaw() {
        // Builds a real 64×32 PNG so that decoding has valid image bytes to work on.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val icon = spans("Use ⟦img41⟧", icons = mapOf("img41" to Base64.encodeToString(png, 0))).single()
        assertEquals("⟦img41⟧", icon.first)
        // With textSize 40, the 64×32 icon is expected to measure 96 wide.
        assertEquals(96, icon.second.getSize(Paint().apply { textSize = 40f }, "", 0, 0, null))
        // An icon string that isn't valid Base64 gives no span. A token with no icons entry gives
        // none either.
        assertTrue(spans("Use ⟦img42⟧", icons = mapOf("img42" to "!!not base64!!")).isEmpty())
        assertTrue(spans("Use ⟦img43⟧").isEmpty())
    }

    @Test
    fun shoulderButtonsAreWide() {
        val paint = Paint().apply { textSize = 40f }
        val (l1, cross) = spans("⟦l1⟧⟦cross⟧").map { it.second.getSize(paint, "", 0, 0, null) }
        // At textSize 40, the shoulder button l1 is expected at 58 wide, against 44 for cross.
        assertEquals(58 to 44, l1 to cross)
    }
}
