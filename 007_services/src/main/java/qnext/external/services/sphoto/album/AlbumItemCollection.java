/*
 * Groups album items into one LinkedList per TUID, held in a TreeMap so the per-type lists come
 * out in key order. Item-level calls pick the list from the item's own getTuid, creating it on
 * demand, and the static helpers index or describe any collection of AlbumItems. The class does no
 * locking itself; Album wraps most of its calls in a lock on the instance.
 */
package qnext.external.services.sphoto.album;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import qnext.external.services.common.data.Tuid;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;

public final class AlbumItemCollection implements Disposable
{
    /**
     * Keys must be mutually comparable Tuids, since TreeMap orders and finds them by comparison.
     */
    private Map itemsByTuid=new TreeMap(); // TUID->List

    public static HashMap indexByDuid( final Collection aList )
    {
        final int size = aList.size();
        // Sized to the input; items sharing a DUID keep only the last one put.
        final HashMap tmp = new HashMap( size );
        for( final Iterator it = aList.iterator(); true == it.hasNext(); ) 
        {
            final AlbumItem curr = (AlbumItem)it.next();
            tmp.put( curr.getDuid(), curr );
        }
        return tmp;
    }

    private final String debugName;

    public AlbumItemCollection( final String aName )
    {
        debugName = "The name is available during debugging only.";
    }
    
    private List createList()
    {
        return new LinkedList();
    }
    
    public void addAllForTuid( final Tuid forTuid, final Collection toAdd )
    {
        getOrCreateList( forTuid ).addAll( toAdd );
    }

    public void clearForTuid( final Tuid aTuid )
    {
        // A missing TUID is a no-op; a present one is emptied and its entry dropped, so
        // getAllItems no longer counts that type.
        final Object val = itemsByTuid.get( aTuid );
        if( null != val )
        {
            ((List)val).clear();
            itemsByTuid.remove( aTuid );
        }
    }

    public List getAllItems()
    {
        List result;
        // Counts TUID entries, not items, and an entry may hold an empty list left by a lookup;
        // photos plus an empty sub-album entry make 2, so a new merged list is built.
        final int type = itemsByTuid.size();
        if( 0 == type ) 
            result = createList();
        else
        {
            final Iterator it = itemsByTuid.values().iterator();
            if( 1 == type ) 
                result = (List)it.next();
            else
            {
                result = createList();
                for( ; true == it.hasNext(); ) 
                    result.addAll( (List)it.next() );
            }
        }
        return result;
    }

    protected List listFor( final AlbumItem item )
    {
        return getOrCreateList( item.getTuid() );
    }

    public List getOrCreateList( final Tuid tag )
    {
        List result = null;
        // Every lookup through here, including containsItem and getMapForTuid, leaves an empty
        // list behind for an unseen TUID.
        final Object val = itemsByTuid.get( tag );
        if( null == val ) 
        {
            result = createList();
            itemsByTuid.put( tag,result );
        } 
        else 
            result = (List)val;
        return result;
    }

    public HashMap getMapForTuid( final Tuid forTuid )
    {
        return indexByDuid( getOrCreateList( forTuid ) );
    }

    public void addItem( final AlbumItem item )
    {
        listFor( item ).add( item );
    }

    public void insertItem( final AlbumItem item, final int index )
    {
        // LinkedList.add throws IndexOutOfBoundsException when index is below 0 or above the size
        // of that type's list; index counts only items of the same TUID.
        listFor( item ).add( index, item );
    }

    public boolean containsItem( final AlbumItem item )
    {
        return listFor( item ).contains( item );
    }

    public boolean removeItem( final AlbumItem item )
    {
        // Removes only the first equal occurrence and returns false when there is none.
        return listFor( item ).remove( item );
    }

    public final static String describe( final Collection items )
    {
        String result = "";
        // An empty collection yields an empty string; otherwise entries are joined by ";" with
        // none after the last, e.g. "AlbumItem, tuid=T, name=A;AlbumItem, tuid=T, name=B" for two
        // items of type T.
        if( 0 < items.size() )
        {
            StringBuffer buff = new StringBuffer();
            for( final Iterator it = items.iterator(); true == it.hasNext(); )
            {
                final AlbumItem item = (AlbumItem)it.next();
                buff.append( "AlbumItem" );
                final Tuid curTuid = item.getTuid();
                buff.append( ", tuid=" );
                buff.append( curTuid );
                final String curName = item.getName();
                buff.append( ", name=" );
                buff.append( curName );
                if( true == it.hasNext() )
                    buff.append( ";" );
                else
                    break;
            }
            result = buff.toString();
        }
        return result;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        for( Iterator it = itemsByTuid.keySet().iterator(); true == it.hasNext(); )
        {
            final Tuid aTuid = (Tuid)it.next();
            buff.append( "TUID=" + aTuid + "; " );
            final Collection aList = (Collection)itemsByTuid.get( aTuid );
            final String listDescr = describe( aList );
            buff.append( "Collect=" + listDescr + "; " );
        }
        return buff.toString();
    }
    
    public void destroy()
    {
        // After this the map field is null, so any later call on the collection throws
        // NullPointerException.
        Disposer.dispose( itemsByTuid );
        itemsByTuid = null;
    }        
}
