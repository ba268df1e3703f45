/*
 * Immutable description of a plugin session with another user: the plugin kind, the opposite
 * user's uid, a cookie, a session uid and an optional version. It can be built from a PluginType
 * directly or from a message action that is mapped to one.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.UserUid;

/** 
 * Plugin session information.
 */
public final class PluginSessionInfo {
    
    public enum PluginType {
      Scribbler,
      VideoSharing;
      
      /**
       * Maps SCRIBBLER_NEGOTIATE to Scribbler and VIDEO_SHARING to VideoSharing; a null action
       * throws NullPointerException and any other action throws IllegalArgumentException.
       */
      static PluginType fromAction(final MessageType action) {
          if (null == action) {
              throw new NullPointerException("action");
          }
          switch (action) {
            case SCRIBBLER_NEGOTIATE: return Scribbler;   
            case VIDEO_SHARING: return VideoSharing;
            default: throw new IllegalArgumentException("Unknown plugin " + action);
          }
      }
      
    }

    /** Plugin uid. */
    private final PluginType plugin;
    private final UserUid opposite;
    private final String cookie;
    private final String uidSession;
    private final String version;
    
    /**
     * Plugin, opposite uid, cookie and session uid must be non-null or NullPointerException is
     * thrown; only version may be null.
     */
    PluginSessionInfo(final PluginType plugin, final UserUid uidOpposite, final String cookie, 
        final String uidSession, final String version) throws NullPointerException {
        if (null == plugin) {
            throw new NullPointerException("uid");
        }
        if (null == uidOpposite) {
            throw new NullPointerException("uidUserOpposite");
        }
        if (null == cookie) {
            throw new NullPointerException("cookieSession");
        }
        if (null == uidSession) {
            throw new NullPointerException("uidSession");
        }
        this.plugin = plugin;
        this.opposite = uidOpposite;
        this.cookie = cookie;
        this.uidSession = uidSession;
        this.version = version;
    }
    
    PluginSessionInfo(final MessageType action, final UserUid uidOpposite, final String cookie, 
        final String uidSession, final String version) throws NullPointerException {
        // The action is mapped before the null checks, so an unknown action fails with
        // IllegalArgumentException even when other arguments are null.
        this(PluginType.fromAction(action), uidOpposite, cookie, uidSession, version);
    }
    
    /** 
     * Plugin uid.
     */
    public PluginType getPlugin() {
        return plugin;
    }

    public UserUid getOpposite() {
        return opposite;
    }

    public String getCookie() {
        return cookie;
    }

    public String getUidSession() {
        return uidSession;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // A missing version prints as null.
        return new StringBuilder().append("'").append(plugin)
            .append("', opposite='").append(opposite).append("', cookie='").append(cookie)
            .append("', uidSession='").append(uidSession).append("', version='")
            .append(version).append('\'').toString();
    }
}
