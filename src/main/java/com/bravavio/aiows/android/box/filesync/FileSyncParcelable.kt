/*
 * Carries a DeviceFileSyncManager.DeviceFile across Android Parcel boundaries by copying its four
 * values into this data class and converting them back with toDeviceFile. The Parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.bravavio.aiows.android.box.filesync

import android.os.Parcel
import android.os.Parcelable

/**
 * <p>@ClassName: FileSyncParcelable</p>
 * <p>@Description: A Parcelable implement of [DeviceFileSyncManager.DeviceFile]</p>
 */
 data class FileSyncParcelable(val dir:String,val fileName:String,val size:Int,val fullPath:String):
    Parcelable {


    /**
     * The size field receives the DeviceFile's duration value.
     */
    constructor(deviceFile: DeviceFileSyncManager.DeviceFile) : this(deviceFile.dir,deviceFile.fileName,deviceFile.duration,deviceFile.fullPath)


    fun toDeviceFile(): DeviceFileSyncManager.DeviceFile {
        return DeviceFileSyncManager.DeviceFile(dir,fileName,size,fullPath)
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and turns any null string into
     * "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"",
        parcel.readString()?:"",
        parcel.readInt(),
        parcel.readString()?:"")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dir)
        parcel.writeString(fileName)
        parcel.writeInt(size)
        parcel.writeString(fullPath)
    }

    override fun describeContents(): Int {
        return  0
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<FileSyncParcelable> {
        override fun createFromParcel(parcel: Parcel): FileSyncParcelable {
            return FileSyncParcelable(parcel)
        }

        override fun newArray(size: Int): Array<FileSyncParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
