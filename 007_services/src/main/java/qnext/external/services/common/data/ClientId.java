/*
 * Identifies a client by a Duid paired with a DataVersion. Equality and hashing use both parts,
 * and ordering compares Duids first and versions only on a tie. On a stream the Duid comes before
 * the version. readFrom builds a new instance from that layout, read updates only the version of
 * an instance whose Duid matches, and peekFrom reads one without moving the stream on.
 */
package qnext.external.services.common.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.io.stream.Streamable;

public class ClientId implements Streamable, Serializable, Comparable, Cloneable
{
	private Duid		duid;
	private DataVersion	version;

	private static final Ref NULL_REF = null;

	public ClientId()
	{
		// Each no-argument instance gets a freshly generated Duid and starts at version zero.
		this(DuidGenerator.generate(), DataVersion.getZero());
	}

	public ClientId(Duid duid)
	{
		this(duid, DataVersion.getZero());
	}

	public ClientId(Duid duid, DataVersion version)
	{
		this.duid		= duid;
		this.version	= version;
	}

	public ClientId(ClientId that)
	{
		// The copy refers to the same Duid and DataVersion objects as the source.
		this.duid		= that.duid;
		this.version	= that.version;
	}

	public Duid getDuid()
	{
		return duid;
	}

	public DataVersion getVersion()
	{
		return version;
	}

	public void setVersion(DataVersion version)
	{
		this.version = version;
	}

	@Override
	public String toString()
	{
		return "DUID=" + duid.toString() + " Version=" + version.toString();
	}

	@Override
	public int hashCode()
	{
		return (duid.hashCode() ^ version.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ClientId))
		{
			return false;
		}
		ClientId clientId = (ClientId)obj;
		Duid duid = clientId.getDuid();
		DataVersion version = clientId.getVersion();
		return ((this.duid.equals(duid)) && (this.version.equals(version)));
	}

	public int compareTo(Object obj)
	{
		// An argument that is not a ClientId makes this cast throw ClassCastException.
		ClientId clientId	= (ClientId)obj;
		Duid duid			= clientId.getDuid();

		int result = this.duid.compareTo(duid);
		if (0 == result)
		{
			DataVersion version	= clientId.getVersion();
			result				= this.version.compareTo(version);
		}

		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The clone is shallow and shares the Duid and version objects.
		return (ClientId)super.clone();
	}

	public void write(DataOutputStream stream) throws IOException
	{
		duid.write(stream);
		version.write(stream);
	}

	public void read(DataReader stream) throws IOException
	{
		Duid anotherDuid = Duid.fromStream(stream);
		// The stream must carry this object's own Duid, or this throws before the version is
		// touched.
		if (false == anotherDuid.equals(duid))
		{
			throw new IllegalStateException("Deserialized Duid differs from the one before.");
		}

		this.version = DataVersion.readFrom(stream);
	}

	public static ClientId readFrom(DataReader stream) throws IOException
	{
		Duid duid			= Duid.fromStream(stream);
		DataVersion version	= DataVersion.readFrom(stream);
		return new ClientId(duid, version);
	}

	public static ClientId peekFrom(DataReader stream) throws IOException
	{
		// mark and reset bracket the read so the next reader starts at the same ClientId.
		stream.mark(0);
		ClientId clientId = readFrom(stream);
		stream.reset();
		return clientId;
	}
}
