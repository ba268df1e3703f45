package com.zalrelix.eim.service.oscar.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that writes itself to a stream and knows beforehand how many bytes that takes.
 */
public interface LiveWritable {
   long getWritableLength();

   void write(OutputStream out) throws IOException;
} // LiveWritable
