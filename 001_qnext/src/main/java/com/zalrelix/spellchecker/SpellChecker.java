package com.zalrelix.spellchecker;

/**
 * The spell check engine that BaseAPI.getSpellChecker hands to plug-ins. The client holds none
 * (no plug-in checks spelling), so ClientContext.spellChecker is null.
 */
public interface SpellChecker {
}
