package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.comm.IPacketIn;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A raw flap: channel, sequence number and data. A received one holds the bytes read; an
 * outgoing one holds the command whose data it carries.
 */
public final class IncomingFlap implements IPacketIn {
   private final int channel;
   private final int seqnum;
   private final ByteBlock data;
   private final FlapPacket command;

   private IncomingFlap(final int channel, final int seqnum, final ByteBlock data, final FlapPacket command) {
      this.channel = channel;
      this.seqnum = seqnum;
      this.data = data;
      this.command = command;
   } // IncomingFlap(int, int, ByteBlock, FlapPacket)

   /**
    * An outgoing flap for command, with its data written by the command.
    */
   public IncomingFlap(final int seqnum, final FlapPacket command) throws IOException {
      this(command.getChannel(), seqnum, writeData(command), command);
   } // IncomingFlap(int, FlapPacket)

   private static ByteBlock writeData(final FlapPacket command) throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      command.writeTo(out);
      return ByteBlock.wrap(out.toByteArray());
   } // writeData(FlapPacket)

   /**
    * Reads the data of the flap whose header was just read.
    */
   public static IncomingFlap read(final FlapHeader header, final InputStream in) throws IOException {
      final byte[] bytes = new byte[header.getDataLength()];
      FlapHeader.readFully(in, bytes);
      return new IncomingFlap(header.getChannel(), header.getSeqnum(), ByteBlock.wrap(bytes), null);
   } // read(FlapHeader, InputStream)

   public int getChannel() {
      return channel;
   } // getChannel()

   public int getSeqnum() {
      return seqnum;
   } // getSeqnum()

   public ByteBlock getData() {
      return data;
   } // getData()

   /** The command of an outgoing flap; null for one received. */
   public FlapPacket getFlapCommand() {
      return command;
   } // getFlapCommand()

   @Override
   public String toString() {
      return "IncomingFlap: channel=" + channel + ", seqnum=" + seqnum + ", length=" + data.getLength() + (null != command ? ", command=" + command : "");
   } // toString()
} // IncomingFlap
