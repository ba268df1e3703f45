/*
 * Parses a Live signup page in two passes over the same HTML. First the DTD parser feeds the
 * markup to this FormParser, which collects the page's forms; selectForm then picks the one
 * holding the captcha field. Second, readScriptValues searches the raw text for script
 * assignments, and LiteralReader turns each literal into Maps, Lists, Strings or null. Numbers and
 * booleans stay as their token text. Region data is read only by parseRegion or by
 * setRegionScript, which must be called after parse.
 */
package com.zalrelix.eim.service.msn.account;

import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.text.EimHtmlDocument;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Live signup page: its form (collected by FormParser) and the values its scripts assign
 * (SignUp.Hip, key, randomNum, SKI, SignUp.CountryData and, from the region script,
 * SignUp.RegionData). The script values are JavaScript literals (objects, arrays, strings,
 * numbers, booleans), read here without running the script.
 */
public class SignupPage extends FormParser {

	/**
	 * Filled in place and returned as the same object by getSignupData, so a later setRegionScript
	 * shows in data already handed out.
	 */
	private final SignupData signupData = new SignupData();
	private Form form;

	private SignupPage() {
	}

	public static SignupPage parse(String html) throws IOException {
		SignupPage page = new SignupPage();
		StringReader reader = new StringReader(html);
		try {
			EimHtmlDocument.DtdParser.getInstance().parse(reader, page, true);
		} finally {
			// The reader is closed even when parsing throws; the IOException still reaches the
			// caller.
			reader.close();
		}
		// Must follow the DTD parse, because getForms is empty until the parser's callbacks have
		// run.
		page.form = page.selectForm();
		// Reads the unparsed HTML text, so values in scripts, comments or attributes are all
		// searched alike.
		page.readScriptValues(html);
		return page;
	}

	/**
	 * A saved page that may hold the region data as well (the simulation pages).
	 */
	public static SignupPage parseRegion(String html) throws IOException {
		SignupPage page = parse(html);
		page.readRegionData(html);
		return page;
	}

	public Form getForm() {
		return form;
	}

	public SignupData getSignupData() {
		return signupData;
	}

	/**
	 * True when the form has the captcha text field (its name or id holds "hip").
	 */
	public boolean hasCaptcha() {
		// form is null when the page had no forms at all.
		return null != form && null != findCaptchaField(form);
	}

	/**
	 * Reads SignUp.RegionData from the region script into the signup data; the regions stay null
	 * when the script has none.
	 */
	public void setRegionScript(String script) {
		readRegionData(script);
	}

	private static FormElement findCaptchaField(Form form) {
		for(FormElement node : form.getNodes()) {
			String name = node.getName();
			String id = node.getId();
			// Case-insensitive substring test on name or id: "HipSolution" and "iHipAnswer" both
			// match, and the first match in node order wins.
			if((null != name && name.toLowerCase().contains("hip")) || (null != id && id.toLowerCase().contains("hip"))) return node;
		}
		return null;
	}

	private Form selectForm() {
		List<Form> forms = getForms();
		for(Form candidate : forms) {
			if(null != findCaptchaField(candidate)) return candidate;
		}
		// Without a captcha field the first form is used; a page without forms gives null.
		return forms.isEmpty() ? null : forms.get(0);
	}

	private void readScriptValues(String html) {
		Object hip = findAssigned(html, "Hip");
		// A Hip value that is not an object leaves hip null.
		if(hip instanceof Map) {
			Map<?, ?> hipMap = (Map<?, ?>)hip;
			signupData.hip = new SignupData.Hip(asString(hipMap.get("host")), asString(hipMap.get("id")), asString(hipMap.get("config")));
		}
		// A number assigned without quotes comes back as its text, e.g. randomNum = 12345 gives
		// "12345".
		signupData.key = asString(findAssigned(html, "key"));
		signupData.randomNum = asString(findAssigned(html, "randomNum"));
		signupData.ski = asString(findAssigned(html, "SKI"));

		Object countryData = findAssigned(html, "CountryData");
		// Accepts objects {id, name} or pairs such as ["US", "United States"]; other items, and
		// arrays shorter than two, are dropped without error.
		if(countryData instanceof List) {
			List<SignupData.CountryEntry> countries = new ArrayList<SignupData.CountryEntry>();
			for(Object item : (List<?>)countryData) {
				if(item instanceof Map) {
					Map<?, ?> entry = (Map<?, ?>)item;
					countries.add(new SignupData.CountryEntry(asString(entry.get("id")), asString(entry.get("name"))));
				} else if(item instanceof List && ((List<?>)item).size() >= 2) {
					List<?> entry = (List<?>)item;
					countries.add(new SignupData.CountryEntry(asString(entry.get(0)), asString(entry.get(1))));
				}
			}
			signupData.countries = countries;
		} else if(countryData instanceof Map) {
			// id : name pairs
			List<SignupData.CountryEntry> countries = new ArrayList<SignupData.CountryEntry>();
			// The entries keep their source order, because readObject builds a LinkedHashMap.
			for(Map.Entry<?, ?> entry : ((Map<?, ?>)countryData).entrySet()) {
				countries.add(new SignupData.CountryEntry(asString(entry.getKey()), asString(entry.getValue())));
			}
			signupData.countries = countries;
		}
	}

