/*
 * Keeps an ordered list of child records (DUID, TUID, version) for a node and keeps them in step
 * with the data tree's parent relation. The inner ChildList owns a Vector of DataRecord entries
 * plus two soft-referenced lookup maps, DUID to position and DUID to record, which are rebuilt
 * lazily from the Vector whenever they are absent or reclaimed. Every ChildList access locks the
 * NodeCache returned by getDataTree(), so the Vector, both maps and the parent relation change
 * together. Serialization writes the child count and then either three plain columns or, when
 * AppConfig.COMPRESS_CHILD_LIST is set, delta-coded DUIDs and a TUID table; reading must use the
 * same setting as writing. After readFields fills the list, updateParentLinks points each child
 * DUID at this container, and destroy runs once before dropping the sender and the list.
 */
package qnext.external.services.common.data.node;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.io.base.IOExceptionEx;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import qnext.external.services.common.AppConfig;
import qnext.external.services.common.cache.AssetKey;
import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.descriptor.ChildDescriptor;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.interf.ChildOwner;
import qnext.external.services.common.data.send.SendClassHolder;
import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.io.stream.Streamable;
import qnext.external.services.lib.util.base.id.VersionNumber;
import qnext.external.services.lib.util.base.id.VersionNumber.VersionFormat;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;

/**
 *  A node that holds a list of child nodes.
 */
public class NodeContainer extends AbstractNode implements Streamable, ChildOwner, Disposable
{
    // Members

    ///////////////////////////////////////////////////////////////////

    private static final Ref
        NULL_REF_A = null
            ,
        NULL_REF_B = null
            ;

    // 0 = not destroyed, 1 = destruction started
	private int destroyState = 0;

    private static final String CONTAINER_NAME = "NodeContainer";
    /**
     * Class object of SendClassHolder; onSendEvent compares it with the class that declares the
     * incoming listener's class.
     */
    private static final Class SEND_CLASS = (new SendClassHolder()).getClass();
    private transient DataSendListener sender;

    /**
     * Created by the constructor through initChildList and set to null by destroy; almost every
     * method here dereferences it.
     */
    protected ChildList childList;

    public static final int MODE_CHILDREN = 2;

    // Methods

    ///////////////////////////////////////////////////////////////////

    protected void initChildList ()
    {
        // Called from the constructor before any child is added; an override must still assign
        // childList, because the other methods use it without a null check.
        childList = new ChildList();
    }

    ///////////////////////////////////////////////////////////////////
    
    public ChildList getChildList() {
    	return this.childList;
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        // Appends the child list rendering, or the text null once destroy has cleared the list.
        String s = super.toString() + "| ";

        if (null != childList)
        {
            s += childList.toString();
        }
        else
        {
            s += "null";
        }

        return s;
    }

    ///////////////////////////////////////////////////////////////////

    protected AbstractNode getChildAt (int index)
    {
        // The index is a position in the child list; the node itself is resolved by the data tree
        // from that child's DUID.
        Duid d = childList.getDuid(index);
        return getDataTree().duidToNode(d);
    }

    ///////////////////////////////////////////////////////////////////

	public AbstractNode getChildByDuid (Duid duid) throws LoadException {
		// Returns null when the DUID is not a child; otherwise builds a node from the stored
		// record, giving it this container's DUID as parent and the tree's side.
		if (false == childList.containsChild(duid))
			return null;

		DataRecord dp = childList.getChildByDuid(duid);
		Duid parentDuid = this.getDuid();
		return this.getDataTree().createNodeAs(dp, parentDuid, this.getDataTree().getSide());
	}

    ///////////////////////////////////////////////////////////////////

