/*
 * Handles an acknowledgement or error reply for the user session. The reply is read as an
 * ErrorResponse; a fatal one records a disconnect reason on the session, and any other is
 * forwarded as an admin message event carrying the server's error text.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.service.protocol.ErrorResponse;
import com.zalrelix.eim.service.protocol.ServerResponse;

class AckHandler extends PacketHandler
{
   AckHandler(MySpaceUserSession session)
   {
      super(session);
   }

   @Override
   void handle(ServerResponse packet)
   {
      // Packets that are not already an ErrorResponse are wrapped, so one code path reads
      // fatality, code and message.
      ErrorResponse error = (packet instanceof ErrorResponse) ? (ErrorResponse)packet : new ErrorResponse(packet);
      if(error.isFatal())
      {
         // maps the server error code to a disconnect reason
         int type = 1;
         switch(error.getErrorCode())
         {
            case 6:
               type = 2;
               break;
            case 259:
              type = 102;
              break;
            case 260:
              type = 103;
              break;
            default://unrecognized error keeps the generic reason
               break;
         }

         this.session.setDisconnectReason(type);
      }
      else
      {
         AdminMessageEvent event = new AdminMessageEvent(98, IMessage.Reason.UNKNOWN, error.getErrorMessage());
         this.session.send(event);
      }
   }

}
