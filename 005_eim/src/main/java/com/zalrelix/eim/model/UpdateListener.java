package com.zalrelix.eim.model;

import com.zalrelix.eim.model.event.BaseEvent;

/**
 * Implemented instance listens to update events.
 */
public interface UpdateListener
{


   /**
    * Invoked with an update event.
    */
   void onUpdate (BaseEvent e);

} // End of UpdateListener interface
