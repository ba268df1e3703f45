/*
 * Tracks the PeerThread objects owned by one ClientServer and mirrors each as a node under the
 * owner's threads node in the application's tree model. addThread builds a thread, records it,
 * inserts its node and starts it. attachThread adopts an existing thread without starting it, and
 * removeThread drops it from both the list and the tree. Every tree model change is made while
 * holding the model's monitor.
 */
package qnext.client.server;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.user.HostPort;

public class PeerThreadList
{
    private ClientServer owner;
    /**
     * Synchronized list: single calls are atomic, and toArray gives a snapshot that is safe to
     * walk while other threads change the list.
     */
    private List threads = Collections.synchronizedList(new ArrayList());

    public PeerThreadList(ClientServer owner)
    {
        this.owner = owner;
    }

    public int size()
    {
        return threads.size();
    }

    /**
     * Works on a snapshot, so threads added during the call are not started. Every ThreadStarter
     * is built before any is started.
     */
    public void runAll()
    {
        Object[] aThreads = threads.toArray();
        ThreadStarter[] threadStarter = new ThreadStarter[aThreads.length];
        for (int i = 0; i < aThreads.length; i++)
        {
            threadStarter[i] = new ThreadStarter((PeerThread) aThreads[i]);
        }

        for (int j = 0; j < aThreads.length; j++)
        {
            threadStarter[j].start();
        }
    }

    public ClientContext getApp()
    {
        return owner.getApp();

    }

    public ClientServer getOwner()
    {
        return owner;
    }

    public Object[] getThreads()
    {
        return threads.toArray();
    }

    public boolean addThread(
        Socket aSocket,
        boolean aOpen,
        int anIdleTimeoutMillis,
        boolean aReconnectable,
        int aReconnectTimeoutMillis,
        HostPort anAddress)
    {
        final PeerThread aThread =
            new PeerThread(
                this,
                aSocket,
                aOpen,
                anIdleTimeoutMillis,
                aReconnectable,
                aReconnectTimeoutMillis,
                anAddress);
        threads.add(aThread);
        synchronized (getApp().getModel())
        {
            // The insert index is the list size minus one, so the node lands at the same position
            // as the thread just appended, e.g. the third thread goes to index 2.
            getApp().getModel().insertNodeInto(
                aThread.getTreeNode(),
                owner.getThreadsNode(),
                threads.size() - 1);
        }
        // The thread is started only after it is in both the list and the tree.
        aThread.start();
        return true;
    }

    public void attachThread(final PeerThread aThread)
    {
        // Re-points the thread to this list as its owner; unlike addThread, the thread is not
        // started here.
        aThread.setOwner(this);
        threads.add(aThread);
        synchronized (getApp().getModel())
        {
            getApp().getModel().insertNodeInto(
                aThread.getTreeNode(),
                owner.getThreadsNode(),
                threads.size() - 1);
        }
    }

    public boolean removeThread(final PeerThread aThread)
    {
        boolean aRemoved = threads.remove(aThread);
        synchronized (getApp().getModel())
        {
            // The tree node is removed even when the list did not contain the thread, while the
            // return value reports only the list removal.
            getApp().getModel().removeNodeFromParent(aThread.getTreeNode());
        }
        return aRemoved;
    }
}
