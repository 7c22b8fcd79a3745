package app.coverage

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One screen's UI tree as captured from a device, flattened to its elements in tree order.
 * Bounds are in pixels at density 1, so a pixel counts as a dp.
 */
@Serializable
data class UiHierarchy(val elements: List<Element> = emptyList()) {

    /**
     * One view of the screen.
     *
     * @property textColor foreground colour of the text as `#RRGGBB`, when the capture gives it.
     * @property backgroundColor background colour behind the element as `#RRGGBB`, when given.
     */
    @Serializable
    data class Element(
        val text: String? = null,
        val resourceId: String? = null,
        val contentDescription: String? = null,
        val className: String? = null,
        val clickable: Boolean = false,
        val bounds: Bounds = Bounds(0, 0, 0, 0),
        val textColor: String? = null,
        val backgroundColor: String? = null,
    )

    /** Screen rectangle of an element, in px. */
    @Serializable
    data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        /**
         * Example: bounds [10,20][110,70] give width 100 and height 50.
         */
        val width: Int get() = right - left
        val height: Int get() = bottom - top

        /**
         * Text like [10,20][110,70], left-top then right-bottom.
         */
        override fun toString(): String = "[$left,$top][$right,$bottom]"
    }

    /** The hierarchy as canonical JSON text: equal hierarchies give equal text. */
    fun source(): String = hierarchyJson.encodeToString(serializer(), this)
}

/**
 * encodeDefaults writes every field, so an element left at its defaults and one given the same
 * values explicitly encode to the same text.
 */
private val hierarchyJson = Json { encodeDefaults = true }
