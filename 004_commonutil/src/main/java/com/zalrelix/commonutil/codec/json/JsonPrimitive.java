package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Writer;

/**
 * <strong><em>Base</em></strong> class for all json primitive nodes:
 * 
 * <ul>
 * <li>NULL</li>
 * <li>BOOLEAN</li>
 * <li>NUMBER</li>
 * <li>STRING</li>
 * </ul>
 * 
 * With no explicit details, check actual implementation such as JsonNull.
 * 
 * @param <T>
 *            value type
 * 
 * @see JsonNull
 * @see JsonBoolean
 * @see JsonNumber
 * @see JsonString
 * @see JsonNode
 * 
 */
public abstract class JsonPrimitive<T> extends JsonNode {

	protected final T value;

	/**
	 * Null is rejected here, so equals, hashCode and toJsonString dereference value without
	 * checks.
	 */
	JsonPrimitive(String name_, Type type_, T value_) {

		super(name_, type_);

		if (null == value_) {
			throw new NullPointerException("value");
		}

		value = value_;

	}

	public boolean equals(Object obj_) {

		if (this == obj_) {
			return true;
		}

		if (false == (obj_ instanceof JsonPrimitive<?>)) {
			return false;
		}

		if (false == super.equals(obj_)) {
			return false;
		}

		JsonPrimitive<?> r = JsonPrimitive.class.cast(obj_);

		// Uses the value's own equals, so Integer 1 and Long 1 are not equal.
		return (value.equals(r.value));
	}

	public int hashCode() {
		// Combines name/type hash with the value hash, consistent with equals.
		return (31 * super.hashCode()) + value.hashCode();
	}

	public final T getValue() {
		return value;
	}

	public void toJsonString(final Writer out_) throws IOException {
		// Writes value.toString() unquoted and unescaped. Types whose text needs quoting override
		// this.
		out_.write(value.toString());
	}

	@Override
	public String toString() {
		return super.toString() + ": " + value;
	}

}
