package com.zalrelix.commonutil.codec.json;

/**
 * Token of the JSON tokenizer. Kinds: 0 value (value holds a String, Number, Boolean or null),
 * 1 begin object, 2 end object, 3 begin array, 4 end array, 5 comma, 6 colon, -1 end of input.
 */
final class JsonToken {
	final int kind;
	final Object value;

	JsonToken(final int kind, final Object value) {
		this.kind = kind;
		this.value = value;
	}

	@Override
	public String toString() {
		switch (kind) {
		case 0: return "VALUE(" + value + ")";
		case 1: return "{";
		case 2: return "}";
		case 3: return "[";
		case 4: return "]";
		case 5: return ",";
		case 6: return ":";
		default: return "END OF INPUT";
		}
	}
}
