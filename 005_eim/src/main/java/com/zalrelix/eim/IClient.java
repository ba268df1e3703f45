package com.zalrelix.eim;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.contactlist.IEIMManipulatorContactList;
import com.zalrelix.eim.email.IEIMManipulatorEmailBox;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.exception.EIMException;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.exception.EIMExceptionPermission;
import com.zalrelix.eim.model.exception.EIMExceptionUnsupported;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.picture.IEIMManipulatorPicture;

import java.util.Date;

import javax.swing.Icon;

/**
 * 主要的客户端接口
 * 
 */
public interface IClient extends IEIMStatus, IEIMUidService, IEIMPropGet, IEIMPropChange {

    /**
     * Get the unique user name for the client.
	 * @return the user name for the client.
     */
    
    String getName();

    /**
	 * Get the name who is displayed on the public server
	 * @return the string of the current nickname
	 */
	
    String getNickName();

    /**
	 * Set the nick name in the server.
	 * @param nickName The public name.
	 * @return true if the operation is set successfully.
	 * @exception IllegalArgumentException if nickName is invalid.
	 * @exception EIMExceptionNet if a net error happened.
	 * 
	 */


    boolean setNickName(final String nickName)
    	throws IllegalArgumentException, EIMExceptionNet;
	
    /**
     * Get the password for the client.
     *
     */
    String getPassword();

    /**
     * Get the name of the service (protocol) of the client.
     */
    String getProtocolName();

    /**
     * @return the identity of this client
     */
    EIMClientIdentAuth getIdent();

    /**
     * 获取联系人列表的操作者
     *
     * @param threadI the list type of the manipulator.
     * @return a manipulator for the list.
     * @exception IllegalArgumentException if threadI is invalid.
     */
    
    IManipulatorContact getManipulatorContact(final int threadI)
    	throws IllegalArgumentException;
    
    /**
     * @return an manipulator for manipulating the contact list.
     */
    IEIMManipulatorContactList getManipulatorContactList();
    
    /**
     * @return A manipulator for Conference.
     * @exception EIMExceptionUnsupported if the functionality is not supported by client
     */
    IEIMManipulatorConference getManipulatorConference()
        throws EIMExceptionUnsupported;

    /**
     * Return mailbox manipulator if email box is supported by this client
     *
     * @return manipulator interface
     * @exception EIMExceptionUnsupported if the functionality is not supported by client
     */

    IEIMManipulatorEmailBox getManipulatorEmailBox()
        throws EIMExceptionUnsupported;

    

    /**
     * Like the conference and email box getters, this throws EIMExceptionUnsupported rather than
     * returning null when the client lacks the feature.
     */
    IEIMManipulatorPicture getManipulatorPicture() throws EIMExceptionUnsupported;

    /**
     * 获取指定用户
     *
     * @param service the service that which the contact belongs to
     * @param iden the logon name of the user
     * @return the contact
     * @exception NullPointerException if iden is null
     * @exception IllegalArgumentException if iden is invalid
     * @exception EIMExceptionContainer if the contact cannot be given
     */

    IContact getContact(final int service, final String iden) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer;
    
    /**
     * Get the contact list from the Client;
     *
     * @return the contact list of the this client.
     */
    IContactList getContactList();

    /**
     * get the permit list from the Client;
     *
     * @return the permit list of the this client.
     */

    IContactList getPermitList();

    /**
     * get the deny list from the Client;
     *
     * @return the deny list of the this client.
     */

    IContactList getDenyList();

    /**
     * Set the Permit Mode
     * @param mode one of the following elements: DENY_ALL; PERMIT_ALL; DENY_SOME; PERMIT_SOME;
     * @exception EIMExceptionNet if a net error happened
     * @return true, if set success
     */

    boolean setPermitMode(final int mode) throws EIMExceptionNet, IllegalArgumentException;

    /**
     * Get DenyAll, PermitAll, DenySome, PermitSome mode.
     * @return which permit mode of this client belongs to.
     */

    int getPermitMode();

    /**
     * Add listener to listen all event notification
     */
    
