package com.zenlelor.util;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Lenient reads of a JSON message: a missing or unreadable value gives the type's default (null, false, 0).
 * Nested objects and arrays come back from getPayloadStringValue as JSON text.
 */
public class JSONMessagePayload {

	private final JSONObject payload;

	public JSONMessagePayload(JSONObject payload) {
		this.payload = payload;
	}

	public String getPayloadStringValue(String key) {
		// isNull is true for a missing key and for JSON null alike, so both give null rather than
		// the text "null".
		Object value = payload == null || payload.isNull(key) ? null : payload.opt(key);
		return value == null ? null : value.toString();
	}

	public boolean getPayloadBooleanValue(String key) {
		return payload != null && payload.optBoolean(key, false);
	}

	public long getPayloadLongValue(String key) {
		return payload == null ? 0 : payload.optLong(key, 0);
	}

	public int getPayloadIntValue(String key) {
		return payload == null ? 0 : payload.optInt(key, 0);
	}

	public float getPayloadFloatValue(String key) {
		// Read as a double and narrowed to float, so digits beyond float precision are lost.
		return payload == null ? 0 : (float) payload.optDouble(key, 0);
	}

	/** A colour as "#RRGGBB", "#AARRGGBB" or the same digits without '#'; 0 when missing or unreadable. */
	public int getPayloadColorValue(String key) {
		String value = getPayloadStringValue(key);
		if (value == null) {
			return 0;
		}
		try {
			// The prefix lets "FF0000" read as "#FF0000"; bad digits or length make parseColor
			// throw, giving 0. A stored "#00000000" also gives 0.
			return Color.parseColor(value.startsWith("#") ? value : "#" + value);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
