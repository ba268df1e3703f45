/*
 * Callback that Explorer fires when the desk content it was installed with is replaced.
 */
package qnext.client.explorer;

public interface CollectionListener
{
   void collectionRemoved();

}
