/*
 * Base class for data-tree nodes. It tracks each node's role, its one-time initialization and its
 * round trip through an asset cache. On the sender side, beginExtraction and endExtraction bracket
 * Sender updates and lock on the data tree. When the last registered extractor finishes,
 * setInitialized stores the node in the cache (unless it came from there), runs onInitialize and
 * notifies the tree. loadFromCache, deserialize and readFields fill a node only before
 * initialization, while serialize and write need it afterwards. Cached bytes are a 4-byte CRC32
 * prefix followed by the DataRecord fields and the error code.
 */
package qnext.external.services.common.data.node;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.CRC32;

import qnext.external.services.common.AppConfig;
import qnext.external.services.common.cache.AssetKey;
import qnext.external.services.common.cache.AssetStore;
import qnext.external.services.common.cache.Cacheable;
import qnext.external.services.common.cache.NodeStore;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.common.data.send.packet.DataSendTarget;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.measure.NativeCpuMeasure;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.io.errors.SerializationException;
import qnext.external.services.lib.io.stream.ByteArraySource;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.io.stream.Streamable;

public abstract class AbstractNode extends DataRecord implements DataSendTarget, Streamable, Cacheable,
		Disposable {
	/**
	 * Read once when the class loads. When true, the static block opens a log file, and cacheNode
	 * logs the DUID with its begin and end ticks.
	 */
	public static final boolean measureCacheSet = DebugLog
			.isEnabled("MeasureServerNodeCacheSet", false);

	public static final String measureCacheSetTag = "MeasureServerNodeCacheSet";
	private static final String setSeparator = ", ";

	public static final boolean measureCacheGet = DebugLog
			.isEnabled("MeasureServerNodeCacheGet", false);

	public static final String measureCacheGetTag = "MeasureServerNodeCacheGet";
	public static final String getSeparator = ", ";
	/**
	 * Runs once per class load, so whether each log file is opened is fixed by the two final flags
	 * above.
	 */
	static
	{
		if (true == measureCacheGet)
			DebugLog.enableLog(measureCacheGetTag,
					"./services/KDbg_MeasureServerNodeCacheGet.log",
					0);
		if (true == measureCacheSet)
			DebugLog.enableLog(measureCacheSetTag,
					"./services/KDbg_MeasureServerNodeCacheSet.log",
					0);
	}

	/**
	 * Gates the entry and exit info lines written by loadFromCache.
	 */
	protected static final boolean debugLoad = AppConfig.debugNodeLoading;

	private static final Ref unusedLogger = null;

	/*
	 * transient while marshaling
	 */

	private final transient NodeRole nodeRole;

	/**
	 * Position in the owning container, set through setNodeIndex. getParentIndexes reads it from
	 * each parent node. It starts at 0, not at noIndex.
	 */
	private transient int nodeIndex;
	/**
	 * Goes from false to true once, through setInitialized. serialize and write require true,
	 * while deserialize, readFields, loadFromCache and both extraction methods require false.
	 */
	private transient boolean initialized = false;

	/**
	 * Set from the result of loadFromCache. When true, setInitialized does not write the node back
	 * to the cache.
	 */
	private transient boolean loadedFromCache = false;

	/**
	 * Extractors between beginExtraction and endExtraction. The set is created lazily and reset to
	 * null when the last extractor ends, so null means no successful beginExtraction is
	 * outstanding.
	 */
	private transient Set activeExtractors;

	public static final int statusNone = 0;

	/**
	 * Status code written after the record data; a value read from a stream
	 * only replaces it while it is still {@link #statusNone}.
	 */
	private int errorCode = statusNone;

	public static final transient int noIndex = -1;

	/**
	 * Assigned at most once through setDataTree and cleared by destroy. The extraction methods
	 * also use it as their lock.
	 */
	private transient NodeCache dataTree;

	/**
	 * 0 until destroy first runs, then 1.
	 */
	private transient int destroyState = 0;

	/**
	 * The DUID goes to DataRecord. Role and tree come from the context, and the tree goes through
	 * setDataTree, which only assigns while the field is still null.
	 */
	protected AbstractNode(NodeContext context)
	{
		super(context.getDuid());

		nodeRole = context.getRole();
		this.setDataTree(context.getDataTree());
	}

	public abstract Object getPayload();

	protected final boolean isSender()
	{
		return NodeRole.SENDER == nodeRole;
	}

	protected final boolean isReceiver()
	{
		return NodeRole.RECEIVER == nodeRole;
	}

	public final boolean isReceiverOnly()
	{
		return NodeRole.RECEIVER_ONLY == nodeRole;
	}

	protected final boolean isNotNode()
	{
		return NodeRole.NOT_NODE == nodeRole;
	}

	protected final NodeRole getNodeRole()
	{
		return nodeRole;
	}

	public final boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Indicate whether the node was loaded from the cache or not.
	 * 
	 * @return <code>true</code> if this node was loaded from the cache
	 *         <code>false</code> otherwise.
	 */
	public boolean wasLoadedFromCache()
	{
		return loadedFromCache;
	}

	/**
	 * Accepts only true, and only once; either violation throws. The order is: cache the node,
	 * then onInitialize, then fireNodeChange, then notifyNode.
	 */
	public void setInitialized(final boolean initialized)
	{
		if (false == initialized)
		{
			throw new IllegalStateException("Node setInitialized to false!");
		}
		if (true == this.initialized)
		{
			throw new IllegalStateException("Node setInitialized to true is called twice!");
		}

		this.initialized = initialized;

		if (true == initialized)
		{
			if (false == loadedFromCache)
			{
				cacheNode();
			}

			onInitialize();

			dataTree.fireNodeChange(this);
			dataTree.notifyNode(this);
		}
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setError(int errorCode)
	{
		this.errorCode = errorCode;
	}

	protected void onInitialize()
	{
	}

	public final NodeCache getDataTree()
	{
		return dataTree;
	}

	/**
	 * The first call assigns, even when the argument is null. Later calls only print a message and
	 * keep the existing tree.
	 */
	protected final void setDataTree(NodeCache dataTree)
	{
		if (null == this.dataTree)
		{
			this.dataTree = dataTree;
		}
		else
		{
			System.out.println("The node has dataTree reference already.");
		}
	}

	public final Collection getParentRelations() throws LoadException
	{
		return dataTree
				.getDuidParentNodeRelation()
				.getByDuid(getDuid());
	}

	/**
	 * Takes the first DUID that the tree's relation collection yields and resolves it through
	 * duidToNode.
	 */
	public final AbstractNode getParentNode() throws LoadException
	{
		final Collection parentRelations = getParentRelations();
		final Duid pr = (Duid)parentRelations.iterator().next();
		return dataTree.duidToNode(pr);
	}

	/**
	 * Returns null when the relations are null or empty, and throws LoadException when there are
	 * two or more. Only with exactly one parent does it delegate to getParentNode.
	 */
	public final AbstractNode getSingleParent() throws LoadException
	{
		Collection parentRelations = getParentRelations();
		if (null == parentRelations || parentRelations.isEmpty())
		{
			return null;
		}
		else if (1 < parentRelations.size())
		{
			throw new LoadException("More than one parent.");
		}
		return getParentNode();
	}

	protected void onPrepare()
	{

	}

	@Override
	public Tuid getTuid()
	{
		return Tuid.INSTANCE;
	}

	public void onFinish()
	{

	}

	/**
	 * The second check inside the lock lets only the first caller move the state from 0 to 1 and
	 * clear dataTree. Every later call returns early, and getDataTree then returns null.
	 */
	public void destroy()
	{
		if (destroyState == 0)
		{
			synchronized (this)
			{
				if (destroyState == 0)
				{
					destroyState = 1;
				}
				else
				{
					return;
				}
			}
		}
		else if (destroyState == 1)
		{
			return;
		}
		dataTree = null;
	}

	public void onSendEvent(DataSendListener packet)
	{

	}

	/**
	 * Throws if already initialized. Under the tree lock it asks Sender.beginUpdate, and only a
	 * true result records the extractor. A duplicate extractor is only logged, and the return
	 * value is beginUpdate's result.
	 */
	public boolean beginExtraction(Object extractor)
	{
		if (true == this.initialized)
		{
			throw new IllegalStateException("Can't start extraction of an already initialized node: " + this);
		}
		Sender sender = (Sender)dataTree;
		synchronized (dataTree)
		{
			boolean started = sender.beginUpdate();
			if (true == started)
			{
				if (null == activeExtractors)
				{
					activeExtractors = new HashSet();
				}
				if (false == activeExtractors.add(extractor))
				{
					DebugLog.info("An extractor is already started " + extractor);
				}
			}
			return started;
		}
	}

	public void endExtraction(Object extractor, boolean success)
	{
		if (true == isReceiver())
		{
			// On a receiver the exception is thrown and caught at once, so it only prints a stack
			// trace and execution continues.
			try
			{
				throw new IllegalStateException("updateStarted and updateFinished are designed to be used only in the server side!");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (true == this.initialized)
		{
			throw new IllegalStateException("Can't finish extraction of an already initialized node: "
					+ this);
		}

		// A null set means no beginExtraction succeeded for this node, so the call throws.
		if (null != activeExtractors)
		{
			synchronized (dataTree)
			{
				Sender sender = (Sender)dataTree;
				try
				{
					if (true == activeExtractors.remove(extractor))
					{
						// Only the last outstanding extractor initializes the node. If success is
						// false, setInitialized throws, the set stays non-null, and endUpdate
						// still runs in the finally block.
						if (0 == activeExtractors.size())
						{
							setInitialized(success);
							activeExtractors = null;
						}
					}
					else
					{
						DebugLog.info("An unknown extractor has finished " + extractor);
					}
				}
				finally
				{
					// Runs for every call that enters the lock, including unknown extractors and a
					// throwing setInitialized.
					sender.endUpdate();
				}
			}
		}
		else
		{
			throw new IllegalStateException("updateFinished called without corresponding succesful updateStarted.");
		}
	}

	/**
	 * The default of false makes cacheNode and loadFromCache return at once until a subclass
	 * returns true.
	 */
	public boolean isCacheable()
	{
		return false;
	}

	/**
	 * Requires an initialized node and returns silently when the tree has no cache. A custom key
	 * goes to NodeStore.put; an IOException or SerializationException there is printed and skips
	 * the timing log. Otherwise the whole node is handed to storeAsset.
	 */
	public void cacheNode()
	{
		if (false == isCacheable())
		{
			return;
		}
		if (false == initialized)
		{
			throw new IllegalStateException("Can't cache an un-initialized node: " + this);
		}

		AssetStore cache = getDataTree().getCache();
		if (null == cache)
		{
			return; /* no cache! */
		}
		AssetKey customCacheKey = getCustomCacheKey();

		long measureCacheSetBegin = 0;
		if (true == measureCacheSet)
			measureCacheSetBegin = NativeCpuMeasure.currentTicksMillis();
		if (null == customCacheKey)
		{
			cache.storeAsset(this);
		}
		else
		{
			try
			{
				((NodeStore)cache).put(customCacheKey, this);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			catch (SerializationException e)
			{
				e.printStackTrace();
				return;
			}
		}

		if (true == measureCacheSet)
		{
			long measureCacheSetEnd = NativeCpuMeasure.currentTicksMillis();
			DebugLog.log(measureCacheSetTag, "" + (getDuid())
					+ setSeparator + measureCacheSetBegin
					+ setSeparator + measureCacheSetEnd);
		}
	}

	/**
	 * Returns false when the node is not cacheable or there is no cache, and throws if already
	 * initialized. Exceptions from the store are swallowed: the "Invalid bit check" message logs
	 * an asset dump, and any other exception is logged as an error. In both cases the result stays
	 * false.
	 */
	public boolean loadFromCache()
	{
		if (false == isCacheable())
		{
			return false;
		}
		if (true == this.initialized)
		{
			throw new IllegalStateException("Can't load an already initialized node: " + this);
		}

		AssetStore cache = getDataTree().getCache();
		if (null == cache)
		{
			return false; /* no cache! */
		}

		if (AbstractNode.debugLoad)
		{
			DebugLog.info("-> Node loadFromCache " + this);
		}

		AssetKey customCacheKey = getCustomCacheKey();
		boolean result = false;

		long ticks1 = 0;
		if (true == measureCacheGet)
			ticks1 = NativeCpuMeasure.currentTicksMillis();

		Duid duid = getDuid();
		Tuid tuid = getTuid();

		try
		{
			if (null == customCacheKey)
			{
				result = cache.loadAsset(this);
			}
			else
			{
				result = ((NodeStore)cache).load(customCacheKey, this);
			}
		}
		catch (Exception ex)
		{
			String setStringMessage = ex.getMessage();
			if (null != setStringMessage && setStringMessage.equals("Invalid bit check"))
			{
				String dump = cache.dumpAsset(this);
				DebugLog.info("Error reading cache item for : " + duid + " " + tuid
						+ "       dump: " + dump);
			}
			else
			{
				DebugLog.log(ex, DebugLog.LogLevel.ERROR);
			}
		}

		if (true == measureCacheGet)
		{
			long ticks2 = NativeCpuMeasure.currentTicksMillis();
			DebugLog.log(measureCacheGetTag, "" + (getDuid())
					+ getSeparator + ticks1
					+ getSeparator + ticks2);
		}

		// Remembered so that setInitialized does not store a node that was just read from the
		// cache.
		loadedFromCache = result;

		if (AbstractNode.debugLoad)
		{
			DebugLog.info("<- Node loadFromCache success=" + result + ": " + this);
		}

		return result;
	}

	/**
	 * The DUID is the default key. A non-null getCustomCacheKey switches both cacheNode and
	 * loadFromCache to the NodeStore path.
	 */
	public AssetKey getCacheKey()
	{

		return this.getDuid();
	}

	public AssetKey getCustomCacheKey()
	{
		return null;
	}

	/**
	 * The buffer must be [4 CRC bytes][record]. For a 20-byte buffer the checksum covers bytes 4
	 * to 19 and is compared with bytes 0 to 3. A checksum mismatch, a different Tuid, a stored
	 * version older than this node's, or a failed read each yields false.
	 */
	public final boolean deserialize(byte[] buffer)
	{
		if (true == this.initialized)
		{
			throw new IllegalStateException("Can't deserialize an already initialized node: " + this);
		}
		boolean success = false;
		DataReader inputStream = null;
		try
		{
			inputStream = new DataReader(new ByteArraySource(buffer));
			try
			{
				// Read and verify the checksum
				byte[] check = new byte[4];
				inputStream.readFully(check);
				byte[] computed = computeChecksum(buffer, 4, buffer.length - 4);

				if (false == Arrays.equals(computed, check))
				{
					DebugLog.log("Cached node checksum does not match", DebugLog.LogLevel.WARNING,
							false);
					return false;
				}

			}
			catch (IOException ioe)
			{
				DebugLog.log(ioe);
				return false;
			}
			DataRecord record = null;
			try
			{
				// peekFrom leaves the stream at the record start, so read below parses the same
				// bytes again through this node's readFields.
				record = DataRecord.peekFrom(inputStream);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			success = (null != record);
			if (true == success)
			{
				success = getTuid().equals(record.getTuid());
				if (true == success)
				{
					// Accepted when this node's version compares less than or equal to the stored
					// one, so an older stored record is rejected.
					success = getVersion().compareTo(record.getVersion()) <= 0;
					if (true == success)
					{
						try
						{
							read(inputStream);
							success = true;
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							success = false;
						}
					}
				}
			}
		}
		finally
		{
			if (null != inputStream)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ioe)
				{
					DebugLog.log(ioe);
				}
			}
		}
		return success;
	}

	/**
	 * The bytes an asset cache stores: those of serialize.
	 */
	public byte[] toBytes()
	{
		return serialize();
	}

	/**
	 * Writes the fields, then prepends their CRC, so the result is 4 bytes longer than the field
	 * data. An IOException is printed and the method returns null.
	 */
	public final byte[] serialize()
	{
		if (false == initialized)
		{
			throw new IllegalStateException("Can't serialize an un-initialized node: " + this);
		}

		byte[] result = null;

		ByteArrayOutputStream bos = null;
		DataOutputStream os = null;
		try
		{
			bos = new ByteArrayOutputStream();
			os = new DataOutputStream(bos);

			this.write(os);

			byte[] buffer = bos.toByteArray();
			byte[] checksum = computeChecksum(buffer, 0, buffer.length);
			result = new byte[buffer.length + checksum.length];
			System.arraycopy(checksum, 0, result, 0, checksum.length);
			System.arraycopy(buffer, 0, result, checksum.length, buffer.length);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (null != os)
			{
				try
				{
					os.close();
				}
				catch (IOException ioe)
				{
					DebugLog.log(ioe);
				}
			}
			if (null != bos)
			{
				try
				{
					bos.close();
				}
				catch (IOException ioe)
				{
					DebugLog.log(ioe);
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the low 32 bits of the CRC, least significant byte first. For example, 0x12345678
	 * becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	private byte[] computeChecksum(byte buffer[], final int offset, final int length)
	{
		CRC32 crc = new CRC32();
		crc.update(buffer, offset, length);
		long checksum = crc.getValue();
		byte[] result = new byte[4];
		// Little endian
		result[0] = (byte)(checksum >>> 0);
		result[1] = (byte)(checksum >>> 8);
		result[2] = (byte)(checksum >>> 16);
		result[3] = (byte)(checksum >>> 24);
		return result;
	}

	/**
	 * The caption comes from the stream type: "read ", "write", or an empty string after a printed
	 * stack trace for other objects. The caption is printed with the role and a copy of the
	 * record.
	 */
	private void logState(Object convertible)
	{
		String caption;
		if (convertible instanceof DataInputStream)
		{
			caption = "read ";
		}
		else if (convertible instanceof DataOutputStream)
		{
			caption = "write";
		}
		else
		{
			new IllegalArgumentException("convertible = " + convertible).printStackTrace();
			caption = "";
		}

		DataRecord record = new DataRecord(this);
		System.out.println(caption + " " + nodeRole + " " + record);
	}

	// converts to a byte stream and writes the result to the stream
	@Override
	public final void write(final DataOutputStream stream) throws IOException
	{
		// write is final, so subclasses extend writeFields, and the initialized check runs before
		// any byte is written.
		if (false == initialized)
		{
			throw new IllegalStateException("Can't serialize an un-initialized node: " + this);
		}

		writeFields(stream);
	}

	// reads the node's fields from the stream
	@Override
	public final void read(final DataReader stream) throws IOException
	{
		// Overrides of readFields should call super first, so the record and error code are read
		// in the order writeFields wrote them.
		readFields(stream);
	}

	/**
	 * Layout: the DataRecord fields (ClientId, then Tuid), then a 4-byte int error code.
	 * Subclasses append their own fields after calling super.
	 */
	protected void writeFields(final DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(errorCode);
	}

	protected void readFields(DataReader stream) throws IOException
	{
		if (true == this.initialized)
		{
			throw new IllegalStateException("Can't deserialize an already initialized node: " + this);
		}

		super.read(stream);
		int newErrorCode = stream.readInt();
		// The stored code is taken only while the current code is 0. A node already holding 5
		// keeps 5 even when the stream holds 0.
		if (0 == errorCode)
		{
			errorCode = newErrorCode;
		}
	}

	public boolean isSupported()
	{
		return true;
	}

	/**
	 * This method returns the index of this node in the owning NodesContainer
	 * 
	 * @return The index of this node in the owning NodesContainer
	 */
	public final int getNodeIndex()
	{
		return nodeIndex;
	}

	/**
	 * This method sets the index of this node in the owning NodesContainer
	 * 
	 * @param nodeIndex
	 *            The index of this node in the owning NodesContainer
	 */
	public final void setNodeIndex(int nodeIndex)
	{
		this.nodeIndex = nodeIndex;
	}

	/**
	 * This method returns an array on Cache keys which this node depends on.
	 */
	public AssetKey[] getCacheDependencies()
	{
		return null;
	}

	/**
	 * Returns null on a LoadException or when there are two or more parents. Otherwise it returns
	 * an array of zero or one entries, each holding the parent's node index read through a cast to
	 * NodeContainer.
	 */
	public final int[] getParentIndexes()
	{
		Collection c;
		try
		{
			c = getParentRelations();
		}
		catch (LoadException ex)
		{
			return null;
		}
		int numParentNodeIndexes = c.size();
		int[] parentIndexes;
		if (1 >= numParentNodeIndexes)
		{
			parentIndexes = new int[numParentNodeIndexes];
			Iterator iter = c.iterator();
			for (int i = 0; i < numParentNodeIndexes; ++i)
			{
				Duid duid = (Duid)iter.next();
				parentIndexes[i] = ((NodeContainer)dataTree.duidToNode(duid)).getNodeIndex();
			}
		}
		else
		{
			parentIndexes = null;
		}
		return parentIndexes;
	}
}
