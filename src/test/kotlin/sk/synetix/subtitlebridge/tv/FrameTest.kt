/*
 * Pins down what Frame.parse builds from one JSON line. It covers every key, the defaults for
 * absent keys and a partial style, the clamping of gain, the dropping of bad colours, how align
 * and x/y/w/h are mapped, and the JSONException that the service catches for malformed lines.
 */
package sk.synetix.subtitlebridge.tv

import android.graphics.Color
import android.graphics.RectF
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameTest {
    @Test
    fun parsesAFullLine() {
        val f = Frame.parse(
            """{"mode":"follow","offset":0.2,"fontSize":0.05,"gain":0.5,"speakers":{"Ann":"#ff0000"},
               "style":{"preset":"box","typeface":"serif","bold":false,"background":0.3,"showOriginal":true,"animate":false},
               "items":[{"text":"Hi","original":"Ahoj","x":0.1,"y":0.2,"w":0.5,"h":0.1,"lineHeight":0.06,
                 "bg":["#000000","#ffffff"],"fg":"#00ff00","caps":true,"icons":{"img1":"QUJD"},"hl":[{"t":"Hi","c":"#0000ff"}]}]}"""
        )
        assertEquals("follow", f.mode)
        assertEquals(0.2f, f.offset, 1e-6f)
        assertEquals(0.05f, f.fontSize, 1e-6f)
        assertEquals(0.5f, f.gain, 1e-6f)
        // Colour strings become colour ints, so "#ff0000" must equal Color.RED.
        assertEquals(mapOf("Ann" to Color.RED), f.speakers)
        assertEquals(Style("box", "serif", false, 0.3f, true, false), f.style)
        val item = f.items.single()
        assertEquals("Hi" to "Ahoj", item.text to item.original)
        assertEquals(0.06f, item.lineHeight, 1e-6f)
        // bg is a list and keeps its order, so this item's background is black then white.
        assertArrayEquals(intArrayOf(Color.BLACK, Color.WHITE), item.background)
        assertEquals(Color.GREEN, item.ink)
        assertTrue(item.capitals)
        assertEquals(mapOf("img1" to "QUJD"), item.icons)
        // Each hl entry becomes a pair of its t text and its c colour.
        assertEquals(listOf("Hi" to Color.BLUE), item.highlights)
    }

    @Test
    fun absentKeysGiveEmptyValues() {
        assertEquals(Frame.EMPTY, Frame.parse("{}"))
        val item = Frame.parse("""{"items":[{}]}""").items.single()
        // The default item rect comes out as left 0.05, top 0.6, right 0.95, bottom 0.9, with
        // lineHeight 0.04.
        assertEquals(Item("", "", RectF(0.05f, 0.6f, 0.05f + 0.9f, 0.6f + 0.3f), 0.04f), item)
    }

    @Test
    fun partialStyleTakesDefaultsForTheRest() {
        // Keys missing from style take the Style constructor defaults, so only preset differs
        // here.
        assertEquals(Style(preset = "cinema"), Frame.parse("""{"style":{"preset":"cinema"}}""").style)
    }

    @Test
    fun gainIsPinnedAtBothEnds() {
        // Gain is held to 0.2..1: 0.05 rises to 0.2 and 1.5 falls to 1.
        assertEquals(0.2f, Frame.parse("""{"gain":0.05}""").gain, 0f)
        assertEquals(1f, Frame.parse("""{"gain":1.5}""").gain, 0f)
    }

    @Test
    fun unparseableColoursAreDropped() {
        val f = Frame.parse(
            """{"speakers":{"Ann":"nope","Bob":"#00ff00"},"items":[
               {"bg":["nope","#ff0000"],"fg":"bad","hl":[{"t":"a","c":"bad"},{"c":"#ffffff"},{"t":"b","c":"#ff0000"}]},
               {"bg":["nope"],"fg":""}]}"""
        )
        // The speaker whose colour fails to parse is left out of the map rather than given a
        // fallback colour.
        assertEquals(mapOf("Bob" to Color.GREEN), f.speakers)
        val (first, second) = f.items
        // Bad entries are removed from bg, so ["nope","#ff0000"] shrinks to just red.
        assertArrayEquals(intArrayOf(Color.RED), first.background)
        assertNull(first.ink)
        // An hl entry is dropped if its colour is bad or its t is missing. Only the valid "b"
        // entry is kept.
        assertEquals(listOf("b" to Color.RED), first.highlights)
        // A bg whose entries are all bad comes out null, not an empty array. An empty fg also
        // comes out null.
        assertNull(second.background)
        assertNull(second.ink)
    }

    @Test
    fun alignSetsCenteredOrRight() {
        val items = Frame.parse("""{"items":[{"align":"center"},{"align":"right"},{"align":"left"}]}""").items
        // "left", like any other value, sets neither flag.
        assertEquals(listOf(true to false, false to true, false to false), items.map { it.centered to it.alignRight })
    }

    @Test
    fun sizeBecomesEdges() {
        val r = Frame.parse("""{"items":[{"x":0.1,"y":0.2,"w":0.3,"h":0.4}]}""").items.single().rect
        // The width and height are added to x and y, so the rect holds the edges 0.1, 0.2, 0.4,
        // 0.6.
        assertEquals(RectF(0.1f, 0.2f, 0.1f + 0.3f, 0.2f + 0.4f), r)
    }

    @Test
    fun malformedLinesThrow() {
        // These cover a truncated line, an item that is not an object, and an hl entry that is not
        // an object. In the service, each of these is turned into a skipped frame.
        assertThrows(JSONException::class.java) { Frame.parse("{\"mode\":") }
        assertThrows(JSONException::class.java) { Frame.parse("""{"items":["text"]}""") }
        assertThrows(JSONException::class.java) { Frame.parse("""{"items":[{"hl":[1]}]}""") }
    }
}
