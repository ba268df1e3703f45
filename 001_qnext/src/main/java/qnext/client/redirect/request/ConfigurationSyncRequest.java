/*
 * Pushes the out-of-sync parts of the local configuration to the redirect and then records that
 * configuration on the redirect object. execute asks the local configuration to compare itself
 * with the redirect's stored one, and reads the resulting score as bit flags. Each set flag makes
 * addConfigEntry append one entry to the shared keys, values and flags lists, which are sent in
 * one SetUserValuesRequest. Instant-message peer-node data first goes through applyEimChanges,
 * which applies account removals, additions and changes on the redirect. A set container flag then
 * runs ContactListSync before the full configuration is stored.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.RedirectEIM;
import qnext.client.redirect.RedirectEimList;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.DetailsEncoder;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.QnextContainer;
import qnext.client.logging.LogFactory;
import qnext.client.logging.LogCategory;

public class ConfigurationSyncRequest implements Executable
{
  protected Logger log = LogFactory.getLogger(LogCategory.REDIRECT);
  
  private Configuration configuration;
  private int uid;
  private int sid;
  private int pid;
  private int oemid;

  Redirect redirect;
  RedirectSession session;
  URL url;

  /**
   * keys, values and flags are parallel lists: each addConfigEntry call appends exactly one item
   * to each, so index i of all three describes one entry. They are never cleared, so entries pile
   * up if execute runs more than once on the same instance.
   */
  List keys = new ArrayList();
  List values = new ArrayList();
  List flags = new ArrayList();
  
  /**
   * Turns the header, order and email-account objects into strings when addConfigEntry is called
   * with convertToString true.
   */
  DetailsEncoder formatter = new DetailsEncoder(false, "");

  RedirectEimList eimList;
  
  public ConfigurationSyncRequest(Redirect redirect, 
                                RedirectSession session,
                                URL url,
                                Integer oemid, 
                                Integer uid, 
                                Integer sid,
                                Integer pid,
                                Configuration configuration,
                                RedirectEimList eimList )
  {
    this.uid = uid;
    this.sid = sid;
    this.pid = pid;
    this.oemid = oemid;
    this.session = session;
    this.redirect = redirect;
    this.configuration = configuration;
    this.url = url;
    this.eimList = eimList;
  }
  
  
  /**
   * Receives the raw instant-message peer-node JSON and applies the account differences found in
   * it to the redirect: removals by mid, then additions, then changes. Additions and changes both
   * go through saveEim with the service name upper-cased. Returns the JSON with the account
   * protocols stripped, and that stripped text is what gets queued for storage.
   */
  private String applyEimChanges( String jsonValue )
  {
    log.info("qnext is attempting to store an instant message pnode to the redirect");

    // we don't want to strip the eim until we have detected which protocols need removing and adding
    log.info("detecting changes to eim protocols");    
    // The map holds three lists under "add", "remove" and "change". The size calls below assume
    // "add" and "remove" are always present.
    Map operations = eimList.diffEims( jsonValue );
    
    List toAdd = (List)operations.get("add");
    log.info("found " + toAdd.size() + " additions");

    List toRemove = (List)operations.get("remove");
    log.info("found " + toRemove.size() + " removals");

    List toChange = (List)operations.get("change");
    
    Iterator removalIterator = toRemove.iterator();
    while (removalIterator.hasNext())
    {
      RedirectEIM eimToRemove = (RedirectEIM)removalIterator.next();
      log.info("removing eim " + eimToRemove);
      redirect.removeAccount(eimToRemove.getMid());
    }
    
    Iterator additionsIterator = toAdd.iterator();
    while (additionsIterator.hasNext())
    {
      RedirectEIM eimToAdd = (RedirectEIM)additionsIterator.next();
      log.info("adding eim " + eimToAdd);
      redirect.saveEim(
          eimToAdd.getService().toUpperCase(), 
          eimToAdd.getLogin(),
          eimToAdd.getPassword(), 
          eimToAdd.getAutoConnect(), 
          eimToAdd.getAutoReconnect(),
          eimToAdd.getServer(),
          eimToAdd.getResource(),
          eimToAdd.getPort(),
          eimToAdd.getSecure(),
          eimToAdd.getRequireSecure(),
          eimToAdd.getXmpp(),
          eimToAdd.getAccountState());
      
    }
    
    Iterator changesIterator = toChange.iterator();
    while (changesIterator.hasNext())
    {
      RedirectEIM eimToChange = (RedirectEIM)changesIterator.next();
      log.info("changing eim " + eimToChange);
      redirect.saveEim(
          eimToChange.getService().toUpperCase(), 
          eimToChange.getLogin(),
          eimToChange.getPassword(), 
          eimToChange.getAutoConnect(), 
          eimToChange.getAutoReconnect(),
          eimToChange.getServer(),
          eimToChange.getResource(),
          eimToChange.getPort(),
          eimToChange.getSecure(),
          eimToChange.getRequireSecure(),
          eimToChange.getXmpp(),
          eimToChange.getAccountState());
    }
    
    // the im protocols are taken out of the value before it is stored
    log.info("stripping out im pnode protocols prior to storage");
    // The diff has already run on the unstripped text, so stripping has to come last.
    return eimList.stripExternal( jsonValue );
  }

  /**
   * Queues one entry under "configuration." + key, with flag as its version. The key
   * "pnode.Instant Message", in any letter case, is the only one whose value is rewritten by
   * applyEimChanges. Other values are either encoded by the formatter or cast straight to String,
   * so with convertToString false the value must already be a String.
   */
  private void addConfigEntry(String key, Object value, Integer flag, boolean convertToString )
  {
    // addPeerNodeEntry with "Instant Message" produces exactly this key, so the match routes it
    // here.
    if (key.equalsIgnoreCase("pnode.Instant Message"))
    {
      String imValue = (String) value;
      imValue = new String(imValue);
      String strippedValue = applyEimChanges( imValue );
      keys.add("configuration." + key);
      values.add(strippedValue);
    }
    else
    {
      keys.add("configuration." + key);

      if (convertToString)
        values.add(formatter.encode(value));
      else
        values.add((String)value);
    }
    flags.add(flag);
  }

  /**
   * Splits each "key=value" string at its first '=', so "Video Conference.data=a=b" gives key
   * "Video Conference.data" and value "a=b". Each entry must contain '='. When a key appears
   * twice, the later entry replaces the earlier one in the map.
   */
  public Map parseKeyValues(List messageList) 
  {
    // splits each "key=value" entry at its first '='
    Map keyValues = new HashMap();
    Iterator iter = messageList.iterator();
    String entry = "";
    int equalLoc = 0;
    
    String key = "";
    String value = "";
    while (iter.hasNext())
    {
      entry = (String)iter.next(); 
      equalLoc = entry.indexOf("=");
      key =  entry.substring(0, equalLoc);
      value = entry.substring(equalLoc + 1, entry.length());
      keyValues.put(key, value);
    }
    return keyValues;
  }  
 
  /**
   * Looks up pNodeName + ".data" and pNodeName + ".version" in the parsed map. When there is no
   * data nothing is queued. A missing version counts as "0". For example, "File Transfer.version"
   * = "3" queues "configuration.pnode.File Transfer" with flag 3.
   */
  private void addPeerNodeEntry(Map peerNodeData, String pNodeName )
  {
    Object value = peerNodeData.get(pNodeName + ".data");
    if (value == null)
      return;
    
    Object version = peerNodeData.get(pNodeName + ".version");
    if (version == null)
      version="0";
    
    // A version that is not numeric makes parseInt throw NumberFormatException, which propagates
    // out of execute.
    Integer intVersion = Integer.parseInt((String)version);
    addConfigEntry("pnode." + pNodeName, value, intVersion, false);
  }  
  
  /**
   * Returns the SetUserValuesRequest response if that push fails, the ContactListSync response
   * when the container flag is set, and otherwise a ServerResponse with code 1.
   */
  public ServerResponse execute()
  {    
    // the configuration in the redirect
    Configuration remoteConfiguration = redirect.getConfiguration();
    // prepare a score against the local configuration
    int score = configuration.compare(remoteConfiguration);
    
    // the core is going to sync against the redirect here.
    // we have two configurations.  the local configuration and the redirect configuration.  we will
    // conduct a bitwise diff and replace things in bulk that are not correct.
    
    // the scoreing for the configurations is this.
    // 1 = header out of sync
    // 2 = whole group/order
    // 4 = whole container/order out of sync
    // 8 = whole container out of sync
    // 16 = pnode out of sync
    // 32 = email out of sync
    
    // header
    if ((score & 1) > 0)
    {
      // Each flag is tested on its own, so several entries can be queued together; a score of 17
      // (1 + 16) queues the header and the peer-node entries only.
      addConfigEntry("header", configuration.getHeader(), 0, true);
    }

    // container
    if ((score & 4) > 0)
    {
      addConfigEntry("containerOrder", configuration.getContainerOrder(), 0, true);
    }

    // group
    if ((score & 2) > 0)
    {
      addConfigEntry("groupOrder", configuration.getGroupOrder(), 0, true);
    }

    // PNODE
    if ((score & 16) > 0)
    {
      // pnode
      List peerNodeConfig = configuration.getPeerNodeNenuData();
      // The peer-node list holds "name.suffix=value" strings that addPeerNodeEntry looks up by
      // name.
      Map peerNodes = this.parseKeyValues(peerNodeConfig);
      addPeerNodeEntry(peerNodes, "Instant Message");
      addPeerNodeEntry(peerNodes, "File Transfer");
      addPeerNodeEntry(peerNodes, "Video Conference");
    }
    
    // EMAIL
    if ((score & 32) > 0)
    {
      addConfigEntry("emailAccounts", configuration.getEmailAccounts(), 0, true);
    }

    // PUSH CONFIG OUT
    if (keys.size() > 0)
    {
      // All queued entries are sent in a single request, and nothing is sent when no flag added an
      // entry.
      ServerResponse response = new SetUserValuesRequest(redirect, session, 
                                                         url,
                                                         uid, sid, pid,
                                                         keys, values, flags).execute();
      // Any code other than 1 stops here, so nothing is stored on the redirect object and no
      // contact sync runs.
      if (response.getErrorCode() != 1)
        return response;
    }
    
    // here we attempt to store the configuration.  we don't always save the container unless it is out of sync.
    if (remoteConfiguration != null)
    {
      // Combines local header, orders, peer-node data and email with the remote container, so the
      // stored container changes only through the contact-sync path below.
      Configuration configurationSave = new Configuration(configuration.getHeader(),
                                                          configuration.getGroupOrder(), configuration.getContainerOrder(), 
                                                          remoteConfiguration.getQnextContainer(), 
                                                          configuration.getPeerNodeNenuData(), configuration.getEmailAccounts());      
      redirect.setConfiguration(configurationSave);      
    }    
    
    // Bit 8 marks the container as out of sync, which needs a contact-list upload instead of a
    // key/value entry.
    if ((score & 8) > 0)
    {
      QnextContainer container = this.configuration.getQnextContainer();
      ServerResponse response = new ContactListSync(redirect, session, url, uid, sid, pid, container).execute();
      // The full local configuration, container included, is stored only when the contact upload
      // returns 1. On failure the combined configuration saved above stays in place.
      if (response.getErrorCode()==1)
      {
        // we were able to save out contacts, so lets store the new configuration
        redirect.setConfiguration(this.configuration);
      }
      return(response);
    }
    else
    {
      // With the container in sync, the local configuration is stored as it is.
      redirect.setConfiguration(this.configuration);
      this.configuration.getQnextContainer();
      return new ServerResponse(1);
    }
  }
}
