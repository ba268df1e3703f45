package qnext.external.services.lib.util.base.id;

/**
 * Kinds of ids.
 */
public class IdType {
	/**
	 * The stream format of an id: how many bits its value has.
	 */
	public static abstract class IdFormat {
		private final int bits;

		protected IdFormat(int bits) {
			this.bits = bits;
		}

		public int getBits() {
			return bits;
		}

		/**
		 * The largest value the format holds.
		 */
		public long getMaximum() {
			return (bits >= 63) ? Long.MAX_VALUE : (1L << bits) - 1;
		}
	}
}
