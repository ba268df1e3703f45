package qnext.external.services.common.property;

import java.io.DataOutputStream;
import java.io.IOException;

import qnext.external.services.common.sync.Command;
import qnext.external.services.lib.io.stream.DataReader;

/**
 * A typed value that is sent as its type tag followed by its content; each kind of property has
 * its own tag.
 */
public abstract class Property implements Command
{
	/** The type tag of the property. */
	public abstract Byte getType();

	/** Reads the content, in the order writeTo writes it. */
	public abstract void readFrom(DataReader dataReader) throws IOException;

	/** Writes the content. */
	public abstract void writeTo(DataOutputStream dataWriterStream) throws IOException;
}
