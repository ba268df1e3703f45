/*
 * Keeps the signed-in user's own data and presence, and turns each change into a protocol command
 * for the owning session. Each setter first stores the value in a volatile field or a concurrent
 * collection. It then builds a command on the owner's current request queue and passes it to send.
 * createStatusCommand builds a CHG from status, idle flag, permission flags and picture together,
 * so setStatus, setIdle and setDisplayPicture each resend that whole state. The profile is also
 * its own connection and alias store, and property lookups read the properties map.
 */
package com.zalrelix.eim.service.msn.impl;

import com.zalrelix.eim.service.invitation.Invitation;
import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.ClientSession;
import com.zalrelix.eim.service.msn.DisplayPicture;
import com.zalrelix.eim.service.msn.EmailDomains;
import com.zalrelix.eim.service.msn.PermissionFlags;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.Role;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.UserPropertyProvider;
import com.zalrelix.eim.service.msn.UserStatus;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.command.request.BlockPolicyCommand;
import com.zalrelix.eim.service.msn.command.request.ChangeStatusCommand;
import com.zalrelix.eim.service.msn.command.request.GetConfigCommand;
import com.zalrelix.eim.service.msn.command.request.PersonalStatusCommand;
import com.zalrelix.eim.service.msn.command.request.PropertyCommand;
import com.zalrelix.eim.service.msn.handler.AliasStore;
import com.zalrelix.eim.service.msn.handler.NameStore;
import com.zalrelix.eim.service.msn.notification.IncomingPacket;
import com.zalrelix.eim.service.msn.protocol.message.DisplayNameCommand;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user: login, own name, state, personal message, picture, properties and the
 * invitations waiting for an answer. Changes made while signed in go to the server at once;
 * those made before are sent when the sign-in completes.
 */
