/*
 * Lists the property keys and typed getters through which the XMPP service reads its
 * configuration. The constants name entries in the property file. XmppProperties supplies their
 * defaults and implements the getters, including the fixed online states, picture types and
 * per-field limits.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertyParser;

import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Application specific settings
 */
public interface XmppSettings extends PropertyParser {

  /**
   * XmppProperties defaults this port to 5222.
   */
  String PORT_MAIN = "EIMXmppPortMain";

  /**
   * Server of a service whose account names none (Google Talk, lib/gtalk.properties).
   */
  String HOST_MAIN = "EIMXmppHostMain";

  String CAPS_PICT_SIZE_MAX = "EIMXmppCapsPictSizeMax";
  String CAPS_PICT_SIZE_MIN = "EIMXmppCapsPictSizeMin";
  String CAPS_PICT_SIZE_DATA_MAX = "EIMXmppCapsPictSizeDataMax";
  String CAPS_TEXT_LENGTH_MAX = "EIMXmppCapsTextLengthMax";
  String CAPS_TEXT_STATUS_LENGTH_MAX = "EIMXmppCapsTextStatusLengthMax";
  String CAPS_TEXT_DETAIL_LENGTH_MAX = "EIMXmppCapsTextDetailLengthMax";

  String FILE_TRANSFER_MAX = "EIMXmppFileTransferMax";

  /**
   * Holds a Pattern; getDomainPattern gives null when the stored value is the empty-pattern
   * placeholder.
   */
  String PATTERN_DOMAINS_CUT_LOGIN_NAME = "EIMXmppPatternDomainsCutLoginName";

  /**
   * Value in milliseconds, defaulting to 30000; XmppProperties.adjust raises 0–4999 to 5000 and
   * lowers anything above 120000 to 120000.
   */
  String TIMEOUT_WRITE = "EIMXmppTimeoutWrite";

  EnumSet<EIMState> getOnlineStates();

  EIMTypePicture[] getPictureTypes();

  int[] getIntList();

  Map<String,Integer> getDefaultLimits();

  Pattern getDomainPattern();

  long getWriteTimeout();
}
