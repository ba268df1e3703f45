/*
 * Exercises the OSCAR transport layers. StreamFlapDecoder instances are bound to a proxy session
 * that captures the bytes written, so one decoder's output can be fed to another decoder to check
 * framing, sequence numbers, listeners and the packet factory. A SnacProcessor on top of a decoder
 * matches replies to requests by request id and holds requests while paused. Two further tests
 * subclass the HTTP gateway classes and the socket classes to check that a connection closed by
 * the other side leads to a reconnect or can be opened again.
 */
package com.zalrelix.eim.service.flap.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.gateway.HttpGateway;
import com.zalrelix.eim.service.oscar.protocol.snac.CmdType;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapSocketFlow;
import com.zalrelix.eim.service.snac.factory.CmdFactory;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacCmdType;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.snac.factory.SnacRequestSentEvent;
import com.zalrelix.eim.service.snac.factory.SnacRequestTimeoutEvent;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

/**
 * FLAP framing through the stream decoder, and SNAC requests matched to their replies.
 */
public class OscarFlapSnacFramingTest {

   /** Collects what the decoder writes to its session. */
   private static ISessionSimple recordingSession(final ByteArrayOutputStream out) {
      // A dynamic proxy supports only write, copying each packet's bytes into the stream. Any
      // other session method throws, so the test fails if the decoder calls something else.
      return (ISessionSimple) Proxy.newProxyInstance(ISessionSimple.class.getClassLoader(), new Class<?>[] {ISessionSimple.class},
         (proxy, method, args) -> {
            if ("write".equals(method.getName())) {
               out.write(((IPacketOutRaw) args[0]).getData());
               return null;
            }
            throw new UnsupportedOperationException(method.getName());
         });
   }

   /**
    * A FLAP packet whose body is exactly the given bytes.
    */
   private static final class BytesCommand extends FlapPacket {
      private final byte[] data;

      BytesCommand(final int channel, final byte[] data) {
         super(channel);
         this.data = data;
      }

      @Override
      public void writeTo(final OutputStream stream) throws IOException {
         stream.write(data);
      }
   }

   private static StreamFlapDecoder decoder(final ByteArrayOutputStream wire) {
      // Each decoder gets its own recording session, so the sender's output and the receiver's
      // side stay apart.
      final StreamFlapDecoder decoder = new StreamFlapDecoder(0);
      decoder.bindSession(recordingSession(wire));
      return decoder;
   }

   @Test
   public void flapWrittenIsReadBackWithListenersAndFactory() throws Exception {
      final ByteArrayOutputStream wire = new ByteArrayOutputStream();
      final StreamFlapDecoder sender = decoder(wire);
      sender.sendCommand(new BytesCommand(FlapPacket.CHANNEL_2, new byte[] {1, 2, 3}));
      sender.sendCommand(new BytesCommand(FlapPacket.CHANNEL_5, new byte[0]));

      final byte[] bytes = wire.toByteArray();
      // Each frame has a 6-byte header, so a 3-byte body and an empty body give 9 + 6 = 15 bytes.
      assertEquals(9 + 6, bytes.length);
      assertEquals(0x2a, bytes[0]);
      assertEquals(2, bytes[1]);
      // Bytes 4 and 5 carry the body length as a big-endian value, 0 then 3, and the body follows.
      assertArrayEquals(new byte[] {0, 3, 1, 2, 3}, Arrays.copyOfRange(bytes, 4, 9));
      final int seq = ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
      // The second frame's sequence number sits at offset 9 + 2. It is one more than the first and
      // kept to 15 bits, so a first value of 0x7fff would be followed by 0.
      assertEquals((seq + 1) & 0x7fff, ((bytes[11] & 0xff) << 8) | (bytes[12] & 0xff));

      final StreamFlapDecoder receiver = decoder(new ByteArrayOutputStream());
      final List<FlapPacketEvent> seen = new ArrayList<FlapPacketEvent>();
      final FlapPacket resolved = new BytesCommand(FlapPacket.CHANNEL_2, new byte[0]);
      // Only channel 2 frames resolve to a command. A channel 5 frame gets null, which is why the
      // later event has no command.
      receiver.setPacketFactory(packet -> packet.getChannel() == FlapPacket.CHANNEL_2 ? resolved : null);
      final FlapPacketListener stopper = event -> FlapPacketListener.ListenerResult.STOP_PROCESSING_ALL;
      receiver.addPacketListener(stopper);
      receiver.addEventListener(seen::add);

      // One buffer holds both frames, and each receiveData call consumes a single frame, leaving
      // the rest for the next call.
      final ByteBuffer in = ByteBuffer.wrap(bytes);
      final IncomingFlap first = (IncomingFlap) receiver.receiveData(in);
      assertEquals(FlapPacket.CHANNEL_2, first.getChannel());
      assertEquals(seq, first.getSeqnum());
      assertArrayEquals(new byte[] {1, 2, 3}, first.getData().toByteArray());
      // the packet listener stopped all processing, so the event listener saw nothing
      assertTrue(seen.isEmpty());

      // With the stopper gone, events reach the event listener again.
      receiver.removePacketListener(stopper);
      final IncomingFlap second = (IncomingFlap) receiver.receiveData(in);
      assertEquals(FlapPacket.CHANNEL_5, second.getChannel());
      assertEquals(0, second.getData().getLength());
      assertEquals(1, seen.size());
      assertSame(second, seen.get(0).getPacket());
      assertNull(seen.get(0).getCommand());
   }

