/*
 * Converts one processed BLE sample into either a bridge map or a JSONObject with the same seven
 * keys: time, plus the minimum, maximum and max-hold values for left and right.
 * toWriteableMapWithId reuses toWriteableMap and adds the stored id only when one exists.
 */
package com.zalraria.react.data;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.zalraria.ble.data.BackgroundBleProcessedDataSample;
import com.marianhello.utils.Convert;

import org.json.JSONException;
import org.json.JSONObject;

public class BleProcessedDataMapper {
	public static WritableMap toWriteableMap(BackgroundBleProcessedDataSample bleProcessedData) {
		WritableMap map = Arguments.createMap();
		// The long time becomes a double, which is exact up to 2^53.
		map.putDouble("time", new Long(bleProcessedData.getTime()).doubleValue());
		map.putInt("minLeft", bleProcessedData.getMinLeft());
		map.putInt("maxLeft", bleProcessedData.getMaxLeft());
		map.putInt("minRight", bleProcessedData.getMinRight());
		map.putInt("maxRight", bleProcessedData.getMaxRight());
		map.putInt("maxHoldLeft", bleProcessedData.getMaxHoldLeft());
		map.putInt("maxHoldRight", bleProcessedData.getMaxHoldRight());
		return map;
	}

	public static JSONObject toJSONObject(BackgroundBleProcessedDataSample bleProcessed) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("time", new Long(bleProcessed.getTime()).doubleValue());
			jsonObject.put("minLeft", bleProcessed.getMinLeft());
			jsonObject.put("maxLeft", bleProcessed.getMaxLeft());
			jsonObject.put("minRight", bleProcessed.getMinRight());
			jsonObject.put("maxRight", bleProcessed.getMaxRight());
			jsonObject.put("maxHoldLeft", bleProcessed.getMaxHoldLeft());
			jsonObject.put("maxHoldRight", bleProcessed.getMaxHoldRight());
			return jsonObject;
		} catch (JSONException e) {
			return null;
		}
	}

	public static WritableMap toWriteableMapWithId(BackgroundBleProcessedDataSample bleProcessedData) {
		WritableMap map = toWriteableMap(bleProcessedData);
		Long id = bleProcessedData.getBleDataSampleId();
		// Without an id, the "id" key is left out rather than set to null.
		if (id != null) { map.putInt("id", Convert.safeLongToInt(id)); }
		return map;
	}
}
