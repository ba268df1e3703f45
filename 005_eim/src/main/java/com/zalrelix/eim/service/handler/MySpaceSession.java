/*
 * Runs the network side of a session. openConnection resolves the configured host, connects to a
 * randomly chosen address and retries once on a second random pick. After that, FactorySession
 * drives the callbacks below. PacketDecoder keeps partial characters, lines and packets between
 * reads and returns a batch of ServerResponse objects or a PacketError; receivePacket sends each
 * response to receive and each error to onError. Outgoing packets are serialized to UTF-8 by
 * OutgoingPacket when the network layer asks for their bytes.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IDecoderPacket;
import com.zalrelix.comm.IHandlerPacket;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.protocol.MySpacePacket;
import com.zalrelix.eim.service.protocol.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class MySpaceSession extends SessionConnection implements IHandlerPacket
{
   private ISessionSimple netSession = null;

   /**
    * A positive value makes writes block with this timeout; zero or less makes them non-blocking.
    */
   private long writeTimeout;

   public MySpaceSession(IPropertiesConnection propsService, long writeTimeout, MySpaceUserSession msService)
   {
      super(propsService, msService);
      this.writeTimeout = writeTimeout;
   }
     
   @Override
   public void openConnection() throws EIMExceptionNet
   {
      InetAddress[] allAddresses;
      try
      {
         allAddresses = InetAddress.getAllByName(this.connection.getHostName());
      }
      catch(UnknownHostException ex)
      {
         // An unresolvable name leaves the configured host as is and gives no retry address, so a
         // failed connect is thrown at once.
         allAddresses = null;
      }

      // one random address is used now, another is kept for a retry
      InetAddress otherHostAddress = null;
      if(null != allAddresses)
      {
         Random rnd = new Random();

         ((PropertiesConnection)((SessionConnection)this).connection).setHostName(allAddresses[rnd.nextInt(allAddresses.length)].getHostAddress());
         // Picked independently of the first, so with a single address both picks are the same
         // host.
         otherHostAddress = allAddresses[rnd.nextInt(allAddresses.length)];
      }

      // Each attempt gets a new decoder, so no buffered bytes or lines carry over from an earlier
      // connection.
      netSession = FactorySession.create(new PacketDecoder(), this, this.connection);
      try
      {
         EIMLogger.getInstance().traceInfo(LogModule.MS, "Connecting to " + this.connection);
         netSession.connect();
      }
      catch(IOException ex)
      {
         disconnect();
         if(null == otherHostAddress)
         {
            EIMLogger.getInstance().traceWarnWithError(LogModule.MS, "Error on connect of " + this, ex);
            throw new EIMExceptionNet(ex);
         }
         else
         {
            ((PropertiesConnection)((SessionConnection)this).connection).setHostName(otherHostAddress.getHostAddress());
            netSession = FactorySession.create(new PacketDecoder(), this, this.connection);
            try
            {
               EIMLogger.getInstance().traceInfo(LogModule.MS, "Connecting to " + this.connection);
               netSession.connect();
            }
            catch(IOException ex2)
            {
               disconnect();
               EIMLogger.getInstance().traceWarnWithError(LogModule.MS, "Error on connect of " + this, ex2);
               throw new EIMExceptionNet(ex2);
            }
         }
      }
   }

   @Override
   public void closeConnection()
   {
      // Only a connected session is closed and dropped; otherwise the reference is left for
      // closeSession to clear.
      if(null != netSession && netSession.isConnected())
      {
         netSession.closeBlock();
         netSession = null;
      }
   }
   
   @Override
   public void writePacket(MySpacePacket packet) throws IOException
   {
      if(null == packet)
         throw new NullPointerException("packet");

      if(0 < this.writeTimeout)
         netSession.writeBlock(new OutgoingPacket(packet), this.writeTimeout);
      else
         netSession.write(new OutgoingPacket(packet));
   }

   @Override
   public boolean isConnected()
   {
      return netSession != null && netSession.isConnected();
   }
      
   public void receivePacket(ISessionSimple session, IPacketIn packet) throws Exception
   {
      // Decode failures arrive as PacketError and are routed to onError; an error with no cause is
      // ignored.
      if(packet instanceof PacketError)
      {
         Throwable ex = ((PacketError)packet).getError();
         if(null != ex)
            caughtException(session, ex);
      }
      else if(packet instanceof MsPacketList)
      {
         // Responses from one read are passed to receive in the order they were decoded.
         for(ServerResponse response : (Iterable<ServerResponse>)(Iterable)(MsPacketList)packet)
            receive(response);
      }
      else
      {
         EIMLogger.getInstance().traceWarn(LogModule.MS, "Unrecognized packet " + packet);
      }
   }

   public void createSession(ISessionSimple session) throws Exception
   {
      if(logEnabled)
         EIMLogger.getInstance().traceInfo(LogModule.MS, "Session was created " + session);
   }

   public void openSession(ISessionSimple session) throws Exception
   {
      if(logEnabled)
         EIMLogger.getInstance().traceInfo(LogModule.MS, "Session was openned " + session);
   }

   public void closeSession(ISessionSimple session) throws Exception
   {
      if(logEnabled)
         EIMLogger.getInstance().traceInfo(LogModule.MS, "Session was closed " + session);
      
      // Cleared before notifyClosed so isConnected already reports false to anything it notifies.
      netSession = null;
      notifyClosed();
   }
   
   public void caughtException(ISessionSimple session, Throwable ex) throws Exception
   {
      onError(ex);
   }

   @Override
   public String toString()
   {
      return "MySpace Session " + DbgEx.toString(this);
   }

   private final static class PacketError implements IPacketIn
   {
      private Throwable error;
      
      public PacketError(Throwable error)
      {
         this.error = error;
      }
      
      public Throwable getError()
      {
         return error;
      }
   }

   private final static class MsPacketList extends LinkedList<ServerResponse> implements IPacketIn { }

   private final static class PacketDecoder implements IDecoderPacket
   {
      /**
       * Characters of a line whose terminating backslash has not arrived yet, kept across
       * receiveData calls.
       */
      private final StringBuilder lineBuffer = new StringBuilder();
      private final List<String> lines = new LinkedList<String>();
      /**
       * Malformed or unmappable input is replaced rather than thrown, so bad bytes never abort a
       * read.
       */
      private final CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder()
         .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
      /**
       * Bytes that end a buffer partway through a UTF-8 character; they are prepended to the next
       * buffer.
       */
      private byte[] pendingBytes = new byte[0];
      
      public synchronized IPacketIn receiveData(ByteBuffer buffer)
      {
         try
         {
            MsPacketList packets = new MsPacketList();

            // Each buffer is decoded as UTF-8 after any incomplete character bytes left from the
            // previous buffer; those bytes, unfinished lines and packets persist in the decoder
            // fields across calls.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(this.pendingBytes);
            InputStream in = buffer.asInputStream();
            byte[] chunk = new byte[4096];
            int n;
            while((n = in.read(chunk)) != -1)
               bytes.write(chunk, 0, n);
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(bytes.toByteArray());
            // UTF-8 never yields more chars than bytes, so a buffer the size of the input is
            // enough.
            CharBuffer cb = CharBuffer.allocate(bb.remaining());
            // endOfInput is false, so an incomplete trailing sequence stays in bb instead of being
            // replaced. For example, if a buffer ends with 2 bytes of a 3-byte character, those 2
            // bytes become pendingBytes.
            this.utf8.decode(bb, cb, false);
            this.pendingBytes = new byte[bb.remaining()];
            bb.get(this.pendingBytes);
            cb.flip();
            Reader reader = new StringReader(cb.toString());
            ServerResponse pack;
            // Stops when readPacket finds no further final line in this text; leftovers stay in
            // lineBuffer and lines.
            while((pack = readPacket(reader)) != null)
               ((List)packets).add(pack);

            return packets;
         }
         catch(Throwable ex)
         {
            // Any failure, including decoding, becomes a PacketError rather than propagating into
            // the network layer.
            return new PacketError(ex);
         }
      }
   
      /**
       * Collects backslash-separated lines until one equals final, ignoring case, then builds a
       * response from the lines before it. For example, the text \bm\1\final\ reads an empty line,
       * bm, 1 and final, giving a response from bm and 1.
       */
      private ServerResponse readPacket(Reader reader)
      {
         String line;
         while((line = readLine(reader)) != null && !line.equalsIgnoreCase("final"))
         {
            // Empty lines are dropped only before the first line of a packet; inside a packet they
            // are kept.
            if((line.length() > 0) || !this.lines.isEmpty())
               this.lines.add(line);
         }

         if(line != null && line.equalsIgnoreCase("final"))
         {
            ServerResponse ret = new ServerResponse(this.lines);
            EIMLogger.getInstance().traceInfo(LogModule.MS, "Incoming packet: " + ret);
            this.lines.clear();
            return ret;
         }
         else
            return null;
      }
   
      /**
       * Returns the text up to the next backslash, dropping the backslash. If the input ends
       * first, it returns null and keeps the partial text in lineBuffer for the next buffer.
       */
      private String readLine(Reader reader)
      {
         try
         {
            int b;
            while((b = reader.read()) > -1)
            {
               if(((char)b) == '\\')
               {
                  break;
               }
      
               this.lineBuffer.append((char)b);
            }

            if(b > -1)
            {
               String ret = this.lineBuffer.toString();
               this.lineBuffer.setLength(0);
               return ret;
            }
            else
               return null;
         }
         catch(IOException ex)
         {
            return null;
         }
      }
   }

   /**
    * Serializes its packet only when the network layer asks for the bytes, logging the text first.
    */
   private class OutgoingPacket implements IPacketOutRaw
   {
      private final MySpacePacket packet;
      
      public OutgoingPacket(MySpacePacket packet)
      {
         this.packet = packet;
      }
      
      public byte[] getData()
      {
         try
         {
            String str = this.packet.serialize();
            EIMLogger.getInstance().traceInfo(LogModule.MS, "Outgoing packet: " + str);
            return str.getBytes("UTF-8");
         }
         catch(UnsupportedEncodingException ex)
         {
            // Every Java platform must support UTF-8, so this exception is wrapped as unchecked
            // rather than declared.
            throw new RuntimeException(ex);
         }
      }
   }
}
