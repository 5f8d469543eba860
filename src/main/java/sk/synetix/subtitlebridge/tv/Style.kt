package sk.synetix.subtitlebridge.tv

/** How a frame is drawn; the defaults are the values Frame.parse writes for absent keys. */
data class Style(
    val preset: String = "glass",
    val typeface: String = "system",
    val bold: Boolean = true,
    val background: Float = 0.7f,
    val showOriginal: Boolean = false,
    val animate: Boolean = true,
)
