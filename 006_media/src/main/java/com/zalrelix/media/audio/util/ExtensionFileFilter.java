package com.zalrelix.media.audio.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Accepts the files whose names match a pattern such as "*\.wav|*\.au": alternatives are joined
 * by '|', '*' stands for any text and the case is ignored.
 */
public class ExtensionFileFilter implements DescribedFileFilter {

    private final String extensionPattern;
    private final Pattern pattern;

    public ExtensionFileFilter(String extensionPattern) {
        this.extensionPattern = extensionPattern;
        this.pattern = Pattern.compile(extensionPattern.replace("*", ".*"), Pattern.CASE_INSENSITIVE);
    }

    public String getExtensionPattern() {
        return extensionPattern;
    }

    public boolean accept(File file) {
        return accept(file.getParentFile(), file.getName());
    }

    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }

    public String getDescription() {
        return extensionPattern;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ExtensionFileFilter
                && extensionPattern.equals(((ExtensionFileFilter) obj).extensionPattern);
    }

    @Override
    public int hashCode() {
        return extensionPattern.hashCode();
    }
}
