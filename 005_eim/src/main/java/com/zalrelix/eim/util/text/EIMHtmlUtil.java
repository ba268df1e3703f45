package com.zalrelix.eim.util.text;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.util.EIMCollectionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

/**
 * <p>Helper class for creating HTML strings and converting Swing attribute sets
 * between styled, CSS and HTML4 attributes.</p>
 */
public final class EIMHtmlUtil {
	private final static EIMLogger logger = EIMLogger.getInstance();
	private final static boolean verbose = false;

	public final static String HTML_SPACE_NBSP = "&nbsp;";
	public final static int HTML_SPACE_160_CODE = 160;
	public final static String HTML_SPACE_160 = "&#160;"; // Unicode 160
	private final static String htmlBodyRegex = "^\\s*<html[^>]*>.*<body[^>]*>(.*)</body\\s*>\\s*</html\\s*>\\s*$";
	private final static Pattern htmlBodyPattern = Pattern.compile(htmlBodyRegex, Pattern.DOTALL|Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
	private final static int flag = 1;
	
	// Style sheet used when the caller does not supply one
	private final static StyleSheet defaultStyleSheet = new StyleSheet();
	

	private EIMHtmlUtil() {}

	public static final void tagClose(final StringBuilder strBldResult, final String strTagHtml) {
		strBldResult.append("</");   
		strBldResult.append(strTagHtml);  
		strBldResult.append('>');
	}
	
	/**
	 * strAttrHtml is inserted verbatim, so the caller must escape it. tagOpen(sb, "span",
	 * "style=\"x\"") appends <span style="x">. A null strAttrHtml adds no space.
	 */
	public static final  void tagOpen(final StringBuilder strBldResult, final String strTagHtml, final String strAttrHtml) {
		strBldResult.append('<');			
		strBldResult.append(strTagHtml);
    if (null != strAttrHtml) {
	    strBldResult.append(' ');
	    strBldResult.append(strAttrHtml);  
    }
  	strBldResult.append('>');
	}
	
	private final static void tagOpenIf(final StringBuilder strBldResult, final Boolean fOpen, final String strTagHtml, final String strAttrHtml) {
		if (fOpen) {
			tagOpen(strBldResult, strTagHtml, strAttrHtml);
		}
	}

	private final static void tagCloseIf(final StringBuilder strBldResult, final boolean fClose, final String strTagHtml) {
		if (fClose) {
			tagClose(strBldResult, strTagHtml);
		}
	}

	/**
	 * Produces an HTML string that wraps the escaped text content in a span carrying the CSS style.
	 * 
	 * @return  HTML4 string
	 * @throws NullPointerException if "strContent" is null
	 */
	public static final String formatCSS(final String strContent, final AttributeSet attrSetStyle) {
		if (null == strContent) throw new NullPointerException("text");
		final AttributeSet attrHtml4 = convertToHtml4(attrSetStyle, null);
		final Object oStyleObject = attrHtml4.getAttribute(HTML.Attribute.STYLE);
		// The extra capacity allows for the span markup around the content.
		final StringBuilder strBldResult = new StringBuilder(strContent.length() + 100);
		// The span is written only when the conversion produced a STYLE attribute; otherwise the
		// result is just the escaped text. A null attrSetStyle throws NullPointerException inside
		// convertToCSS.
		if ((null != oStyleObject)) {
			final boolean fAppendSpanOpen = true;
			if (fAppendSpanOpen) {
				final String strAttrHtml = HTML.Attribute.STYLE + "=\"" + oStyleObject.toString() + '"';
				tagOpenIf(strBldResult, Boolean.valueOf(fAppendSpanOpen), HTML.Tag.SPAN.toString(), strAttrHtml);
			}
		}
		
		strBldResult.append(escapeHtmlString(strContent));
			
		if ((null != oStyleObject)) {
			final boolean fAppendSpanClose = true;
			if (fAppendSpanClose) {
				tagCloseIf(strBldResult, true, HTML.Tag.SPAN.toString());
			}
		}
		
		return strBldResult.toString();
	}
	
	public final static AttributeSet convertCssToHtml4(final AttributeSet attrCss) {
		// An empty set is returned as the same instance, not a copy.
		if (attrCss.getAttributeCount() <= 0) {
			return attrCss; // no change needed
		}
		
		final MutableAttributeSet attrHtml4 = new SimpleAttributeSet(); 
		final StringBuilder strBldStyles = new StringBuilder(attrCss.getAttributeCount()*20);
		// Names are sorted case-insensitively by their string form, so equal input sets give the
		// STYLE string the same order.
		final Iterable<?> listAttrCss = EIMCollectionUtil.toSet((Enumeration<Object>) attrCss.getAttributeNames(), new ToStringComparator<Object>(false)); // sorted collection
		for (final Object oAttrCss : listAttrCss) {
			final Object oAttrValue = attrCss.getAttribute(oAttrCss);
			// Only CSS and HTML attribute keys with a non-null value are carried over; anything
			// else is logged and dropped.
			if ((null != oAttrValue) && ((false != oAttrCss instanceof CSS.Attribute || (false != oAttrCss instanceof HTML.Attribute)))) {
				final String strAttrValue = oAttrValue.toString();
				if (strAttrValue.length() > 0) {
					if (oAttrCss instanceof CSS.Attribute) {
						// CSS attributes with their default value are left out of the style
						final CSS.Attribute attrCSS = (CSS.Attribute) oAttrCss;
						final String strCssDefaultValue = attrCSS.getDefaultValue();
						final boolean fIncludeAttr = ((null == strCssDefaultValue) || (false == strCssDefaultValue.equalsIgnoreCase(strAttrValue)));
						if (fIncludeAttr) {
							// Declarations are concatenated with nothing between them, e.g.
							// "color: rgb(1,2,3);font-weight: bold;". Each value is HTML-escaped
							// because the string ends up inside a double-quoted attribute.
							strBldStyles.append(attrCSS).append(": ");
							strBldStyles.append(StringCodecUtil.escapeHtml(strAttrValue)).append(";");
						}
					} else // if HTML attribute
					{
						attrHtml4.addAttribute(oAttrCss, oAttrValue);
					}
				}
				else {
					logger.traceWarn(LogModule.RTF, "Skip empty value: " + oAttrCss + '=' + oAttrValue);
				}
			}
			else {
				logger.traceWarn(LogModule.RTF, "Skip invalid attribute: " + oAttrCss + '=' + oAttrValue);
			}
		}
		// Attach all the CSS styles at the end
		final String strStyle = strBldStyles.toString();
		if (strStyle.length() > 0) {
			final Object oOldStyle = attrHtml4.getAttribute(HTML.Attribute.STYLE);
			final String strOldStyle = (null == oOldStyle) ? "" : oOldStyle.toString().trim();
			final String strPrefix = (strOldStyle.length() == 0) ? "" : (strOldStyle.endsWith(";") ? strOldStyle + " " : strOldStyle + "; ");
			attrHtml4.addAttribute(HTML.Attribute.STYLE, strPrefix + strStyle); 
		}
		
		
		return attrHtml4;
	}

	/**
	 * Converts the specified attribute set to CSS style attributes,
	 * producing a new attribute set.
	 * 
	 *  Attributes include text color, font family/size/weight/style and text decoration. 
	 *  
	 * @param attrSetStyle
	 * @param styleSheet the style sheet used to resolve fonts and colors; a default one is used if null
	 * @return  A new attribute set of only CSS/HTML properties
	 * @throws NullPointerException if "attrSetStyle" is null
	 */
	public final static AttributeSet convertToCSS(final AttributeSet attrSetStyle, StyleSheet styleSheet)
	{
		if (null == attrSetStyle) throw new NullPointerException("attr");
		// This one sheet is shared by every caller that passes null.
		if (null == styleSheet) {
			styleSheet = defaultStyleSheet;
		}
		final MutableAttributeSet attrSetCss = new SimpleAttributeSet();
		addCssAttributes(attrSetStyle, styleSheet, attrSetCss);
		return attrSetCss;
	}
	
	/**
	 * Recursively filter and convert the specified attributes to mutable CSS attributes.
	 * 
	 * @param attrSetSource
	 * @param styleSheet
	 * @throws NullPointerException if "attrSetSource" or "attrSetCss" is null
	 */
	private static void addCssAttributes(final AttributeSet attrSetSource, final StyleSheet styleSheet, final MutableAttributeSet attrSetCss)
	throws NullPointerException {
		// Iterate through the attribute keys and
		// recursively translate into CSS AttributeSet
		final Enumeration<?> ePropKeys = attrSetSource.getAttributeNames();
		while (ePropKeys.hasMoreElements())
		{
			final Object attrName = ePropKeys.nextElement();
			final Object attrValue = attrSetSource.getAttribute(attrName);
			if (null == attrValue) {
				continue;
			}
			Object attrNewName = attrName;
			String cssAttrValue = null;
			
			if (attrName instanceof CSS.Attribute)
			{
				if (CSS.Attribute.FONT_SIZE == attrName) {
					if (attrValue instanceof String) {
						final String strAttr = (String) attrValue;
						if (true == strAttr.endsWith("pt")) {
							cssAttrValue = strAttr;
						}
						else {
							logger.traceWarn(LogModule.RTF, DbgEx.toStringPair("Unexpected font size value: ", attrName, attrValue));
						}
					}
					else {
						// A non-String size is resolved through the style sheet from the whole
						// source set, not from this value alone. A ClassCastException during
						// resolution is logged and the size is dropped.
						try {
							final Font font = styleSheet.getFont(attrSetSource);
							cssAttrValue = font.getSize() + "pt";
						} catch (final ClassCastException e) {
							logger.traceWarnError(LogModule.RTF, e);
						}
					}
				}
				else if (CSS.Attribute.COLOR == attrName) {
					Color color = null;
					if (attrValue instanceof String) {
						final String strAttr = (String) attrValue;
						if (true == strAttr.startsWith("rgb(")) { // else cssAttrValue remains null
							cssAttrValue = strAttr;
						}
						else {
							logger.traceWarn(LogModule.RTF, DbgEx.toStringPair("Unexpected color value: ", attrName, attrValue));
						}
					}
					else { // resolve the color through the style sheet
						try {
							color = styleSheet.getForeground(attrSetSource);
						}
						catch (final ClassCastException e) {
							logger.traceWarnError(LogModule.RTF, e);
						}
					}
					if ((null != color)) {
						// the default color is left out
						if (false == styleSheet.stringToColor(CSS.Attribute.COLOR.getDefaultValue()).equals(color)) {
							cssAttrValue = EIMHtmlUtil.toStringRGB(color);
						}
					}
				}
				else if (CSS.Attribute.FONT_FAMILY == attrName) {
					// The quote replacement is only used for the "null" check; the original value
					// is what gets stored.
					final String strAttr = String.valueOf(attrValue).replace('"', '\'');
					if ((false == strAttr.equalsIgnoreCase("null")) && (false == strAttr.equalsIgnoreCase("(null)"))) {
						cssAttrValue = String.valueOf(attrValue);
					}
				}
				else if (CSS.Attribute.FONT_WEIGHT == attrName) {
					final String strAttr = String.valueOf(attrValue).toLowerCase();
	      		if (("normal".equals(strAttr)) || ("bold".equals(strAttr))) {
							cssAttrValue = strAttr;
	      		}
				}
				else if (CSS.Attribute.FONT_STYLE == attrName) {
					final String strAttr = String.valueOf(attrValue).toLowerCase();
	      		if (("normal".equals(strAttr)) || ("italic".equals(strAttr))) {
						cssAttrValue = strAttr;
	      		}
				}
				else if (CSS.Attribute.TEXT_DECORATION == attrName) {
					final String strAttr = String.valueOf(attrValue).toLowerCase();
	      		if (("none".equals(strAttr)) || ("underline".equals(strAttr))) {
						cssAttrValue = strAttr;
	      		}
				}
				// Size and family are exempt from the default check, so they are always kept. The
				// comparison uses the raw value, not the lowercased one.
				if ((null != cssAttrValue) && (attrName != CSS.Attribute.FONT_SIZE) && (attrName != CSS.Attribute.FONT_FAMILY)) {
					final String strValueDefault = ((CSS.Attribute) attrName).getDefaultValue();
					if ((null != strValueDefault) && (true == strValueDefault.equalsIgnoreCase(attrValue.toString()))) {
						cssAttrValue = null; // do not include
					}
				}
			}
			else if ((HTML.Tag.EM.equals(attrName)) || (HTML.Tag.I.equals(attrName))) {
				attrNewName = CSS.Attribute.FONT_STYLE;
				cssAttrValue = "italic";
			}
			else if ((HTML.Tag.STRONG.equals(attrName)) || (HTML.Tag.B.equals(attrName))) {
				attrNewName = CSS.Attribute.FONT_WEIGHT;
				cssAttrValue = "bold";
			}
			else if (HTML.Tag.U.equals(attrName)) {
				attrNewName = CSS.Attribute.TEXT_DECORATION;
				cssAttrValue = "underline";
			}
			else if (HTML.Attribute.STYLE.equals(attrName)) {
				// If the target already contains a "STYLE" attribute, then append the new style to the old
				final Object attrOldStyleValue = attrSetCss.getAttribute(HTML.Attribute.STYLE);
				if (null == attrOldStyleValue) {
					cssAttrValue = attrValue.toString();
				} 
				else {
logger.traceWarn(LogModule.RTF, "2 STYLE attributes" + attrOldStyleValue + '/' + attrValue);
					cssAttrValue = attrOldStyleValue + " " + attrValue;
				}
			}
			else if (attrValue instanceof AttributeSet) {
				// Any other attribute-set value is flattened into the same target. A key met later
				// overwrites one added earlier.
				addCssAttributes((AttributeSet) attrValue, styleSheet, attrSetCss);
				continue; // recursed
			}
			else if (attrName instanceof HTML.Attribute) { // including COLOR
				cssAttrValue = attrValue.toString();
				if (attrName.equals(HTML.Attribute.COLOR) && (false == cssAttrValue.startsWith("rgb("))) {
					cssAttrValue = null; // only rgb(...) colors are kept
				}
			}
			if ((null != cssAttrValue) && (cssAttrValue.length() > 0)) {
				attrSetCss.addAttribute(attrNewName, cssAttrValue);
			}
			else {
				if (true == logger.canLogInfo(LogModule.RTF)) {
					// NameAttribute appears on most elements, so its skip is not logged.
					if (false == StyleConstants.NameAttribute.equals(attrName)) {
						logger.traceInfo(LogModule.RTF, DbgEx.toStringPair("Skip attribute: ", attrName, attrValue));
					}
				}
			}
		}
	}
	 
	/**
	 * Converts the specified attribute set to CSS attributes and then to HTML4 attributes,
	 * the CSS attributes being combined into a single STYLE attribute.
	 * 
	 * @param attrSetStyleCSS
	 * @param styleSheet the style sheet used to resolve fonts and colors; a default one is used if null
	 * @return  A new attribute set of only CSS/HTML properties
	 * @throws NullPointerException if "attrSetStyleCSS" is null
	 */
	public final static AttributeSet convertToHtml4(final AttributeSet attrSetStyleCSS, final StyleSheet styleSheet)
	{
		final AttributeSet attrSetCss = convertToCSS(attrSetStyleCSS, styleSheet);
		return convertCssToHtml4(attrSetCss);
	}


	/**
	 * Adds the properties to attrSetCss in place and returns that same set.
	 */
	public static AttributeSet setAttributeCSS(final MutableAttributeSet attrSetCss, final Color colorForeground, final Color colorBackground, final String strFontFamily, int size, final boolean fBold, final boolean fItalic, final boolean fUnderline)
  {
      if (null != colorForeground) {
          attrSetCss.addAttribute(CSS.Attribute.COLOR, toStringRGB(colorForeground));
      }
      if (null != colorBackground) {
	      attrSetCss.addAttribute(CSS.Attribute.BACKGROUND_COLOR, toStringRGB(colorBackground));
      }
	    // Weight, style and decoration are always written, overwriting existing values. Colors,
	    // family and size are written only when given. A size of 12 is stored as "12pt"; zero or
	    // negative sizes are skipped.
	    attrSetCss.addAttribute(CSS.Attribute.FONT_WEIGHT, fBold ? "bold" : "normal");
      
	    attrSetCss.addAttribute(CSS.Attribute.FONT_STYLE, fItalic ? "italic" : "normal");
	    
	    attrSetCss.addAttribute(CSS.Attribute.TEXT_DECORATION, fUnderline ? "underline" : "none");
	            
      if (null != strFontFamily) {
          attrSetCss.addAttribute(CSS.Attribute.FONT_FAMILY, strFontFamily);
      }
      if (0 < size) {
          attrSetCss.addAttribute(CSS.Attribute.FONT_SIZE, size + "pt");
      }
      return attrSetCss;
  }

	/**
	 * Adds StyleConstants properties to the given set in place and returns that same set.
	 */
	public static AttributeSet setAttributeStyled(final MutableAttributeSet attrSetCss, final Color colorForeground, final Color colorBackground, final String strFontFamily, int size, final boolean fBold, final boolean fItalic, final boolean fUnderline)
  {
      if (null != colorForeground) {
          StyleConstants.setForeground(attrSetCss, colorForeground);
      }
      if (null != colorBackground) {
          StyleConstants.setBackground(attrSetCss, colorBackground);
      }
      // Bold, italic and underline are always set. The other properties are set only when given,
      // and sizes below 1 are ignored.
      StyleConstants.setBold(attrSetCss, fBold);
      StyleConstants.setItalic(attrSetCss, fItalic);	    	
      StyleConstants.setUnderline(attrSetCss, fUnderline);
      if (null != strFontFamily) {
	      StyleConstants.setFontFamily(attrSetCss, strFontFamily);
      }
      if (0 < size) {
	      StyleConstants.setFontSize(attrSetCss, size);
      }
      return attrSetCss;
  }

	/**
	 * @param colorText     The AWT Color for the text foreground, stored as a CSS rgb(r,g,b) color; may be null
	 * @param colorBackground     The AWT Color for the text background; may be null
	 * @param strFontFamily The font family name; may be null
	 * @param size          The font size in points; ignored unless positive
	 * @param fBold
	 * @param fItalic
	 * @param fUnderline
	 * @return a new attribute set of CSS attributes
	 */
	public static AttributeSet createAttributeCSS(final Color colorText, final Color colorBackground, final String strFontFamily, int size, final boolean fBold, final boolean fItalic, final boolean fUnderline)
	{
		return setAttributeCSS(new SimpleAttributeSet(), colorText, colorBackground, strFontFamily, size, fBold, fItalic, fUnderline);
	}
	
	/**
	 * @param colorText
	 * @param colorBackground
	 * @param strFontFamily
	 * @param size
	 * @param fBold
	 * @param fItalic
	 * @param fUnderline
	 * @return a new attribute set of StyleConstants attributes
	 */
	public static AttributeSet createAttributeStyled(final Color colorText, final Color colorBackground, final String strFontFamily, int size, final boolean fBold, final boolean fItalic, final boolean fUnderline)
	{
		return setAttributeStyled(new SimpleAttributeSet(), colorText, colorBackground, strFontFamily, size, fBold, fItalic, fUnderline);
	}
	
	public static String escapeHtmlString(final String strFragment)
	{
      if (strFragment == null)
          return null;

      int i = 0;
      int startFrom = 0;
      final char[] content = strFragment.toCharArray();
      final int contentLength = content.length;
      // The capacity allows 30% growth from entities.
      final StringBuilder strBldResult = new StringBuilder((int) (contentLength*1.3));

      for (; i < contentLength; ++i)
      {
          char character = content[i];
          String replace = null;

          // Escape the following in favor of HTML entities and line breaks: "\r\n<>&\"" 
          switch (character)
          {
          case '<':
              replace = "&lt;";
              break;
          case '>':
              replace = "&gt;";
              break;
          case '&':
              replace = "&amp;";
              break;
          case '"':
              replace = "&quot;";
              break;
          case '\n':
              // A '\n' right after '\r' yields nothing, so "\r\n" becomes one <br>. A lone '\r' or
              // '\n', and the pair "\n\r", give one <br> per character.
              if ((i == 0) || (content[i -1] != '\r'))
              {
                  replace = "<br>";
              }
              else
                replace = "";
              break;
          case '\r':
              replace = "<br>";
              break;
          }

          if (replace != null)
          {
              if (i > startFrom)
                  strBldResult.append(content, startFrom, i - startFrom);

              // startFrom stays 0 only when nothing was replaced, because any replacement sets it
              // to at least 1, even one at index 0.
              startFrom = i + 1; // +1 used later to determine if any replacement is needed
              
              strBldResult.append(replace);
          }
      }

      // return early with the same string if no escaping needed
      if (startFrom == 0)
      {
          return strFragment; // no change
      }

      if (i > startFrom)
      {
          strBldResult.append(content, startFrom, i - startFrom);
      }

      return strBldResult.toString();
	}

	public static String convertColorRgb2Hex(final String strCss)
	{
		// Only "rgb(" strings are converted. Anything else, and any string that fails to parse, is
		// returned unchanged. A null strCss throws NullPointerException.
		if ((true == strCss.startsWith("rgb(")) ) 
		{
			try
			{
				final Color color = parseColor(strCss);
				return toStringHex(color);
			}
			catch (final Exception e)
			{
				logger.traceWarnError(LogModule.RTF, e);
			}
		}
		return strCss;
	}

	/**
	 * @param strCssHex a hex color string, optionally starting with "#"
	 * @return the parsed color
	 * @throws Exception an invalid string
	 */
	public static Color parseColorHex(final String strCssHex)
	throws Exception
	{
		final String strCssHex_;
		if (strCssHex.startsWith("#")) {
			// At most six hex digits after '#' are used, so "#ff0080cc" is decoded as "ff0080". A
			// string without '#' is passed on whole.
			final int iEnd = Math.min(strCssHex.length(), 7);
			strCssHex_ = strCssHex.substring(1, iEnd);
		}
		else {
			strCssHex_ = strCssHex;
		}
		
		final String strColor = "0x" + strCssHex_;

		try
		{
		    return Color.decode(strColor);
		}
		catch (final NumberFormatException e)
		{
			// Wrapped so that callers only have to handle the declared Exception.
			throw new Exception(e);
		}
	}

	/**
	 * Parse a color string of the form "rgb(r,g,b)" where each component is a number,
	 * optionally followed by "%", clamped to 0-255.
	 * @param color_string   must start with "rgb("
	 * @return the parsed color
	 */
	public static Color parseColor(final String color_string)
	throws Exception
	{
		final int[] pos = new int[1];
		if (false == color_string.startsWith("rgb(")) {
			throw new Exception("color string should start with rgb(");
		}

		// Parsing starts right after the "rgb(" prefix. Characters after the third number are not
		// examined.
		pos[0] = 4;

		int r = parseColorComponent(color_string, pos);
		int g = parseColorComponent(color_string, pos);
		int b = parseColorComponent(color_string, pos);
		return new Color(r, g, b);
	}
  
	/**
	 * Reads one number starting at pos[0] and leaves pos[0] just past it, and past a '%' if
	 * present, so successive calls walk through r, g and b. Separators such as '(', ',' and spaces
	 * are skipped. A '%' value is scaled to 0-255, and every result is truncated and clamped:
	 * "50%" gives 127, "-5" gives 0, "300" gives 255.
	 */
	private static int parseColorComponent(final String color_string, final int[] pos)
	throws Exception
	{
		final int len = color_string.length();
		char c;


		while (pos[0] < len
		&& (c = color_string.charAt(pos[0])) != '-'
		&& !Character.isDigit(c)
		&& c != '.')
		{
			++pos[0];
		}

		final int start = pos[0];

		if (pos[0] < len && color_string.charAt(pos[0]) == '-') {
			++pos[0];
		}

		while (pos[0] < len
		&& Character.isDigit(color_string.charAt(pos[0])))
		{
			++pos[0];
		}


		if (pos[0] < len && color_string.charAt(pos[0]) == '.') {
			++pos[0];
			while (pos[0] < len
			&& Character.isDigit(color_string.charAt(pos[0])))
			{
				++pos[0];
			}
		}

		if(start != pos[0]){
			try{
				float percent = Float.parseFloat(color_string.substring(start, pos[0]));
				if (pos[0] < len && color_string.charAt(pos[0]) == '%') {
					++pos[0];
					percent = (percent * 255.0f) / 100.0f;
				}

				return Math.min(255, (Math.max(0, (int) percent)));
			}
			catch(final NumberFormatException nfe){
				throw new Exception("Cannot parse color value " + color_string +  ": " + nfe.toString(), nfe);

			}
		}
		// Reached when no '-', digit or '.' remains before the end of the string.
		throw new Exception("Cannot parse find value " + color_string);

	}

	/**
	 * Outputs the RGB components of an AWT color as a CSS "rgb(r,g,b)" string.
	 * @param color the color to format
	 * @return the Java string
	 * @throws NullPointerException if "color" is null
	 */
  public final static String toStringRGB(final Color color)
  {
  	if (null == color) throw new NullPointerException("color");
  	final StringBuilder strBldRGB = new StringBuilder(16);
  	strBldRGB.append("rgb(");
  	// The masks keep each component within 0-255. Color(255,0,128) gives "rgb(255,0,128)".
  	strBldRGB.append(color.getRed() & 0x000000FF).append(',');
  	strBldRGB.append(color.getGreen() & 0x000000FF).append(',');
  	strBldRGB.append(color.getBlue() & 0x000000FF).append(')');
  	return strBldRGB.toString();
  }

  /**
   * Writes lowercase hex with two digits per component: Color(255,0,128) gives "#ff0080".
   */
  public final static String toStringHex(final Color color)
  {
  	if (null == color) throw new NullPointerException("color");
  	final StringBuilder strBldHex = new StringBuilder(7);
  	strBldHex.append('#');
  	appendHexByte(color.getRed(), strBldHex);
  	appendHexByte(color.getGreen(), strBldHex);
  	appendHexByte(color.getBlue(), strBldHex);
    return strBldHex.toString();
  }
  
  private final static void appendHexByte(final int nByte, final StringBuilder strBldDst)
  {
  	// Only the low 8 bits of nByte are used; 10 gives "0a".
  	final int nUpperNibble = (nByte >> 4) & 0xf;
		strBldDst.append((char)( nUpperNibble < 10 ? ('0' + nUpperNibble) : ('a' + (nUpperNibble - 10)) ));

		final int nLowerNibble = nByte & 0xf;
		strBldDst.append( (char)( nLowerNibble < 10 ? ('0' + nLowerNibble) : ('a' + (nLowerNibble - 10)) ));
  }

  /**
   * If the string is a whole HTML document, returns the content of its &lt;body&gt; element;
   * otherwise returns the original string.
   * 
   * @param strHtml  null is not allowed
   * @return inner part of body element, or the whole string if <code>strHtml</code> is not an HTML document; may return the
   * same reference as <code>strHtml</code>
   * @throws NullPointerException if "strHtml" is null
   */
  public static String getBody(String strHtml)
  {
  	if (null == strHtml) throw new NullPointerException("strHtml");
  	// The pattern must match the whole string, case-insensitively and across line breaks. Any text
  	// after </html> other than whitespace leaves the string unchanged.
  	// "<html><body>hi</body></html>" gives "hi".
  	final Matcher matcher = htmlBodyPattern.matcher(strHtml);
  	if (matcher.matches()) {
  		strHtml = matcher.group(1);
  	}
  	return strHtml;
  }
}
