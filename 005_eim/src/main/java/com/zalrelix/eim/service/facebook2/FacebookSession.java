package com.zalrelix.eim.service.facebook2;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.EIMClientBase;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMSession;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.XmppSettings;
import com.zalrelix.eim.service.xmpp.task.TaskListener;
import com.zalrelix.eim.service.xmpp.task.TaskResult;

import java.awt.Dimension;
import java.io.File;

/**
 * Facebook session.
 */
public final class FacebookSession extends XmppClient {

    /** Cached caps. */
    private static EIMClientBase.ClientCaps cachedCaps = null;
    
    /**
     * Instantiates a new facebook session.
     * 
     * @param auth the auth
     * @param caps the caps
     * @param props the props
     */
    private FacebookSession(final EIMClientIdentAuth auth,
            final EIMClientBase.ClientCaps caps, final XmppSettings props) {
        super(auth, caps, props);
    }
    
    /**
     * Creates the facebook session.
     * 
     * @param auth the auth
     * @param file the settings file
     *
     * @return the EIM session
     */
    public static EIMSession createClient(final EIMClientIdentAuth auth,final File file) {
        final FacebookConfig props = new FacebookConfig(file);
        final EIMClientBase.ClientCaps caps = buildCaps(props);
        // The constructor is private, so this is the only way to get a session and always goes
        // through the caps cache.
        return new FacebookSession(auth, caps, props);
    }
    
    @Override
    public PropertiesConnection getPropertiesConnection() {
        final EIMXmppPropertiesConnection bag = new EIMXmppPropertiesConnection(props.parseChar(FacebookSettings.hostKey),
                props.parseInt(FacebookSettings.portKey),
                false,
                false,
                false
        );
        final EIMLogger l = EIMLogger.getInstance();
        // The check avoids building the message string when info logging is off.
        if (l.canLogInfo(LogModule.FB_MAIN)) l.traceInfo(LogModule.FB_MAIN, "Create default connection properties: " + bag);
        return bag;
    }
    
    /**
     * Builds the caps once and caches them.
     * 
     * @param p the facebook settings
     *
     * @return the client caps
     */
    private static final synchronized EIMClientBase.ClientCaps buildCaps(final FacebookSettings p) {
        // Caps are static, so only the first session's settings are used; sessions created later
        // from other files get the same caps.
        if(null != cachedCaps) {
            return cachedCaps;
        }
        final Dimension max = p.parseDimension(FacebookSettings.pictSizeMaxKey);
        // Order is min, max, max, and the second and third entries are the same Dimension object.
        final Dimension[] imgc = new Dimension[] {p.parseDimension(FacebookSettings.pictSizeMinKey),max,max};
        cachedCaps = new EIMClientBase.ClientCaps(  
        p.getOnlineStates(), // states
        imgc, // images cap
        p.getPictureTypes(), // available types
        p.parseInt(FacebookSettings.pictSizeDataMaxKey), // image size max
        p.parseInt(FacebookSettings.textLengthMaxKey), // text length max
        p.parseInt(FacebookSettings.textStatusLengthMaxKey), // text status length
        p.parseInt(FacebookSettings.textDetailLengthMaxKey), // text detail length
        0, // text length min
        p.getIntList(), // capabilities
        p.getDefaultLimits(), // field limits 
        // switchers:
        IEIMCaps.Cap.FTMain, 
        IEIMCaps.Cap.Conference,
        IEIMCaps.Cap.ConferenceAuth,
        IEIMCaps.Cap.ConferenceInvite,
        IEIMCaps.Cap.ConferenceInviteText,
        IEIMCaps.Cap.ConferenceStoreInvited,
        IEIMCaps.Cap.ConferenceTitle, 
        IEIMCaps.Cap.ConferenceConnectDirect,
        IEIMCaps.Cap.GroupEmpty,
        IEIMCaps.Cap.RemoveNonemptyGroup, 
        IEIMCaps.Cap.Nudge,
        IEIMCaps.Cap.UserComplexRemove,
        IEIMCaps.Cap.UserAlwaysInGroup, 
        IEIMCaps.Cap.SingleListManipulation,
        IEIMCaps.Cap.UserInMainAndDenyList,
        IEIMCaps.Cap.UserInMultipleGroup,
        IEIMCaps.Cap.GroupAdd, 
        IEIMCaps.Cap.GroupRemove, 
        IEIMCaps.Cap.GroupRename, 
        IEIMCaps.Cap.UserMove, 
        IEIMCaps.Cap.UserMoveCustom, 
        IEIMCaps.Cap.UserAdd, 
        IEIMCaps.Cap.UserRemove, 
        IEIMCaps.Cap.UserCopy, 
        IEIMCaps.Cap.PermitList, 
        IEIMCaps.Cap.DenyList, 
        IEIMCaps.Cap.EmailBox, 
        IEIMCaps.Cap.EmailBoxNewNotify,
        
        IEIMCaps.Cap.SetPicture,
        
        IEIMCaps.Cap.RtfFull, 
        IEIMCaps.Cap.RtfGeneral,
        IEIMCaps.Cap.RtfColorBack);
       return cachedCaps;
        
    }
    
    @Override
    protected void fetchRoster() {
        // The listener casts the result to ConnectionTask, so it relies on the finished task being
        // passed back as the result.
        final ConnectionTask cp = new ConnectionTask(new TaskListener() {
            @Override
            public void onResult(TaskResult r) {
                final ConnectionTask ct = (ConnectionTask)r;
                final AddressBookModel state = ct.getState();
                final ListMessage msg = new ListMessage(1, state);
                // The client is told it is connected, then the address book is delivered before
                // onSessionStarted, so listeners already have the roster when the session starts.
                fireStatusOk();
                notifyListeners(msg);
                onSessionStarted();
            }
            
        }, getFactory(), connection);
        // The task is run directly on the calling thread.
        cp.run();
    }
    
}
