package cz.jalmevel.et_kutils.cameraPicker

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * A parcelable description of one photo save that is handed to ImageOptions: its name, location,
 * resolution, format, quality, size limits and optional custom path. Only the CUSTOM resolution
 * keeps the given maxHeight and maxWidth; every other resolution overwrites them with its preset.
 */
data class PhotoProperties(
    val name: String,
    val location: Location,
    val photoResolution: PhotoResolution,
    val format: Bitmap.CompressFormat,
    val quality: Int = 100,
    var maxHeight: Int? = photoResolution.height,
    var maxWidth: Int? = photoResolution.width,
    var customPath: String? = null
) : Parcelable {
    init {
        // Quality must be 1 to 100; a value of 0 or 101 throws before anything else is set.
        if (quality > 100 || quality <= 0) throw Exception("Kvalita mimo rozsah (1-100)")
        // A customPath is dropped unless the location is CUSTOM.
        if (location != Location.CUSTOM) customPath = null
        if (photoResolution != PhotoResolution.CUSTOM) {
            maxHeight = photoResolution.height
            maxWidth = photoResolution.width
        }
    }

    companion object CREATOR : Parcelable.Creator<PhotoProperties> {
        override fun createFromParcel(parcel: Parcel): PhotoProperties {
            // Fields are read in the order writeToParcel writes them. Each size is read after its
            // 0/1 presence flag, and the rebuilt object runs init again, so the quality check and
            // preset overrides apply once more.
            return PhotoProperties(
                parcel.readString()!!,
                Location.valueOf(parcel.readString()!!),
                PhotoResolution.valueOf(parcel.readString()!!),
                Bitmap.CompressFormat.valueOf(parcel.readString()!!),
                parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PhotoProperties?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(location.name)
        parcel.writeString(photoResolution.name)
        parcel.writeString(format.name)
        parcel.writeInt(quality)
        // A flag is written before each nullable size: 1 is followed by the value, while 0 marks
        // null and writes no value, as createFromParcel expects.
        if (maxHeight != null) {
            parcel.writeInt(1)
            parcel.writeInt(maxHeight!!)
        } else parcel.writeInt(0)

        if (maxWidth != null) {
            parcel.writeInt(1)
            parcel.writeInt(maxWidth!!)
        } else parcel.writeInt(0)

        parcel.writeString(customPath)
    }
}
