/*
 * Turns JSON text into plain Java values: HashMap for objects, ArrayList for arrays, and String,
 * Boolean, null, or Long, Integer or Double for numbers. parseValue reads one token at the current
 * character and stores it in the value field. parseObject and parseArray call parseValue
 * repeatedly and inspect that field to spot the private end, colon and comma markers, which never
 * appear in the result. All cursor state lives in instance fields, so one parser handles one parse
 * at a time.
 */
package qnext.client.redirect.json;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonParser {

    /**
     * Unique marker objects, compared by identity; parseValue returns them for structural
     * characters so the enclosing loops can tell where they are.
     */
    private static final Object OBJECT_END = new Object();
    private static final Object ARRAY_END = new Object();
    private static final Object COLON = new Object();
    private static final Object COMMA = new Object();

    /**
     * Where parse(CharacterIterator, int) starts reading: at the first character, at the
     * iterator's current one, or at the one after it.
     */
    public static final int FIRST = 0;
    public static final int CURRENT = 1;
    public static final int NEXT = 2;

    private static Map ESCAPES = new HashMap();
    static {
        ESCAPES.put(Character.valueOf('"'), Character.valueOf('"'));
        ESCAPES.put(Character.valueOf('\\'), Character.valueOf('\\'));
        ESCAPES.put(Character.valueOf('/'), Character.valueOf('/'));
        ESCAPES.put(Character.valueOf('b'), Character.valueOf('\b'));
        ESCAPES.put(Character.valueOf('f'), Character.valueOf('\f'));
        ESCAPES.put(Character.valueOf('n'), Character.valueOf('\n'));
        ESCAPES.put(Character.valueOf('r'), Character.valueOf('\r'));
        ESCAPES.put(Character.valueOf('t'), Character.valueOf('\t'));
    }

    /**
     * When true, whole numbers become Long; when false, they become Integer.
     */
    private boolean useLong = true;
    private CharacterIterator iterator;
    /**
     * Mirrors the character at the iterator's position; advance and the step back in parseValue
     * keep the two in step.
     */
    private char current;
    /**
     * Last token read by parseValue; parseObject and parseArray read this field after their nested
     * calls.
     */
    private Object value;
    /**
     * Kept across parseValue calls within one parse so that seeing the same unrecognised index
     * twice stops the parse.
     */
    private int lastIndex = -1;
    /**
     * Shared by parseNumber and parseString, each of which clears it before use.
     */
    private StringBuffer buffer = new StringBuffer();

    public JsonParser() {
    }

    public JsonParser(boolean useLong){
        this.useLong = useLong;
    }

    private char advance() {
        current = iterator.next();
        return current;
    }

    private void skipWhitespace() {
        while (Character.isWhitespace(current)) {
            advance();
        }
    }

    public Object parse(CharacterIterator iterator, int mode) throws IOException {
        this.iterator = iterator;
        // Resetting lastIndex stops a previous parse's position from triggering the bad-format
        // check.
        lastIndex = -1;
        switch (mode) {
        case JsonParser.FIRST:
            current = this.iterator.first();
            break;
        case JsonParser.CURRENT:
            current = this.iterator.current();
            break;
        case JsonParser.NEXT:
            current = this.iterator.next();
            break;
        }
        return parseValue();
    }

    public Object parse(CharacterIterator iterator) throws IOException {
        // NEXT skips the iterator's current character, so the caller's iterator should sit just
        // before the value.
        return parse(iterator, NEXT);
    }

    public Object parse(String s) {
        try {
            return parse(new StringCharacterIterator(s), FIRST);
        } catch (IOException e) {
            // A malformed document that raises IOException ends as null here. A
            // NumberFormatException from parseNumber is not an IOException, so it propagates to
            // the caller.
            return null;
        }
    }

    private Object parseValue() throws IOException {
        skipWhitespace();
        char ch = current;
        // Advancing first means each case starts with current on the character after the token's
        // first one.
        advance();
        switch (ch) {
        case '"':
            value = parseString();
            break;
        case '[':
            value = parseArray();
            break;
        case ']':
            value = ARRAY_END;
            break;
        case ',':
            value = COMMA;
            break;
        case '{':
            value = parseObject();
            break;
        case '}':
            value = OBJECT_END;
            break;
        case ':':
            value = COLON;
            break;
        case 't':
            // The following letters are stepped over by count, not compared.
            advance(); // r
            advance(); // u
            advance(); // e
            value = Boolean.TRUE;
            break;
        case 'f':
            advance(); // a
            advance(); // l
            advance(); // s
            advance(); // e
            value = Boolean.FALSE;
            break;
        case 'n':
            advance(); // u
            advance(); // l
            advance(); // l
            value = null;
            break;
        default:
            // Steps back so that current is the unrecognised character itself.
            current = iterator.previous();
            // In 12x, parseNumber leaves the index on x and records it, so the next call lands on
            // x again and throws.
            if (iterator.getIndex() == lastIndex) {
                throw new IOException ("bad fornat");
            }
            if (Character.isDigit(current) || current == '-') {
                value = parseNumber();
            }
            // When the character starts no number, value keeps the previous token.
            lastIndex = iterator.getIndex();
        }
        return value;
    }

    private Object parseObject() throws IOException {
        Map m = new HashMap();
        // For {"a":1}, the key call yields a, the next call reads the colon, the value call yields
        // 1, and the following call yields the end marker, which stops the loop. For {}, the first
        // call already yields the end marker.
        Object key = parseValue();
        while (value != OBJECT_END) {
            parseValue();
            if (value != OBJECT_END) {
                m.put(key, parseValue());
                if (parseValue() == COMMA) {
                    key = parseValue();
                }
            }
        }
        return m;
    }

    private Object parseArray() throws IOException {
        List a = new ArrayList();
        // This local shadows the field. The loop test reads this.value, which holds the most
        // recent token, such as the end marker after [] or after the last element.
        Object value = parseValue();
        while (this.value != ARRAY_END) {
            a.add(value);
            if (parseValue() == COMMA) {
                value = parseValue();
            }
        }
        return a;
    }

    private Object parseNumber() {
        int count = 0;
        boolean isFloatingPoint = false;
        buffer.setLength (0);
        if (current == '-') {
            appendCurrent();
        }
        count += readDigits();
        // A fraction or exponent makes the result a Double: -2.5 and 1e3 give Double, while 42
        // gives Long by default.
        if (current == '.') {
            appendCurrent();
            count += readDigits();
            isFloatingPoint = true;
        }
        if (current == 'e' || current == 'E') {
            appendCurrent();
            if (current == '+' || current == '-') {
                appendCurrent();
            }
            readDigits();
            isFloatingPoint = true;
        }
        String s = buffer.toString();
        return isFloatingPoint
                ? (Comparable)Double.valueOf (s)
                : !useLong
                ? (Comparable)Integer.valueOf (s)
                : (Comparable)Long.valueOf (s);
    }

    private int readDigits() {
        int count = 0;
        while (Character.isDigit (current)) {
            appendCurrent();
            count++;
        }
        return count;
    }

    private Object parseString() {
        buffer.setLength (0);
        // Stops at the closing quote or at the iterator's end; the advance after the loop steps
        // past the quote.
        while (current != '"' && iterator.getIndex() < iterator.getEndIndex()) {
            if (current == '\\') {
                advance();
                if (current == 'u') {
                    append(parseUnicodeEscape());
                } else {
                    // An escape letter not in the map appends nothing and does not advance, so the
                    // next pass copies that letter as plain text: \q yields q.
                    Object value = ESCAPES.get (Character.valueOf (current));
                    if (null != value) {
                        append (((Character)value).charValue());
                    }
                }
            } else {
                appendCurrent();
            }
        }
        advance(); // "
        return buffer.toString();
    }

    private void append(char ch) {
        buffer.append(ch);
        advance();
    }

    private void appendCurrent() {
        append(current);
    }

    /**
     * Reads four characters as hex digits, each shifting the total left by four bits, so 0041
     * gives 0x41. A non-hex character adds nothing and causes no shift. The caller's append then
     * moves past the last digit.
     */
    private char parseUnicodeEscape() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            switch (advance()) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                value = (value << 4) + current - '0';
                break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                value = (value << 4) + (current - 'a') + 10;
                break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                value = (value << 4) + (current - 'A') + 10;
                break;
            }
        }
        return (char)value;
    }

}
