/*
 * Identifies node types with immutable versioned ids. Every Tuid registers itself in a static set
 * when constructed, and one equal to a Tuid already registered is rejected. TuidFactory makes a
 * Tuid from a node and a zero version. readFrom resolves a streamed value to a Tuid that
 * NodeFactory already knows instead of creating one. TuidSequence holds a sequence number masked
 * to the bits left after the service id and node fields.
 */
package qnext.external.services.common.data;

import com.zalrelix.commonutil.dev.DbgEx;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeFactory;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.node.SearchResultsNode;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.util.base.id.AbstractId;
import qnext.external.services.lib.util.base.id.IdCounter;
import qnext.external.services.lib.util.base.id.IdType;
import qnext.external.services.lib.util.base.id.VersionNumber;
import qnext.external.services.lib.util.base.math.BitMath;

public class Tuid extends AbstractId
{
	private static final VersionNumber.VersionFormat	VERSION_FORMAT		= new VersionNumber.VersionFormat(31);
	private static final int							SERVICE_ID_LIMIT	= 256;
	private static final int							SERVICE_ID_BITS		= BitMath.bitsFor(SERVICE_ID_LIMIT);
	private static final int							NODE_LIMIT			= 1024;
	private static final int							NODE_BITS			= BitMath.bitsFor(NODE_LIMIT);

	private static final TuidFactory	DEFAULT_FACTORY				= new TuidFactory();

	/**
	 * Declared before INSTANCE so the set exists when INSTANCE registers itself during class
	 * initialisation.
	 */
	private static final Set registry = new LinkedHashSet(8);

	public static final Tuid	INSTANCE					= new Tuid();

	private static final Ref NULL_REF = null;

	private static synchronized void register(Tuid tuid)
	{
		// Set.add returns false for an element already present, so a second equal Tuid makes its
		// constructor throw here.
		if (false == registry.add(tuid))
		{
			throw new IllegalArgumentException("TUID already exists " + tuid);
		}
	}

	private Tuid()
	{
		super();

		register(this);
	}

	private Tuid(VersionNumber id)
	{
		super(id);

		register(this);
	}

	/**
	 * Convert to a stream
	 */
	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
	}

	@Override
	public void read(DataReader stream) throws IOException
	{
		throw new IllegalStateException("Tuid class is Immutable by design.");
	}

	@Override
	public void assign(String p_digits)
	{
		throw new IllegalStateException("Tuid class is Immutable by design.");
	}

	public final IdType.IdFormat getFormat()
	{
		return VERSION_FORMAT;
	}

	public static Tuid readFrom(DataReader stream) throws IOException
	{
		// Always read in the non-compact format; a value NodeFactory does not know raises an
		// IOException that lists the known ones.
		int tuid = (int)VersionNumber.readLong(stream, false, VERSION_FORMAT);
		Tuid instance = NodeFactory.findTuidByValue(tuid);
		if (null == instance)	// Not found
		{
			throw new IOException( DbgEx.toString("Cannot find TUID " + tuid + " from list:", NodeFactory.getTuidClassMap(), 0));
		}
		return instance;
	}

	public static final TuidFactory getFactory()
	{
		return DEFAULT_FACTORY;
	}

	public static class TuidFactory
	{
		private final String serviceId;

		/**
		 * Only subclasses can pass a service id, which sends create to idFor instead of the
		 * built-in ids.
		 */
		protected TuidFactory(String p_serviceId)
		{
			if ((null != p_serviceId) && (p_serviceId.length() > 0))
			{
				this.serviceId = p_serviceId;
			}
			else
			{
				throw new IllegalArgumentException("serviceId: " + p_serviceId);
			}
		}

		private TuidFactory()
		{
			serviceId = null;
		}

		public final Tuid create(AbstractNode node, VersionNumber version)
		{
			if (node == null)
			{
				throw new NullPointerException("node");
			}
			// Only version zero is accepted; a null version throws NullPointerException here.
			if (version.longValue() != 0L)
			{
				throw new IllegalArgumentException("Invalid version " + version);
			}

			int nodeId;
			// The default factory, whose serviceId is null, knows only RootNode and
			// SearchResultsNode and throws for any other node.
			if (null == serviceId)
			{ // Default factory: fixed ids for the built-in node types
				if (node instanceof RootNode)
				{
					nodeId = 1564894;
				}
				else if (node instanceof SearchResultsNode)
				{
					nodeId = 3293384;
				}
				else
				{
					throw new IllegalArgumentException("Unexpected node " + node);
				}
			}
			else
			{
				nodeId = idFor(node);
			}

			IdCounter counter = new IdCounter(nodeId, 31);
			// Each call constructs and registers a new Tuid, so if it equals one already
			// registered, register throws.
			return new Tuid(counter);
		}

		protected int idFor(AbstractNode node)
		{
			// Accepts no node here, so a factory with a service id needs an override to map its
			// own nodes.
			throw new IllegalArgumentException("Unexpected node " + node);
		}
	}

	public static class TuidSequence extends AbstractId
	{
		public static final VersionNumber.VersionFormat	VERSION_FORMAT;
		public static final TuidSequence		INSTANCE;

		private static long mask;
		
		private TuidSequence()
		{
		}

		public TuidSequence( long value )
		{
			// Keeps only the low bits allowed by mask; with a mask of 31, for example, 100 becomes
			// 100 & 31 = 4.
			super( mask & value );
		}

		public final IdType.IdFormat getFormat()
		{
			return VERSION_FORMAT;
		}
		static
		{
			// Bits left after the service id, the node and 8 more bits
			int bitsAvail = Tuid.VERSION_FORMAT.getBits() - SERVICE_ID_BITS - NODE_BITS - 8;
			VERSION_FORMAT = new VersionNumber.VersionFormat(bitsAvail);
			INSTANCE = new TuidSequence();
			// When no bits remain, mask is 0 and every TuidSequence value becomes 0.
			if( 1 > bitsAvail )
			{
				DebugLog.log( "Incorrect TUID format " + bitsAvail, DebugLog.LogLevel.WARNING, true );
				mask = 0L;
			}
			else
			{
				mask = ( 1 << bitsAvail ) - 1;
			}
		}

	}
}
