/*
 * Collects node events into a shared list and hands them to an EventBatcher in bursts, using
 * one-shot Swing timers. Each queue or dequeue starts a short tagged timer. When that timer fires,
 * actionPerformed decides whether to arm, re-arm or skip the 8-second flush timer. A flush passes
 * the list to the batcher and then clears it. Adding an event cancels any running flush timer, so
 * a steady stream of events keeps pushing the flush back.
 */
package qnext.client.user;

import com.zalrelix.utility.Toolbox;
import qnext.client.server.ClientContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Timer;

public class EventDispatcher implements ActionListener
{
    protected static final boolean DEBUG_ENABLED = false;

    private static final String ADD_EVENT_TAG = "Event.Add";

    private static final String REMOVE_EVENT_TAG = "Event.Remove";

    private static final int ADD_DELAY_MS = 1 * 1000;

    private static final int REMOVE_DELAY_MS = 300;

    private static final int EVENT_DELAY_MS = 1000;

    private static final int FLUSH_DELAY_MS = 8000;

    private EventBatcher batcher;

    /**
     * Maps each short-lived tag timer to its tag; the entry is removed when that timer fires.
     */
    private Hashtable timerTags = new Hashtable();

    private final List pendingEvents = Collections.synchronizedList( new ArrayList() );

    private Timer flushTimer;

    protected EventDispatcher( ClientContext aContext )
    {
        batcher = new EventBatcher( aContext, pendingEvents );
    }

    private void stopFlushTimer()
    {
        if ( flushTimer != null )
        {
            flushTimer.stop();
            flushTimer = null;
        }
    }

    private void startFlushTimer()
    {
        stopFlushTimer();
        flushTimer = new Timer( FLUSH_DELAY_MS, this );
        flushTimer.setRepeats( false );
        flushTimer.start();

    }

    /**
     * Example: an event queued at 0 s fires its add tag at 1 s, which starts the flush timer and
     * marks the batcher pending; the flush then runs at 9 s unless a new event stops the timer
     * first.
     */
    public void actionPerformed( ActionEvent evt )
    {
        synchronized ( pendingEvents )
        {
            Timer t = (Timer) evt.getSource();

            String tag = (String) timerTags.get( t );
            timerTags.remove( t );

            // The flush timer is never put in timerTags, so its tag is null; testing for it before
            // calling tag.equals avoids dereferencing null.
            if ( t == flushTimer )
            {
                batcher.flush();
                pendingEvents.clear();
                stopFlushTimer();
            }
            else if ( tag.equals( ADD_EVENT_TAG ) || tag.equals( REMOVE_EVENT_TAG ) )
            {
                if ( !batcher.isPending() && pendingEvents.size() > 0 && tag.equals( ADD_EVENT_TAG ) )
                {
                    startFlushTimer();
                    batcher.setPending( true );
                }
                else if ( batcher.isPending() && pendingEvents.size() == 0 )
                {
                    // Removals emptied the list while a flush was pending, so the batcher is
                    // flushed at once instead of waiting for the flush timer.
                    batcher.flush();
                    pendingEvents.clear();
                }
                else if ( batcher.isPending() )
                {
                    startFlushTimer();
                    batcher.markActive();
                }
            }
        }
    }

    private void scheduleTag( int aDelay, String aTag )
    {
        Timer t = new Timer( aDelay, this );
        timerTags.put( t, aTag );
        t.setRepeats( false );
        t.start();
    }

    protected void queueEvent( NodeEvent aEvent )
    {
        if ( ClientContext.isShutdown() )
            return;

        Toolbox.invokeAndWait( new Runnable()
        {
            public void run()
            {
                if ( flushTimer != null )
                    stopFlushTimer();
            }
        } );

        pendingEvents.add( aEvent );

        // both cases schedule the same add tag
        if ( !batcher.isPending() )
            scheduleTag( ADD_DELAY_MS, ADD_EVENT_TAG );
        else
            scheduleTag( ADD_DELAY_MS, ADD_EVENT_TAG );
    }

    protected void dequeueEvent( NodeEvent aEvent )
    {
        pendingEvents.remove( aEvent );
        scheduleTag( REMOVE_DELAY_MS, REMOVE_EVENT_TAG );
    }
}
