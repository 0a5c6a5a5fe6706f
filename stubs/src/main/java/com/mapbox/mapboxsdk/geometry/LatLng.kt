// Stand-in for the Mapbox map SDK's LatLng (com.mapbox.mapboxsdk.geometry), left out here because
// the SDK is a native renderer that cannot start on the JVM. A plain parcelable coordinate.
package com.mapbox.mapboxsdk.geometry

import android.os.Parcel
import android.os.Parcelable

/**
 * Unlike the SDK, this stub does not check that the latitude lies within ±90.
 */
data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
        }
    }
}
