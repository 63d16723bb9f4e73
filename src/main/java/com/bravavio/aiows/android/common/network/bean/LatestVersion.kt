/*
 * Update-check payload that Gson fills from snake_case keys and that can be passed between Android
 * components as a Parcelable. writeToParcel and Creator.createFromParcel must keep the same field
 * order and types, because a Parcel is read back by position.
 */
package com.bravavio.aiows.android.common.network.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LatestVersion(
    @SerializedName("version_code")   val versionCode: Int = 0,
    @SerializedName("version_name")   val versionName: String = "",
    @SerializedName("apk_url")        val apkUrl: String = "",
    @SerializedName("apk_size")       val apkSize: Long = 0,
    @SerializedName("apk_md5")        val apkMd5: String? = null,
    @SerializedName("force_update")   val forceUpdate: Boolean = false,
    @SerializedName("release_title")  val releaseTitle: String? = null,
    @SerializedName("release_notes")  val releaseNotes: String? = null,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(versionCode)
        dest.writeString(versionName)
        dest.writeString(apkUrl)
        dest.writeLong(apkSize)
        dest.writeString(apkMd5)
        // The Boolean is written as an int, 1 or 0, and the reader treats any nonzero value as
        // true.
        dest.writeInt(if (forceUpdate) 1 else 0)
        dest.writeString(releaseTitle)
        dest.writeString(releaseNotes)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<LatestVersion> {
        /**
         * Reads in writeToParcel's order; the two non-null assertions match the non-nullable
         * versionName and apkUrl.
         */
        override fun createFromParcel(parcel: Parcel) = LatestVersion(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readString(),
            parcel.readString(),
        )

        override fun newArray(size: Int) = arrayOfNulls<LatestVersion>(size)
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LatestVersion> = Creator()
    }
}