	/**
	 * RegionData maps each country id to { regions: { id: name, ... }, postalRequired: bool };
	 * a country without regions has no or an empty regions object.
	 */
	private void readRegionData(String script) {
		Object regionData = findAssigned(script, "RegionData");
		// Anything but an object leaves regions as it was, so a previously read value stays.
		if(false == (regionData instanceof Map)) return;
		Map<String, SignupData.RegionEntry> regions = new LinkedHashMap<String, SignupData.RegionEntry>();
		for(Map.Entry<?, ?> entry : ((Map<?, ?>)regionData).entrySet()) {
			Map<String, String> names = null;
			boolean postalRequired = false;
			if(entry.getValue() instanceof Map) {
				Map<?, ?> value = (Map<?, ?>)entry.getValue();
				Object list = value.get("regions");
				// An empty regions object gives null, the same as a missing one.
				if(list instanceof Map && false == ((Map<?, ?>)list).isEmpty()) {
					names = new LinkedHashMap<String, String>();
					for(Map.Entry<?, ?> region : ((Map<?, ?>)list).entrySet()) {
						names.put(asString(region.getKey()), asString(region.getValue()));
					}
				}
				// Both true and "true" count, because asString turns either into the same text;
				// any other value gives false.
				postalRequired = "true".equals(asString(value.get("postalRequired")));
			}
			// A country whose value is not an object still gets an entry, with null regions and
			// postalRequired false.
			regions.put(asString(entry.getKey()), new SignupData.RegionEntry(names, postalRequired));
		}
		signupData.regions = regions;
	}

	private static String asString(Object value) {
		return null == value ? null : value.toString();
	}

	// JavaScript literal reading

	/**
	 * The literal assigned to the name (a plain or dotted name such as SignUp.Hip, with '=' or
	 * ':'), or null when the script assigns none that reads as a literal.
	 */
	private static Object findAssigned(String script, String name) {
		// The lookbehind keeps "key" from matching inside "monkey", while the optional dotted
		// prefix allows SignUp.key. ':' also matches object properties such as {key: "x"}.
		Matcher matcher = Pattern.compile("(?<![\\w$])(?:[\\w$]+\\.)*" + Pattern.quote(name) + "\\s*[=:]\\s*").matcher(script);
		while(matcher.find()) {
			LiteralReader reader = new LiteralReader(script, matcher.end());
			try {
				// Any failure inside a nested value rejects the whole assignment. For "key == x"
				// the second '=' is not a literal, so the search moves on to the next match.
				return reader.readValue();
			} catch(IllegalArgumentException notLiteral) {
				// e.g. an assignment of an expression; look for the next one
			}
		}
		return null;
	}

	private static final class LiteralReader {
		private final String text;
		private int pos;

		LiteralReader(String text, int pos) {
			this.text = text;
			this.pos = pos;
		}

		Object readValue() {
			skipSpace();
			if(pos >= text.length()) throw new IllegalArgumentException("end of script");
			char c = text.charAt(pos);
			if('{' == c) return readObject();
			if('[' == c) return readArray();
			if('"' == c || '\'' == c) return readString();
			int start = pos;
			while(pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "+-._$".indexOf(text.charAt(pos)) >= 0)) pos++;
			if(start == pos) throw new IllegalArgumentException("no literal at " + start);
			String token = text.substring(start, pos);
			if("null".equals(token) || "undefined".equals(token)) return null;
			// Numbers and booleans are returned as strings; a bare identifier such as foo is
			// rejected as an expression.
			if("true".equals(token) || "false".equals(token) || Character.isDigit(token.charAt(0)) || '-' == token.charAt(0)) return token;
			throw new IllegalArgumentException("not a literal: " + token);
		}

		private Map<String, Object> readObject() {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			pos++;
			skipSpace();
			while(pos < text.length() && '}' != text.charAt(pos)) {
				String key;
				char c = text.charAt(pos);
				if('"' == c || '\'' == c) key = readString();
				else {
					int start = pos;
					while(pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || '_' == text.charAt(pos) || '$' == text.charAt(pos))) pos++;
					if(start == pos) throw new IllegalArgumentException("no key at " + start);
					key = text.substring(start, pos);
				}
				skipSpace();
				expect(':');
				result.put(key, readValue());
				skipSpace();
				// The comma is optional, so a trailing comma before '}' is accepted.
				if(pos < text.length() && ',' == text.charAt(pos)) {
					pos++;
					skipSpace();
				}
			}
			// Reaching the end of the text without '}' throws here.
			expect('}');
			return result;
		}

		private List<Object> readArray() {
			List<Object> result = new ArrayList<Object>();
			pos++;
			skipSpace();
			while(pos < text.length() && ']' != text.charAt(pos)) {
				result.add(readValue());
				skipSpace();
				if(pos < text.length() && ',' == text.charAt(pos)) {
					pos++;
					skipSpace();
				}
			}
			// An unclosed array fails the same way.
			expect(']');
			return result;
		}

		private String readString() {
			char quote = text.charAt(pos++);
			StringBuilder result = new StringBuilder();
			while(pos < text.length()) {
				char c = text.charAt(pos++);
				if(quote == c) return result.toString();
				// A backslash as the last character is kept as text; the loop then ends and the
				// string is reported as unterminated.
				if('\\' == c && pos < text.length()) {
					char e = text.charAt(pos++);
					switch(e) {
					case 'n': result.append('\n'); break;
					case 't': result.append('\t'); break;
					case 'r': result.append('\r'); break;
					case 'u':
						if(pos + 4 > text.length()) throw new IllegalArgumentException("bad escape");
						result.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					// Any other escaped character is kept as is: \" gives ", \\ gives \, and \x41
					// gives x followed by 41.
					default: result.append(e);
					}
				} else result.append(c);
			}
			throw new IllegalArgumentException("unterminated string");
		}

		private void expect(char c) {
			// Whitespace is skipped first, so "a : 1" and "a:1" read alike.
			skipSpace();
			if(pos >= text.length() || c != text.charAt(pos)) throw new IllegalArgumentException("'" + c + "' expected at " + pos);
			pos++;
		}

		private void skipSpace() {
			while(pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
		}
	}
}