   @Test
   public void partialFlapYieldsNothingAndBadMarkerFails() throws Exception {
      final StreamFlapDecoder receiver = decoder(new ByteArrayOutputStream());
      // The header announces a 4-byte body but only one byte follows, so the decoder returns null
      // and waits for more data instead of failing.
      assertNull(receiver.receiveData(ByteBuffer.wrap(new byte[] {0x2a, 2, 0, 1, 0, 4, 9})));
      try {
         receiver.receiveData(ByteBuffer.wrap(new byte[] {0x2b, 2, 0, 1, 0, 0}));
         throw new AssertionError("bad marker accepted");
      } catch (IOException expected) {
         // a flap must start with 0x2a
      }
   }

   /**
    * A SNAC command that writes its raw bytes as data, used both for the request and for the
    * decoded reply.
    */
   private static final class EchoCommand extends SnacCommand {
      private final byte[] data;

      EchoCommand(final int family, final int subtype, final byte[] data) {
         super(family, subtype);
         this.data = data;
      }

      @Override
      public void writeData(final OutputStream out) throws IOException {
         out.write(data);
      }
   }

   @Test
   public void snacReplyReachesItsRequestAndHeldRequestsWaitForResume() throws Exception {
      final ByteArrayOutputStream wire = new ByteArrayOutputStream();
      final StreamFlapDecoder flap = decoder(wire);
      final SnacProcessor snac = new SnacProcessor(flap);
      // The factory covers only family 0x13 subtype 0x0f, which is the reply type sent below, and
      // copies the reply data into an EchoCommand.
      snac.getCmdFactoryMgr().registerFactory(new CmdFactory() {
         @Override
         public List<CmdType> getCmdTypes() {
            return Collections.<CmdType>singletonList(SnacCmdType.of(0x13, 0x0f));
         }

         @Override
         public SnacCommand createCommand(final SnacPacket packet) {
            return new EchoCommand(packet.getFamily(), packet.getSubtype(), packet.getData().toByteArray());
         }
      });

      final List<Object> events = new ArrayList<Object>();
      final Request request = new Request(new EchoCommand(0x13, 0x05, new byte[] {7}), new Request.Listener() {
         public void onSent(final SnacRequestSentEvent e) { events.add(e); }
         public void onResponse(final SnacResponseEvent e) { events.add(e); }
         public void onTimeout(final SnacRequestTimeoutEvent e) { events.add(e); }
      });

      // While paused, sendRequest only queues the request. The empty wire proves nothing is
      // written until resume.
      snac.pause();
      snac.sendRequest(request);
      assertEquals(0, wire.size());
      snac.resume();

      final byte[] sent = wire.toByteArray();
      // The frame is 6 header bytes, plus a 10-byte SNAC header, plus the single data byte, giving
      // 17.
      assertEquals(6 + 10 + 1, sent.length);
      final SnacPacket out = SnacPacket.read(new IncomingFlapReader(sent).data());
      assertEquals(0x13, out.getFamily());
      assertEquals(0x05, out.getSubtype());
      // The request id written to the wire is the one the processor assigned to the request, which
      // lets the reply be matched.
      assertEquals(request.getReqid(), out.getReqid());
      assertTrue(events.get(0) instanceof SnacRequestSentEvent);

      // the server answers with the same request id
      final ByteArrayOutputStream reply = new ByteArrayOutputStream();
      final StreamFlapDecoder server = decoder(reply);
      // A separate decoder frames the reply, so the reply bytes go through the same framing as
      // real traffic.
      server.sendCommand(new BytesCommand(FlapPacket.CHANNEL_2, snacBytes(0x13, 0x0f, out.getReqid(), new byte[] {4, 2})));
      // Receiving the frame on the decoder the processor is bound to makes the processor match the
      // reply to the request and call onResponse.
      assertNotNull(flap.receiveData(ByteBuffer.wrap(reply.toByteArray())));

      assertEquals(2, events.size());
      final SnacResponseEvent response = (SnacResponseEvent) events.get(1);
      assertSame(request, response.getRequest());
      assertArrayEquals(new byte[] {4, 2}, ((EchoCommand) response.getSnacCommand()).data);

      // answered requests no longer time out
      snac.checkTimeouts(System.currentTimeMillis() + 3600 * 1000L);
      assertEquals(2, events.size());
   }

