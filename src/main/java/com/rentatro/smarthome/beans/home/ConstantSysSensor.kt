/*
 * Groups three optional sensor readings, temperature, CO2 and humidity, each stored as a
 * ConstantSysProperty, and parcels them. Each reading is written as an Int flag followed by its
 * fields only when present, and the creator reads the same flags to rebuild nulls.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class ConstantSysSensor(
    val temperature: ConstantSysProperty? = null,
    val co2: ConstantSysProperty? = null,
    val humidity: ConstantSysProperty? = null
) : Parcelable {

    override fun describeContents(): Int { return 0 }

    /**
     * Writes 1 then the property's own fields for a present value, or just 0 for null; with only
     * co2 set, the stream is 0, 1, co2's priority/id/property, 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (temperature != null) {
            parcel.writeInt(1)
            temperature.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (co2 != null) {
            parcel.writeInt(1)
            co2.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (humidity != null) {
            parcel.writeInt(1)
            humidity.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ConstantSysSensor> {
        /**
         * The three reads run in argument order temperature, co2, humidity, which must match the
         * write order for each flag to pair with its property.
         */
        override fun createFromParcel(parcel: Parcel): ConstantSysSensor {
            // Each property is preceded by a flag telling whether it is present
            return ConstantSysSensor(
                if (parcel.readInt() != 0) ConstantSysProperty.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) ConstantSysProperty.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) ConstantSysProperty.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<ConstantSysSensor?> {
            return arrayOfNulls(size)
        }
    }
}
