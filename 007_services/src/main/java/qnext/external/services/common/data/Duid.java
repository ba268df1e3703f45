/*
 * Defines a long-valued id that can serve as an asset cache key. The base class writes it to a
 * stream, and fromStream reads it back. Because read and assign throw, callers build a new
 * instance instead of changing an existing one.
 */
package qnext.external.services.common.data;

import java.io.DataOutputStream;
import java.io.IOException;

import qnext.external.services.common.cache.AssetKey;
import qnext.external.services.lib.util.base.id.AbstractId;
import qnext.external.services.lib.util.base.id.IdType;
import qnext.external.services.lib.util.base.id.VersionNumber;
import qnext.external.services.lib.io.stream.DataReader;

/**
 * Immutable id: read and assign always throw IllegalStateException, so values come only from the
 * constructors, parse or fromStream.
 */
public class Duid extends AbstractId implements AssetKey {
    private static final String IMMUTABLE_MESSAGE = "Duid class is Immutable by design.";
    private static final VersionNumber.VersionFormat TYPE_KEY = new VersionNumber.VersionFormat(0b111111);
    /**
     * Shared instance made by the private no-arg constructor; NodeCache passes it as the parent
     * Duid when it builds the root node.
     */
    public static final Duid INSTANCE = new Duid();

    private Duid() {
    }

    public Duid(long newDuid) {
        super(newDuid);
    }

    public final IdType.IdFormat getFormat() {
        return TYPE_KEY;
    }

    public String toText() {
        return toString();
    }

    public void read(DataReader in) throws IOException {
        throw new IllegalStateException(IMMUTABLE_MESSAGE);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
    }

    @Override
    public void assign(String key) {
        throw new IllegalStateException(IMMUTABLE_MESSAGE);
    }

    /**
     * Expects decimal text, so "42" gives a Duid of 42; Long.parseLong throws
     * NumberFormatException for empty, non-numeric or out-of-range input.
     */
    public static Duid parse(String key) {
        return new Duid(Long.parseLong(key));
    }

    public static Duid fromStream(DataReader in) throws IOException {
        // Reads the value in the TYPE_KEY format, the same format getFormat reports.
        long duid = VersionNumber.readLong(in, false, TYPE_KEY);
        return new Duid(duid);
    }
}
