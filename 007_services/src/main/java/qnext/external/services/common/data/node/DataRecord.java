/*
 * Pairs a type id with a ClientId that holds the DUID and version, and streams them as the
 * ClientId first, then the Tuid. equals needs both parts equal, while hashCode and compareTo use
 * only the ClientId, so records that differ only by type share a hash and compare as 0. peekFrom
 * marks and resets the stream so a record can be inspected before the real read;
 * AbstractNode.deserialize uses this to check type and version.
 */
package qnext.external.services.common.data.node;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import qnext.external.services.common.data.ClientId;
import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.io.stream.Streamable;

/**
 * A type id (TUID) together with a DUID/version pair.
 */
public class DataRecord implements Streamable, Serializable, Comparable, Cloneable {

	protected Tuid typeId;
	protected ClientId versionedId;

	private static final Ref unusedLogger = null;

	public DataRecord(Tuid tuid)
	{
		this(tuid, new ClientId());
	}

	/**
	 * The type id comes from getTuid(), so a subclass override decides it. The ClientId is built
	 * from the DUID alone.
	 */
	protected DataRecord(Duid duid)
	{
		this.typeId = getTuid();
		this.versionedId = new ClientId(duid);

	}

	/**
	 * Both parts are required; a null for either throws NullPointerException.
	 */
	private DataRecord(Tuid tuid, ClientId dataPair)
	{
		super();

		if (null == tuid)
		{
			throw new NullPointerException("tuid");
		}
		if (null == dataPair)
		{
			throw new NullPointerException("duid/version pair");
		}
		typeId = tuid;
		versionedId = dataPair;
	}

	/**
	 * Clones the ClientId so setVersion on the copy leaves the source record alone. The Tuid
	 * object is shared. A clone failure is rethrown as IllegalStateException.
	 */
	public DataRecord(DataRecord typeDataPair)
	{
		super();

		if (null == typeDataPair)
		{
			throw new NullPointerException("Source type/data pair");
		}
		try
		{
			versionedId = (ClientId)typeDataPair.versionedId.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException("Cannot clone " + typeDataPair.versionedId, ex);
		}
		typeId = typeDataPair.typeId;
	}

	public DataRecord(Tuid tuid, Duid duid, DataVersion version)
	{
		this(tuid, new ClientId(duid, version));
	}

	public ClientId getDataPair()
	{
		return versionedId;
	}

	public Tuid getTuid()
	{
		return typeId;
	}

	public Duid getDuid()
	{
		return versionedId.getDuid();
	}

	public DataVersion getVersion()
	{
		return versionedId.getVersion();
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DataRecord))
		{
			return false;
		}
		DataRecord dataPair = (DataRecord)o;
		ClientId b_pair = dataPair.getDataPair();
		Tuid tt = dataPair.getTuid();
		return (versionedId.equals(b_pair) && typeId.equals(tt));
	}

	@Override
	public String toString()
	{
		return "TUID=" + typeId.toString() + " " + versionedId.toString();
	}

	@Override
	public int hashCode()
	{
		return versionedId.hashCode();
	}

	public int compareTo(Object o)
	{
		DataRecord dataPair = (DataRecord)o;
		ClientId b_pair = dataPair.getDataPair();
		return versionedId.compareTo(b_pair);
	}

	/**
	 * Changes the version inside this record's ClientId in place.
	 */
	public void setVersion(DataVersion version)
	{
		versionedId.setVersion(version);
	}

	public void write(DataOutputStream stream) throws IOException
	{
		if (null == stream)
		{
			throw new NullPointerException("output stream");
		}

		versionedId.write(stream);
		this.typeId.write(stream);
	}

	/**
	 * Refills the existing ClientId, then requires the Tuid read from the stream to be the same
	 * object as typeId (reference comparison), otherwise it throws IllegalStateException.
	 */
	public void read(DataReader stream) throws IOException
	{
		versionedId.read(stream);
		if (Tuid.readFrom(stream) != typeId)
		{
			throw new IllegalStateException("Deserialized Tuid differs from the one before.");
		}
	}

	public static DataRecord readFrom(DataReader stream) throws IOException
	{
		ClientId dataPair = ClientId.readFrom(stream);
		Tuid tuid = Tuid.readFrom(stream);
		return new DataRecord(tuid, dataPair);
	}

	/**
	 * Reads a record and resets the stream to where it was before.
	 */
	public static DataRecord peekFrom(DataReader stream) throws IOException
	{
		stream.mark(0);
		DataRecord record = readFrom(stream);
		stream.reset();
		return record;
	}
}
