/*
 * Decodes FLAP from byte buffers handed in one at a time, and writes outgoing frames to a session.
 * receiveData swaps in a stream over the buffer, runs processNext once, and returns the packet
 * that onPacket recorded. bindSession replaces the output with a stream that turns every write
 * into a raw session packet. That packet is sent with a timed blocking write when the timeout is
 * above zero, and with a plain write otherwise.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.comm.IDecoderPacket;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.common.ByteBuffer;

import java.io.IOException;
import java.io.OutputStream;

public class StreamFlapDecoder
   extends FlapStreamProcessor
   implements IDecoderPacket {

   private final long timeout;

   public StreamFlapDecoder(long timeout) {
      this.timeout = timeout;
   } // StreamFlapDecoder(long)

   public IPacketIn receiveData(final ByteBuffer data) throws IOException {
      // Cleared first, so a buffer that delivers no packet returns null rather than the previous
      // packet.
      lastPacket = null;
      setInput(new InputStreamHolder(data.asInputStream()));
      processNext();
      return lastPacket;
   } // receiveData(ByteBuffer)

   private IncomingFlap lastPacket = null;
   @Override
   protected void onPacket(IncomingFlap result) {
      lastPacket = result;
      dispatch(result);
   } // onPacket(IncomingFlap)

   synchronized void bindSession(final ISessionSimple session) {
      setOutput(
         new OutputStreamHolder(
            new OutputStream() {
               @Override
               public void write(final byte[] data, final int offset, final int len) throws IOException {
                  byte[] copy = data;
                  if (offset > 0 || len != data.length) {
                     copy = new byte[len];
                     System.arraycopy(data, offset, copy, 0, len);
                  }
                  final byte[] d = copy;
                  sendRaw(
                     new IPacketOutRaw() {
                        @Override
                        public byte[] getData() {
                           return d;
                        }
                     }
                  );
               } // write(byte[], int, int)

               @Override
               public void write(final int b) throws IOException {
                  sendRaw(
                     new IPacketOutRaw() {
                        @Override
                        public byte[] getData() {
                           return new byte[]{(byte)b};
                        }
                     }
                  );
               } // write(int)

               private void sendRaw(final IPacketOutRaw outRaw) throws IOException {
                  if(timeout > 0L) {
                     session.writeBlock(
                        outRaw
                        , timeout
                     );
                  }
                  else {
                     session.write(outRaw);
                  }
               } // sendRaw(IPacketOutRaw)

            } // new OutputStream(){}
         ) // new FlapStreamProcessor.OutputStreamHolder(OutputStream)
      );
   } // bindSession(ISessionSimple)
} // StreamFlapDecoder
