package com.zalrelix.eim.service.facebook2;

import com.zalrelix.eim.service.xmpp.XmppSettings;

/**
 * Facebook settings. Denotes some keys for expected properties.
 */
public interface FacebookSettings extends XmppSettings {
    
    //MAIN SETTINGS
    
    /** Facebook host. */
    final static String hostKey = "EIMFbHostMain";
    
    /** Facebook port. */
    final static String portKey = "EIMFbPortMain";
    
    /**
     * These key strings must match the literals used in FacebookConfig.defaultSettings, or lookups
     * will miss the defaults.
     */
    final static String pictSizeMaxKey = "EIMFbCapsPictSizeMax";
    final static String pictSizeMinKey = "EIMFbCapsPictSizeMin";
    final static String pictSizeDataMaxKey = "EIMFbCapsPictSizeDataMax";
    final static String pictListFormatKey = "EIMFbCapsPictListFormat";
    
    final static String textLengthMaxKey = "EIMFbCapsTextLengthMax";
    final static String textStatusLengthMaxKey = "EIMFbCapsTextStatusLengthMax";
    final static String textDetailLengthMaxKey = "EIMFbCapsTextDetailLengthMax";
    
    /** Pattern of the domains cut from the login name. */
    final static String domainCutLoginNameKey = "EIMFbPatternDomainsCutLoginName";
    
    /**
     * Its default is stored as a Long, unlike the other numeric keys.
     */
    final static String timeoutWriteKey = "EIMFbTimeoutWrite";

}
