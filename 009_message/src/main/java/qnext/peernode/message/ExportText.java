package qnext.peernode.message;

import com.zalrelix.sax.Utility;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Stack;

import javax.swing.text.AttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import qnext.services.emoticon.EmoticonManager;

/**
 * Turns the text of the send pane into markup with styled spans, links and emoticon names. Open
 * tags are kept on a stack and closed in reverse order, so spans follow one another instead of
 * nesting.
 */
public class ExportText {

	private static final int ADDRESS = 0;
	private static final int SPAN = 1;
	private static final String HYPERLINK_PH = "<%link%>";

	/**
	 * Holds one ADDRESS or SPAN marker per open tag, innermost on top. Each marker must be popped
	 * by a close method that writes the matching end tag.
	 */
	private Stack <Integer>stack = new Stack <> ();
	private final InstantMessageCenter parent;

	protected ExportText(InstantMessageCenter parent) {
		this.parent = parent;
	}

	private boolean isLinkActive() {
		return stack.contains(ADDRESS);
	}

	private boolean isSpanActive() {
		return stack.contains(SPAN);
	}

	/**
	 * Pops down to and including the innermost open link, first writing end tags for any span
	 * opened inside it. Does nothing when no link is open.
	 */
	private void closeLink(StringBuffer message) {
		// we need to close everything that was opened to import the text
		// other wise if there is an unclosed span and the text is inserted
		// into anothe then the spans are hierical rather then sequential
		// which causes problems
		while (isLinkActive()) {
			int value = stack.pop();
			if (value == ADDRESS) {
				message.append("</a>");
				break;
			} else if (value == SPAN) {
				message.append("</span>");
			}
		}
	}

	/**
	 * Pops down to and including the innermost open span; a link opened after that span is closed
	 * along with it.
	 */
	private void closeSpan(StringBuffer message) {
		// see closeLink for explanation
		while (isSpanActive()) {
			int value = stack.pop();
			if (value == ADDRESS) {
				message.append("</a>");
			} else if (value == SPAN) {
				message.append("</span>");
				break;
			}
		}
	}

	private void closeAll(StringBuffer message) {
		// see closeLink for explanation
		while (stack.size() > 0) {
			int value = stack.pop();
			if (value == ADDRESS) {
				message.append("</a>");
			} else if (value == SPAN) {
				message.append("</span>");
			}
		}
	}

	/**
	 * The open span is closed first so the new one follows it rather than nesting. While a link is
	 * open, underline and color are left out so the link keeps its own look. Bold 12pt Arial in
	 * red gives font-weight:bold;text-decoration:normal;font-style:normal;font-family:Arial;color:
	 * rgb(255,0,0);font-size: 12pt;
	 */
	private void writeTextAttributes(StringBuffer message,	TextAttributes att) {

		closeSpan(message);

		// build span tags
		String color = "";
		// The automatic color writes no color property at all.
		if (att.color != null
				&& !InstantMessageCenter.automaticColor.equals(att.color)) {
			color = "color: rgb(" + att.color.getRed() + ","
					+ att.color.getGreen() + "," + att.color.getBlue() + ");";
		}
		String tag = "<span style=\"font-weight:"
				+ (att.bold ? "bold" : "normal")
				+ ";"
				+ (isLinkActive() ? ""
						: "text-decoration:"
								+ (att.underline ? "underline" : "normal") + ";")
				+ "font-style:" + (att.italic ? "italic" : "normal") + ";"
				+ "font-family:" + att.face + ";"
				+ (isLinkActive() ? "" : color) + "font-size: " + att.size
				+ "pt" + ";" + "\">";
		message.append(tag);
		stack.push(SPAN);
	}

	/**
	 * Returns true when the styles differ. Color is compared by reference, so an equal Color held
	 * in another object still counts as a change. A null face or a null color always counts as a
	 * change.
	 */
	private boolean compareStyles(TextAttributes att, AttributeSet current,	Color color) {
		return att.bold != StyleConstants.isBold(current)
				|| att.italic != StyleConstants.isItalic(current)
				|| att.underline != StyleConstants.isUnderline(current)
				|| att.face == null
				|| !att.face.equals(StyleConstants.getFontFamily(current))
				|| att.size != StyleConstants.getFontSize(current)
				|| att.color == null || att.color != color;
	}

	/**
	 * Only the exact lowercase "<br>" form is removed, as often as it repeats.
	 */
	private void trimLeadingBreaks(StringBuffer message) {
		while (message.length() >= 4
				&& message.substring(0, 4).equals("<br>")) {
			message.delete(0, 4);
		}
	}

	private void trimTrailingBreaks(StringBuffer message) {
		while (message.length() >= 4
				&& message.substring(message.length() - 4, message.length())
						.equals("<br>")) {
			message.delete(message.length() - 4, message.length());
		}
	}

