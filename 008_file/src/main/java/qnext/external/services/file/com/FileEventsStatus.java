/*
 * Turns a file transfer event's numeric status into display text taken from a skin string table,
 * and decides which statuses count as finished. All texts are looked up once in the constructor,
 * so getStatus only picks one of the stored strings. Status 10 is narrowed further by the event's
 * reason, and status 12 by whether the pause was local.
 */
package qnext.external.services.file.com;

import com.zalrelix.skin.Skin;

import qnext.peernode.transfer.FileEvent;

public class FileEventsStatus
{


//////////////////////////////////////////////////////////////////////////
// final fields loaded from the skin
//////////////////////////////////////////////////////////////////////////
    private final String pendingAcceptText;
    private final String acceptRemoveText;
    private final String declinedText;
    private final String negotiatingText;
    private final String receivingText;
    private final String connectFailedText;
    private final String fileErrorText;
    private final String fileSecurityText;
    private final String failCancelText;
    private final String incompleteText;
    private final String successText;
    private final String localPauseText;
    private final String remotePauseText;
    private final String queuedText;
    private final String connectingText;
    private final String reconnectText;
    private final String sendingText;

 	/**
 	 * Each field is read from the skin under its own ft.* key; a change to the skin after
 	 * construction is not seen by this object.
 	 */
 	public FileEventsStatus(Skin skin) {

	        pendingAcceptText = skin.findStringTableEntry("ft.pending.accept");
	        acceptRemoveText = skin.findStringTableEntry("ft.accept.remove");
	        declinedText = skin.findStringTableEntry("ft.declined");
	        negotiatingText = skin.findStringTableEntry("ft.negotiating");
	        receivingText = skin.findStringTableEntry("ft.receiving");
	        connectFailedText = skin.findStringTableEntry("ft.connect.failed");
	        fileErrorText = skin.findStringTableEntry("ft.file.error");
	        fileSecurityText = skin.findStringTableEntry("ft.file.security");
	        failCancelText = skin.findStringTableEntry("ft.fail.cancel");
	        incompleteText = skin.findStringTableEntry("ft.incomplete");
	        successText = skin.findStringTableEntry("ft.success");
	        localPauseText = skin.findStringTableEntry("ft.local.pause");
	        remotePauseText = skin.findStringTableEntry("ft.remote.pause");
	        queuedText = skin.findStringTableEntry("ft.queued");
	        connectingText = skin.findStringTableEntry("ft.connecting");
	        reconnectText = skin.findStringTableEntry("ft.reconnect");
	        sendingText = skin.findStringTableEntry("ft.sending");
 	}

	/**
	 * Static and independent of the skin, so it can be called without an instance.
	 */
	public static boolean isTransferFinished(FileEvent tableValue)
    {
        boolean fRet = false;
        int nStatus = tableValue.getStatus();
        // Statuses 3, 10 and 11 are finished; these match the declined, failure or incomplete, and
        // success texts in getStatus.
        if( nStatus == 10
                || nStatus == 3
                || nStatus == 11
                )
            fRet = true;
        return fRet;
    }

	/**
	 * Returns the empty string for any status without a case, such as 8, 9 or anything above 14.
	 */
	public String getStatus(FileEvent tableValue)
	{
	    switch (tableValue.getStatus())
        {

        case 1:
            return (pendingAcceptText);
        case 2:
            return (acceptRemoveText);
        case 3:
            return (declinedText);
        case 4:
            // Sending
            return (sendingText);
        case 5:
            return (receivingText);
        case 6:
            return (queuedText);
        case 7:
            return (connectingText);
        case 10:
        	// For status 10, reasons 1 to 4 pick a specific failure text; any other reason,
        	// including 0, gives the incomplete text.
        	switch (tableValue.getReason())
            {
            case 1:
            	return (fileErrorText);
            case 2:
            	return (connectFailedText);
            case 3:
            	return (failCancelText);
            case 4:
            	return (fileSecurityText);
            default:
            	return (incompleteText);
            }
        case 11:
            return (successText);
        case 12:
            // Status 12 picks the local pause text when getLocalPause is true and the remote pause
            // text otherwise.
            return (tableValue.getLocalPause()
                    ? localPauseText :
                        remotePauseText);
        case 13:
            return (negotiatingText);
        case 14:
            // Reconnection in progress
            return (reconnectText);
        default:
            return ("");
        }
	}
}
