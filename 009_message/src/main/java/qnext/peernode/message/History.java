package qnext.peernode.message;

import java.io.Serializable;
import java.util.ArrayList;

public final class History implements Serializable {

  protected ArrayList<MessageWrapper> list = new ArrayList<MessageWrapper>();

  /**
   * Keeps at most 2000 entries by dropping the oldest first. Access goes through this object's
   * lock.
   */
  public synchronized void add( MessageWrapper wrapper ) {

    list.add( wrapper );

    // keep at most 2000 entries
    while ( list.size() > 2000 ) {
      list.remove( 0 );
    }

  }   // end of add()

  public synchronized MessageWrapper get( int i ) { return list.get( i ); }

  public synchronized int size() { return list.size(); }

}   // end of class History
