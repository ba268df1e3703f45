/*
 * Creates messaging clients for a fixed set of services, each known by a numeric uid and a name.
 * createClient maps the uid to a service-specific session factory and hands it that service's
 * properties file from the configurable folder. It then wraps the session in a ClientImpl with the
 * given storage, or a lazily made shared default, and attaches the listener. Static helpers
 * translate between uids and names and tell which uids derive from a base service. A single
 * eagerly created instance is reached through getInstance.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.oscar.AimService;
import com.zalrelix.eim.service.oscar.IcqService;
import com.zalrelix.eim.service.session.ChatSession;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.gtalk.GtalkClientFactory;
import com.zalrelix.eim.service.facebook2.FacebookSession;
import com.zalrelix.eim.service.handler.MySpaceService;
import com.zalrelix.eim.storage.EIMProviderStorage;
import com.zalrelix.eim.storage.TempStorageProvider;

import java.io.File;
import java.util.Locale;

public final class EIMFactoryClient{

  private static final EIMLogger logger=EIMLogger.getInstance();

  public static final String
    NAME_AIM="AIM"
   ,NAME_ICHAT="ICHAT"
   ,NAME_ICQ="ICQ"
   ,NAME_MSN="MSN"
   ,NAME_XMPP="XMPP"
   ,NAME_GTALK="GTALK"
   ,NAME_YIM="YIM"
   ,NAME_MYSPACE="MYSPACE"
   ,NAME_FACEBOOK="FACEBOOK";

  /**
   * Parallel to serviceUids: the name at each index belongs to the uid at the same index, matching
   * getNameService.
   */
  private static final String[] serviceNames={
    NAME_AIM
   ,NAME_ICHAT
   ,NAME_ICQ
   ,NAME_MSN
   ,NAME_YIM
   ,NAME_XMPP
   ,NAME_GTALK
   ,NAME_FACEBOOK
   ,NAME_MYSPACE
  };

  private static final int[] serviceUids={
    10
   ,11
   ,20
   ,30
   ,40
   ,50
   ,51
   ,52
   ,70
  };

  /**
   * A relative path, so it resolves against the process working directory.
   */
  private static final File defaultFolder=new File("lib");

  private static final EIMFactoryClient instance=new EIMFactoryClient();

  // /////////////////////////////////////////////////////////
  // ///// SETTINGS
  // /////////////////////////////////////////////////////////

  private volatile File folderProperties;

  /**
   * Shared default storage, created on first need by defaultStorage under its lock.
   */
  private EIMProviderStorage storage=null;

  private EIMFactoryClient(){
    super();
    folderProperties=defaultFolder;
  }

  public final IClient createClient(final int uidService,final IEIMPropertiesIdent ident,final IClientListener listener)
                                       throws NullPointerException,IllegalArgumentException{
    // Builds an auth identity from the service uid and the ident's name, password and application
    // id; a null ident throws NullPointerException here. No storage is passed, so the shared
    // default is used.
    return createClient(new EIMClientIdentAuth(null,uidService,null,ident.getName(),ident.getPassword(),ident.getApplicationIdentify())
                       ,listener,null);
  }

  public final IClient createClient(final EIMClientIdentAuth identification
                                   ,final IClientListener listener,final EIMProviderStorage providerStorage)
                                       throws NullPointerException,IllegalArgumentException{
    if(null==identification){
      throw new NullPointerException("identification");
    }

    final int serviceUid=identification.getUidService();
    final EIMSession session;
    // Each supported uid maps to one session factory, and 10 and 11 share the same one. An unknown
    // uid throws before any session or storage is created.
    switch(serviceUid){
      case 10:
        session=AimService.create(identification,getFileProperties(10));
        break;
      case 11:
        session=AimService.create(identification,getFileProperties(11));
        break;
      case 20:
        session=IcqService.create(identification,getFileProperties(20));
        break;
      case 30:
        session=ServiceContext.create(identification, getFileProperties(30));
        break;
      case 40:
        session=ChatSession.create(identification, getFileProperties(40));
        break;
      case 50:
        session=XmppClient.createClient(identification, getFileProperties(50));
        break;
      case 51:
        session=GtalkClientFactory.createClient(identification, getFileProperties(51));
        break;
      case 52:
        session=FacebookSession.createClient(identification,getFileProperties(52));
        break;
      case 70:
        session=MySpaceService.create(identification,getFileProperties(70));
        break;
      default:
        throw new IllegalArgumentException("Invalid service uid: "+serviceUid);
    }
    // A supplied storage is used as is; otherwise every such client shares one default.
    ClientImpl client=new ClientImpl(identification,session,null==providerStorage?defaultStorage():providerStorage);
    // The guard skips building the log text when info logging is off.
    if(logger.canLogInfo(EIMLogger.LogModule.GLOBAL)){
      logger.traceInfo(EIMLogger.LogModule.GLOBAL,"Create EIM client: "+client);
    }
    if(null!=listener){
      client.addListener(listener);
    }
    return client;
  }

  /**
   * Synchronized, so concurrent first calls still create only one TempStorageProvider.
   */
  private synchronized EIMProviderStorage defaultStorage(){
    if(null==storage){
      storage=new TempStorageProvider();
    }
    return storage;
  }

  public static final String getNameService(final int serviceId) throws IllegalArgumentException{
    String serviceName;
    switch(serviceId){
      case 10:
        serviceName=NAME_AIM;
        break;
      case 20:
        serviceName=NAME_ICQ;
        break;
      case 30:
        serviceName=NAME_MSN;
        break;
      case 50:
        serviceName=NAME_XMPP;
        break;
      case 51:
        serviceName=NAME_GTALK;
        break;
      case 40:
        serviceName=NAME_YIM;
        break;
      case 70:
        serviceName=NAME_MYSPACE;
        break;
      case 11:
        serviceName=NAME_ICHAT;
        break;
      case 52:
        serviceName=NAME_FACEBOOK;
        break;
      default:
        throw new IllegalArgumentException("Invalid service uid: "+serviceId);
    }
    return serviceName;
  }

  // case insensitive
  public static final int getUidServiceByName(final String serviceName) throws IllegalArgumentException{
    // A null or unknown name matches none of the checks and ends in IllegalArgumentException,
    // since equalsIgnoreCase returns false for null.
    if(NAME_AIM.equalsIgnoreCase(serviceName)){
      return 10;
    }
    if(NAME_ICHAT.equalsIgnoreCase(serviceName)){
      return 11;
    }
    if(NAME_ICQ.equalsIgnoreCase(serviceName)){
      return 20;
    }
    if(NAME_MSN.equalsIgnoreCase(serviceName)){
      return 30;
    }
    if(NAME_XMPP.equalsIgnoreCase(serviceName)){
      return 50;
    }
    if(NAME_GTALK.equalsIgnoreCase(serviceName)){
      return 51;
    }
    if(NAME_YIM.equalsIgnoreCase(serviceName)){
      return 40;
    }
    if(NAME_MYSPACE.equalsIgnoreCase(serviceName)){
      return 70;
    }
    if(NAME_FACEBOOK.equalsIgnoreCase(serviceName)){
      return 52;
    }
    throw new IllegalArgumentException("Invalid service name: "+serviceName);
  }

  public static String[] getListService(){
    // Returns copies, so callers cannot change the internal arrays.
    return serviceNames.clone();
  }

  public static int[] getListUidService(){
    return serviceUids.clone();
  }

  //------------------------------------------------------------------------------

  /**
   * Checks that id of given service is technically equivalent or derived base id
   */
  public static boolean isBasedOf(final int uidService,final int uidBase){
    if(uidService==uidBase){
      return true;
    }

    // Only the derived direction holds: isBasedOf(11,10) and isBasedOf(52,50) are true, but
    // isBasedOf(10,11) is false.
    switch(uidBase){
      case 10:
        // iChat is based on AIM
        return uidService==11;
      case 50:
        return uidService==51
            || uidService==52;
      default:
        return false;
    }

  }

  /** Returns properties file for specified service */
  public final File getFileProperties(final int serviceUid){
    // For example, uid 50 gives XMPP and the file xmpp.properties in the current folder, which is
    // lib/xmpp.properties by default. Unknown uids throw from getNameService, and Locale.ENGLISH
    // keeps the lowercasing independent of the default locale.
    final String serviceName=getNameService(serviceUid);
    String nameFile=serviceName.toLowerCase(Locale.ENGLISH)+".properties";
    return new File(folderProperties,nameFile);
  }

  /**
   * Folder of the service properties files.
   * By default "lib" folder will be used.
   */
  public void setFolderProperties(File value){
    // Null resets the folder to the default. The field is volatile, so threads calling
    // getFileProperties see the new folder.
    if(null==value){
      value=defaultFolder;
    }
    folderProperties=value;
  }

  // SINGLETON

  public static EIMFactoryClient getInstance(){
    return instance;
  }

}
