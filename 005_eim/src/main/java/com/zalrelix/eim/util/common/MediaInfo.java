package com.zalrelix.eim.util.common;

/**
 * The content id of a playing media item, written in braces into the now-playing text.
 */
public final class MediaInfo {

    private final String contentId;

    public MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public String toString() {
        return contentId;
    }
}
