package qnext.external.services.lib.util.lang;

/**
 * Base of enumerations that carry an int id. Instances compare by identity, so two constants may
 * share an id.
 */
public abstract class IntEnum {
	private final int id;

	protected IntEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * The id, under the name the native interfaces use.
	 */
	public int getValue() {
		return id;
	}
}
