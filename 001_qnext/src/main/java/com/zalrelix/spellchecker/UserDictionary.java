package com.zalrelix.spellchecker;

/**
 * The user's own dictionary that BaseAPI.getUserDictionary hands to plug-ins. The client holds
 * none (no plug-in checks spelling), so ClientContext.userDictionary is null.
 */
public interface UserDictionary {
}
