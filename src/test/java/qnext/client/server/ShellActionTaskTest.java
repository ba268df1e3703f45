/*
 * Two actions each record whether perform and finished ran on the Swing event thread, and the
 * second action throws from perform. The test waits for both finished calls. It then checks that
 * perform0 came first, that perform ran off the event thread while finished ran on it, and that
 * the exception reached finished.
 */
package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ShellActionTaskTest {

   @Test
   public void actionsRunInOrderOffTheEventThreadAndReportOnIt() throws Exception {
      final List events = Collections.synchronizedList(new ArrayList());
      // One count per action, lowered only in finished.
      final CountDownLatch done = new CountDownLatch(2);
      // Kept as a single instance so that assertSame checks finished gets that very exception.
      final IOException failure = new IOException("server gone");
      final Throwable[] reported = new Throwable[2];
      for (int i = 0; i < 2; i++) {
         final int n = i;
         new ActionTask(null,new ActionTask.Action() {
            public void perform(ClientContext context) throws Exception {
               events.add("perform" + n + (SwingUtilities.isEventDispatchThread() ? "-edt" : ""));
               if (n == 1) {
                  throw failure;
               }
            }
            public void finished(ClientContext context, Throwable exc) {
               events.add("finished" + n + (SwingUtilities.isEventDispatchThread() ? "-edt" : ""));
               reported[n] = exc;
               done.countDown();
            }
         }).execute();
      }
      assertTrue(done.await(10,TimeUnit.SECONDS));
      assertTrue(ActionTask.isRegistered());
      assertEquals("perform0",events.get(0));
      // The perform1 event must come after perform0, while finished0 may land before or after it.
      assertTrue(events.indexOf("perform1") > 0);
      assertTrue(events.contains("finished0-edt"));
      assertTrue(events.contains("finished1-edt"));
      assertFalse(events.contains("perform0-edt"));
      assertNull(reported[0]);
      assertSame(failure,reported[1]);
   }

}