class Profile implements ClientSession, NameStore, com.zalrelix.eim.service.msn.listener.NameStore, AliasStore,
        UserPropertyProvider {

    /**
     * Supplies the request queue and the sign-in state, and receives every outgoing command and
     * raw invitation.
     */
    private final NotificationSession owner;
    private volatile String loginName;
    private volatile String password;
    private volatile String displayName;
    /**
     * Starts as ONLINE; getStatus reports IDLE instead while idle is set and this is ONLINE.
     */
    private volatile UserStatus status = UserStatus.ONLINE;
    private volatile boolean idle;
    private volatile boolean rememberMe;
    private volatile String statusText;
    private volatile DisplayPicture picture;
    /**
     * The permissions for Role.USER until setFlags replaces them; each CHG carries them as its
     * mode.
     */
    private volatile PermissionFlags flags = PermissionFlags.forRole(Role.USER);
    /**
     * Never holds a null value: ConcurrentHashMap rejects null, and setAlias removes the key
     * instead.
     */
    private final Map<AliasKey, String> properties = new ConcurrentHashMap<AliasKey, String>();
    /**
     * Copy-on-write, so reads in getInvitation and hasInvitation see a stable snapshot while other
     * threads add or remove; the oldest added stays first.
     */
    private final List<Invitation> invitations = new CopyOnWriteArrayList<Invitation>();

    Profile(NotificationSession owner, String loginName, String password) {
        this.owner = owner;
        this.loginName = loginName;
        this.password = password;
        // The friendly name starts as the login name until setName or setNickName replaces it.
        this.displayName = loginName;
    }

    String getPassword() {
        return password;
    }

    UserStatus getStatus() {
        // Idle only masks ONLINE: ONLINE with idle true gives IDLE, while BUSY with idle true
        // stays BUSY.
        return idle && status == UserStatus.ONLINE ? UserStatus.IDLE : status;
    }

    public DisplayPicture getDisplayPicture() {
        return picture;
    }

    /**
     * The CHG command that states the user's current state, capabilities and picture.
     */
    ChangeStatusCommand createStatusCommand(RequestQueue queue) {
        // Built fresh on each call, so every CHG states the whole current state, not only the
        // field that changed.
        ChangeStatusCommand command = new ChangeStatusCommand(queue);
        command.setStatus(getStatus());
        command.setMode(flags);
        command.setDisplayName(picture);
        command.setEnabled(true);
        return command;
    }

    private void send(ParamCommand command) {
        // While signed out the command is dropped here, and only the field the caller set before
        // this call keeps the change.
        if (isSignedIn()) {
            owner.sendCommand(command);
        }
    }

    // ---------------------------------------------------------------- MsnSession

    public UserPropertyProvider getConnection() {
        // The profile itself answers property lookups from its own map.
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public PermissionFlags getListStore() {
        return flags;
    }

    /**
     * EmailDomains holds static helpers only, so there is no roster object to hand out.
     */
    public EmailDomains getRoster() {
        return null;
    }

    // ---------------------------------------------------------------- ClientSession

    public void handleRawInvitation(String inviteUser, String type, String toAddress, IncomingPacket packet) {
        // Nothing is decided here; the raw invitation goes unchanged to the owning session.
        owner.fireRawInvitation(inviteUser, type, toAddress, packet);
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
        // A full CHG is sent because the idle flag changes what getStatus reports.
        send(createStatusCommand(owner.getAccount()));
    }

    public boolean isIdle() {
        return idle;
    }

    public void setAccountName(String accountName) {
        // Only the stored login name changes; displayName keeps its value and no command is sent.
        this.loginName = accountName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    /**
     * The personal message; protocol versions without UUX keep it locally only.
     */
    public void setStatusText(String message) {
        // Stored before the flag check, so getStatusText returns the message even when no command
        // is built.
        this.statusText = message;
        RequestQueue queue = owner.getAccount();
        if (!queue.hasFlag(RequestQueue.STATUS_UNSUPPORTED)) {
            PersonalStatusCommand command = new PersonalStatusCommand(queue);
            command.setPsm(message);
            send(command);
        }
    }

    String getStatusText() {
        return statusText;
    }

    public Invitation getInvitation() {
        // Returns the oldest pending invitation without removing it, or null when none is waiting.
        return invitations.isEmpty() ? null : invitations.get(0);
    }

    public void addInvitation(Invitation inv) {
        invitations.add(inv);
    }

    public boolean hasInvitation(Invitation worker) {
        return invitations.contains(worker);
    }

    boolean removeInvitation(Invitation inv) {
        // True only if the invitation was in the list; just the first equal entry is removed.
        return invitations.remove(inv);
    }

    public ServiceListener getResponseHandler() {
        return owner;
    }

    public boolean isSignedIn() {
        // Delegated, so the profile keeps no sign-in state of its own.
        return owner.isSignedIn();
    }

    public void setStatus(UserStatus status) {
        this.status = status;
        send(createStatusCommand(owner.getAccount()));
    }

    public void setProperty(AliasKey property, String value) {
        // The local map is updated first, so getProperty shows the value even if the command is
        // dropped; a null value removes the entry.
        setAlias(property, value);
        PropertyCommand command = new PropertyCommand(owner.getAccount());
        command.setProperty(property);
        command.setValue(value);
        send(command);
    }

    public boolean setDisplayPicture(DisplayPicture picture) {
        // Pictures are compared by their string form, so a new object with the same toString
        // counts as unchanged.
        String old = this.picture == null ? null : this.picture.toString();
        String now = picture == null ? null : picture.toString();
        if (old == null ? now == null : old.equals(now)) {
            // Nothing is stored or sent when both strings match, including when both pictures are
            // null.
            return false;
        }
        this.picture = picture;
        send(createStatusCommand(owner.getAccount()));
        return true;
    }

    public void setNickName(String nickName) {
        // Unlike setName, this both stores the name and sends it.
        this.displayName = nickName;
        send(new DisplayNameCommand(owner.getAccount(), nickName));
    }

    /**
     * True blocks everyone not on the allow list (BLP BL), false allows them (BLP AL).
     */
    public void setDenyList(boolean denyList) {
        BlockPolicyCommand command = new BlockPolicyCommand(owner.getAccount());
        command.setBlockMode(denyList);
        send(command);
    }

    /**
     * Whether the user is asked before someone may add him (GTC A) or not (GTC N).
     */
    public void setPermitList(boolean permitList) {
        GetConfigCommand command = new GetConfigCommand(owner.getAccount());
        command.setEnabledFlag(permitList);
        send(command);
    }

    // ---------------------------------------------------------------- NameStore, AliasStore

    public String getName() {
        return displayName;
    }

    public void setName(String name) {
        // Stores the name without sending any command.
        this.displayName = name;
    }

    public void setFlags(PermissionFlags flags) {
        // Takes effect only in the next CHG built; nothing is sent here.
        this.flags = flags;
    }

    public AliasStore getAliasStore() {
        return this;
    }

    public void setAlias(AliasKey key, String value) {
        // A null value counts as clearing, because the concurrent map cannot hold null.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void clearAlias(AliasKey key) {
        properties.remove(key);
    }

    // ---------------------------------------------------------------- UserPropertyProvider

    public String getProperty(AliasKey property) {
        return properties.get(property);
    }

    public Set<AliasKey> getPropertyTypes() {
        // A live view of the map's keys: it follows later changes, and removing a key from it
        // removes that property.
        return properties.keySet();
    }
}