    void addListener(final IClientListener listener);
    
    /**
     * Remove a listener of event notification
     */
    
    void removeListener(final IClientListener listener);
    
    
    /**
     * Let current user logon to the server.
     * @param properties the set of parameter needed by the net connector. 
     * @return the connect result
     * @throws EIMExceptionNet
     */

    boolean connect(final IPropertiesConnection properties) throws NullPointerException, IllegalArgumentException, EIMExceptionNet;

    /**
    * Get the default properties for logging in for the current client.
    *
    */

    PropertiesConnection getPropertiesConnectDefault();

    /**
     * Logout the logined client
     */

    void disconnect();

    /**
     * Set the send <i>keep alive</i> signal interval
     * @param milsec the interval in milsec
     * @return
     *    <ul>
     *      <li>true the value is set</li>
     *      <li>false the change does not take effect</li>
     *    </ul>
     */

    boolean setKeepAliveInterval(final int milsec);

    /**
     * Get current login state for this client.
     * @return if current client is login or not
     */

    boolean isOnline();


    /**
     * Send a instant message to a Client
     * @return true success, false else.
     */

    boolean sendMessage(final IMessage msg) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException, EIMExceptionPermission;

    /**
     * Judge if this client only receives plain text message.
     * @return the mark to accept plain text.
     */

    boolean isPlainTextMode();
    
    /**
     * Set receiving plain text message only.
     * @param mode the mark to accept plain text.
     * @return the result of setting if accepts plain text mode
     */
    
    boolean setPlainTextMode(final boolean mode);
    
    /**
     * Set the status for current client.
     * @param status the status to set
     * @param customAwayMessage the custom away message
     * @return the result of setting status
     * @exception IllegalArgumentException if the arguments are invalid
     * @exception EIMExceptionNet
     */
    
    boolean setStatus(final int status, final String customAwayMessage)
    	throws IllegalArgumentException, EIMExceptionNet;
    
    /**
     * Get current status.
     * @return current status of the user.
     */
    
    int getStatus();

    /**
     * Get current user's custom away message.
     * @return current user's custom away message.
     */
    
    String getCustomAwayMessage();

    /**
     * @return the time of the current status.
     */

    Date getStatusTimeStamp();

    /**
     * Get current user's idle time
     *
     * @return the start date after user idle.
     */
    
    Date getIdleTimeStamp();

    /**
     * Get current account's signon time
     *
     * @return The time when the user is signed in.
     */

    Date getSignOnTimeStamp();
    
    /**
     * Get current client's picture.
     * @param isLarge if true, get large picture
     * @return current user's picture
     * @exception EIMExceptionNet if some IO error happened
     */

    IEIMPictureData getPictureData(final boolean isLarge) throws EIMExceptionNet;


	/**
	 * Valid local picture data checksum is equal to the remote picture checksum
	 * @param pictureChecksum the checksum of local picture data
	 * @return true if valid
	 * @throws EIMExceptionNet
	 */
	boolean isValidPictureChecksum(String pictureChecksum) throws  EIMExceptionNet;

    /**
     * Get this client's capability set
     * @return capability set
     */

    IEIMCaps getCaps();
    
    /**
     * The picture limits a caller may want to respect before this call are declared on getCaps():
     * sizes per size type, supported formats and the maximal picture data size.
     */
    boolean setAvatar(final Icon avatar) throws EIMExceptionNet;
    
    /**
     * Add any listener to file transfer invitation
     * @param listener the listener to add
     */
    void addFileTransferInvitationListener(final IFileTransferInvitationListener listener);
    
    /**
     * 删除文件传输邀请的监听者
     */
    void removeFileTransferInvitationListener(final IFileTransferInvitationListener listener);

    /**
     * Create an outgoing File Transfer.
     * @param recipient the recipient to send this file
     * @param filePath the full file paths of the files to be send
     * @return a file transfer outgoing
     */
    IFileTransferOutgoing createFileTransferOutgoing(final String recipient, final String filePath[]) throws IllegalStateException;

}