	/** this function removes any stray quotes in the href tags that might be present
	 *  it also adds http to urls that begin with www
	 */
	private String qualifyURL(String url) {
		Character first = url.charAt(0);
		Character last = url.charAt(url.length() - 1);
		if (first.equals(last) && (first.equals('"') || first.equals('\''))) {
			url = url.substring(1, url.length() - 1);
		}

		// add http to www entries
		if (url.startsWith("www")) {
			url = "http://" + url;
		}

		url = "\"" + url + "\"";
		return url;

	}

	/**
	 * Each placeholder is replaced by the visible link text up to the next "</a>", with tags
	 * removed, so the href always equals the address shown. The search restarts from the beginning
	 * because each replacement changes the offsets. Tag removal also strips any placeholder from
	 * the replaced text, so the loop ends.
	 */
	private void substituteHyperlinks(StringBuffer message) {
		int sindex = message.indexOf(HYPERLINK_PH);
		while (sindex >= 0) {
			int endIndex = message.indexOf("</a>", sindex);
			int textStart = sindex + HYPERLINK_PH.length() + 1; // plus moves
																// past > for
																// <a href=...>
																// string
			String text = message.substring(textStart, endIndex);

			text = text.replaceAll("\\<.*?>", ""); // this removes any tags to
													// isolate the address/url
			text = qualifyURL(text);
			message.replace(sindex, sindex + HYPERLINK_PH.length(), text);
			sindex = message.indexOf(HYPERLINK_PH);
		}
	}

