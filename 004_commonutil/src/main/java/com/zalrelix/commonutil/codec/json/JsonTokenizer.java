package com.zalrelix.commonutil.codec.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * JSON tokenizer: reads the input one token at a time, see JsonToken for the kinds.
 */
final class JsonTokenizer {
	private static final int NONE = -2;

	private Reader reader;
	/** characters read so far */
	private int position;
	/** a character read ahead and not yet used, or NONE */
	private int pending = NONE;

	JsonTokenizer(final Reader reader) {
		setReader(reader);
	}

	/** sets a new input, reading from its start. */
	void setReader(final Reader reader) {
		this.reader = (null == reader || reader instanceof BufferedReader || reader instanceof StringReader)
				? reader : new BufferedReader(reader);
		position = 0;
		pending = NONE;
	}

	/** the position of the next character within the input */
	int getPosition() {
		return position;
	}

	private int read() throws IOException {
		int ch;
		if (NONE != pending) {
			ch = pending;
			pending = NONE;
		} else {
			ch = reader.read();
		}
		if (ch >= 0) {
			++position;
		}
		return ch;
	}

	private void unread(int ch) {
		if (ch >= 0) {
			pending = ch;
			--position;
		}
	}

	/**
	 * @return the next token, or null at the end of input
	 */
	JsonToken nextToken() throws IOException, JsonExceptionParse {
		int ch = read();
		while (' ' == ch || '\t' == ch || '\n' == ch || '\r' == ch) {
			ch = read();
		}
		switch (ch) {
		case -1: return null;
		case '{': return new JsonToken(1, null);
		case '}': return new JsonToken(2, null);
		case '[': return new JsonToken(3, null);
		case ']': return new JsonToken(4, null);
		case ',': return new JsonToken(5, null);
		case ':': return new JsonToken(6, null);
		case '"': return new JsonToken(0, readString());
		case 't': return new JsonToken(0, readLiteral("true", Boolean.TRUE));
		case 'f': return new JsonToken(0, readLiteral("false", Boolean.FALSE));
		case 'n': return new JsonToken(0, readLiteral("null", null));
		default:
			if ('-' == ch || (ch >= '0' && ch <= '9')) {
				return new JsonToken(0, readNumber(ch));
			}
			throw new JsonExceptionParse(position - 1, Character.valueOf((char) ch));
		}
	}

	private Object readLiteral(final String literal, final Object value) throws IOException, JsonExceptionParse {
		for (int i = 1; i < literal.length(); ++i) {
			final int ch = read();
			if (ch != literal.charAt(i)) {
				throw new JsonExceptionParse(position - 1, ch < 0 ? null : Character.valueOf((char) ch));
			}
		}
		return value;
	}

	/** reads after the opening quote up to and with the closing one. */
	private String readString() throws IOException, JsonExceptionParse {
		final StringBuilder sb = new StringBuilder();
		while (true) {
			int ch = read();
			if (ch < 0) {
				throw new JsonExceptionParse(position, (Character) null);
			} else if ('"' == ch) {
				return sb.toString();
			} else if ('\\' == ch) {
				ch = read();
				switch (ch) {
				case '"': case '\\': case '/': sb.append((char) ch); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u': {
					int code = 0;
					for (int i = 0; i < 4; ++i) {
						final int digit = Character.digit(read(), 16);
						if (digit < 0) {
							throw new JsonExceptionParse(position - 1, Character.valueOf('u'));
						}
						code = (code << 4) | digit;
					}
					sb.append((char) code);
					break;
				}
				default:
					throw new JsonExceptionParse(position - 1, ch < 0 ? null : Character.valueOf((char) ch));
				}
			} else {
				sb.append((char) ch);
			}
		}
	}

	/** an integer that fits gives Integer, else Long; a fraction or exponent gives Double. */
	private Number readNumber(int ch) throws IOException, JsonExceptionParse {
		final int start = position - 1;
		final StringBuilder sb = new StringBuilder();
		boolean decimal = false;
		while ((ch >= '0' && ch <= '9') || '-' == ch || '+' == ch || '.' == ch || 'e' == ch || 'E' == ch) {
			if ('.' == ch || 'e' == ch || 'E' == ch) {
				decimal = true;
			}
			sb.append((char) ch);
			ch = read();
		}
		unread(ch);
		final String text = sb.toString();
		try {
			if (decimal) {
				return Double.valueOf(text);
			}
			final long value = Long.parseLong(text);
			if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) value);
			}
			return Long.valueOf(value);
		} catch (NumberFormatException ex) {
			throw new JsonExceptionParse(start, ex);
		}
	}
}
