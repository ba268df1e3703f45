/*
 * Removes stored node trees and moves node records into a parent entry. It works against an
 * AssetStore and uses the extra NodeStore operations when the store provides them. removeNode
 * loads a record's node and recurses through the children of container nodes. It removes each
 * child's asset before the parent's own. Store and load errors are logged rather than thrown.
 */
package qnext.external.services.common.cache;

import java.io.IOException;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeFactory;
import qnext.external.services.common.data.node.NodeRole;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.storage.exceptions.StorageException;

public class AssetNodeSync 
{
  protected AssetStore store;
  /**
   * The Class object of NodeContainer, taken from a throwaway instance built with an all-null
   * context; removeChildren checks child type ids against it.
   */
  private final static Class nodeClass = ( new NodeContainer( new NodeContext( null, null, null, null ) ) ).getClass();

  public AssetNodeSync( AssetStore aStore )
  {
    store = aStore;
  }

  public final void storeAndRemove(DataRecord aRecord, AssetKey parentKey )
  {
    // Does nothing when the store lacks the NodeStore operations.
    if ( !( store instanceof NodeStore ) )
      return;

    NodeStore ns = ( NodeStore )store;
    try
    {
      // The record is first written under the parent key and only then removed as a separate
      // asset; if storing throws, the removal is skipped.
      ns.storeNodeIn( parentKey, aRecord.getDuid() );
      ns.removeAsset( aRecord.getDuid() );
    }
    catch ( IOException exc )
    {
      DebugLog.logException( exc );
    }
    catch( StorageException exc )
    {
      DebugLog.logException( exc );
    }
  }

  public final void removeNode(DataRecord aRecord)
  {
    Duid nodeKey = aRecord.getDuid();
    // When the asset is missing, nothing is loaded and nothing is removed.
    if ( true == store.hasAsset( nodeKey ) )
    {
      // A null key makes pushNode load through loadAsset rather than sending an event.
      AbstractNode node = pushNode( aRecord, null );
      if ( ( null != node ) && 
           ( node instanceof NodeContainer ) )
      {
        // Children are removed before the parent's own asset, while the loaded node still lists
        // them; container children recurse back into removeNode.
        removeChildren( ( NodeContainer )node );
      }
      store.removeAsset( nodeKey );
    }
  }

  // Creates a node for the record and loads it from the store; returns the node.
  public final AbstractNode pushNode(DataRecord aRecord, AssetKey key)
  {
    Duid nodeKey = aRecord.getDuid();
    Tuid type = aRecord.getTuid();
    // The node is built from the record's Tuid, with a context that holds only its Duid and
    // NodeRole.NOT_NODE.
    AbstractNode node = NodeFactory.createNodeAs( type, new NodeContext( nodeKey, NodeRole.NOT_NODE, null, null ) );
    try
    {
      // The event path is taken only when a key is given and the store is a NodeStore; otherwise
      // the node is loaded from the store.
      if ( ( null != key ) && ( store instanceof NodeStore ) )
      {
        NodeStore nStore = ( NodeStore )store;
        nStore.sendEvent( key, node );
      }
      else
      {
        store.loadAsset( node );
      }
    }
    catch( Exception exc ) 
    {
      DebugLog.logExceptionAt( exc, DebugLog.LogLevel.ERROR );
    }
    // The node is returned even if loading failed, so a caller may get a node that was never
    // filled.
    return( node );
  }

  public void removeChildren( NodeContainer parent)
  {
    NodeContainer.ChildList lst = parent.getChildList();
    int cnt = lst.getCount();
    DataRecord rec ;
    AssetKey childKey;
    for ( int idx = 0 ; idx < cnt ; idx++ )
    {
      rec = lst.getChild( idx );
      // A child whose type maps to the container class goes through removeNode to clear its own
      // subtree; any other child is removed by key.
      if ( true == NodeFactory.isClassFor( nodeClass , rec.getTuid() ) )
        removeNode( rec );
      else
      {
        childKey = rec.getDuid() ;
        removeByKey( childKey );
      }
    }
  }

  public void removeByKey( AssetKey key )
  {
    // Skips the removal when the store has no such asset.
    if ( true == store.hasAsset( key ) )
    {
      store.removeAsset( key );
    }
  }
}
