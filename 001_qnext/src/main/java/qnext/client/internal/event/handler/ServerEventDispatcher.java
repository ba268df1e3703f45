/*
 * Singleton that routes each server event to the first registered handler whose accepts returns
 * true, and returns that handler's result list.
 */
package qnext.client.internal.event.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;

public class ServerEventDispatcher {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  private static ServerEventDispatcher instance = null;
  private final List handlers = Collections.synchronizedList(new ArrayList());

  protected ServerEventDispatcher() {
  }

  public static synchronized ServerEventDispatcher getInstance() {
    if (instance == null) {
      instance = new ServerEventDispatcher();
    }
    return instance;
  }

  public void register(ServerEventHandler handler) {
    this.handlers.add(handler);
  }

  public List dispatch(Integer type, Map eventMap) {
    Map event = eventMap;
    String eventType = null;

    // Type 8192 events nest their payload under "event" with a string eventType; other types are
    // passed whole with eventType left null.
    if (type == 8192) {
      event = (Map) eventMap.get("event");
      eventType = (String) event.get("eventType");
    }

    // Iteration holds the list's lock, as Collections.synchronizedList requires, so handle also
    // runs under it and a concurrent register waits.
    synchronized (this.handlers) {
      for (Iterator it = this.handlers.iterator(); it.hasNext();) {
        ServerEventHandler handler = (ServerEventHandler) it.next();
        if (handler.accepts(type, eventType)) {
          return handler.handle(type, eventType, event);
        }
      }
    }

    logger.info("unhandled server event : " + type + ":" + eventType);

    // null here means no handler matched, but a matching handler may also return null.
    return null;
  }
}
