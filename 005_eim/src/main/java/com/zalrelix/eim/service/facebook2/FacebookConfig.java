/*
 * Holds the Facebook chat settings: the XmppProperties base gets a map of default values along
 * with the settings file, and the FacebookSettings getters answer either from static constants or
 * by parsing stored properties under the FacebookSettings keys. Session setup reads these values
 * to build its client capabilities.
 */
package com.zalrelix.eim.service.facebook2;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.service.xmpp.XmppProperties;

import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** 
 * Facebook configuration holder.
 */
public final class FacebookConfig extends XmppProperties implements FacebookSettings {

    /** The field limits. */
    protected static final Map<String,Integer> fieldLimits;
    static {
        // The single field limit sets "StrNameFull" to 5. The map is wrapped unmodifiable because
        // getDefaultLimits hands this one shared instance to every caller.
        Map<String,Integer> m = new HashMap<String,Integer>();
        m.put("StrNameFull", 5);
        fieldLimits = Collections.unmodifiableMap(m);
    }
    
    /** The Constant intermediateStates. */
    private static final EnumSet<EIMState> intermediateStates;
    static {
        // Starts from every EIMState and removes four, so getOnlineStates returns all states
        // except ONLINE, OFFLINE, CONNECTING and DISCONNECTING.
        intermediateStates = EnumSet.allOf(EIMState.class);
        intermediateStates.remove(EIMState.ONLINE);
        intermediateStates.remove(EIMState.OFFLINE);
        intermediateStates.remove(EIMState.CONNECTING);
        intermediateStates.remove(EIMState.DISCONNECTING);
    }

    /** The Constant capabilityIndexes. */
    private static final int[] capabilityIndexes = new int[] { 0, 1, 2 };
    
    /** The Constant pictureFormats. */
    private static final EIMTypePicture[] pictureFormats = new EIMTypePicture[] { 
        EIMTypePicture.PNG, EIMTypePicture.JPEG, EIMTypePicture.GIF, EIMTypePicture.GIF_ANIMATED
    };

    /**
     * Instantiates a new facebook config.
     *
     * @param file the settings file
     */
    public FacebookConfig(final File file) {
        super(file, defaultSettings());
    }
    
    /**
     * Default settings.
     *
     * @return the map< string, object>
     */
    private static final Map<String, Object> defaultSettings() {
        // Each key matches a FacebookSettings constant, so the parse getters find these values
        // when the file does not supply them.
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("EIMFbPortMain", 5222);
        map.put("EIMFbHostMain", "chat.facebook.com");
        map.put("EIMFbCapsPictSizeMin", new Dimension(1, 1));
        map.put("EIMFbCapsPictSizeMax", new Dimension(256, 256));
        // 2048 * 1024 gives 2,097,152, read by parseInt under pictSizeDataMaxKey.
        map.put("EIMFbCapsPictSizeDataMax", 2048 * 1024);
        map.put("EIMFbCapsPictListFormat", pictureFormats);
        map.put("EIMFbCapsTextLengthMax", 512);
        map.put("EIMFbPatternDomainsCutLoginName", EMPTY_PATTERN);
        // Stored as a long literal because getWriteTimeout reads this key with parseLong.
        map.put("EIMFbTimeoutWrite", 30000L);
        map.put("EIMFbCapsTextStatusLengthMax", 256);
        map.put("EIMFbCapsTextDetailLengthMax", 256);
        return map;
    }
    
    /* (non-Javadoc)
     * @see com.zalrelix.eim.service.facebook2.FacebookSettings#getIntList()
     */
    @Override
    public int[] getIntList() {
        return capabilityIndexes;
    }
    
    /* (non-Javadoc)
     * @see com.zalrelix.eim.service.facebook2.FacebookSettings#getPictureTypes()
     */
    @Override
    public EIMTypePicture[] getPictureTypes() {
        // Parses the picture-format entry, whose default is the static pictureFormats array of
        // four types.
        return parsePictures(pictListFormatKey);
    }
    
    /* (non-Javadoc)
     * @see com.zalrelix.eim.service.facebook2.FacebookSettings#getDefaultLimits()
     */
    @Override
    public Map<String, Integer> getDefaultLimits() {
        return fieldLimits;
    }
    
    /* (non-Javadoc)
     * @see com.zalrelix.eim.service.facebook2.FacebookSettings#getOnlineStates()
     */
    @Override
    public EnumSet<EIMState> getOnlineStates() {
        return intermediateStates;
    }
    
    @Override
    public Pattern getDomainPattern() {
        return parsePattern(domainCutLoginNameKey);
    }
    
    @Override
    public long getWriteTimeout() {
        // With the defaults above and no override, this returns 30000.
        return parseLong(timeoutWriteKey);
    }

}
