/*
 * Callbacks that a protocol client supplies for file transfers with a contact;
 * PeerMenuAPI.getFileHandler hands them out for external contacts. Most calls name the contact by
 * uid and pass the transfer's event as a plain Object.
 */
package qnext.services.api;

public interface ExternalFileHandler {
    public int getConcurrentSendLimit();

    public void dispose();

    public boolean isPausable();

    public boolean isSecure();

    public String getTitle(int uid);

    public String getUniqueIdentifier(int uid);

    public boolean isValidSend(int uid, String fileName, long size);

    public void queuedSendCancelled(int uid, Object fileEvent, long size);

    public boolean sendFile(int uid, Object fileEvent);

    public void sendComplete(Object fileEvent);

    public void receiveComplete(Object fileEvent);

    public void acceptReceiveFile(int uid, Object fileEvent, boolean resume, boolean autoOpen);

    public void declineReceiveFile(int uid, Object fileEvent);

    public void cancelReceiveFile(int uid, Object fileEvent);
}
