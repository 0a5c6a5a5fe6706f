package cz.jalmevel.et_kutils.cameraPicker

/**
 * The largest size a saved photo may have, in pixels; a larger photo is scaled down to fit. CUSTOM
 * takes the limits given in PhotoProperties instead.
 */
enum class PhotoResolution(val height: Int?, val width: Int?) {
    LOW(640, 640),
    MEDIUM(1280, 1280),
    HIGH(1920, 1920),
    CUSTOM(null, null)
}
