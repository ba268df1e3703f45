package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacketEvent;
import com.zalrelix.eim.service.flap.proxy.FlapPacketListener;
import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.service.oscar.protocol.events.SnacListener;
import com.zalrelix.eim.util.exception.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends SNAC requests over a FLAP processor and reads the SNACs of the channel 2 flaps it
 * receives. A reply is matched to its request by request id; every other SNAC goes to the
 * packet listeners.
 */
public class SnacProcessor implements FlapPacketListener
{
   /**
    * Told of each SNAC that answers no pending request.
    */
   public interface PacketListener
   {
      void onSnacPacket (SnacPacketEvent event);
   }

   private final FlapProcessor flapProcessor;
   private final CmdFactoryMgr cmdFactoryMgr = new CmdFactoryMgr ();
   private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<> ();
   private final Map<Long, Request> pending = new HashMap<> ();
   private SnacQueueManager queueManager;
   /** Request ids count up from 1 and wrap within 31 bits. */
   private long lastReqid = 0;

   public SnacProcessor (final FlapProcessor flapProcessor)
   {
      Preconditions.checkNotNull (flapProcessor, "flapProcessor");
      this.flapProcessor = flapProcessor;
      setQueueManager (new ImmediateSnacQueueManager ());
      flapProcessor.addPacketListener (this);
   }

   public final FlapProcessor getFlapProcessor ()
   {
      return flapProcessor;
   }

   public final CmdFactoryMgr getCmdFactoryMgr ()
   {
      return cmdFactoryMgr;
   }

   public final synchronized SnacQueueManager getQueueManager ()
   {
      return queueManager;
   }

   /** Moves this processor to another queue manager; requests held by the old one are dropped. */
   public final void setQueueManager (final SnacQueueManager manager)
   {
      Preconditions.checkNotNull (manager, "manager");
      final SnacQueueManager old;
      synchronized (this)
      {
         old = queueManager;
         queueManager = manager;
      }
      if (null != old)
      {
         old.clearQueue (this);
         old.removeQueue (this);
      }
      manager.addQueue (this);
   }

   public void addPacketListener (final PacketListener listener)
   {
      packetListeners.add (listener);
   }

   public void removePacketListener (final PacketListener listener)
   {
      packetListeners.remove (listener);
   }

   /**
    * Sends the command as a request whose replies go to the listener.
    */
   public void register (final SnacCommand command, final SnacListener listener)
   {
      Preconditions.checkNotNull (listener, "listener");
      sendRequest (new Request (command, new Request.Listener ()
      {
         public void onSent (final SnacRequestSentEvent event)
         {
         }

         public void onResponse (final SnacResponseEvent event)
         {
            listener.onSnacResponse (event);
         }

         public void onTimeout (final SnacRequestTimeoutEvent event)
         {
         }
      }));
   }

   /** Hands the request to the queue manager, which sends it now or when the queue resumes. */
   public void sendRequest (final Request request)
   {
      Preconditions.checkNotNull (request, "request");
      getQueueManager ().enqueue (this, request);
   }

   public void pause ()
   {
      getQueueManager ().pause (this);
   }

   public void resume ()
   {
      getQueueManager ().resume (this);
   }

   /**
    * Sends the request now, under the next request id.
    */
   public void process (final Request request)
   {
      final long reqid;
      final long now = System.currentTimeMillis ();
      synchronized (this)
      {
         lastReqid = (lastReqid % 0x7fffffffL) + 1;
         reqid = lastReqid;
         request.sent (reqid, now);
         pending.put (reqid, request);
      }
      flapProcessor.sendCommand (new SnacFlap (reqid, request.getCommand ()));
      final Request.Listener listener = request.getListener ();
      if (null != listener)
         listener.onSent (new SnacRequestSentEvent (flapProcessor, this, request, now));
   }

   /**
    * Drops the requests whose time to live passed by now and tells their listeners.
    */
   public void checkTimeouts (final long now)
   {
      final List<Request> expired = new ArrayList<> ();
      synchronized (this)
      {
         for (final Iterator<Request> it = pending.values ().iterator (); it.hasNext ();)
         {
            final Request request = it.next ();
            if (0 < request.getTtl () && request.getSentTime () + request.getTtl () * 1000L < now)
            {
               it.remove ();
               expired.add (request);
            }
         }
      }
      for (final Request request : expired)
      {
         if (null != request.getListener ())
            request.getListener ().onTimeout (new SnacRequestTimeoutEvent (flapProcessor, this, request, request.getTtl ()));
      }
   }

   @Override
   public ListenerResult onPacket (final FlapPacketEvent flapEvent)
   {
      if (FlapPacket.CHANNEL_2 != flapEvent.getPacket ().getChannel ())
         return ListenerResult.CONTINUE_PROCESSING;

      final SnacPacket packet = SnacPacket.read (flapEvent.getPacket ().getData ());
      final SnacCommand command = cmdFactoryMgr.createCommand (packet);
      final SnacPacketEvent event = new SnacPacketEvent (flapEvent, this, packet, command);

      final Request request;
      synchronized (this)
      {
         // The request stays pending while the server says more replies follow.
         request = (0 != (packet.getFlags () & SnacPacket.FLAG_MORE_REPLIES))
            ? pending.get (packet.getReqid ())
            : pending.remove (packet.getReqid ());
      }
      // A reply to a request that nobody waits on goes to the packet listeners like any other.
      if (null != request && null != request.getListener ())
      {
         request.getListener ().onResponse (new SnacResponseEvent (event, request));
      }
      else
      {
         for (final PacketListener listener : packetListeners)
            listener.onSnacPacket (event);
      }
      return ListenerResult.CONTINUE_PROCESSING;
   }

   @Override
   public String toString ()
   {
      return "SnacProcessor: flapProcessor=" + flapProcessor + ", pending=" + pending.size ();
   }

   /**
    * The channel 2 flap that carries one SNAC command.
    */
   private static final class SnacFlap extends FlapPacket
   {
      private final long reqid;
      private final SnacCommand command;

      SnacFlap (final long reqid, final SnacCommand command)
      {
         super (CHANNEL_2);
         this.reqid = reqid;
         this.command = command;
      }

      @Override
      public void writeTo (final OutputStream stream) throws IOException
      {
         SnacPacket.writeHeader (stream, command.getFamily (), command.getSubtype (), command.getFlags (), reqid);
         command.writeData (stream);
      }

      @Override
      public String toString ()
      {
         return "SnacFlap: reqid=" + reqid + ", command=" + command;
      }
   }
}
