package qnext.client.zone;

import java.util.Hashtable;

import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.server.ClientContext;
import qnext.client.user.Zone;

/**
 * A zone panel linked to a zone of a contact: the panel of the zone window that shows the zone a
 * peer offers, fed through its link's ZoneParser (zone description, code and resources of the
 * zone's services).
 */
public interface ZoneLinks extends LiveZonePanel
{
    /** The parser of the link the zone comes through (its context is the client's) */
    public ZoneParser getZoneState();

    /** The zone as the peer described it (null before its description came) */
    public Zone getZoneData();

    /** The zone with its service instances */
    public Zone getInstances();

    public ClientContext getClientContext();

    public ZoneManager getZoneManager();

    public int getZoneId();

    /** The uid of the peer whose zone this is */
    public int getPeerUid();

    /** The peer's name as shown on the panel; aNotify tells the peer's zone too */
    public void setPeerName( String aName, boolean aNotify );

    public void setZoneName( String aName );

    /** True while the panel is the active one of the zone window */
    public boolean isActive();

    /** A parameter the zone was opened with (from its Qnext URL) */
    public String getParam( String aKey );

    /** The zone's description changed: the panel shows it again */
    public void refreshZone();

    /**
     * Something failed (ZoneParser's codes 5 corrupt zone, 6 bad code request; the panel's 1 no
     * link to the contact, 7 a client of the zone did not start)
     */
    public void reportError( int aCode );

    /** The peer named the client class (aClassName) of one of the zone's services (aOrigin) */
    public boolean handleCodePair( String aOrigin, String aClassName );

    /** Code or a resource of a service came from the peer */
    public boolean handleExternal( ExternalClassWrapper aWrapper );

    public void applySearchCriteria( Hashtable aCriteria, boolean aDefined );

    /** The client's search criteria were set up (PeerClientCalls.initializeSearch) */
    public void searchCriteriaInitialized( PeerClient aClient, int anIndex );
}
