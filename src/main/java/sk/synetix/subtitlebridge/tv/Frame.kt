/*
 * Turns one JSON text line into an immutable Frame snapshot. parse reads the top-level mode,
 * offset, fontSize and gain, builds an Item for each entry in the items array, and adds an
 * optional Style and a speaker-to-color map. A field whose key is absent takes a default. Color
 * strings go through Color.parseColor with failures discarded, so bad colors are dropped rather
 * than stopping the parse.
 */
package sk.synetix.subtitlebridge.tv

import android.graphics.Color
import android.graphics.RectF
import org.json.JSONObject

data class Frame(
    val mode: String,
    val items: List<Item>,
    val offset: Float,
    val fontSize: Float,
    val style: Style,
    val speakers: Map<String, Int>,
    val gain: Float = 1f,      // clamped to 0.2..1.0 when parsed
) {
    companion object {
        /**
         * Uses the same offset and fontSize values that parse falls back to, so a line lacking
         * those keys matches this cleared state.
         */
        val EMPTY = Frame("clear", emptyList(), 0.09f, 0.03f, Style(), emptyMap())
        val DRAWABLE = setOf("subtitles", "inPlace", "follow", "clear", "test")

        fun parse(line: String): Frame {
            // JSONObject throws JSONException on malformed text, and parse does not catch it, so
            // the exception reaches the caller instead of producing EMPTY.
            val o = JSONObject(line)
            val items = o.optJSONArray("items")?.let { a ->
                (0 until a.length()).map { i ->
                    val entry = a.getJSONObject(i)
                    // Item geometry arrives as an origin plus a size; with none of x, y, w, h
                    // present the rect becomes left 0.05, top 0.6, right 0.95, bottom 0.9.
                    val rx = entry.optDouble("x", 0.05).toFloat()
                    val ry = entry.optDouble("y", 0.6).toFloat()
                    // Background colors that fail to parse are dropped, and an empty or all-bad bg
                    // array yields null; align sets centered or alignRight, so any other value
                    // leaves both false.
                    Item(
                        text = entry.optString("text"),
                        original = entry.optString("original"),
                        rect = RectF(
                            rx,
                            ry,
                            rx + entry.optDouble("w", 0.9).toFloat(),
                            ry + entry.optDouble("h", 0.3).toFloat()
                        ),
                        lineHeight = entry.optDouble("lineHeight", 0.04).toFloat(),
                        background = entry.optJSONArray("bg")?.let { bgArr ->
                            (0 until bgArr.length())
                                .mapNotNull { j ->
                                    runCatching { Color.parseColor(bgArr.getString(j)) }.getOrNull()
                                }
                                .takeIf { colors -> colors.isNotEmpty() }
                                ?.toIntArray()
                        },
                        centered = entry.optString("align") == "center",
                        ink = entry.optString("fg").takeIf { f -> f.isNotEmpty() }
                            ?.let { value -> runCatching { Color.parseColor(value) }.getOrNull() },
                        alignRight = entry.optString("align") == "right",
                        capitals = entry.optBoolean("caps", false),
                        icons = entry.optJSONObject("icons")?.let { icon ->
                            icon.keys().asSequence().associateWith { iconName ->
                                icon.getString(iconName)
                            }
                        } ?: emptyMap(),
                        highlights = entry.optJSONArray("hl")?.let { hl ->
                            (0 until hl.length()).mapNotNull { idx ->
                                val highlight = hl.getJSONObject(idx)
                                // A highlight missing t or c, or whose color cannot be parsed, is
                                // left out rather than failing the whole item.
                                runCatching {
                                    highlight.getString("t") to Color.parseColor(highlight.getString("c"))
                                }.getOrNull()
                            }
                        } ?: emptyList(),
                    )
                }
            } ?: emptyList()
            // Without a style object all Style defaults apply; inside one, each missing key falls
            // back on its own, for example bold to true and background to 0.7.
            val style = o.optJSONObject("style")?.let { s ->
                Style(
                    preset = s.optString("preset", "glass"),
                    typeface = s.optString("typeface", "system"),
                    bold = s.optBoolean("bold", true),
                    background = s.optDouble("background", 0.7).toFloat(),
                    showOriginal = s.optBoolean("showOriginal", false),
                    animate = s.optBoolean("animate", true),
                )
            } ?: Style()
            val speakers = mutableMapOf<String, Int>()
            o.optJSONObject("speakers")?.let { speakerColors ->
                speakerColors.keys().forEach { k ->
                    // speakers with unparseable colors are skipped
                    runCatching { speakers[k] = Color.parseColor(speakerColors.getString(k)) }
                }
            }
            // Gain is clamped into 0.2..1.0, so 0.1 becomes 0.2 and 1.5 becomes 1.0; mode defaults
            // to clear.
            return Frame(
                mode = o.optString("mode", "clear"),
                items = items,
                offset = o.optDouble("offset", 0.09).toFloat(),
                fontSize = o.optDouble("fontSize", 0.03).toFloat(),
                style = style,
                speakers = speakers,
                gain = o.optDouble("gain", 1.0).toFloat().coerceIn(0.2f, 1.0f),
            )
        }
    }
}
