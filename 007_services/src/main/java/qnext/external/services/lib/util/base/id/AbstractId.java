package qnext.external.services.lib.util.base.id;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Streamable;

/**
 * A numeric id. Ids of the same class and value are equal and order by value. The stream form
 * follows getFormat, in the compact form when compact is set.
 */
public abstract class AbstractId extends VersionNumber implements Streamable, Comparable, Serializable, Cloneable {
	protected boolean compact = false;

	protected AbstractId() {
	}

	protected AbstractId(long value) {
		super(value);
	}

	protected AbstractId(VersionNumber id) {
		this(id.longValue());
	}

	public abstract IdType.IdFormat getFormat();

	protected void setValue(long value) {
		this.value = value;
	}

	public AbstractId copy() {
		try {
			return (AbstractId) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public void write(DataOutputStream stream) throws IOException {
		VersionNumber.writeLong(stream, value, compact, getFormat());
	}

	public void read(DataReader stream) throws IOException {
		value = VersionNumber.readLong(stream, compact, getFormat());
	}

	/**
	 * Sets the value from its decimal digits.
	 */
	public void assign(String digits) {
		value = Long.parseLong(digits);
	}

	public boolean equals(Object obj) {
		return (obj != null) && (obj.getClass() == getClass()) && ((AbstractId) obj).value == value;
	}

	public int hashCode() {
		return (int) (value ^ (value >>> 32));
	}

	public int compareTo(Object obj) {
		long other = ((AbstractId) obj).value;
		return (value < other) ? -1 : ((value == other) ? 0 : 1);
	}

}
