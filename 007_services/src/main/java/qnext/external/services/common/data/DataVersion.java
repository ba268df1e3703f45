/*
 * Represents a data version as an interned integer id. of hands out one shared instance per value
 * from a cache, and plus, parse and readFrom all go through it, so versions with equal values from
 * those paths are the same object. read and assign throw, so streamed or parsed versions come from
 * of instead.
 */
package qnext.external.services.common.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import qnext.external.services.common.AppConfig;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.util.base.id.AbstractId;
import qnext.external.services.lib.util.base.id.IdType;
import qnext.external.services.lib.util.base.id.VersionNumber;

public class DataVersion extends AbstractId
{
	private static final String	IMMUTABLE_MESSAGE	= "DataVersion class is Immutable by design.";

	private static final VersionNumber.VersionFormat	VERSION_FORMAT	= new VersionNumber.VersionFormat(31);

	// Interned instances, one per value
	private static final HashMap cache			= new HashMap();

	// Reused as the key for cache lookups
	private static final DataVersion	lookupKey	= new DataVersion(0);
	/**
	 * ZERO comes from of, so cache and lookupKey must be initialised above it.
	 */
	private static final DataVersion	ZERO	= of( 0 );
	private static final DataVersion	DEFAULT	= (DataVersion)ZERO.copy();

	private static final Ref NULL_REF = null;

	public static DataVersion	getZero()		{	return ZERO;	}
	public static DataVersion	getDefault()	{	return DEFAULT;	}

	/**
	 * Synchronized because every call rewrites the one shared lookupKey before the lookup. For
	 * example, of(3) called twice returns the same instance, which the first call stores as its
	 * own key.
	 */
	public static synchronized DataVersion of(int value)
	{
		lookupKey.setValue( value );
		DataVersion existing = (DataVersion)cache.get( lookupKey );
		if (null == existing)
		{
			existing = new DataVersion( value );
			cache.put( existing, existing );
		}

		return existing;
	}

	public DataVersion plus(int value)
	{
		return DataVersion.of(intValue() + value);
	}

	private DataVersion(int value)
	{
		super(value);
		this.compact = AppConfig.compactFormat;
	}

	public final IdType.IdFormat getFormat()
	{
		return VERSION_FORMAT;
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
	}

	@Override
	public void read(DataReader reader) throws IOException
	{
		throw new IllegalStateException(IMMUTABLE_MESSAGE);
	}

	@Override
	public void assign(String p_digits)
	{
		throw new IllegalStateException(IMMUTABLE_MESSAGE);
	}

	/**
	 * Text that is not a decimal int makes parseInt throw NumberFormatException.
	 */
	public static DataVersion parse(String versionString) {return DataVersion.of( Integer.parseInt( versionString ) );}

	public static DataVersion readFrom(DataReader reader) throws IOException
	{
		// Reads with the same AppConfig.compactFormat flag that the constructor stores in compact.
		return DataVersion.of((int)VersionNumber.readLong(reader, AppConfig.compactFormat, VERSION_FORMAT));
	}
}
