package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Writer;

/**
 * STRING primitive JSON node.
 * <p>
 * 
 * @see JsonNode
 * @see JsonPrimitive
 * @see Type.STRING
 * 
 */
public final class JsonString extends JsonPrimitive<String> {

	JsonString(String name_, String value_) {
		super(name_, Type.STRING, value_);
	}

	/**
	 * Overrides the raw write so the value is quoted and escaped.
	 */
	public void toJsonString(Writer out_) throws IOException {
		out_.write('"');
		out_.write(escape(value));
		out_.write('"');
	}

}
