/*
 * Converts BLE samples, device status and scan results into React Native bridge maps and arrays.
 * Both sample overloads delegate to getWriteableArray and differ only in whether stored sample ids
 * are written under "id". The two scan-result mappers share the same top-level keys, and the full
 * form adds an "advertisement" sub-map built from the scan record. Optional values are handled
 * field by field: some keys are left out, while others are written as explicit nulls.
 */
package com.zalraria.react.data;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.zalraria.ble.BleDeviceResult;
import com.zalraria.ble.data.BackgroundBleDataSample;
import com.zalraria.ble.data.BleDeviceStatus;
import com.marianhello.utils.Convert;

import java.util.Arrays;
import java.util.List;

public class BleDataMapper {

    /**
     * Wraps the samples, without ids, under the single key "force".
     */
    public static WritableMap toWriteableMap(BackgroundBleDataSample[] bleData) {
        WritableMap map = Arguments.createMap();
        map.putArray("force", getWriteableArray(bleData, false));
        return map;
    }

    public static WritableMap toWriteableMap(BleDeviceStatus status) {
        WritableMap map = Arguments.createMap();
        map.putInt("status", status.getStatus());
        map.putInt("rssi", status.getRssi());
        map.putInt("mtu", status.getMtu());
        map.putInt("txPhy", status.getTxPhy());
        map.putInt("rxPhy", status.getRxPhy());
        // A null scale leaves the "scale" key absent instead of writing null, so JavaScript sees
        // it as undefined.
        if(status.getScale() != null){
            map.putDouble("scale", status.getScale());
        }
        map.putInt("offsetAutoCalibrationStatus", status.getOffsetAutoCalibrateEnabled());
        map.putInt("offsetCalibrationStatus", status.getOffsetCalibrationStatus());
        map.putString("buildVersion", status.getBuildVersion());
        return map;
    }

    /**
     * Builds the full scan-result map: advertisement fields go into a nested "advertisement" map,
     * and signal, address and connectability sit at the top level.
     */
    public static WritableMap toWriteableMap(BleDeviceResult bleDeviceResult) {
        WritableMap map = Arguments.createMap();

        // Create the subobject for the advertisement data
        WritableMap ad = Arguments.createMap();

        // pull out the variables for easier handling
        List<ParcelUuid> serviceUuids=bleDeviceResult.record.getServiceUuids();

        //set the service UUIDs
        WritableArray serviceUuidsArray = Arguments.createArray();
        // A record with no advertised service UUIDs still gets an empty "serviceUuids" array, not
        // a missing key.
        if (serviceUuids != null) {
            for (ParcelUuid uuid: serviceUuids) {
                serviceUuidsArray.pushString(uuid.toString());
            }
        }
        ad.putArray("serviceUuids", serviceUuidsArray);

        //get the service data
        WritableArray serviceDataArray=Arguments.createArray();
        // Service data is looked up only for UUIDs listed as advertised services, and UUIDs with
        // no data are skipped, so this array can be shorter than "serviceUuids".
        if (serviceUuids != null) {
            for (ParcelUuid uuid: serviceUuids) {
                byte[] data=bleDeviceResult.record.getServiceData(uuid);
                if (uuid != null && data != null)
                {
                    WritableMap serviceData=Arguments.createMap();
                    serviceData.putString("uuid",uuid.toString());
                    // Arrays.toString renders the bytes as text rather than a numeric array; for
                    // example, bytes 1 and -2 become "[1, -2]".
                    serviceData.putString("data", Arrays.toString(data));
                    serviceDataArray.pushMap(serviceData);
                }
            }
        }
        ad.putArray("serviceData", serviceDataArray);

        byte[] manufacturerData = null;
        SparseArray<byte[]> manufacturerDataArray=bleDeviceResult.record.getManufacturerSpecificData();
        // Only the entry at index 0 of the SparseArray is used, which is the one with the lowest
        // manufacturer id key; data under any other key is not included.
        if (manufacturerDataArray != null && manufacturerDataArray.size() > 0) {
            manufacturerData=bleDeviceResult.record.getManufacturerSpecificData().valueAt(0);
        }
        if (manufacturerData != null) {
            ad.putString("manufacturerData", Arrays.toString(manufacturerData));
        } else {
            ad.putNull("manufacturerData");
        }

        ad.putString("localName", bleDeviceResult.record.getDeviceName());
        ad.putInt("txPowerLevel", bleDeviceResult.record.getTxPowerLevel());

        map.putMap("advertisement", ad);

        map.putInt("rssi", bleDeviceResult.getRssi());
        // "address" and "macAddress" carry the same value.
        map.putString("address", bleDeviceResult.getAddress());
        map.putString("macAddress", bleDeviceResult.getAddress());
        map.putString("peripheralType",bleDeviceResult.getType());
        map.putBoolean("canConnect", bleDeviceResult.canConnect());
        return map;
    }

    /**
     * Returns only the top-level fields of the full scan map, with no advertisement data.
     */
    public static WritableMap toSmallWriteableMap(BleDeviceResult bleDeviceResult) {
        WritableMap map = Arguments.createMap();
        map.putString("peripheralType",bleDeviceResult.getType());
        map.putBoolean("canConnect", bleDeviceResult.canConnect());
        map.putInt("rssi", bleDeviceResult.getRssi());
        map.putString("address", bleDeviceResult.getAddress());
        map.putString("macAddress", bleDeviceResult.getAddress());
        return map;
    }

    public static WritableArray getWriteableArray(BackgroundBleDataSample[] data, boolean showId) {
        WritableArray array = new WritableNativeArray();
        // Null elements are skipped, so the result can hold fewer entries than the input; the
        // input array itself must not be null.
        for (int i = 0; i < data.length; i++) {
        	if (data[i] != null) {
	            WritableMap dataMap = Arguments.createMap();
	            if (showId) {
                    Long id = data[i].getBleDataSampleId();
                    if (id != null) {
                        dataMap.putInt("id", Convert.safeLongToInt(id));
                    }
	            }
	            // The long time is sent as a double, which is exact only up to 2^53.
	            dataMap.putDouble("time", new Long(data[i].getTime()).doubleValue());
	            // A null left or right reading becomes an explicit null value through writeInt,
	            // unlike the "id" key, which is simply left out.
	            writeInt(dataMap, "left", data[i].getLeft());
	            writeInt(dataMap, "right", data[i].getRight());
	            array.pushMap(dataMap);
        	}
        }
        return array;
    }

    public static WritableMap toWriteableMapWithId(BackgroundBleDataSample[] bleData) {
        WritableMap map = Arguments.createMap();
        map.putArray("force", getWriteableArray(bleData, true));
        return map;
    }

    /**
     * Writes null instead of unboxing, because unboxing a null Integer would throw a
     * NullPointerException.
     */
    private static void writeInt(WritableMap map, String key, Integer value) {
        if (value == null) {
            map.putNull(key);
        } else {
            map.putInt(key, value.intValue());
        }
    }

}
