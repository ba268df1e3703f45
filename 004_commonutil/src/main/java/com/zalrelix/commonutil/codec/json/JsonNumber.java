package com.zalrelix.commonutil.codec.json;

/**
 * NUMBER primitive JSON node. The parser gives Integer, Long or Double values; the getAs methods
 * convert as Number does.
 * 
 * @see JsonPrimitive
 */
public final class JsonNumber extends JsonPrimitive<Number> {

	JsonNumber(String name_, Number value_) {
		super(name_, Type.NUMBER, value_);
	}

	public byte getAsByte() {
		return value.byteValue();
	}

	public int getAsInt() {
		return value.intValue();
	}

	public long getAsLong() {
		return value.longValue();
	}

	public float getAsFloat() {
		return value.floatValue();
	}

	public double getAsDouble() {
		return value.doubleValue();
	}
}
