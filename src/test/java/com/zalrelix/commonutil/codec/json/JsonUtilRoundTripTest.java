/*
 * Parses JSON text, reads values by key and by path, and writes the tree back. It also builds a
 * tree in code and checks that it parses back equal, and checks that trailing garbage is rejected.
 */
package com.zalrelix.commonutil.codec.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonUtilRoundTripTest {
	@Test
	public void parsesReadsByPathAndWritesBack() throws Exception {
		// The input covers an escaped quote and newline, a null in an array, a number with an
		// exponent, and an integer too large for an int.
		final String text = "{\"a\":1,\"b\":[true,null,\"x\\\"y\\n\"],\"c\":{\"d\":-2.5e1,\"e\":12345678901}}";
		final JsonObject root = (JsonObject) JsonUtil.parse(text);

		assertEquals(1, root.getNumber("a").intValue());
		// -2.5e1 is -2.5 × 10, so -25.0.
		assertEquals(-25.0, root.getByPathNumber("c.d").doubleValue(), 0.0);
		// 12345678901 is above the int maximum of 2147483647 and must keep its full value as a
		// long.
		assertEquals(12345678901L, root.getByPathNumber("c.e").longValue());
		// A "[0]" segment in the path selects an element of an array by index.
		assertEquals(Boolean.TRUE, root.getByPathBoolOpt(new String[] { "b", "[0]" }));
		assertEquals("x\"y\n", root.getByPathStr(new String[] { "b", "[2]" }));
		assertNull(root.getStrOpt("missing"));

		// The writer prints -2.5e1 as -25.0 and re-escapes the quote and newline. Everything else
		// comes back exactly as it was read.
		assertEquals("{\"a\":1,\"b\":[true,null,\"x\\\"y\\n\"],\"c\":{\"d\":-25.0,\"e\":12345678901}}",
				JsonUtil.write(root));
	}

	@Test
	public void buildsTreeThatParsesToEqualTree() throws Exception {
		final JsonObject root = JsonUtil.createRootObject();
		root.addString("name", "tab\there");
		root.addArray("list").addObject().addBoolOpt("ok", null);
		// The comparison relies on JsonObject equality, which must cover the tab escape and the
		// null boolean.
		assertEquals(root, JsonUtil.parse(JsonUtil.write(root)));
	}

	@Test
	public void rejectsBrokenInput() throws Exception {
		try {
			// A trailing comma followed by extra text must fail to parse.
			JsonUtil.parse("{\"a\":1,}x");
			fail();
		} catch (JsonExceptionParse expected) {
		}
		try {
			// A second value after the finished root object must also fail.
			JsonUtil.parse("{\"a\":1} 2");
			fail();
		} catch (JsonExceptionParse expected) {
		}
	}
}
