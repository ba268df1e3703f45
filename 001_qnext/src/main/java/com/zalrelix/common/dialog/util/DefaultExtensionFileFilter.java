package com.zalrelix.common.dialog.util;

import java.util.regex.Pattern;

/**
 * A filter of a file chooser for one extension (given without its dot, e.g. "JPG"): the files
 * ending in it, in any case, and every folder. The chooser shows it as the extension.
 */
public class DefaultExtensionFileFilter extends RegularExpressionFileFilter
{
   public DefaultExtensionFileFilter(String extension)
   {
      super(".*\\." + Pattern.quote(extension), extension);
   }
}
