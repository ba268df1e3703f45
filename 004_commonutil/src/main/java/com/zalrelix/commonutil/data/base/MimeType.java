package com.zalrelix.commonutil.data.base;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLog;

import java.awt.datatransfer.MimeTypeParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The class used to parse and store a MIME mediatype.
 * For example the http <b>Content-Type</b> header usually is a mediatype, that may contain media parameters (such as <b>charset</b>).<br>For example:
 * <code><i>text/html</i>;charset=UTF-8</code>
 * <p>Use {@link #parse(String, MimeType)} for safe parsing.</p>
 *
 */
public final class MimeType {
	private static final ILogger logger = CommonUtilLog.getLogger();
	private static final String tag = "Mime";
	/**
	 * Read once when the class loads; later changes to the logger's info level are not seen here.
	 */
	private static final boolean logInfoEnabled = logger.canLogInfo(tag);

	/**
	 * <a href="http://tools.ietf.org/html/rfc2045">RFC 2045</a> MIMETYPE special chars.
	 */
	private static final String TSPECIALS = "()<>@,;:/[]?=\\\"";

	/** @see #getParameter(String) */
	public static final String PARAMETER_CHARSET = "charset";
	
	/** Default charset parameter value */
	public static final String DEFAULT_PARAMETER_CHARSET = "US-ASCII";
	
	/** @see #getPrimaryType() */
	public static final String TYPE_APP = "application";

	/** @see #getPrimaryType() */
	public static final String TYPE_AUDIO = "audio";

	/** @see #getPrimaryType() */
	public static final String TYPE_IMAGE = "image";

	/** @see #getPrimaryType() */
	public static final String TYPE_MESSAGE = "message";

	/** @see #getPrimaryType() */
	public static final String TYPE_MULTIPART = "multipart";

	/** @see #getPrimaryType() */
	public static final String TYPE_TEXT = "text";

	/** @see #getPrimaryType() */
	public static final String TYPE_VIDEO = "video";

	/** @see #getSubType() */
	public static final String SUBTYPE_PLAIN = "plain";

	/** @see #getSubType() */
	public static final String SUBTYPE_STREAM = "octet-stream";

	/** @see #getSubType() */
	public static final String SUBTYPE_ALL = "*";

	
	/** MIME type for any binary stream */
	public static final MimeType MT_TEXT_APP_STREAM = new MimeType(TYPE_APP, SUBTYPE_STREAM);

	/** MIME text type for any plain text file */
	public static final MimeType MT_TEXT_PLAIN = new MimeType(TYPE_TEXT, SUBTYPE_PLAIN);



	/** The primary type */
	private final String primaryType;

	/** The subtype */
	private final String subType;


	/** Optional parameters */
	private final ParameterList parameters;


	/**
	 * Only parseType passes false, after it has already checked both types with isToken and
	 * lowercased them; the public constructors always validate and lowercase. Parameters are
	 * stored as given.
	 */
	private MimeType(final String primaryType, final String subType, final ParameterList parameters, final boolean checkValidity) throws IllegalArgumentException {
		if (checkValidity) {
			if (false == isToken(primaryType)) {
				throw new IllegalArgumentException("Invalid primary type: "+ primaryType);
			}

			if (false == isToken(subType)) {
				throw new IllegalArgumentException("Invalid sub type: "+ subType);
			}

			// downcase for comparison purposes
			this.primaryType = primaryType.toLowerCase(Locale.ENGLISH);
			this.subType = subType.toLowerCase(Locale.ENGLISH);
		} else {
			this.primaryType = primaryType;
			this.subType = subType;
		}

		this.parameters = parameters;

		// Logged only after every field is assigned, because toString reads all of them.
		if (logInfoEnabled) logger.traceInfo(tag, "Construct: "+ this);
	}

	/**
	 * New mime type instance
	 * @param primaryType the primary type
	 * @param subType the subtype
	 * @throws IllegalArgumentException in case primary type or subtype is invalid or has no value
	 */
	public MimeType(final String primaryType, final String subType) throws IllegalArgumentException {
		// Starts with an empty, non-null parameter list so toString, equals and getParameter work
		// without parameters.
		this(primaryType, subType, new ParameterList(), true);
	}


	/**
	 * Construct new object
	 * @param primaryType the primary type
	 * @param subType the subtype
	 * @param parameters the parameters of this mime type
	 * @throws IllegalArgumentException if primary type or subtype is invalid or has no value
	 */
	public MimeType(final String primaryType, final String subType, final ParameterList parameters) throws IllegalArgumentException {
		this(primaryType, subType, parameters, true);
	}


	/**
	 * @see #getPrimaryType()
	 */
	public String getType() {
		return primaryType;
	}


	/**
	 * @return The primary type
	 */
	public String getPrimaryType() {
		return primaryType;
	}


	/**
	 * @return The subtype
	 */
	public String getSubType() {
		return subType;
	}


	/**
	 * @return The base type
	 */
	public String getBaseType() {
		return primaryType +"/"+ subType;
	}


	/**
	 * @return The parameters of this mime type
	 */
	public ParameterList getParameters() {
		return parameters;
	}


	/**
	 * @return Named parameter or null if not found
	 * @throws NullPointerException if the named parameter is <b>null</b> object
	 */
	public String getParameter(String name) throws NullPointerException {
		return parameters.get(name);
	}


	/**
	 * @param name the parameter name
	 * @param defaultValue the default value
	 * @return Named parameter or default value
	 * @throws NullPointerException if the named parameter is <b>null</b> object
	 */
	public String getParameter(String name, String defaultValue) throws NullPointerException {
		return parameters.get(name, defaultValue);
	}


	/**
	 * @return The charset parameter value or the default charset US-ASCII if not set
	 */
	public String getParameterCharset() {
		return getParameterCharset(DEFAULT_PARAMETER_CHARSET);
	}


	/**
	 * @param defaultValue The default value of charset
	 * @return the charset parameter value or the default if not set
	 */
	public String getParameterCharset(String defaultValue) {
		final String value = getParameter(PARAMETER_CHARSET);
		return value != null ? value : defaultValue;
	}


	@Override
	public String toString() {
		return getBaseType() + parameters.toString();
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		MimeType other = (MimeType)obj;

		// Types are stored lowercased, so equality ignores their case; parameter values stay
		// case-sensitive, and map equality ignores parameter order.
		if (false == parameters.equals(other.parameters)) {
			return false;
		}
		if (false == subType.equals(other.subType)) {
			return false;
		}
		if (false == primaryType.equals(other.primaryType)) {
			return false;
		}

		return true;
	}


	@Override
	public int hashCode() {
		int result = primaryType.hashCode();
		result = 31 * result + subType.hashCode();
		// Uses the same three fields as equals so equal instances hash alike.
		result = 31 * result + parameters.hashCode();
		return result;
	}


	/**
	 * Determines whether this mime type matches other mime type.
	 * <p>Note: primary and subtypes must be identical except the '*' matching for subtype.</p>
	 * @param other other mime type.
	 * @return true if base mime type matches the other.
	 * @throws NullPointerException if the type is <b>null</b> object
	 */
	public boolean match(final MimeType other) throws NullPointerException {
		if (null == other) {
			throw new NullPointerException("mimetype");
		}
		return this.primaryType.equals(other.primaryType) && (this.subType.equals(SUBTYPE_ALL) || other.subType.equals(SUBTYPE_ALL) || this.subType.equals(other.subType));
	}


	/**
	 * Determines whether this mime type matches other mime type string.
	 * @param mimeType other mime string type.
	 * @return true if base mime type matches the other.
	 * @throws MimeTypeParseException in case the parameter is not valid mime type string.
	 * @throws NullPointerException if the type is <b>null</b> object
	 */
	public boolean match(final String mimeType) throws MimeTypeParseException, NullPointerException {
		// The string is parsed first, so an invalid string throws rather than returning false.
		return this.match(parseType(mimeType));
	}


	/**
	 * @param type mime primary type to check match
	 * @return true if this mime type primaryType matches the one given
	 * @throws NullPointerException if the type is <b>null</b> object
	 */
	public boolean isType(final String type) throws NullPointerException {
		return isPrimaryType(type);
	}


	/**
	 * @param type primary mime type to check match
	 * @return true if this mime type primaryType matches the one given
	 * @throws NullPointerException if the type is <b>null</b> object
	 */
	public boolean isPrimaryType(final String type) throws NullPointerException {
		if (null == type) {
			throw new NullPointerException("type");
		}
		// Compared ignoring case because the argument is not normalized while the stored type is
		// lowercase.
		return this.getPrimaryType().equalsIgnoreCase(type);
	}


	/**
	 * @param subtype mime subtype to check match
	 * @return true if this mime type subType matches the one given
	 * @throws NullPointerException if the subtype is <b>null</b> object
	 */
	public boolean isSubType(final String subtype) throws NullPointerException {
		if (null == subtype) {
			throw new NullPointerException("subtype");
		}
		return this.getSubType().equalsIgnoreCase(subtype);
	}


	/**
	 * @param baseType mime base type to check match
	 * @return true if this mime baseType matches the one given
	 * @throws NullPointerException if the basetype is <b>null</b> object
	 */
	public boolean isBaseType(final String baseType) throws NullPointerException {
		if (null == baseType) {
			throw new NullPointerException("basetype");
		}
		return this.getBaseType().equalsIgnoreCase(baseType);
	}


	/** 
	 * @return true if this is mime type for any text
	 */
	public boolean isText() {
		return isPrimaryType(TYPE_TEXT);
	}


	/**
	 * Parse a string to get a mime type from it. Fails if the string is not a valid mime type representation.
	 *
	 * @param mimeType the string to be parsed
	 * @return The newly instance of mime type
	 * @throws MimeTypeParseException if unable to parse the given mimetype use {@link #parse} for silent parsing
	 * @throws NullPointerException if <b>mimeType</b> argument is null
	 */
	private static final MimeType parseType(final String mimeType) throws MimeTypeParseException {
		if (null == mimeType) {
			throw new NullPointerException("string to parse");
		}

		// parse slash
		final int slashIndex = mimeType.indexOf('/');
		final int semicolonIndex = mimeType.indexOf(';');
		
		// neither a slash nor parameters
		if (slashIndex < 0 && semicolonIndex < 0) {
			throw new MimeTypeParseException("Unable to find a subtype in "+ mimeType);
		}


		// parameters without a slash
		if (slashIndex < 0 && semicolonIndex >= 0) {
			throw new MimeTypeParseException("Unable to find a subtype in "+ mimeType);
		}

		ParameterList params = null;

		String shortType;
		String longType;
		if (slashIndex >= 0 && semicolonIndex < 0) {
			// Without parameters everything after the slash is the subtype; trimming and
			// lowercasing happen before the token check, so " Text / HTML " is accepted as
			// text/html.
			shortType = mimeType.substring(0, slashIndex).trim().toLowerCase(Locale.ENGLISH);
			longType = mimeType.substring(slashIndex + 1).trim().toLowerCase(Locale.ENGLISH);
			params = new ParameterList();
		} else if (slashIndex < semicolonIndex) {
			shortType = mimeType.substring(0, slashIndex).trim().toLowerCase(Locale.ENGLISH);
			longType = mimeType.substring(slashIndex + 1, semicolonIndex).trim().toLowerCase(Locale.ENGLISH);
			// The parameter text starts at the ';' itself because ParameterList.parse expects each
			// parameter to be introduced by one.
			params = new ParameterList(mimeType.substring(semicolonIndex));
		} else {
			// the slash is only found within the parameters
			throw new MimeTypeParseException("Unable to find a subtype in "+ mimeType);
		}
		
		// Rejects empty parts such as "/html" and any part with inner spaces or special
		// characters, e.g. the second slash in "a/b/c".
		if (false == isToken(shortType)) {
			throw new MimeTypeParseException("Invalid primary type: "+ shortType);
		}

		if (false == isToken(longType)) {
			throw new MimeTypeParseException("Invalid subtype: "+ longType);
		}

		// Validation is skipped because both parts were just checked and lowercased.
		return new MimeType(shortType, longType, params, false);
	}
	
	
	/**
	 * Parse a string to get a mime type from it. Fails if the string is not a valid mime type representation.
	 * Use {@link #parse(String, MimeType)} function for silent parsing
	 *
	 * @param mimeType the string to be parsed
	 * @throws MimeTypeParseException if unable to parse the given mimetype use {@link #parse} for silent parsing
	 * @throws NullPointerException if <b>mimeType</b> argument is null
	 */
	public static MimeType parse(final String mimeType) throws NullPointerException, MimeTypeParseException {
		return parseType(mimeType);
	}
	
	
	/**
	 * Parse a string to get mime type from it if possible or then the provided default is returned.
	 *
	 * @param mimeType the string to be parsed
	 * @param defaultType The default in case parsing is not possible
	 * @return Successfully parsed mime type or else the provided default
	 */
	public static final MimeType parse(final String mimeType, final MimeType defaultType) {
		MimeType result = null;

		// A null string yields the default without logging; only parse failures are logged as
		// warnings. A null default can make the result null.
		if (null != mimeType) {
			try { 
				result = parseType(mimeType); 
			} catch (MimeTypeParseException e) { 
				logger.traceWarn(tag, e);
			}
		}

		return null != result ? result : defaultType;
	}


	/**
	 * @param fileName The name of the file (including extension!) to getMimeType for. <b>Note:</b> No null verification!!!
	 * @return The recognized mimetype for the named file
	 * @throws NullPointerException if <b>file name</b> argument is null
	 * @throws MimeTypeParseException if unable to create mime type from file name
	 */
	public static final MimeType getFromFileName(final String fileName) throws NullPointerException, MimeTypeParseException {
		final MimeType mimeType = MimeTypeMap.getDefault().getMimeTypeFor(fileName);
		// A file name the default map does not recognize becomes a parse exception rather than a
		// null result.
		if (null == mimeType) {
			throw new MimeTypeParseException("Cannot determine content type of "+ fileName);
		}
		return mimeType;
	}


	/**
	 * @param fileName The name of the file (including extension!) to getMimeType for. <b>Note:</b> No null verification!!!
	 * @param defaultType The type returned if the file name is not recognized
	 * @return The recognized mimetype for the named file or the provided <b>defaultType</b> argument if not found
	 * @throws NullPointerException if <b>file name</b> argument is null
	 */
	public static final MimeType getFromFileName(final String fileName, final MimeType defaultType) throws NullPointerException {
		return MimeTypeMap.getDefault().getMimeTypeFor(fileName, defaultType);
	}


	/**
	 * @param ch the character to test
	 * @return true if is a token char, false otherwise
	 */
	private static final boolean isTokenChar(char ch) {
		// Token chars are printable ASCII from '!' to '~' minus TSPECIALS, so spaces, control
		// characters and non-ASCII letters are all rejected.
		return ch > ' ' && ch < 127 && TSPECIALS.indexOf(ch) < 0;
	}
	
	
	/**
	 * @param text to test
	 * @return true if input string represent mime type token, false otherwise
	 */
	private static final boolean isToken(String text) {
		if (null == text) {
			return false;
		}

		final int length = text.length();
		// Null and empty strings are never tokens.
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				if (false == isTokenChar(text.charAt(i))) {
					return false;
				}
			}
			return true;
		}

		return false;
	}



	/**
	 * A ParameterList represents the parameters of a mime type.<br>
	 * (See <a href="http://tools.ietf.org/html/rfc2045">RFC 2045</a>).<br>
	 * Parameter values can be quoted and the quoted strings may contain escaped characters. <br>
	 */
	public static class ParameterList {

		/**
		 * A map containing all parameters of this content type
		 */
		private final Map<String, String> map;


		private ParameterList(int capacity) {
			// Insertion order is kept so toString lists parameters in the order they were parsed
			// or added.
			this.map = new LinkedHashMap<String, String>(capacity);
		}

		
		/**
		 * Constructor for an empty ParameterList
		 */
		public ParameterList() {
			this(0);
		}


		/**
		 * Constructor that takes a parameter string to parse.
		 *
		 * @param paramString the string containing a parameter-list.
		 * @throws MimeTypeParseException if the string can't be parsed.
		 */
		public ParameterList(final String paramString) throws MimeTypeParseException { 
			this(2);
			parse(paramString);
		}
		

		/**
		 * Constructor taking an Map that contains name-value pairs of mime parameters
		 * @param parameters
		 * @throws NullPointerException if <b>parameters</b> is null
		 * @throws IllegalArgumentException if add operation with given parameter has failed 
		 */
		public ParameterList(Map<String, String> parameters) throws NullPointerException, IllegalArgumentException {
			// Keys are normalized while adding, so two keys differing only in case or surrounding
			// spaces collapse to one, the later in the given map's iteration order winning.
			this(parameters.size());
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				addParameter(entry.getKey(), entry.getValue());
			}
		}


		/**
		 * Constructor taking one pair of the mime parameters
		 * @param key the parameter name
		 * @param value the parameter value associated with the given key
		 * @throws NullPointerException if <b>key</b> or <b>value</b> is null
		 * @throws IllegalArgumentException if add operation with given parameter has failed 
		 */
		public ParameterList(String key, String value) throws NullPointerException, IllegalArgumentException {
			this(1);
			addParameter(key, value);
		}


		private void addParameter(String name, String value) throws NullPointerException, IllegalArgumentException {
			if (null == name) {
				throw new NullPointerException("key");
			}
			if (null == value) {
				throw new NullPointerException("value");
			}

			// Only the name is trimmed and lowercased; the value is kept as given and must itself
			// be a token, so values with spaces can only come in through parse with quotes.
			name = name.trim().toLowerCase(Locale.ENGLISH);

			if (false == isToken(name)) {
				throw new IllegalArgumentException("Invalid key "+ name);
			}
			if (false == isToken(value)) {
				throw new IllegalArgumentException("Invalid value "+ value);
			}

			map.put(name, value);
		}


		/**
		 * Parse a string into a ParameterList. Note that this class can currently only handle strings that encode a single parameter list.
		 * @param paramString the string to parse
		 * @throws MimeTypeParseException if the string can't be parsed.
		 */
		private void parse(String paramString) throws MimeTypeParseException {
			if (paramString == null) {
				return;
			}

			final int paramLength = paramString.length();
			if (paramLength <= 0) {
				return;
			}


			// Skip leading whitespaces, return if string represents whitespaces only
			int previousTokenEnd = skipWhitespace(paramString, 0);

			// Each parameter must be introduced by ';'; any other character ends the loop and is
			// reported by the check after it.
			while (previousTokenEnd < paramLength && paramString.charAt(previousTokenEnd) == ';') {
				// Skip the parameter separator
				int index = previousTokenEnd + 1;

				// Skip the whitespace before parameter name
				index = skipWhitespace(paramString, index);

				// no parameter
				if (index >= paramLength) {
					// A trailing ';' followed only by whitespace is accepted, e.g. ";
					// charset=UTF-8;".
					return;
				}

				// Read the parameter name
				int tokenBegin = index;
				while (index < paramLength && isTokenChar(paramString.charAt(index))) {
					++index;
				}

				if (index == tokenBegin) {
					throw new MimeTypeParseException("Couldn't find a parameter name at "+ index +" in: "+ paramString);
				}

				// Names are lowercased to match get(); values keep their case, and a repeated name
				// overwrites the earlier value.
				final String name = paramString.substring(tokenBegin, index).toLowerCase(Locale.ENGLISH);

				// Skip whitespace before the '=' sign
				index = skipWhitespace(paramString, index);

				if (index >= paramLength || paramString.charAt(index) != '=') {
					throw new MimeTypeParseException("Couldn't find parameters separator '=' at "+ index +" in: "+ paramString);
				}

				// The separator is skipped in order to parse a value
				++index;

				// Skip whitespace after '='
				index = skipWhitespace(paramString, index);
				if (index >= paramLength) {
					throw new MimeTypeParseException("Couldn't find a value for parameter named '"+ name +"' at "+ index +" in: "+ paramString);
				}

				// There are two cases: a quoted value and non quoted e.g. *; name="value"; \n name=value;
				char character = paramString.charAt(index);
				String value = null;
				if (character == '"') {
					// A quoted string now...
					++index;
					if (index >= paramLength) {
						throw new MimeTypeParseException("Encountered unterminated quoted parameter value at "+ index +" in: "+ paramString);
					}

					tokenBegin = index;
					while (index < paramLength) {
						character = paramString.charAt(index);
						if (character == '"') {
							break;
						}
						// An escaped quote must not end the value; a backslash as the very last
						// character pushes index past the end, so the value is reported
						// unterminated.
						if (character == '\\') {
							// Skip the next character
							++index;
						}
						++index;
					}

					// Reaching the end leaves the last character read here, so anything but a
					// closing quote means the quote was never closed.
					if (character != '"') {
						throw new MimeTypeParseException("Encountered unterminated quoted parameter value at "+ index +" in: "+ paramString);
					}

					// The value is stored without its escaping backslashes; toString quotes and
					// escapes it again.
					value = unescape(paramString.substring(tokenBegin, index));
					// Skip closing '"'
					++index;
				} else if (isTokenChar(character)) {
					// Read until we encounter a non-token char or we are at the end..
					tokenBegin = index;
					for (; index < paramLength && isTokenChar(paramString.charAt(index)); ++index) {
					}
					value = paramString.substring(tokenBegin, index);
				} else  {
					throw new MimeTypeParseException("Unexpected char encountered at "+ index +" in: "+ paramString);
				}

				map.put(name, value);
				// After a value only whitespace may come before the next ';' or the end.
				previousTokenEnd = skipWhitespace(paramString, index);
			}

			if (previousTokenEnd < paramLength) {
				// E.g. "; a=b c" stops after b, finds c instead of ';' and fails here.
				throw new MimeTypeParseException("Invalid char or more chars than expected at "+ previousTokenEnd +" in: "+ paramString);
			}
		}


		/**
		 * Returns the number of parameters contained in this ParameterList.
		 * @return number of parameters.
		 */
		public int size() {
			return map.size();
		}


		/**
		 * Returns true if there are no parameters in this ParameterList.
		 * @return boolean <code>true</code> if there are no parameters, <br><code>false</code> otherwise.
		 */
		public boolean isEmpty() {
			return map.isEmpty();
		}


		/**
		 * Retrieve the value associated with the given name, or <tt>null</tt> if there is no current association.
		 * @param key the name.
		 * @return the value-object associated with the name or null if not found
		 * @throws NullPointerException if the name is <b>null</b> object
		 */
		public String get(String key) throws NullPointerException {
			if (null == key) {
				throw new NullPointerException("key");
			}
			// The key is trimmed and lowercased the same way stored names are, so "Charset" finds
			// "charset".
			return map.get(key.trim().toLowerCase(Locale.ENGLISH));
		}


		/**
		 * Retrieve the value associated with the given name, or the defaultParameterValue if there is no current association.
		 * @param key the name.
		 * @param defaultValue the default value.
		 * @return the value associated with the given name or the default if there is no current association.
		 * @throws NullPointerException if the name is <b>null</b> object
		 */
		public String get(String key, String defaultValue) throws NullPointerException {
			String value = get(key);
			return value != null ? value : defaultValue;
		}


		/**
		 * Return the names in this parameter list. 
		 * @return an unmodifiable set of the parameter names.
		 */
		public Set<String> getKeySet() {
			return Collections.unmodifiableSet(map.keySet());
		}


		/**
		 * Turn this parameter list into a string suitable for including in a mime type specification.
		 * @return the string representation of this parameter list.
		 */
		@Override
		public String toString() {
			StringBuilder out = new StringBuilder(map.size() * 16);
			for (String name : map.keySet()) {
				// Every parameter is prefixed with "; ", so MimeType.toString gives e.g.
				// "text/html; charset=UTF-8" and an empty list adds nothing.
				out.append("; ");
				out.append(name);
				out.append('=');
				out.append(quote(map.get(name)));
			}
			return out.toString();
		}


		/**
		 * Determines whether this ParameterList is equal to another.
		 * @param obj an object.
		 * @return true if equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			ParameterList other = (ParameterList) obj;
			return map.equals(other.map);
		}


		/**
		 * Returns a hash code for this ParameterList.
		 * @return int
		 */
		@Override
		public int hashCode() {
			return map.hashCode();
		}


		private static int skipWhitespace(String text, int pos) {
			final int length = text.length();
			while (pos < length && Character.isWhitespace(text.charAt(pos))) {
				++pos;
			}
			return pos;
		}


		/**
		 * Quote the given String if it contains non-token characters, i.e., enclose it in double quotes, and escape the double quote and backslash characters in the value with a backslash.
		 * @param value the string to quote
		 * @return the quoted version
		 */
		private static String quote(String value) {
			boolean needsQuotes = false;

			final int length = value.length();
			for (int i = 0; i < length && needsQuotes == false; ++i) {
				// Scanning stops at the first non-token character; only such values get quoted.
				needsQuotes = !isTokenChar(value.charAt(i));
			}

			if (needsQuotes) {
				final StringBuilder out = new StringBuilder();
				// A capacity guess allowing for the added quotes and backslashes; the builder
				// grows if more are needed.
				out.ensureCapacity((int)(length * 1.5));

				out.append('\"');
				for (int i = 0; i < length; ++i) {
					final char ch = value.charAt(i);
					if (ch == '\\' || ch == '\"') {
						out.append('\\');
					}
					out.append(ch);
				}
				out.append('\"');

				return out.toString();
			}

			return value;
		}


		/**
		 * Unescape the given String. ie. remove all (escaping) backslashes from the given string.
		 * @param value the string to unescape
		 * @return the unescaped version
		 */
		private static String unescape(String value) {
			boolean escaped = false;
			final int length = value.length();
			StringBuffer out = new StringBuffer();
			out.ensureCapacity(length);
			for (int i = 0; i < length; i++) {
				char ch = value.charAt(i);
				// Each backslash is dropped and the character after it kept literally, so a
				// doubled backslash becomes one; a lone trailing backslash disappears.
				if (!escaped && ch != '\\') {
					out.append(ch);
				} else if (escaped) {
					out.append(ch);
					escaped = false;
				} else {
					// !escaped && ch == backslash
					escaped = true;
				}
			}
			return out.toString();
		}
	}
}
