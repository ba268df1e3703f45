package com.zalrelix.spellchecker;

/**
 * The word dictionary that BaseAPI.getDictionary hands to plug-ins. The client holds none (no
 * plug-in checks spelling), so ClientContext.wordDictionary is null.
 */
public interface WordDictionary {
}
