package image

/** The decode reply Dart reads: the pixel buffer's address, which is also the id releaseImage takes. */
class ImageResultBuilder {
    private var pixels = 0L
    private var format = ""
    private var width = 0
    private var height = 0

    fun setPixels(pixels: Long) {
        this.pixels = pixels
    }

    fun setFormat(format: String) {
        this.format = format
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun id(): Long = pixels

    fun build(): Map<String, Any> = mapOf(
        "id" to pixels, "pixels" to pixels, "format" to format, "width" to width, "height" to height
    )
}
