/*
 * Renders OverlayView into a 1280×720 bitmap after show() and checks where pixels land for each
 * mode. It also checks how presets, gain, fade-in, speaker colours and the original line change
 * the output. pixels() and bounds() turn a drawing into a pixel array and a bounding box. draw()
 * idles the main looper first, so posted work and animations advance before the snapshot.
 */
package sk.synetix.subtitlebridge.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Pixels of a view drawn at 1280×720, and where the ones that pass a test lie. */
fun pixels(view: OverlayView): IntArray {
    val bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    // getPixels with stride 1280 stores the rows one after another, so index i maps to x = i %
    // 1280 and y = i / 1280.
    return IntArray(1280 * 720).also { bmp.getPixels(it, 0, 1280, 0, 0, 1280, 720) }
}

fun bounds(px: IntArray, keep: (Int) -> Boolean = { Color.alpha(it) > 0 }): Rect? {
    // Starts as an inverted rect. takeIf returns null while right is still -1, as it is when no
    // pixel passes keep.
    val r = Rect(1280, 720, -1, -1)
    px.forEachIndexed { i, c -> if (keep(c)) r.union(i % 1280, i / 1280) }
    return r.takeIf { it.right >= 0 }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayViewTest {
    /**
     * The layout matches the bitmap size, so fractions of the view map straight to pixels.
     */
    private val view = OverlayView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 1280, 720) }

    private fun draw(line: String, idle: Long = 300): IntArray {
        view.show(Frame.parse(line))
        // Idling advances the fake clock by idle ms. With idle 0, the test sees the first frame of
        // a fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idle))
        return pixels(view)
    }

    /**
     * item is spliced in before "original", so it must end with a comma. Ann is the only speaker
     * given a colour, red.
     */
    private fun line(mode: String, item: String = "", style: String = "{}", gain: Double = 1.0, text: String = "Hello there, friend") =
        """{"mode":"$mode","gain":$gain,"style":$style,"speakers":{"Ann":"#ff0000"},
           "items":[{"text":"$text",$item "original":"Ahoj","x":0.1,"y":0.1,"w":0.3,"h":0.1,"lineHeight":0.05}]}"""

    @Test
    fun subtitlesSitCentredAtTheBottom() {
        val b = bounds(draw(line("subtitles")))!!
        // The bottom may reach 720 × 0.91 + 2 ≈ 657 but no lower.
        assertTrue(b.top > 500 && b.bottom <= 720 * 0.91 + 2)
        assertEquals(640f, b.exactCenterX(), 4f)
        // The view draws unknown modes such as "test" exactly like subtitles.
        assertTrue(draw(line("test")).contentEquals(draw(line("subtitles"))))
        assertTrue(draw(line("anything")).contentEquals(draw(line("subtitles"))))
    }

    @Test
    fun inPlaceCoversTheItemsRect() {
        val b = bounds(draw(line("inPlace")))!!
        // The item rect spans x 0.1–0.4 and y 0.1–0.2, so its centre is at 320 and 108 px.
        assertEquals(0.25f * 1280, b.exactCenterX(), 4f)
        assertEquals(0.15f * 720, b.exactCenterY(), 4f)
    }

    @Test
    fun followDrawsCentredInkOrBubble() {
        val centred = bounds(draw(line("follow", """"align":"center",""")))!!
        assertEquals(0.25f * 1280, centred.exactCenterX(), 4f)
        // 0.2 × 720 = 144 px is the rect's bottom edge, so the centred text may extend below it.
        assertTrue(centred.bottom > 0.2f * 720)

        val ink = draw(line("follow", """"fg":"#00ff00","hl":[{"t":"friend","c":"#ff0000"}],"""))
        val green = bounds(ink) { Color.green(it) > 200 && Color.red(it) < 60 }!!
        val red = bounds(ink) { Color.red(it) > 200 && Color.green(it) < 60 }!!
        // The highlighted "friend" comes after the green text, so the red run starts further
        // right.
        assertTrue(red.left > green.left)
        assertTrue(green.left >= 0.1f * 1280 - 2 && green.top >= 0.1f * 720 - 2)
        val shrunk = draw("""{"mode":"follow","items":[{"text":"Well done","fg":"#ffffff","x":0.1,"y":0.1,"w":0.02,"h":0.05,"lineHeight":0.05}]}""")
        // The rect is only about 26 px wide. Even so, the white text must stay under 40 px tall.
        assertTrue(bounds(shrunk) { Color.red(it) > 200 }!!.height() < 40)

        val bubble = bounds(draw(line("follow")))!!
        assertTrue(bubble.left < 0.1f * 1280 && bubble.left > 0.1f * 1280 - 40)
        // The bubble must reach at least 0.26 × 1280 ≈ 333 px, beyond the rect's right edge at 0.4
        // × 1280? No: its right edge is checked only against that 333 px bound, and its left edge
        // must sit within 40 px to the left of 128.
        assertTrue(bubble.right >= 0.16f * 1280 + 0.1f * 1280)
    }

    @Test
    fun clearDrawsNothing() {
        assertNull(bounds(draw(line("clear"))))
    }

    @Test
    fun presetsGainAndFadeChangeTheLook() {
        val looks = listOf("glass", "box", "natural", "cinema", "yellow").map { draw(line("subtitles", style = """{"preset":"$it"}""")) }
        // Every pair of presets must give different pixels.
        for (i in looks.indices) for (j in 0 until i) assertFalse(looks[i].contentEquals(looks[j]))
        // Only the yellow preset is checked for pixels that are strongly red, mid green and low
        // blue.
        assertTrue(bounds(looks[4]) { Color.red(it) > 240 && Color.green(it) in 200..235 && Color.blue(it) < 80 } != null)
        val serif = draw(line("subtitles", style = """{"typeface":"serif"}"""))
        assertFalse(serif.contentEquals(draw(line("subtitles"))))

        // Red is weighted by alpha, so for example red 255 at alpha 128 counts as 128.
        val lit = { c: Int -> Color.red(c) * Color.alpha(c) / 255 }
        val bright = { px: IntArray -> px.maxOf(lit) }
        assertTrue(bright(draw(line("inPlace"))) > 240)
        // A gain of 0.5 must bring the brightest red below 140.
        assertTrue(bright(draw(line("inPlace", gain = 0.5))) < 140)

        val fading = draw(line("inPlace", text = "Fading in"), idle = 0)
        // With animate left at its default, the text is still dim right after show(). With animate
        // false, it is at full brightness at once.
        assertTrue(bright(fading) < 60)
        val still = draw(line("inPlace", style = """{"animate":false}""", text = "Shown at once"), idle = 0)
        assertTrue(bright(still) > 240)
    }

    @Test
    fun speakersAreColouredAndOriginalStandsAbove() {
        val red = { c: Int -> Color.red(c) > 200 && Color.green(c) < 60 }
        assertTrue(bounds(draw(line("subtitles", text = "Ann: Hi there.")), red) != null)
        // Bob has no entry in speakers, so no red appears.
        assertNull(bounds(draw(line("subtitles", text = "Bob: Hi there.")), red))
        val plain = bounds(draw(line("subtitles")))!!
        val both = bounds(draw(line("subtitles", style = """{"showOriginal":true}""")))!!
        // The original line adds more than 10 px above the text, while the bottom edge stays in
        // place.
        assertTrue(both.height() > plain.height() + 10 && both.bottom == plain.bottom)
        val outlined = draw(line("subtitles", style = """{"preset":"yellow","showOriginal":true}""", text = "Ann: Hi there."))
        // In the yellow preset with the original shown, the red-heavy pixels span almost the whole
        // drawn height, within 10 px.
        assertEquals(bounds(outlined) { Color.red(it) > 150 }!!.height().toFloat(), bounds(outlined)!!.height().toFloat(), 10f)
    }
}
