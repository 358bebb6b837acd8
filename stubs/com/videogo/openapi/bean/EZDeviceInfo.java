// Stand-in for the EZVIZ camera SDK (not served): a camera device: serial, name, status (1 online) and its cameras.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo implements Parcelable {
    private final String deviceSerial;
    private final String deviceName;
    private final int status;
    private final List<EZCameraInfo> cameraInfoList;

    public EZDeviceInfo(String deviceSerial, String deviceName, int status, List<EZCameraInfo> cameraInfoList) {
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.status = status;
        this.cameraInfoList = new ArrayList<>(cameraInfoList);
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** 1 online, anything else offline. */
    public int getStatus() {
        return status;
    }

    public int getCameraNum() {
        return cameraInfoList.size();
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return cameraInfoList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceSerial);
        dest.writeString(deviceName);
        dest.writeInt(status);
        dest.writeTypedList(cameraInfoList);
    }

    public static final Creator<EZDeviceInfo> CREATOR = new Creator<EZDeviceInfo>() {
        @Override
        public EZDeviceInfo createFromParcel(Parcel in) {
            String serial = in.readString();
            String name = in.readString();
            int status = in.readInt();
            List<EZCameraInfo> cameras = new ArrayList<>();
            in.readTypedList(cameras, EZCameraInfo.CREATOR);
            return new EZDeviceInfo(serial, name, status, cameras);
        }

        @Override
        public EZDeviceInfo[] newArray(int size) {
            return new EZDeviceInfo[size];
        }
    };

    @Override
    public String toString() {
        return "EZDeviceInfo{deviceSerial=" + deviceSerial + ", deviceName=" + deviceName + ", status=" + status
                + ", cameraInfoList=" + cameraInfoList + "}";
    }
}