    public NodeContainer (NodeContext context)
    {
        // The child list is created after the superclass constructor returns, so AbstractNode's
        // constructor runs while childList is still null.
        super(context);
        initChildList();
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public Object getPayload()
    {
        return CONTAINER_NAME;
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onSendEvent (DataSendListener listener)
    {
        super.onSendEvent(listener);

        // Keeps the listener only when its class is a nested class declared inside
        // SendClassHolder; for a top-level listener class getDeclaringClass is null and nothing is
        // stored, so only the superclass handling applies.
        if (listener.getClass().getDeclaringClass() == SEND_CLASS)
        {
            sender = listener;
        }
    }

    /////////////////////////////////////////////////////////////////

    protected DataSendListener getSender ()
    {
        return sender;
    }

    /////////////////////////////////////////////////////////////////

    public ChildDescriptor[] getChildDescriptors ()
    {
        return null;
    }

    /////////////////////////////////////////////////////

    public void setChildDescriptors (ChildDescriptor[] descriptors)
    {
        // A null array records error code 2 and adds nothing; otherwise each descriptor's record
        // is appended at the end (index -1), and one whose DUID is already present is left out by
        // addChild.
        if (null == descriptors)
        {
            setError(2);
            return;
        }

        for (ChildDescriptor d: descriptors)
        {
            DataRecord tdp = d.createRecord();
            childList.addChild(tdp, -1);
        }
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onFinish()
    {
        super.onFinish();

        // Both steps use the sender captured in onSendEvent, and setResultListener dereferences
        // it, so a SendClassHolder listener must have arrived through onSendEvent before this
        // runs.
        beginExtraction(sender);

        sender.setResultListener(new AsyncResult(this));
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void destroy()
    {
		// The unsynchronized read skips the lock once destruction has started; the second check
		// inside the lock lets exactly one caller move the state from 0 to 1 and go on, and every
		// later call returns without doing anything.
		if (destroyState == 0) {
			synchronized (this) {
				if (destroyState == 0)
					destroyState = 1;
				else
					return;
			}
		} else if (destroyState == 1)
			return;

        // Teardown order is superclass, then sender, then child list; afterwards childList is null
        // and the methods that use it without a check, such as getChildAt or writeFields, throw
        // NullPointerException.
        super.destroy();

        // Destroy the sender:

        Disposer.dispose(sender);
        sender = null;

        // Destroy the child TPD list:

        childList.destroy();
        childList = null;
    }

    ///////////////////////////////////////////////////////////////////

    //  Streamable methods

    ///////////////////////////////////////////////////////////////////

    @Override
    protected void writeFields (java.io.DataOutputStream stream)
        throws java.io.IOException
    {
        // The child list follows the superclass fields, so readFields must read them in the same
        // order.
        super.writeFields(stream);

        // Write the child list:

        childList.write(stream);
    }

    ////////////////////////////////////////////////////////////////////////

    @Override
    protected void readFields (DataReader reader)
        throws java.io.IOException
    {
        // Superclass fields come first, matching writeFields; parent links are refreshed only
        // after the whole list has been read.
        super.readFields(reader);

        // Read the child list:

        childList.read(reader);

        // Link the children:

        childList.updateParentLinks(this);
    }

    ////////////////////////////////////////////////////////////////

    @Override
    public final AssetKey[] getCacheDependencies()
    {
        // Keys come back only for zero or one child: 0 children give an empty array, 1 child gives
        // an array holding that child's DUID, and two or more give null.
        int count = childList.getCount();

        AssetKey[] keys;
        if (1 >= count)
        {
            keys = new AssetKey[count];
            for (int i = 0; i < count; i++) keys[i] = childList.getDuid(i);
        }
        else
        {
            keys = null;
        }
        return keys;
    }

    ////////////////////////////////////////////////////////////////////////

    //  Supporting classes:

    ////////////////////////////////////////////////////////////////////////

	public class ChildList implements Streamable, Disposable, Serializable {

        public void removeChild (int index)
        {
            // All list, map and parent-relation changes happen under the NodeCache lock, the same
            // monitor every ChildList read takes.
            NodeCache cache = getDataTree();

			synchronized (cache)
			{
                // Unlink the child node:

                DuidParentRelation parentRef = cache.getDuidParentNodeRelation();
                // Removing by position shifts every later child down one, which is why the index
                // map is dropped below instead of patched.
                DataRecord c = (DataRecord)children.remove(index);
                // The removed child's DUID is given this container's DUID in the parent relation.
                parentRef.setParent(c.getDuid(), NodeContainer.this.getDuid());

                // Maintain the current index cache state:

                indexCache = null;

                // Maintain the current id cache state:

				if (null != entryCache)
				{
					// Only an entry map that is still reachable is patched; a reclaimed map is
					// rebuilt from the Vector on its next use and so already lacks the child.
					HashMap entryMap = (HashMap)entryCache.get();
					if (null != entryMap)
					{
                        entryMap.remove(c.getDuid());
                    }
                }
            }
        }

		/**
		 * Takes the record out of the entry map first, then removes that same record from the
		 * Vector by equality; the index map is dropped because positions after it shift.
		 */
		public void detachChild(Duid childDuid) {
			NodeCache cache = getDataTree();
			synchronized (cache) {
				DuidParentRelation parentRef = cache
						.getDuidParentNodeRelation();
				DataRecord c = this.takeChildByDuid(childDuid);
				children.remove(c);
				parentRef.setParent(c.getDuid(), NodeContainer.this.getDuid());

				// Maintain the current index cache state:
				indexCache = null;
			}
		}

        /**
         * Sets the parent entry for every child to this container's DUID before emptying the
         * Vector, then drops both maps, which rebuild empty on next use.
         */
        public void clearChildren ()
        {
            NodeCache cache = getDataTree();

			synchronized (cache)
			{
                DuidParentRelation parentRef = cache.getDuidParentNodeRelation();
                for (int i = 0; i < children.size(); i++)
                {
                    DataRecord ta = (DataRecord)children.get(i);
                    parentRef.setParent(ta.getDuid(), NodeContainer.this.getDuid());
                }

                children.clear();

                indexCache = null;
                entryCache = null;
            }
        }

        ////////////////////////////////////////////////////////////////////////

        public int find (Duid id)
        {
            // Returns the child's position or -1 when absent; for children [a, b, c], find(b) is
            // 1. The lookup may first rebuild the index map.
            synchronized (getDataTree())
            {
                Integer i = (Integer)getIndexMap().get(id);
                return (null == i) ? -1 : i.intValue();
            }
        }

        ////////////////////////////////////////////////////////////////

        public boolean containsChild (Duid id)
        {
            // Answers from the DUID-to-record map, rebuilding it if it was reclaimed.
            synchronized (getDataTree())
            {
                return null != getEntryMap().get(id);
            }
        }

        ////////////////////////////////////////////////////////////////////////

		public void addChild(DataRecord newDataRecord, int index) {
			// A null record throws at once, before any lock is taken.
			if (null == newDataRecord)
				throw new NullPointerException("child tdp");

			NodeCache cache = getDataTree();

			synchronized (cache) {
				if (newDataRecord instanceof AbstractNode) {
					// Store a plain copy of the record, not the node itself.
					newDataRecord = new DataRecord(newDataRecord);
				}

				Duid id = newDataRecord.getDuid();

				// A DUID already in the list never gets a second entry; the else branch below
				// handles that case.
				if (false == containsChild(id)) {
					// Index -1 appends, and a still-held index map gets the new position size()-1,
					// so the fourth child gets 3; any other index inserts and shifts later
					// children.
					if (-1 == index) {
						children.add(newDataRecord);
						if (null != indexCache) {
							HashMap m = (HashMap) indexCache.get();
							if (null != m) {
								m.put(id, new Integer(children.size() - 1));
							}
						}
					} else {
						children.add(index, newDataRecord);

						// The only way to maintain the
						// index cache would be to update
						// all ids at greater indexes.
						// For simplicity, clear it:

						indexCache = null;
					}

					// The entry map is keyed by DUID and does not depend on position, so it is
					// patched in place for both append and insert.
					if (null != entryCache) {
						HashMap m = (HashMap) entryCache.get();
						if (null != m)
							m.put(id, newDataRecord);
					}

					DuidParentRelation parentRef = cache
							.getDuidParentNodeRelation();

					// Search results only link their children when this node is a receiver.
					if (NodeContainer.this.isReceiver()
							|| false == NodeContainer.this.getTuid().equals(SearchResultsNode.SEARCH_TUID)) {
						parentRef.update(id, NodeContainer.this);
					}
				} else {
					// Cannot change the type of a child duid
					Tuid youWantReplaceIt = this.getChildByDuid(id).getTuid();
					if (!newDataRecord.getTuid().equals(youWantReplaceIt)) {
						try {
							throw new Exception(
									"Try to change the type of a child");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
        }

        ////////////////////////////////////////////////////////////////////////

        public Duid getDuid (int index)
        {
            synchronized (getDataTree())
            {
                return getChild(index).getDuid();
            }
        }

        ////////////////////////////////////////////////////////////////

        public Tuid getTuid (int index)
        {
            synchronized (getDataTree())
            {
                return getChild(index).getTuid();
            }
        }

        ////////////////////////////////////////////////////////////////

        public DataVersion getVersionAt (int index)
        {
            synchronized (getDataTree())
            {
                return getChild(index).getVersion();
            }
        }

        ////////////////////////////////////////////////////////////////

        public DataRecord getChild (int index)
        {
            synchronized (getDataTree())
            {
                // The index must lie in 0..getCount()-1, or the Vector throws
                // ArrayIndexOutOfBoundsException; getDuid, getTuid and getVersionAt share this
                // rule.
                return (DataRecord)children.get(index);
            }
        }

        ////////////////////////////////////////////////////////////////

        public DataRecord getChildByDuid (Duid id)
        {
            synchronized (getDataTree())
            {
                // Returns null when no child has that DUID.
                return (DataRecord)getEntryMap().get(id);
            }
        }

        ////////////////////////////////////////////////////////////////

		/**
		 * Removes the child from the entry map only.
		 * 
		 * @param duid
		 * @return The child
		 */
		protected DataRecord takeChildByDuid(Duid duid) {
			// Only the entry map loses the entry; the Vector and index map still hold it, so the
			// caller must also remove it from children, as detachChild does. A reclaimed map is
			// rebuilt first and the entry then removed from the new one.
			synchronized (getDataTree()) {
				return (DataRecord) this.getEntryMap().remove(duid);
			}
		}

        ////////////////////////////////////////////////////////////////

        public Tuid getTuidByDuid (Duid dp)
        {
            synchronized (getDataTree())
            {
                // The DUID must belong to a child: for an unknown one getChildByDuid returns null
                // and this call throws NullPointerException.
                return getChildByDuid(dp).getTuid();
            }
        }

        ////////////////////////////////////////////////////////////////

        public void destroy()
        {
            synchronized (getDataTree())
            {
                // Children are handed to Disposer, then all state is nulled; later calls that
                // touch children throw, and write reports this as IllegalStateException.
                Disposer.dispose(new Object[] { children });
                children = null;

                indexCache = null;
                entryCache = null;
            }
        }

        ////////////////////////////////////////////////////////////////

        public int getCount ()
        {
            synchronized (getDataTree())
            {
                return children.size();
            }
        }

		/**
		 * Linear count of children whose TUID equals the argument; 0 when none match or the list
		 * is empty.
		 */
		public int countChildrenOfTuid(Tuid tuid) {
			synchronized (getDataTree()) {
				int count = 0;
				for (Object childDataRecord : children) {
					DataRecord dp = (DataRecord) childDataRecord;
					if (true == dp.getTuid().equals(tuid))
						count++;
				}

				return count;
			}
		}

        ////////////////////////////////////////////////////////////////

        @Override
        public String toString ()
        {
            // Each child is rendered as " [i] tuid duid version", one after another with no
            // separator beyond the leading space.
            String retval;

            synchronized (getDataTree())
            {
                Tuid t;
                Duid d;
                DataVersion v;
                int count;
                int i;
                StringBuffer sb;

                retval = null;

                sb = new StringBuffer();
                count = childList.getCount();

                for (i = 0; i < count; i++)
                {
                    t = getTuid(i);
                    d = getDuid(i);
                    v = getVersionAt(i);

                    sb.append(" [");
                    sb.append(i);
                    sb.append("] ");

                    sb.append(t.toString());
                    sb.append(" ");
                    sb.append(d.toString());
                    sb.append(" ");
                    sb.append(v.toString());
                }

                retval = sb.toString();
            }

            return retval;
        }

        ////////////////////////////////////////////////////////////////

        protected Vector children = new Vector(10, 100);
        /**
         * Soft reference to a DUID-to-Integer-position map; null or cleared means getIndexMap must
         * rebuild it, and it is set to null whenever positions shift.
         */
        private Reference indexCache;
        /**
         * Soft reference to a DUID-to-DataRecord map, rebuilt under the same rule by getEntryMap.
         */
        private Reference entryCache;

        ////////////////////////////////////////////////////////////////

        private HashMap getIndexMap ()
        {
            HashMap indexMap;

            // Returns the cached map when the soft reference still holds it; otherwise a fresh map
            // is registered in indexCache and filled below. Callers hold the NodeCache lock.
            if (null == indexCache)
            {
                indexMap = createIndexMap();
            }
            else
            {
                HashMap m = (HashMap)indexCache.get();
                if (null != m) return m;
                indexMap = createIndexMap();
            }

            // Positions follow Vector order: [a, b, c] gives a to 0, b to 1, c to 2; if two
            // records shared a DUID, the later position would win.
            int index = 0;
            Iterator i = children.iterator();
            while (i.hasNext())
            {
                DataRecord ta = (DataRecord)i.next();
                indexMap.put(ta.getDuid(), new Integer(index));
                index++;
            }

            return indexMap;
        }

        ////////////////////////////////////////////////////////////////

        private HashMap createIndexMap ()
        {
            HashMap indexMap = new HashMap();
            // The soft reference lets the garbage collector reclaim the map under memory pressure;
            // the Vector stays the source of truth.
            indexCache = new SoftReference(indexMap);
            return indexMap;
        }

        ////////////////////////////////////////////////////////////////

        private HashMap getEntryMap ()
        {
            HashMap m;

            // Same lazy pattern as getIndexMap, but mapping each DUID to its record; with
            // duplicate DUIDs the later record wins.
            if (null == entryCache)
            {
                m = createEntryMap();
            }
            else
            {
                HashMap ee = (HashMap)entryCache.get();
                if (null != ee) return ee;
                m = createEntryMap();
            }

            Iterator i = children.iterator();
            while (i.hasNext())
            {
                DataRecord c = (DataRecord)i.next();
                m.put(c.getDuid(), c);
            }

            return m;
        }

        ////////////////////////////////////////////////////////////////

        private HashMap createEntryMap ()
        {
            HashMap entryMap = new HashMap();
            entryCache = new SoftReference(entryMap);
            return entryMap;
        }

        ////////////////////////////////////////////////////////////////

        //  Streamable implementation

        ////////////////////////////////////////////////////////////////

        public void updateParentLinks (NodeContainer parent)
        {
        	// Points every child's DUID at the given parent in the relation; readFields calls this
        	// with the outer node once the list is read.
        	NodeCache cache = getDataTree();

			synchronized (cache)
			{
                if (null != cache)
                {
                    DuidParentRelation parentRef = cache.getDuidParentNodeRelation();

                    Iterator i = children.iterator();
                    while (i.hasNext())
                    {
                        DataRecord dp = (DataRecord)i.next();
                        parentRef.update(dp.getDuid(), parent);
                    }
                }
            }
        }

        ////////////////////////////////////////////////////////////////

        public void unlinkChildren()
        {
			// Clears the parent entry for each child DUID but leaves the list itself unchanged.
			synchronized (getDataTree()) {
				DuidParentRelation parentRef = getDataTree()
						.getDuidParentNodeRelation();
				Iterator i = children.iterator();
				while (i.hasNext()) {
					DataRecord dp = (DataRecord) i.next();
					parentRef.clearParent(dp.getDuid());
				}
			}
        }

        ////////////////////////////////////////////////////////////////

        public void write (java.io.DataOutputStream stream)
            throws java.io.IOException
        {
            // Layout is a short count, then either the compressed form or three columns in list
            // order: all DUIDs, all TUIDs, all versions; read expects exactly this column order.
            if (children == null) throw new IllegalStateException("ChildList already destroyed " + this);

            // writeShort keeps only the low 16 bits of the size.
            stream.writeShort(children.size());

            if (AppConfig.COMPRESS_CHILD_LIST)
            {
                writeCompressed(stream);
            }
            else
            {
                for (Iterator i = children.iterator(); i.hasNext(); )
                {
                    DataRecord dp = (DataRecord)i.next();
                    dp.getDuid().write(stream);
                }

                for (Iterator i = children.iterator(); i.hasNext(); )
                {
                    DataRecord dp = (DataRecord)i.next();
                    dp.getTuid().write(stream);
                }

                for (Iterator i = children.iterator(); i.hasNext(); )
                {
                    DataRecord dp = (DataRecord)i.next();
                    dp.getVersion().write(stream);
                }
            }
        }

        ////////////////////////////////////////////////////////////////

        public void read (DataReader reader)
            throws java.io.IOException
        {
            // Columns are collected into three lists and only then turned into records, so
            // children is replaced only after all of them parsed; an IOException part way leaves
            // the current children untouched.
            int count = (int)reader.readShort();

            Duid d = null;
            Tuid t = null;
            DataVersion v = null;
            ArrayList tuids = new ArrayList();
            ArrayList duids = new ArrayList();
            ArrayList versions = new ArrayList();

            if (AppConfig.COMPRESS_CHILD_LIST)
            {
                readCompressed(reader, tuids, duids, versions, count);
            }
            else
            {
                for (int i = 0; i < count; i++)
                {
                    d = Duid.fromStream(reader);
                    duids.add(d);
                }

                for (int i = 0; i < count; i++)
                {
                    t = Tuid.readFrom(reader);
                    tuids.add(t);
                }

                for (int i = 0; i < count; i++)
                {
                    v = DataVersion.readFrom(reader);
                    versions.add(v);
                }
            }

            // Both maps are dropped at the end because every position and record changed; parent
            // links are left to readFields.
            children.clear();

            for (int i = 0; i < duids.size(); i++)
            {
                d = (Duid)duids.get(i);
                t = (Tuid)tuids.get(i);
                v = (DataVersion)versions.get(i);
                DataRecord dp = new DataRecord(t, d, v);
                children.add(dp);
            }

            indexCache = null;
            entryCache = null;
        }

        ////////////////////////////////////////////////////////////////

        private void writeCompressed (java.io.DataOutputStream stream)
            throws java.io.IOException
        {
            // Compressed layout is the DUID block from writeDuidDeltas, then the TUID table,
            // per-child TUID indices and versions from writeTuidTable; readCompressed reads in the
            // same order.
            writeDuidDeltas(stream);
            writeTuidTable(stream);
        }

        ////////////////////////////////////////////////////////////////

        private void writeDuidDeltas (java.io.DataOutputStream stream)
            throws java.io.IOException
        {
            Duid lastDuid = null;
            long midDelta = 0;
            // Starting min above max means that with fewer than two children the range stays
            // inverted, which the width test below relies on.
            long maxDelta = Long.MIN_VALUE;
            long minDelta = Long.MAX_VALUE;
            long delta;

            // With two or more children, a first pass finds the smallest and largest gap between
            // consecutive DUIDs and rejects any null record, DUID or TUID.
            if (1 < children.size())
            {
                Iterator i = children.iterator();

                while (i.hasNext())
                {
                    DataRecord dp = (DataRecord)i.next();
                    if (null == dp) throw new IllegalStateException("TPD in child list is null");

                    Duid d = dp.getDuid();
                    if (null == d) throw new IllegalStateException("DUID in child list is null");

                    Tuid t = dp.getTuid();
                    if (null == t) throw new IllegalStateException("TUID in child list is null");

                    if (null != lastDuid)
                    {
                        delta = d.longValue() - lastDuid.longValue();

                        if (delta < minDelta)
                            minDelta = delta;

                        if (maxDelta < delta)
                            maxDelta = delta;
                    }

                    lastDuid = d;
                }

                lastDuid = null;

                // The midpoint of the gap range is written once and every later gap is stored
                // minus it, centering the values on zero: DUIDs 100, 103, 110 give gaps 3 and 7,
                // midDelta 5 and a shifted range of -2..2.
                midDelta = minDelta + (maxDelta - minDelta) / 2;
                VersionNumber.writeLong(stream, midDelta, true, null);

                minDelta -= midDelta;
                maxDelta -= midDelta;
            }

            VersionFormat format = null;

            // Chooses the smallest signed width holding the shifted range: 8 bits, else 16 bits,
            // else no fixed format. With zero or one child minDelta is still Long.MAX_VALUE and
            // maxDelta Long.MIN_VALUE, so the 8-bit test passes and no midDelta has been written.
            if (Byte.MIN_VALUE <= minDelta && maxDelta <= Byte.MAX_VALUE)
            {
                format = new VersionFormat(8);
            }
            else if (Short.MIN_VALUE <= minDelta && maxDelta <= Short.MAX_VALUE)
            {
                format = new VersionFormat(16);
            }
            else if (Integer.MIN_VALUE <= minDelta && maxDelta <= Integer.MAX_VALUE)
            {
                format = null;
            }

            // The width byte is the format's bit count, or 0xFF when the gaps are written by
            // writeLong with the true flag and no format.
            if (null != format)
            {
                stream.writeByte(format.getBits());
            }
            else
            {
                stream.writeByte(0xFF);
            }

            Iterator i = children.iterator();

            while (i.hasNext())
            {
                DataRecord dp = (DataRecord)i.next();
                Duid d = dp.getDuid();

                // The first DUID is written whole and each later one as its gap minus midDelta:
                // for 100, 103, 110 the stream holds 100, then -2, then 2.
                if (null == lastDuid)
                {
                    d.write(stream);
                }
                else
                {
                    delta = d.longValue() - lastDuid.longValue() - midDelta;
                    
                    if (null == format)
                    {
                        VersionNumber.writeLong(stream, delta, true, null);
                    }
                    else
                    {
                        VersionNumber.writeLong(stream, delta, false, format);
                    }
                }

                lastDuid = d;
            }
        }

        ////////////////////////////////////////////////////////////////

        private void writeTuidTable (java.io.DataOutputStream stream)
            throws java.io.IOException
        {
            Tuid t;

            LinkedList tuids = new LinkedList(); // Contains: class Tuid in list order.

            Iterator i = children.iterator();
            while (i.hasNext())
            {
                DataRecord dp = (DataRecord)i.next();
                t = dp.getTuid();
                // Distinct TUIDs in first-seen order: children typed A, B, A give the table [A,
                // B].
                if (!tuids.contains(t)) tuids.add(t);
            }

            stream.writeByte(tuids.size());  // The Tuid table count.
            i = tuids.iterator();

            while (i.hasNext())
            {
                t = (Tuid)i.next();
                t.write(stream);
            }

            i = children.iterator();
            while (i.hasNext())
            {
                DataRecord dp = (DataRecord)i.next();
                t = dp.getTuid();
                // Each child's TUID is written as its one-byte table position: for A, B, A the
                // bytes 0, 1, 0.
                stream.writeByte(tuids.indexOf(t));
            }

            // Versions follow, one per child in list order.
            i = children.iterator();
            while (i.hasNext())
            {
                DataRecord dp = (DataRecord)i.next();
                DataVersion v = dp.getVersion();
                v.write(stream);
            }
        }

        ////////////////////////////////////////////////////////////////

        private void readCompressed (
              DataReader reader
            , Collection tuids
            , Collection duids
            , Collection versions
            , int childCount
            )
            throws java.io.IOException
        {
            long midDelta = 0;

            // midDelta is in the stream only for two or more children, matching writeDuidDeltas.
            if (1 < childCount) midDelta = VersionNumber.readLong(reader, true, null);

            VersionFormat format = null;

            // A byte of 0xFF (read as -1) means no fixed width format.
            byte bits = reader.readByte();
            // Any other value is the bit width the writer chose, 8 or 16, used for every gap after
            // the first DUID.
            if (-1 != bits) format = new VersionFormat(bits);

            Duid d = null;
            Tuid t = null;
            Duid nextDuid = null;
            DataVersion v = null;

            for (int i = 0; i < childCount; i++)
            {
                if (0 == i)
                {
                    d = Duid.fromStream(reader);
                }
                else
                {
                    long delta;

                    if (null == format)
                        delta = VersionNumber.readLong(reader, true, null);
                    else
                        delta = VersionNumber.readLong(reader, false, format);

                    // Each DUID is rebuilt from the previous one plus the stored gap plus
                    // midDelta: 100 + (-2) + 5 = 103, then 103 + 2 + 5 = 110.
                    d = new Duid(nextDuid.longValue() + delta + midDelta);
                }
                
                duids.add(d);
                
                nextDuid = d;
                if (debugLoad) DebugLog.log("Read child DUID " + d);
            }

            LinkedList tuidTable = new LinkedList();
            // The table size and each child's index are single bytes, as writeTuidTable writes
            // them.
            int tableCount = (int)reader.readByte();

            for (int i = 0; i < tableCount; i++)
            {
                try
                {
                    t = Tuid.readFrom(reader);
                }
                catch (IOException ex)
                {
                    // A TUID read failure is rethrown with this container's text and class for
                    // context.
                    throw new IOExceptionEx(
                        "Cannot find child TUID of parent node: " + NodeContainer.this +
                        " [" + DbgEx.toString(NodeContainer.this.getClass(), -1) + ']'
                        , ex);
                }
                tuidTable.add(t);
                if (debugLoad) DebugLog.log("Read child TUID " + t);
            }

            for (int i = 0; i < childCount; i++)
            {
                int index = (int)reader.readByte();
                // The byte is a position in tuidTable; TUIDs are added to the output in child
                // order, lining up with the DUID list.
                t = (Tuid)tuidTable.get(index);
                tuids.add(t);
            }

            for (int i = 0; i < childCount; i++)
            {
                v = DataVersion.readFrom(reader);
                versions.add(v);
            }
        }

        ////////////////////////////////////////////////////////////////
    }

}
