/*
 * Interface for one call on a session: its session, listener, user, call state and start and end
 * times, with reset and checks for connected and active.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.UidUser;

public abstract interface ServiceView
  
{
  public abstract Session getSession();

  public abstract ServiceListener getListener();

  public abstract UidUser getUser();

  public abstract CallState getCallState();

  public abstract long getStartTime();

  public abstract long getEndTime();

  public abstract void reset();

  public abstract boolean isConnected();

  public abstract boolean isActive();
}
