/*
 * Holds the XMPP service's file-backed typed settings. The property file and the map from
 * defaultValues() go to TypedProperties. adjust bounds any key ending in TimeoutWrite. The
 * XmppSettings getters return static tables built once: online states, picture types, per-field
 * limits and an empty int list. Subclasses can pass their own defaults through the protected
 * constructor.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.TypedProperties;

import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Application specific settings
 */
public class XmppProperties extends TypedProperties implements XmppSettings {

  private static final EIMLogger LOG = EIMLogger.getInstance();

  /**
   * Read once when the class loads; it only decides whether the constructor traces the loaded
   * properties.
   */
  private static final boolean debugEnabled = LOG.canLogInfo( LogModule.XMPP );

  // placeholder for an empty pattern value; parsePattern maps it to null
  protected static final Pattern EMPTY_PATTERN = Pattern.compile( "" );

  /**
   * getOnlineStates returns this one set, built once when the class loads.
   */
  private static final EnumSet<EIMState> ONLINE_STATES =
    EnumSet.of( EIMState.IDLE, EIMState.STEPPED_OUT, EIMState.CUSTOM_AWAY, EIMState.BRB, EIMState.ATLUNCH,
                EIMState.OCCUPIED, EIMState.ONPHONE, EIMState.BUSY, EIMState.NOT_AT_DESK, EIMState.NOT_AT_HOME,
                EIMState.NOT_IN_OFFICE, EIMState.ON_VACATION, EIMState.INVISIBLE );

  protected static final EIMTypePicture[] PICTURE_TYPES = // ! real number of elements and order must match
    {EIMTypePicture.PNG, EIMTypePicture.JPEG, EIMTypePicture.GIF, EIMTypePicture.GIF_ANIMATED, EIMTypePicture.BMP};

  /**
   * Shared zero-length array, so getIntList builds no new array on each call.
   */
  private static final int[] EMPTY_INT_ARRAY = new int[0];

  protected static final Map<String, java.lang.Integer> DEFAULT_LIMITS;

  static {
    // StrNameAlias gets 12 and every other field gets 7. The map is wrapped unmodifiable, so a put
    // through getDefaultLimits throws UnsupportedOperationException.
    Map<String, java.lang.Integer> limits = new HashMap<String, java.lang.Integer>();
    limits.put( "StrNameAlias", 12 );
    limits.put( "StrNameFirst", 7 );
    limits.put( "StrNameLast", 7 );
    limits.put( "StrNameMiddle", 7 );
    limits.put( "StrCompany", 7 );
    limits.put( "StrEmail", 7 );
    limits.put( "StrEmail2", 7 );
    limits.put( "StrNameFull", 7 );
    limits.put( "StrUrl", 7 );
    limits.put( "StrComment", 7 );
    limits.put( "StrTitle", 7 );
    limits.put( "StrBirthday", 7 );
    limits.put( "StrDateBirthday", 7 );
    limits.put( "StrZipHome", 7 );
    limits.put( "StrStateHome", 7 );
    limits.put( "StrCountryHome", 7 );
    limits.put( "StrCityHome", 7 );
    limits.put( "StrZipWork", 7 );
    limits.put( "StrStateWork", 7 );
    limits.put( "StrCountryWork", 7 );
    limits.put( "StrCityWork", 7 );
    limits.put( "StrPhoneHome", 7 );
    limits.put( "StrPhoneWork", 7 );
    DEFAULT_LIMITS = Collections.unmodifiableMap( limits );
  }

  //--------------------------------------------------------------------------------------------------------------//

  public XmppProperties( File propertyFile ) {
    this( propertyFile, defaultValues() );
  }

  protected XmppProperties( File propertyFile, Map<String, Object> defaults ) {
    super( propertyFile, defaults );

    // Traced after super() returns, so the output shows the properties as loaded from file and
    // defaults.
    if (debugEnabled) {
      LOG.traceInfo( LogModule.XMPP, "Load properties: " + this );
    }
  }

  protected static Map<String, Object> defaultValues() {
    Map<String, Object> result = new HashMap<String, Object>();

    // 5222 is the usual XMPP client port.
    result.put( PORT_MAIN, 5222 );
    result.put( HOST_MAIN, "gmail.com" );

    result.put( CAPS_PICT_SIZE_MIN, new Dimension( 1, 1 ) ); // practically min possible
    result.put( CAPS_PICT_SIZE_MAX, new Dimension( 96, 96 ) );
    result.put( CAPS_PICT_SIZE_DATA_MAX, 8191 );
    result.put( CAPS_TEXT_LENGTH_MAX, 512 );
    result.put( CAPS_TEXT_STATUS_LENGTH_MAX, 256 );
    result.put( CAPS_TEXT_DETAIL_LENGTH_MAX, 256 );

    // Maximum allowed file transfer operations for the client.
    result.put( FILE_TRANSFER_MAX, 1 );

    // "(.+)" matches any non-empty login name as a whole.
    result.put( PATTERN_DOMAINS_CUT_LOGIN_NAME, Pattern.compile( "(.+)" ) );

    // Stored as a long (30 * 1000L) because adjust casts the value to Long; an Integer here would
    // fail that cast.
    result.put( TIMEOUT_WRITE, 30 * 1000L ); // 30 sec

    return result;
  }

  @Override
  protected Object adjust( String key, Object now ) {
    // Matches any key ending in TimeoutWrite, which includes TIMEOUT_WRITE
    // ("EIMXmppTimeoutWrite").
    if (key.endsWith( "TimeoutWrite" )) {
      Long val = (Long) now;

      // Values from 0 to 4999 ms become 5000 and values above 120000 become 120000, each logged.
      // Negative values pass unchanged: 2000 gives 5000, 300000 gives 120000 and -1 stays -1.
      if ((val >= 0) && (val < (5 * 1000L))) { // less 5 sec
        LOG.traceErr( LogModule.XMPP, "Invalid " + key + "=" + now );

        val = 5 * 1000L;
      } else if (val > (120 * 1000L)) { // more 2 minutes
        LOG.traceErr( LogModule.XMPP, "Invalid " + key + "=" + now );

        val = 120 * 1000L;
      }

      return val;
    } else {
      return super.adjust( key, now );
    }
  }

  @Override
  public Pattern parsePattern( String key ) throws IllegalArgumentException, ClassCastException {
    Pattern result = super.parsePattern( key );

    // This is an identity test, so only the shared EMPTY_PATTERN instance becomes null; a
    // separately compiled empty pattern is kept.
    if (result == EMPTY_PATTERN) {
      result = null;
    }

    return result;
  }

  @Override
  public EnumSet<EIMState> getOnlineStates() {
    return ONLINE_STATES;
  }

  @Override
  public EIMTypePicture[] getPictureTypes() {
    return PICTURE_TYPES;
  }

  @Override
  public int[] getIntList() {
    return EMPTY_INT_ARRAY;
  }

  @Override
  public Map<String, Integer> getDefaultLimits() {
    return DEFAULT_LIMITS;
  }

  @Override
  public Pattern getDomainPattern() {
    // Can be null when the stored pattern is the EMPTY_PATTERN placeholder.
    return parsePattern( PATTERN_DOMAINS_CUT_LOGIN_NAME );
  }

  @Override
  public long getWriteTimeout() {
    return parseLong( TIMEOUT_WRITE );
  }
}