	/**
	 * This function is designed using a lot of state tracking to parse through
	 * the document text, the attributes at each location in the text, and
	 * assist with the links to build up a translated string to generate when
	 * copying the originally stored text.
	 *
	 * @param text
	 *            the original text being converted
	 * @param attrib
	 *            whether the text is to be actually exported using attributes
	 * @param icons
	 *            whether emoticons are to be exported
	 * @return the exported text, with attributes, and icons if needed
	 */
	protected String export(String text, boolean attrib, boolean icons) {

		// debug output
		if(parent.getPeerMenuAPI().hasDebugToken("protocol")){
			System.out.println("Message export: \n\tText: " + text +
      			"\n\tAttributes: " + attrib + "\n\tIcons: " + icons);
		}

		StringBuffer message = new StringBuffer();

		int length = text.length();
		// Empty text returns before any pane is read.
		if (length == 0) {
			return "";
		}

		// if neither attributes nor icons are being used, then this
		// code will be followed which just bypasses the parsing code and
		// returns original
		// text.
		if (!attrib && !icons) {
			// Here the text is kept as is: angle brackets and ampersands are not escaped, though
			// leading and trailing "<br>" are still trimmed.
			message = new StringBuffer(text);
		} else {

			// create a local text attibutes object to contain the state of
			// information programatically determined from input
			TextAttributes att = new TextAttributes(false, false, false, null,
					0, null);
			// A null last forces the style check for the next character.
			AttributeSet last = null;

			// track the current line we are processing within the text to add
			// to the location
			// of the styled document being processed otherwise, getting
			// attributes at a given
			// index in the document will not be accurate for text with more
			// then 1 line.
			int activeLine = 0;

			// we need to avoid storing the error color for html export.
			// We need to replace every instance of the error
			// color with color
			// currently being used for the text
			Style es = parent.getHistoryTextPane().getStyle("error");
			// The error color is matched later by reference, so only this Color instance is
			// replaced.
			Color errorcolor = StyleConstants.getForeground(es);

			// start and end points of each link, kept as two lists.
			ArrayList <Integer>linksOn = new ArrayList <Integer> ();
			ArrayList <Integer>linksOff = new ArrayList <Integer> ();

			InstantMessageDocument doc;
			if (attrib) {
				// getLinks gives start and length pairs. The off index is the first index after
				// the link, so a link at 5 of length 10 turns on at 5 and off at 15.
				doc = (InstantMessageDocument) parent.getSendTextPane().getStyledDocument();
				ArrayList <int []>linkRanges = doc.getLinks(text);
				for (int i = 0; i < linkRanges.size(); i++) { // build arrays of links based on returned array
					linksOn.add(linkRanges.get(i)[0]);
					linksOff.add(linkRanges.get(i)[0] + linkRanges.get(i)[1]);
				}

				// get the foreground color needed for this text style
				AttributeSet as = parent.getSendTextPane().getLogicalStyle();
				// This foreground also stands in for the error color. Without attributes att.color
				// stays null.
				att.color = StyleConstants.getForeground(as);
			}
			// now that links have been obtained above, proceed with parse of
			// text
			for (int i = 0; i < length; ++i) {

				// when processing in a given if/else statement the code
				// will
				// close the active context(s) and set or reset for the new
				// context needed for
				// the current character being processed.

				// do we need to add a link
				if (linksOn.contains(i) && !isLinkActive()) {
					// we don't want to link in the middle of a span were we
					// don't
					// have a consistent style or color. So if we are doing a
					// link
					// we need to close any styles that are already active
					closeSpan(message);

					// start a link, adding the placeholder text for the
					// address,
					// which be fixed at the end of this function.
					message.append("<a href=" + HYPERLINK_PH + ">");
					// The marker lets the close methods write "</a>".
					stack.push(ADDRESS);
				}

				// do we need to remove a link
				if (linksOff.contains(i)) {
					// The span is closed before the link, leaving nothing open. The next style
					// check then finds no active span and opens a new one after the link.
					closeSpan(message);
					closeLink(message);
				}

				// step 1 - get text attributes
				// Character element corresponds to a rendered section of text.
				// the
				// index of the document (i) has to be corrected for how many
				// lines are
				// in the document prior to this position in the text
				AttributeSet current = parent.getSendTextPane()
						.getStyledDocument().getCharacterElement(i - activeLine)
						.getAttributes();

				// determine if we need to write
				// those styles to the buffer
				// if they are different then any style currently active
				boolean change = (last == null || !current.isEqual(last)
						|| !isSpanActive());
				// change is also true when no span is open, so styling is restored after a link
				// ends.
				if (change) {

					// there is possibility for the style name to be an
					// emoticon, all
					// emoticon styles start with the emoticon prefix of the
					// protocol
					String name = (String) current.getAttribute(AttributeSet.NameAttribute);

					Color ccolor = StyleConstants.getForeground(current);
					
					// look for the errorcolor, and replace with the undecorated
					// color being used for the text at the
					// start of export
					if (ccolor == errorcolor) {
						// Reference comparison; see errorcolor above.
						ccolor = att.color;
					}
					
					// text attributes are only written if
					// an export is being done with attributes.
					if (attrib) {
						// On the first character attributes are written unconditionally, so the
						// output always opens with a span.
						if (i == 0) {
							att.copy(current, ccolor);
							writeTextAttributes(message, att);
						}
					}

					// if named style has the emoticon prefix, then we are dealing
					// with an emoticon. Need to isolate, and copy it in place
					// of the current character.
					if (name.startsWith(EmoticonManager.getPrefix(
							parent.getProtocolName()))
							&& text.charAt(i) == '#') {

						// remove the prefix to isolate the name
						name = name.substring(EmoticonManager.getPrefix(parent
								.getProtocolName()).length());
						// The style name after the prefix stands in for the '#' character. It is
						// XML-encoded only when exporting with attributes.
						if (attrib) {
							// need to take the name defined by the emoticon,
							// and convert it to encoded xml as it is just like
							// a
							// normal text string.
							name = Utility.xmlEncode(name);
							message.append(name);
						} else {
							message.append(name);
						}

						// last must be cleared so the next
						// character is checked for a style change again
						last = null;
						// Skips the switch, so the '#' itself is never written.
						continue;
					} else {
						if (attrib) {
							// compare the current attributes to the current
							// text attributes, and write out if they are
							// different.
							if (compareStyles(att, current, ccolor) || !isSpanActive()) {
								att.copy(current, ccolor);
								writeTextAttributes(message, att);
							}
							// remember for comparison check at next iteration
							// through the loop.
							last = current;
						} else {
							// without attributes the character is copied as is
							message.append(text.charAt(i));
							// keep document indexes aligned, as in the '\r' case below
							if (text.charAt(i) == '\r'
									&& InstantMessageDocument.terminator.length() == 2) {
								activeLine++;
							}
							// Without attributes last is never set, so every character comes
							// through here and is copied unescaped, with no "<br>" conversion.
							continue;
						}

					}
				}
				// if we reach here, we have dealt with the links, and the
				// attributes, and now we can handle
				// the actual content of the next character in the document.
				// This will include storing the
				// non-HTML special conversion characters, or the embedded line
				// breaks
				// properly as HTML elements.
				switch (text.charAt(i)) {
				// Only these three characters are escaped; quotes pass through unchanged.
				case '<':
					message.append("&lt;");
					break;
				case '>':
					message.append("&gt;");
					break;
				case '&':
					message.append("&amp;");
					break;
				case '\n':
					message.append("<br>");
					break;
				case '\r':
					// With a two-character terminator the document holds one character per line
					// break while the text holds two. Each "\r" therefore shifts later document
					// indexes back by one: in "a\r\nb", the b at text index 3 is read at document
					// index 2.
					if (InstantMessageDocument.terminator.length() == 2) {
						activeLine++;
					}
					break;
				default:
					// skip control characters (type 15) in the text stream
					if (Character.getType(text.charAt(i)) != Character.CONTROL){
						message.append(text.charAt(i));
					}
					
					
					break;
				}
			}
			// end of the in document loop.. so close any spans and links
			// still open.
			closeAll(message);
		}
		// now just remove leading and trailing breaks which remain inelegant
		trimLeadingBreaks(message);
		trimTrailingBreaks(message);

		// and replace the hyperlink address that is still remaining as place
		// holder
		// with the correct url address.
		substituteHyperlinks(message);

		if(parent.getPeerMenuAPI().hasDebugToken("protocol")){
			System.out.println("Message results: \n" + message.toString());
		}

		return message.toString();
	}

}
// end of class ExportText
