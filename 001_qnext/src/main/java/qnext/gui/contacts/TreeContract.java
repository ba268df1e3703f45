package qnext.gui.contacts;

/**
 * What a model of the contact tree does while the tree holds its lock: on lock it holds back its
 * tree events, on unlock it fires the events held back.
 */
public interface TreeContract
{
  /**
   * The tree took the lock; lock is the lock's attachment.
   */
  public void onLock(Object lock);

  /**
   * The lock was released; stolen when another view took it.
   */
  public void onUnlock(boolean stolen);
}
