/*
 * Keeps HTTP connections waiting to be claimed by a later lookup that gives an identification and
 * an integer key, each with its own timeout. addChildConnect stores an entry stamped with its
 * creation time. resolveChildConnect scans the entries in insertion order and drops any whose
 * timeout has run out. It then hands back, and removes, the first live entry whose key matches and
 * whose connection identification matches ignoring case. Both public methods are synchronized on
 * the pool, so the list is only read or changed while holding that lock.
 */
package qnext.client.server;

import java.util.ArrayList;

import qnext.client.http.HttpClient;

public class ChildConnectPool
{

        private ClientContext app = null;
        /**
         * Raw list of PendingChild entries in the order they were added; duplicates are allowed,
         * and the earliest matching entry wins.
         */
        private ArrayList pendingConnections = new ArrayList();

        /**
         * One waiting connection with its key and an expiry measured from createdAt.
         */
        private class PendingChild
        {
                private HttpClient connection = null;
                private int key = 0;
                private int timeoutMillis = 0;
                private long createdAt = 0;

                public PendingChild(
                        HttpClient connection,
                        int key,
                        int timeoutMillis)
                {
                        this.connection = connection;
                        this.key = key;
                        this.timeoutMillis = timeoutMillis;
                        // Creation time in milliseconds; resolveChildConnect subtracts it from the
                        // current time to decide expiry.
                        createdAt = System.currentTimeMillis();
                }

        }

        public ChildConnectPool(ClientContext app)
        {
                this.app = app;
        }

        /**
         * Always returns true, because ArrayList.add does; the connection is only dereferenced
         * here when http logging is on.
         */
        public synchronized boolean addChildConnect(
                HttpClient connection,
                int key,
                int timeoutMillis)
        {
                if (app.isLogEnabled("http"))
                {
                        System.out.println("Adding http child connect: " + connection.getConnectionInfo().getIdentification() + " - " + key);
                        System.out.println("Timeout set to: " + timeoutMillis);
                }
                return pendingConnections.add(new PendingChild(connection, key, timeoutMillis));
        }

        public synchronized HttpClient resolveChildConnect(String identification, int key)
        {
                for (int i = 0; i < pendingConnections.size(); i++)
                {
                        PendingChild pc = (PendingChild) pendingConnections.get(i);
                        try
                        {
                                long now = System.currentTimeMillis();
                                long timeElapsed = now - pc.createdAt;
                                // An entry expires once elapsed time reaches its timeout, e.g.
                                // created at 1000 with timeout 500 and checked at 1500 gives 500
                                // >= 500, so it is dropped; a timeout of 0 expires on the first
                                // lookup.
                                if (timeElapsed >= pc.timeoutMillis)
                                {
                                        if (app.isLogEnabled("http"))
                                        {
                                                try
                                                {
                                                        System.out.println("Removing expired http child connect for ID: " + pc.connection.getConnectionInfo().getIdentification());
                                                        System.out.println("start = " + pc.createdAt + "   end = " + now);
                                                        System.out.println("Time elapsed since creation of child connect: " + timeElapsed);
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                        }
                                        // Drop the expired entry and search again from the start
                                        pendingConnections.remove(pc);
                                        // Restarting the scan avoids index shifting after the
                                        // removal, which would otherwise skip the next entry; each
                                        // expired entry met before a match adds one level of
                                        // recursion, while expired entries after a match stay
                                        // until a later lookup.
                                        return resolveChildConnect(identification, key);
                                }
                                else if (
                                        pc.key == key
                                                && pc
                                                        .connection
                                                        .getConnectionInfo()
                                                        .getIdentification()
                                                        .equalsIgnoreCase(identification))
                                {
                                        if (app.isLogEnabled("http"))
                                        {
                                                System.out.println("Child connect resolved and removed: " + pc.connection.getConnectionInfo().getIdentification() + " - " + pc.key);
                                        }
                                        // Removing before returning means a given entry is handed
                                        // out at most once.
                                        pendingConnections.remove(pc);
                                        return pc.connection;
                                }
                        }
                        catch (Exception ex)
                        {
                                // Any exception while checking an entry is printed, the entry
                                // stays in the list, and the scan moves on to the next one.
                                ex.printStackTrace();
                        }
                }

                if (app.isLogEnabled("http"))
                {
                        System.out.println("Child connect unresolved: " + identification + " : " + key);
                }

                // Null means no live entry matched both key and identification.
                return null;
        }

}
