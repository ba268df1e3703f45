/*
 * Pairs a message with the document offsets its history text spans, as recorded by
 * HistoryAppend.append.
 */
package qnext.peernode.message;

public class HistoryObject {

  protected MessageWrapper wrapper = null;
  protected int            start   = 0,
                           end     = 0;

  public HistoryObject( MessageWrapper wrapper, int start, int end ) {
    this.wrapper = wrapper;
    this.start   = start;
    this.end     = end;
  }


}   // end of class HistoryObject
