/*
 * Reads typed fields out of a MessagePack map, looking each entry up by a raw-string key built
 * from the given name. The get methods throw IOException when the entry is missing or does not
 * carry exactly the requested MessagePack type. The opt methods return a neutral default in those
 * same two cases: false, zero, an empty string, or a new empty array or map. The URL and
 * string-list helpers are built on these accessors, and the wrapped map is only read.
 */
package com.velnemex.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.type.ValueType;

public class Dict {

	private MapValue value;

	public Dict(MapValue value) {
		super();
		this.value = value;
	}
	
	/**
	 * Each get accessor makes the same two checks. A missing key throws IOException with the whole
	 * map in the message. A present entry of any other ValueType throws IOException naming the
	 * expected and obtained types, so a nil entry fails the type check, not the missing-key check.
	 */
	public boolean getBoolean(String name) throws IOException {
		ValueType type = ValueType.BOOLEAN;
		// Keys are matched as raw values, so entries stored under integer or other non-raw keys
		// can never be found by name.
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException(name +  ": type : expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asBooleanValue().getBoolean();
		}
	}

	/**
	 * Only FLOAT entries are accepted, so an integer-encoded 3 is rejected with a type error
	 * instead of being widened to 3.0. getFloat applies the same rule.
	 */
	public double getDouble(String name) throws IOException {
		ValueType type = ValueType.FLOAT;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException(name + ": type : expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asFloatValue().getDouble();
		}
	}

	public float getFloat(String name) throws IOException {
		ValueType type = ValueType.FLOAT;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException(name + ": type : expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asFloatValue().getFloat();
		}
	}

	/**
	 * INTEGER is the only accepted type; getLong makes the same check and differs only in reading
	 * the value as a long.
	 */
	public int getInt(String name) throws IOException {
		ValueType type = ValueType.INTEGER;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException(name + ": type : expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asIntegerValue().getInt();
		}
	}

	public ArrayValue getArray(String name) throws IOException {
		ValueType type = ValueType.ARRAY;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException(name + ": type : expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asArrayValue();
		}
	}

	public MapValue getObject(String name) throws IOException {
		ValueType type = ValueType.MAP;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException(name + ": type : expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asMapValue();
		}
	}

	public long getLong(String name) throws IOException {
		ValueType type = ValueType.INTEGER;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException(name + ": type : expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asIntegerValue().getLong();
		}
	}

	public String getString(String name) throws IOException {
		ValueType type = ValueType.RAW;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) throw new IOException("Key: " + name + " not found in value:" + value);
		if (result.getType() != type) {
			throw new IOException("Key: " + name +  " type expected = " + type + " obtained : " + result.getType());
		} else {
			return result.asRawValue().getString();
		}
	}

	/**
	 * A missing or non-string entry still throws IOException from getString, but text that is not
	 * a well-formed URL yields null because MalformedURLException is swallowed.
	 */
	public URL getURL(String name) throws IOException {
		URL url = null;
		try {
			url = new URL(this.getString(name));
		} catch (MalformedURLException e) {
		}
		return url;
	}

	/**
	 * Never throws. A missing or non-string entry makes optString return an empty string, which
	 * new URL rejects as malformed, so the result is null, as it is for any other malformed text.
	 */
	public URL optURL(String name) {
		URL url = null;
		try {
			url = new URL(this.optString(name));
		} catch (MalformedURLException e) {
		}
		return url;
	}

	/**
	 * True for any present key, including one whose value is nil.
	 */
	public boolean has(String name) {
		return value.containsKey(ValueFactory.createRawValue(name));
	}

	/**
	 * False both when the key is absent and when it holds a non-nil value, so has and isNull
	 * together separate absent, nil and set.
	 */
	public boolean isNull(String name) {
		Value result = value.get(ValueFactory.createRawValue(name));
		return result != null && result.isNilValue();
	}

	public int length() {
		return value.size();
	}

	/**
	 * The opt accessors return a default instead of throwing. A missing key, a wrong type and a
	 * stored false all give false, so only has can tell them apart.
	 */
	public boolean optBoolean(String name) {
		ValueType type = ValueType.BOOLEAN;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return false;
		if (result.getType() != type) {
			return false;
		} else {
			return result.asBooleanValue().getBoolean();
		}
	}

	public double optDouble(String name) {
		ValueType type = ValueType.FLOAT;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return 0.0;
		if (result.getType() != type) {
			return 0.0;
		} else {
			return result.asFloatValue().getDouble();
		}
	}

	public float optFloat(String name) {
		ValueType type = ValueType.FLOAT;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return 0;
		if (result.getType() != type) {
			return 0;
		} else {
			return result.asFloatValue().getFloat();
		}
	}

	public int optInt(String name) {
		ValueType type = ValueType.INTEGER;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return 0;
		if (result.getType() != type) {
			return 0;
		} else {
			return result.asIntegerValue().getInt();
		}
	}

	public long optLong(String name) {
		ValueType type = ValueType.INTEGER;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return 0;
		if (result.getType() != type) {
			return 0;
		} else {
			return result.asIntegerValue().getLong();
		}
	}

	public String optString(String name) {
		ValueType type = ValueType.RAW;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return "";
		if (result.getType() != type) {
			return "";
		} else {
			return result.asRawValue().getString();
		}
	}

	/**
	 * Accepts either shape of field. An array yields its string elements in order. If getArray
	 * throws because the key is missing or not an array, a single string value becomes a
	 * one-element list. When both fail the list is empty, and no exception escapes.
	 */
	public List<String> valueAsListOfStrings(String key) {
		List<String> result = new ArrayList<String>();
		try {
			ArrayValue array = this.getArray(key);
			int index = 0;
			for (Iterator<Value> i = array.iterator(); i.hasNext(); ) {
				Value value = i.next();
				++index;
				// Non-string elements are skipped, so an array holding a string, a number and a
				// string gives a two-element list.
				if (value.isRawValue()) {
					result.add(value.asRawValue().getString());
				}
			}
		} catch (IOException e2) {
			try {
				result.add(this.getString(key));
			} catch (Exception e3) {
			}
		}
		return result;
	}

	/**
	 * A fresh empty array is returned for a missing or non-array entry, so callers can iterate
	 * without a null check; optObject does the same with an empty map.
	 */
	public ArrayValue optArray(String name) {
		ValueType type = ValueType.ARRAY;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return ValueFactory.createArrayValue();
		if (result.getType() != type) {
			return ValueFactory.createArrayValue();
		} else {
			return result.asArrayValue();
		}
	}

	public MapValue optObject(String name) {
		ValueType type = ValueType.MAP;
		Value result = value.get(ValueFactory.createRawValue(name));
		if (result == null) return ValueFactory.createMapValue(); 
		if (result.getType() != type) {
			return ValueFactory.createMapValue();
		} else {
			return result.asMapValue();
		}
	}

}
