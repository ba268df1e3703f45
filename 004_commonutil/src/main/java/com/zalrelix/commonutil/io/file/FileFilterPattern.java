/*
 * Accepts files whose whole name matches a regular expression and can also accept every
 * traversable entry no matter its name, so folders stay open for browsing. A filter can be built
 * from a Pattern as given or from a regex string compiled here. Both java.io filter signatures end
 * in the same File-based check.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.system.SystemInfo;

import java.io.File;
import java.util.regex.Pattern;

//
//Basic file filter, according the regular expression name
//
public class FileFilterPattern implements IFileFilter {

    private final String description;
    protected final Pattern pattern;
    /**
     * Defaults to true in the two shorter constructors.
     */
    private final boolean acceptTraversableAlways;

    public FileFilterPattern(final String description, final Pattern pattern,
            final boolean acceptTraversableAlways ) throws NullPointerException
    {
        if(null==description) throw new NullPointerException("description");
        if(null==pattern) throw new NullPointerException("pattern");
        this.description = description;
        this.pattern = pattern;
        this.acceptTraversableAlways = acceptTraversableAlways;
    }//FileFilterPattern

    public FileFilterPattern(final String description, final Pattern pattern) throws NullPointerException {
        this(description,pattern,true);
    }

    public FileFilterPattern(final String description, final String pattern, final boolean acceptTraversableAlways) throws NullPointerException {
        this(description, compilePattern(pattern), acceptTraversableAlways);
    }

    public FileFilterPattern(final String description, final String pattern) throws NullPointerException {
        this(description, pattern, true);
    }

    private static final Pattern compilePattern(final String pattern) {
        if(null==pattern)
            throw new NullPointerException("regex");
        // UNICODE_CASE changes matching only together with CASE_INSENSITIVE, which is added when
        // SystemInfo reports case-insensitive file paths.
        int flags = Pattern.UNICODE_CASE;
        if( SystemInfo.getInfo().isCaseInSensitiveFilePath() )
            flags |= Pattern.CASE_INSENSITIVE;
        return Pattern.compile(pattern, flags);
    }//compilePattern

    //-----------------------------------------------

    public final String getDescription() {
        return description;
    }

    public final boolean isAcceptTraversableAlways() {
        return acceptTraversableAlways;
    }

    public final Pattern getPattern() {
        return pattern;
    }

    public boolean isCaseInSensitive() {
        // Reads the flags of the stored Pattern, so for a caller-built Pattern this reflects the
        // caller's flags rather than the platform.
        return ( 0 != (pattern.flags() & Pattern.CASE_INSENSITIVE) );
    }

    //Accept the dirs
    @Override
    public boolean accept(final File file) {
        // Traversable entries skip the name test when this option is on.
        if( acceptTraversableAlways && PathUtil.isTraversable(file) )
            return true;
        // matches() needs the entire file name to match, not just a part of it.
        return pattern.matcher( file.getName() ).matches();
    }//accept

    @Override
    public boolean accept(File parent, String fileName) {
        // The name is turned into a File so the traversable test can look at the real entry under
        // parent.
        return accept( new File(parent,fileName) );
    }

    @Override
    public String toString() {
        return  "''"+description+"' ["+pattern+ (acceptTraversableAlways?"], Always accept folders" : "]") ;
    }

}//FileFilterPattern
