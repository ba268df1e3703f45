package qnext.client.events;

/**
 * Receives the events posted through a PeerEventHandler, on the event dispatch thread.
 */
public interface PeerEventListener
{
   void updateEvent(PeerEvent event);
}
