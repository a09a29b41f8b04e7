/*
 * Carries a snapshot of one device's link and configuration state, from connection status, signal
 * strength, MTU and PHY values to scale, offset calibration state and firmware build string, so it
 * can be passed between Android components as a Parcel. Fields keep their defaults until the
 * setters fill them, and createWithStatus builds an instance with only the status set.
 */
package com.zalraria.ble.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDeviceStatus implements Parcelable {

    /**
     * Connection status codes; status starts at STATUS_UNKNOWN.
     */
    public static final int STATUS_UNKNOWN          = 0;
    public static final int STATUS_CONNECTING       = 1;
    public static final int STATUS_CONNECTED        = 2;
    public static final int STATUS_DISCONNECTING    = 3;
    public static final int STATUS_DISCONNECTED     = 4;

    /**
     * A three-valued byte rather than a boolean, so the unknown state can be told apart from
     * enabled and disabled; it is stored with writeByte.
     */
    public static final byte STATUS_AUTO_OFFSET_CALIBRATION_DISABLED    = 0;
    public static final byte STATUS_AUTO_OFFSET_CALIBRATION_ENABLED     = 1;
    public static final byte STATUS_AUTO_OFFSET_CALIBRATION_UNKNOWN     = 2;

    /* device status */
    private int status = STATUS_UNKNOWN;
    /**
     * rssi, txPhy, rxPhy and offsetCalibrationStatus have no initializer and start at 0.
     */
    private int rssi;
    /* device MTU size */
    private int mtu = 23;
    private int txPhy;
    private int rxPhy;
    /* device scale */
    private Double scale = null;
    /* automatic offset calibration status */
    private byte offsetAutoCalibrateEnabled = STATUS_AUTO_OFFSET_CALIBRATION_UNKNOWN;
    /* offset calibration status */
    private int offsetCalibrationStatus;
    /* device firmware version*/
    private String buildVersion = "";

    public static BleDeviceStatus createWithStatus(int status) {
        final BleDeviceStatus bleDeviceStatus = new BleDeviceStatus();
        bleDeviceStatus.setStatus(status);
        return bleDeviceStatus;
    }

    public BleDeviceStatus() { }

    /**
     * Reads in the same order writeToParcel writes, so a change to one side must be made to the
     * other.
     */
    private BleDeviceStatus(Parcel in) {
        status = in.readInt();
        rssi = in.readInt();
        mtu = in.readInt();
        txPhy = in.readInt();
        rxPhy = in.readInt();
        scale = (Double) in.readSerializable();
        offsetAutoCalibrateEnabled = in.readByte();
        offsetCalibrationStatus = in.readInt();
        buildVersion = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(rssi);
        dest.writeInt(mtu);
        dest.writeInt(txPhy);
        dest.writeInt(rxPhy);
        dest.writeSerializable(scale);
        dest.writeByte(offsetAutoCalibrateEnabled);
        dest.writeInt(offsetCalibrationStatus);
        dest.writeString(buildVersion);
    }

    public static final Creator<BleDeviceStatus> CREATOR = new Creator<BleDeviceStatus>() {
        @Override
        public BleDeviceStatus createFromParcel(Parcel in) {
            return new BleDeviceStatus(in);
        }

        @Override
        public BleDeviceStatus[] newArray(int size) {
            return new BleDeviceStatus[size];
        }
    };

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * Sets both PHY values in one call; the single-field setters below change one at a time.
     */
    public void setPhy(int txPhy, int rxPhy) {
        this.txPhy = txPhy;
        this.rxPhy = rxPhy;
    }

    public int getTxPhy() {
        return txPhy;
    }

    public void setTxPhy(int txPhy) {
        this.txPhy = txPhy;
    }

    public int getRxPhy() {
        return rxPhy;
    }

    public void setRxPhy(int rxPhy) {
        this.rxPhy = rxPhy;
    }

    public Double getScale() {
        return scale;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public byte getOffsetAutoCalibrateEnabled() {
        return offsetAutoCalibrateEnabled;
    }

    public void setOffsetAutoCalibrateEnabled(byte offsetAutoCalibrateEnabled) {
        this.offsetAutoCalibrateEnabled = offsetAutoCalibrateEnabled;
    }

    public int getOffsetCalibrationStatus() {
        return offsetCalibrationStatus;
    }

    public void setOffsetCalibrationStatus(int offsetCalibrationStatus) {
        this.offsetCalibrationStatus = offsetCalibrationStatus;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }
}
