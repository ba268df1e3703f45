package com.zalrelix.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies System.out or System.err into a file. One instance per stream: asking again for the
 * same stream returns the one already set up.
 */
public final class SystemOutput extends OutputStream {

   private static SystemOutput outInstance = null;
   private static SystemOutput errInstance = null;

   private final OutputStream file;
   private final PrintStream console;

   private SystemOutput(OutputStream file, PrintStream console) {
      this.file = file;
      this.console = console;
   }

   /**
    * @param file the file written to
    * @param append keep what the file holds
    * @param echo also write to the console as before
    * @param error true for System.err, false for System.out
    */
   public static synchronized SystemOutput getInstance(File file, boolean append, boolean echo, boolean error) {
      SystemOutput current = error ? errInstance : outInstance;
      if (current != null) {
         return current;
      }
      PrintStream original = error ? System.err : System.out;
      OutputStream out;
      try {
         out = new FileOutputStream(file,append);
      } catch (IOException exc) {
         return null;
      }
      current = new SystemOutput(out,echo ? original : null);
      PrintStream stream = new PrintStream(current,true);
      if (error) {
         errInstance = current;
         System.setErr(stream);
      } else {
         outInstance = current;
         System.setOut(stream);
      }
      return current;
   }

   @Override
   public synchronized void write(int b) throws IOException {
      file.write(b);
      if (console != null) {
         console.write(b);
      }
   }

   @Override
   public synchronized void write(byte[] b, int off, int len) throws IOException {
      file.write(b,off,len);
      if (console != null) {
         console.write(b,off,len);
      }
   }

   @Override
   public synchronized void flush() throws IOException {
      file.flush();
      if (console != null) {
         console.flush();
      }
   }

}