   @Test
   public void gatewayClosedAtOnceIsReconnected() throws Exception {
      // The constructor is reached by reflection with null HTTP clients, so no real HTTP traffic
      // is made.
      final Constructor<HttpGateway> make = HttpGateway.class.getDeclaredConstructor(
         com.zalrelix.comm.http.IHttpClient.class, com.zalrelix.comm.http.IHttpClient.class, String.class, String.class, int.class, int.class);
      make.setAccessible(true);
      final HttpGateway closed = make.newInstance(null, null, "gw.example", "sid", 1, 1);
      closed.setState(3);
      final CountDownLatch reconnected = new CountDownLatch(1);
      // doOpen does nothing, so no real connection opens. The flow returns the prepared gateway,
      // and reconnect only releases the latch.
      final FlapSocketFlow channel = new FlapSocketFlow(new PropertiesConnection("gw.example", 80), null) {
         @Override
         protected void doOpen() {
         }

         @Override
         public HttpGateway getGateway() {
            return closed;
         }

         @Override
         public void reconnect() {
            reconnected.countDown();
         }
      };
      // After start, setListener waits half a second before registering, so the closed state is
      // seen before any listener exists. The test then shows the reconnect still happens.
      final HttpFlapProcessor flaps = new HttpFlapProcessor() {
         private boolean started;

         @Override
         void start(final HttpGateway gateway) {
            started = true;
            super.start(gateway);
         }

         @Override
         void setListener(final ReconnectListener listener) {
            if (started) {
               // the gateway threads, once started, find the connection closed before this
               LockSupport.parkNanos(500000000L);
            }
            super.setListener(listener);
         }
      };
      // The processor is given the prepared flow and FLAP processor instead of creating its own.
      final HttpProcessor http = new HttpProcessor(new ObjectConnection(channel.getConnection(), null)) {
         @Override
         protected FlapSocketFlow createHandler(final ObjectConnection connection) {
            return channel;
         }

         @Override
         protected HttpFlapProcessor createProcessor(final ObjectConnection connection) {
            return flaps;
         }
      };
      http.initialize();
      http.bind();
      try {
         // Waits up to five seconds for reconnect to be called.
         assertTrue(reconnected.await(5, TimeUnit.SECONDS));
      } finally {
         // Shutting down in finally stops the gateway threads even when the wait fails.
         flaps.shutdown();
      }
   }

   @Test
   public void channelDroppedByTheServerIsClosedAndOpensAgain() throws Exception {
      // Port 0 lets the system pick a free port on the loopback address, and the accept timeout
      // keeps a missing connection from hanging the test.
      try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
         server.setSoTimeout(5000);
         final SocketFlapProcessor flaps = new SocketFlapProcessor(new TimedConnection(new PropertiesConnection("127.0.0.1", server.getLocalPort()), 0));
         flaps.connect();
         server.accept().close();
         // Polls up to 100 times at 50 ms, about five seconds in all, for the flow to notice that
         // the server closed the socket.
         for (int i = 0; i < 100 && flaps.flow.isOpen(); i++) {
            Thread.sleep(50);
         }
         assertFalse(flaps.flow.isOpen());
         // Opening the same flow again must reach the server, which the second accept proves
         // within its timeout.
         flaps.flow.open();
         server.accept().close();
         flaps.close();
      }
   }

   /**
    * Serialises a SNAC packet with the given request id, passing 0 as the third argument, to use
    * as the body of a FLAP frame.
    */
   private static byte[] snacBytes(final int family, final int subtype, final long reqid, final byte[] data) throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      new SnacPacket(family, subtype, 0, reqid, com.zalrelix.eim.service.oscar.protocol.ByteBlock.wrap(data)).writeTo(out);
      return out.toByteArray();
   }

   /** Reads one flap from bytes, as the client's decoder would. */
   private static final class IncomingFlapReader {
      private final IncomingFlap flap;

      /**
       * Reads the FLAP header and then the body from one stream, so the bytes must start at a
       * frame boundary.
       */
      IncomingFlapReader(final byte[] bytes) throws IOException {
         final java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(bytes);
         flap = IncomingFlap.read(FlapHeader.read(in), in);
      }

      com.zalrelix.eim.service.oscar.protocol.ByteBlock data() {
         return flap.getData();
      }
   }
}
