/*
 * Holds camera options as a Parcelable value: which camera, the flash mode, single or multiple
 * capture, and whether switching cameras is allowed. writeToParcel and the Parcel constructor must
 * agree on field order: the two enum names as strings, then the two booleans as ints. CREATOR is
 * the companion that Android uses to rebuild instances from a Parcel.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.os.Parcel
import android.os.Parcelable

data class CameraSettings(
    val myCamera: MyCamera = MyCamera.BACK,
    val myFlashMode: FlashMode = FlashMode.AUTO,
    val singleMode: Boolean = true,
    val allowChangeCamera: Boolean = true,
) : Parcelable {
    /**
     * Reads fields in write order. For example, (BACK, AUTO, false, true) is read back from
     * "BACK", "AUTO", 0 and 1. An unknown enum name makes valueOf throw, and a null string makes
     * the !! throw.
     */
    constructor(parcel: Parcel) : this(
        MyCamera.valueOf(parcel.readString()!!),
        FlashMode.valueOf(parcel.readString()!!),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
    )

    /**
     * Any field added here must be read at the same position in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(myCamera.name)
        parcel.writeString(myFlashMode.name)
        parcel.writeInt(if (singleMode) 1 else 0)

        parcel.writeInt(if (allowChangeCamera) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CameraSettings> {
        override fun createFromParcel(parcel: Parcel): CameraSettings {
            return CameraSettings(parcel)
        }

        override fun newArray(size: Int): Array<CameraSettings?> {
            return arrayOfNulls(size)
        }
    }
}
