package qnext.services.api;

import qnext.client.server.ClientContext;

/**
 * Class managing the interface to the server to obtain configuration information.
 */
public final class ConfigurationAPI extends BaseAPI 
{
  /** Client resources */
  public ResourceAPI resource = new ResourceAPI();
  
  /** Skin associated locally */
  public SkinAPI skin = null;
  
  /**
   * Creates an instance of the configuration API for use in a specific server or zone 
   * client context.
   * 
   * @param server Context server
   */
  public ConfigurationAPI(ClientContext server)
  { 
    // Unlike ClientAPI, the server is set here, so BaseAPI methods work without a separate
    // setServer call.
    super.setServer(server);
    this.skin = new SkinAPI(server);
  }
}
