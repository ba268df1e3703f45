/*
 * Lazily created singleton that wires the event handlers into the ServerEventDispatcher singleton
 * once. Each handler is built with the same redirect and owner id. Because the dispatcher returns
 * the result of the first handler that accepts an event, the registration order below decides
 * which handler wins when two accept the same event.
 */
package qnext.client.internal.event.handler;

import qnext.client.redirect.Redirect;

public class HandlerRegistry {
  /**
   * Created on the first getInstance call; getInstance is synchronized, so concurrent first calls
   * share one registry.
   */
  private static HandlerRegistry instance = null;
  /**
   * Guards against registering the handlers twice, which would add duplicate entries to the
   * dispatcher's list.
   */
  private boolean registered = false;

  protected HandlerRegistry() {
  }

  public static synchronized HandlerRegistry getInstance() {
    if (instance == null) {
      instance = new HandlerRegistry();
    }
    return instance;
  }

  /**
   * Only the first call has any effect: every handler captures that call's redirect and ownerId,
   * and later calls add nothing, even with a different redirect. The method is synchronized so two
   * threads cannot both pass the registered check.
   */
  public synchronized void register(Redirect redirect, Integer ownerId) {
    if (!registered) {
      //register all the handlers.
      ServerEventDispatcher.getInstance().register(new InstantMessageHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ClientInfoHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new PresenceHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ClientStatusHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ResourceRequestHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ShutdownStateHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new CloseCallbackHandler(redirect, ownerId));

      ServerEventDispatcher.getInstance().register(new EimAccountAddHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new EimRemoveHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new EimAccountChangeHandler(redirect, ownerId));

      ServerEventDispatcher.getInstance().register(new ConnectHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new GroupOrderHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new GroupAddHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ContactAddHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ClientReadyHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new MessageHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new TypingHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new OwnerStatusHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ContactStatusHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ContactDetailsHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new OwnerDetailsHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new GroupRemoveHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ContactRemoveHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ContactBlockHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new GroupRenameHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new EmailGroupOrderHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new NudgeHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new ContactAvatarHandler(redirect, ownerId));
      ServerEventDispatcher.getInstance().register(new OwnerAvatarHandler(redirect, ownerId));
    }
    // Set after the check rather than inside it; on every call after the first it is already true.
    this.registered = true;
  }

}
