package qnext.external.services.lib.util.base.id;

/**
 * The starting number of an id sequence.
 */
public class IdCounter extends VersionNumber {
	public IdCounter(long start, int bits) {
		super(start, bits);
	}
}
