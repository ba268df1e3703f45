package com.zalrelix.common.dialog.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * A filter of a file chooser: the files whose whole name matches a regular expression (case is
 * ignored), and every folder, so the user can still move between folders.
 */
public class RegularExpressionFileFilter implements FileFilter
{
   private final Pattern pattern;
   private final String description;

   /**
    * @param regex the expression the file names must match
    * @param description what the chooser shows for the filter
    */
   public RegularExpressionFileFilter(String regex, String description)
   {
      this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      this.description = description;
   }

   public boolean accept(File file)
   {
      return file.isDirectory() || pattern.matcher(file.getName()).matches();
   }

   public String getDescription()
   {
      return description;
   }

   public String toString()
   {
      return description;
   }
}
