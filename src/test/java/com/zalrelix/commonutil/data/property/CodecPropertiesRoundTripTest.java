/*
 * Round-trips a typed property set through CodecPropertiesStr, once through a .properties file and
 * once through a JSON tree written to text and parsed back. props builds a PropertiesObl from a
 * key-to-value map. One instance is the defaults and another holds the values to save.
 * assertValues reads each key back through its typed getter and expects the saved values, not the
 * defaults.
 */
package com.zalrelix.commonutil.data.property;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalrelix.commonutil.codec.json.JsonObject;
import com.zalrelix.commonutil.codec.json.JsonUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CodecPropertiesRoundTripTest {
	/**
	 * One codec builds every PropertiesObl here and also saves and loads them.
	 */
	private static final CodecPropertiesStr CODEC = new CodecPropertiesStr();

	private static PropertiesObl<String> props(int count, Dimension size, Color color, String[] tags, double ratio) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("count", count);
		map.put("ui.size", size);
		map.put("ui.color", color);
		map.put("tags", tags);
		map.put("ratio", ratio);
		return new PropertiesObl<String>(CODEC, map);
	}

	/**
	 * Every expected value differs from the defaults, so a pass shows that loading replaced each
	 * default.
	 */
	private static void assertValues(PropertiesObl<String> loaded) {
		assertEquals(7, loaded.getInt("count"));
		assertEquals(new Dimension(640, 480), loaded.getSize("ui.size"));
		assertEquals(new Color(10, 20, 30, 40), loaded.getColor("ui.color"));
		assertArrayEquals(new String[] { "a", "b" }, loaded.getArrayStr("tags"));
		// A zero delta works because 0.25 is exact in binary, so writing it as text and reading it
		// back gives the same double.
		assertEquals(0.25, loaded.getDouble("ratio"), 0.0);
	}

	@Test
	public void propertiesFileRoundTrip() throws Exception {
		final PropertiesObl<String> defaults = props(1, new Dimension(1, 1), Color.RED, new String[] { "x" }, 1.0);
		final PropertiesObl<String> values = props(7, new Dimension(640, 480), new Color(10, 20, 30, 40), new String[] { "a", "b" }, 0.25);
		final File file = File.createTempFile("cuprops", ".properties");
		try {
			CODEC.saveProperties(values, file, "test");
			assertValues(CODEC.loadFromFile(defaults, file));
		} finally {
			// Deletes the temp file even when the save, the load or an assertion throws.
			file.delete();
		}
		// Text that sets only ratio leaves count at the default 1, so keys missing from the input
		// fall back to the defaults object.
		assertEquals(1, CODEC.loadFromString(defaults, "ratio=2\n").getInt("count"));
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		final PropertiesObl<String> defaults = props(1, new Dimension(1, 1), Color.RED, new String[] { "x" }, 1.0);
		final PropertiesObl<String> values = props(7, new Dimension(640, 480), new Color(10, 20, 30, 40), new String[] { "a", "b" }, 0.25);
		final JsonObject json = JsonUtil.createRootObject();
		// Encoding and decoding are given the same "." argument, and the dotted keys such as
		// ui.size must survive both.
		CODEC.encodeToJson(values, json, ".");
		// Writing the tree to text and parsing it again makes decoding work on JSON read from
		// text, not on the object that was just built.
		final JsonObject parsed = (JsonObject) JsonUtil.parse(JsonUtil.write(json));
		assertValues(CODEC.decodeFromJson(parsed, defaults, "."));
	}
}
