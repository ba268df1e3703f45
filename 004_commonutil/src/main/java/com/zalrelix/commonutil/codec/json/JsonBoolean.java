/*
 * Leaf node holding a Boolean value under its name, typed BOOLEAN.
 */
package com.zalrelix.commonutil.codec.json;

public final class JsonBoolean extends JsonPrimitive<Boolean> {
	JsonBoolean(String name, Boolean value) {
		super(name, Type.BOOLEAN, value);
	}
}
