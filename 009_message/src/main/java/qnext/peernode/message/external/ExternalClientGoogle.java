/*
 * Adapts the external client to Google accounts. It sets fixed connection constants, writes Jabber
 * configuration and strips the resource from sender addresses. Numeric presence codes map to skin
 * string-table entries and to icons, for both the account and single contacts. Each icon is loaded
 * from the skin on first use and kept in a static field shared by every instance. The state menu
 * offers online, away, busy and invisible, and setGlobalState turns global states into the
 * presence codes this class reads.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientGoogle extends ExternalClient {
  public static final String SERVER = "gmail.com";
  public static final int PORT = 5223;
  public static final boolean USE_SECURE = true;  
  public static final boolean REQUIRE_SECURE = true;
  public static final boolean USE_XMPP = false;
  
  /**
   * These caches start null and are filled on first request, so later calls by any Google client
   * reuse the loaded image.
   */
  private static ImageIcon online = null;
  private static ImageIcon offline = null;
  private static ImageIcon connecting = null;
  private static ImageIcon away = null;
  private static ImageIcon invisible = null;
  private static ImageIcon busy = null;
  
  private static ImageIcon stateOnline = null;
  private static ImageIcon stateOffline = null;
  private static ImageIcon stateAway = null;
  private static ImageIcon stateBusy = null;
  private static ImageIcon stateInvisible = null;
  private static ImageIcon stateNA = null;

  protected ExternalClientGoogle(ExternalClientManager parent,ProtocolDescription description,boolean encoded) {
    super(parent,description,encoded);
  }
  protected void writeBaseConfiguration(StringBuffer buffer) {
    super.writeBaseConfiguration(buffer);
    // Base settings come first, then the shared Jabber block built from this client's description.
    ExternalClientJabber.writeJabberConfiguration(buffer,getDescription());  
  }
  protected String getSender(String base) {
    // drop the resource part of the address
    int index = base.indexOf('/');
    
    if(index >= 0) {
      return base.substring(0,index);
    }
    return base;  
  }
  protected static ImageIcon getServerIcon(int isOnline) {
    // Code 0 gives the online icon and 2 the connecting icon; any other value, such as the 1
    // passed in this class, falls back to offline.
    switch(isOnline) {
      case 0:
        if(online == null) online = Skin.findImage("Protocol.Google.Account.Online");
        return online;
        
      case 2:
        if(connecting == null) connecting = Skin.findImage("Protocol.Google.Account.Connecting");
        return connecting;
    }
    if(offline == null) offline = Skin.findImage("Protocol.Google.Account.Offline");
    return offline;
  }
  public int getProtocol() {
    return(51);  
  }
  public static String getClientProtocolName() {
    return("Google");  
  }
  protected String getServerStateString() {
    // Connecting (isConnected returning 2) comes before anything else, and an offline client reads
    // as offline before its status code is checked.
    if(getConnectHandler().isConnected() == 2) return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting"));
    if(!client.isOnline()) return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline"));
    // Status 0 maps to offline, 2 to away, 3 to idle, 14 to busy and 15 to invisible; any other
    // code, 16 included, reads as online.
    switch(client.getStatus()) {
      case 0:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline"));
        
      case 2:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away"));
        
      case 3:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle"));
        
      case 14:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.busy"));
        
      case 15:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible"));
    }
    return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online"));
  }
  /**
   * Uses the same status codes as getServerStateString, but with per-user strings. Offline uses
   * the shared protocol key rather than a Google one.
   * Not available (16, an "xa" presence) has its own string.
   */
  protected String getUserStateString(int state) {
    switch(state) {
      case 0:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline"));
        
      case 2:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Away"));
        
      case 3:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Idle"));
        
      case 14:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Busy"));
        
      case 15:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Invisible"));
        
      case 16:
        return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.google.state.NA"));
    }
    // Codes with no case here, such as 1, fall through to the online string.
    return(parent.getAPI().skin.getSkin().findStringTableEntry("protocol.google.state.Online"));  
  }
  protected void attachStateMenu(InstanceMenu menu) {
    // Each entry is built from a skin key, the "???" text and a command number passed to
    // constructStateMenuItem, and separators split online from away and busy, and those from
    // invisible.
    constructStateMenuItem("Menu.Google.State.Online","???",menu,1001);
    parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
    constructStateMenuItem("Menu.Google.State.Away","???",menu,1002);
    constructStateMenuItem("Menu.Google.State.Busy","???",menu,1007);
    parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
    constructStateMenuItem("Menu.Google.State.Invisible","???",menu,1015);
  }
  protected ImageIcon getServerStateIcon() {
    // While connecting, the superclass icon is used instead of the Google connecting image from
    // getServerIcon.
    if(getConnectHandler().isConnected() == 2) return(super.getServerStateIcon());
    if(!client.isOnline()) return(getServerIcon(1));
    switch(client.getStatus()) {
      case 0:
        return(getServerIcon(1));
        
      // Away and idle share one icon here, as they do in getStateIcon.
      case 2:  
      case 3:
        if(away == null) away = Skin.findImage("Protocol.Google.Account.Away");
        return away; 
        
      case 14:
        if(busy == null) busy = Skin.findImage("Protocol.Google.Account.Busy");
        return busy; 
        
      case 15:
        if(invisible == null) invisible = Skin.findImage("Protocol.Google.Account.Invisible");
        return invisible; 
    }
    return(getServerIcon(0));
  }
  /**
   * Unlike the account icon, a contact has its own not-available icon for 16; any code without a
   * case shows online.
   */
  protected ImageIcon getStateIcon(int state) {
    switch(state) {
      case 0:
        if(stateOffline == null) stateOffline = Skin.findImage("Protocol.Google.State.Offline");
        return stateOffline;
        
      case 2:
      case 3:  
        if(stateAway == null) stateAway = Skin.findImage("Protocol.Google.State.Away");
        return stateAway;
        
      case 14:
        if(stateBusy == null) stateBusy = Skin.findImage("Protocol.Google.State.Busy");
        return stateBusy;
        
      case 15:
        if(stateInvisible == null) stateInvisible = Skin.findImage("Protocol.Google.State.Invisible");
        return stateInvisible;
        
      case 16:
        if(stateNA == null) stateNA = Skin.findImage("Protocol.Google.State.NA");
        return stateNA;
    }
    if(stateOnline == null) stateOnline = Skin.findImage("Protocol.Google.State.Online");
    return stateOnline;
  }
  public void setGlobalState(int state,String msg) {
    // map the global state onto the Google presence states
    switch(state) {
      // Global 0 becomes presence 1, while 1, 2 and 5 become away (2) and 3 and 4 become busy
      // (14). Any other global state calls nothing, so the current presence stays.
      case 0:
        setState(1,msg);
        break;
        
      case 1:
      case 2:
      case 5:
        setState(2,msg);
        break;
          
      case 3:
      case 4:   
        setState(14,msg);
        break;  
    }
  }
}
