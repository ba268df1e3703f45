/*
 * Leaf node for a JSON null; it writes the literal null whatever its name.
 */
package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Writer;

public final class JsonNull extends JsonNode {
	public JsonNull(String name) {
		super(name, Type.NULL);
	}
	
	@Override
	public void toJsonString(final Writer writer) throws IOException {
		writer.write("null");
	}
}
