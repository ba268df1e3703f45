/*
 * Holds the active PeerHandler objects and a PeerTreeModel that the constructor binds to this
 * registry. It provides bulk pause, termination and lookup by id, and builds the tree's groups
 * from fixed entries plus the session's zones. Iterations that read the live list hold the list's
 * own lock, and terminateAll iterates over a snapshot instead.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.user.Zone;
import qnext.client.user.AccountZoneList;

/**
 * The registry of active peer threads.
 */
public final class PeerThreadRegistry {
  /**
   * Synchronized list shared by every method; compound scans lock on it explicitly.
   */
  private final List threads = Collections.synchronizedList(new ArrayList());
  private ClientContext app;
  private PeerTreeModel treeModel;

  public PeerThreadRegistry(ClientContext aApp) {
    this.app = aApp;
    this.treeModel = new PeerTreeModel(this);
  }

  public ClientContext getApp() {
    return app;
  }

  public PeerTreeModel getTreeModel() {
    return treeModel;
  }

  /**
   * Holds the list lock across the loop so no add or remove interleaves with the pause update.
   */
  public synchronized void setAllPaused(boolean aPaused) {
    synchronized (threads) {
      for (int i = 0; i < threads.size(); i++) {
        PeerHandler peerHandler = (PeerHandler) threads.get(i);
        peerHandler.setPaused(aPaused);
      }
    }
  }

  /**
   * The snapshot keeps the loop stable if terminate takes the handler out of the live list.
   */
  public void terminateAll() {
    // Work on a snapshot of the list.
    Object[] aThreads = threads.toArray();
    for (int i = 0; i < aThreads.length; i++) {
      PeerHandler peerHandler = (PeerHandler) aThreads[i];
      peerHandler.terminate();
    }
  }

  public int count() {
    return threads.size();
  }

  /**
   * Returns the first handler with the given id, or null when none matches.
   */
  public PeerHandler findById(int id) {
    synchronized (threads) {
      for (int i = 0; i < threads.size(); i++) {
        PeerHandler peerHandler = (PeerHandler) threads.get(i);
        if (peerHandler.getId() == id) {
          return peerHandler;
        }
      }
    }
    return null;
  }

  /**
   * Fixed groups get ids 0, 1 and 2, then each zone is added under its own id; existing groups are
   * not cleared first.
   */
  public synchronized void rebuildTree() {
    // Build tree based on user's zones.
    // First group limbo, known unknown
    treeModel.addGroup("Limbo", 0);
    treeModel.addGroup("Known Peers", 1);
    treeModel.addGroup("Unknown Peers", 2);

    // Now zones from user's tree.
    AccountZoneList aZones = getApp().getSession().getTree().getZones();
    for (int i = 0; i < aZones.size(); i++) {
      Zone aZone = aZones.get(i);
      treeModel.addGroup(aZone.getName(), aZone.getId());
    }
  }

  /**
   * Returns the handler's start result, or false when construction or start throws; the handler is
   * already in the list by the time start runs.
   */
  public synchronized boolean addThread(
    int aSocketHandlerId,
    boolean aPaused) {
    try {
      PeerHandler aThread = new PeerHandler(this, aSocketHandlerId, aPaused);
      threads.add(aThread);
      return aThread.start();
    } catch (Exception anExc) {
      return false;
    }
  }

  /**
   * Always terminates the head of the list, so the loop ends only once terminate takes each
   * handler out of the list, for example through removeThread.
   */
  public synchronized void clearAll() {
    while (threads.size() > 0) {
      PeerHandler aThread = (PeerHandler) threads.get(0);
      aThread.terminate();
    }
  }

  /**
   * Not synchronized on the registry; it relies only on the list's own lock.
   */
  public boolean removeThread(PeerHandler aPeerHandler) {
    return threads.remove(aPeerHandler);
  }
}
