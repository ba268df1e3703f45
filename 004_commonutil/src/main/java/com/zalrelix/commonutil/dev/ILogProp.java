/*
 * Declares typed lookups of configuration tags by key. Each getter takes a default value, and the
 * array, color, size and rectangle forms return structured values parsed from a single tag.
 */
package com.zalrelix.commonutil.dev;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

public interface ILogProp
{
	String getTag(String key, String defVal);
	boolean getTag(String key, boolean defVal);
	int getTag(String key, int defVal);
	long getTag(String key, long defVal);
	double getTag(String key, double defVal);
	long[] getTagArrayLong(String key, long[] defVal);
	double[] getTagArrayDouble(String key, double[] defVal);
	String[] getTagArrayString(String key, String[] defVal);
	Color getTagColor(String key, Color defVal);
	Dimension getTagSize(String key, Dimension defVal);
	Rectangle getTagRect(String key, Rectangle defVal);
}
