/*
 * Declares parsers that turn a string expression into a typed value: primitives, a file, one or
 * more URLs, a dimension, string and picture arrays, a color and a regex pattern.
 * IllegalArgumentException and ClassCastException are unchecked, so callers are not forced to
 * catch them.
 */
package com.zalrelix.eim.util;

import com.zalrelix.eim.model.picture.EIMTypePicture;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Parses property values of various types from string expressions.
 */
public interface PropertyParser
{
	/**
	 * Returns a String, not a char.
	 */
	public String parseChar(String expression) throws IllegalArgumentException, ClassCastException;
	public boolean parseBoolean(String expression) throws IllegalArgumentException, ClassCastException;
	public byte parseByte(String expression) throws IllegalArgumentException, ClassCastException;
	public int parseInt(String expression) throws IllegalArgumentException, ClassCastException;
	public long parseLong(String expression) throws IllegalArgumentException, ClassCastException;
	
	public File parseFile(String expression) throws IllegalArgumentException, ClassCastException;
	public URL parseUrl(String expression) throws IllegalArgumentException, ClassCastException;
	public URL[] parseUrls(String expression) throws IllegalArgumentException, ClassCastException;
	
	public Dimension parseDimension(String expression) throws IllegalArgumentException, ClassCastException;
	
	public String[] parseStrings(String expression) throws IllegalArgumentException, ClassCastException;
	public EIMTypePicture[] parsePictures(String expression) throws IllegalArgumentException, ClassCastException;
	
	/**
	 * The only method with no throws clause, though implementations can still throw unchecked
	 * exceptions.
	 */
	public Color parseColor(String expression);
	public Pattern parsePattern(String expression) throws IllegalArgumentException, ClassCastException;
}
