/*
 * Carries one weather reading as five strings and makes it Parcelable so Android components can
 * pass it between them.
 */
package com.rentatro.smarthome.beans.weather

import android.os.Parcel
import android.os.Parcelable

data class WeatherData(
    val temperature: String, //实时体感温度
    val condTxt: String,    //天气状况
    val condCode: String,
    val qlty: String,    //空气质量描述
    val condIcon: String      //天气状况icon
) : Parcelable {

    /**
     * Returns 0 because only strings are written and no file descriptors are present.
     */
    override fun describeContents(): Int = 0

    /**
     * Fields are written in constructor order, and createFromParcel reads them back by position,
     * so changing the order on either side swaps values between fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(temperature)
            writeString(condTxt)
            writeString(condCode)
            writeString(qlty)
            writeString(condIcon)
        }
    }

    /**
     * The companion is named CREATOR so the Android Parcelable framework finds it as the class's
     * creator.
     */
    companion object CREATOR : Parcelable.Creator<WeatherData> {
        override fun createFromParcel(parcel: Parcel): WeatherData {
            return WeatherData(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<WeatherData?> = arrayOfNulls(size)
    }

}
