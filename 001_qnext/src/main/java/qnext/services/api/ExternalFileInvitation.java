/*
 * Describes an offered file: its name and size, whether it is one of several, and a setter for its
 * transfer event.
 */
package qnext.services.api;

public interface ExternalFileInvitation {
    public long getSize();

    public String getName();

    public boolean isMultipleSend();

    public void setFileEvent(Object fileEvent);
}
