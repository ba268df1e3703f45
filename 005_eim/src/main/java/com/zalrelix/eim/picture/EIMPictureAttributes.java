package com.zalrelix.eim.picture;

import com.zalrelix.eim.util.EIMChecksum;

import java.net.URL;

/**
 * Represents complete attributes of an EIM picture.
 */
public final class EIMPictureAttributes {

	/**
	 * Possible states of the picture.
	 */
	public enum State {

		/** State is unknown */
		Unknown,

		/** No picture is set actually */
		NotSet,

		/** Picture is set and valid */
		SetValid,

		/** Picture is set but dirty */
		SetDirty,

		/** Picture is set but invalid */
		SetInvalid;


		/**
		 * Is 'Set' state.
		 *
		 * @return true if it is a 'Set' state
		 */
		public boolean isSet() {
			// Unknown is neither set nor not-set, so callers must handle it apart from both
			// predicates.
			return this == SetValid || this == SetDirty || this == SetInvalid;
		}

		/**
		 * Is 'NotSet' state
		 *
		 * @return true if it is a 'NotSet' state
		 */
		public boolean isNotSet() {
			return this == NotSet;
		}

		// ---

		/**
		 * Is 'exist' state. Unlike isSet() does not contain the 'invalid' state.
		 *
		 * @return true if the picture exists
		 */
		public boolean isExist() {
			// Like isSet but without SetInvalid: an invalid picture is set yet not treated as
			// existing.
			return this == SetValid
					|| this == SetDirty;
		}

		/**
		 * Is the picture valid with current state.
		 *
		 * @return true if the state is valid or no picture is set
		 */
		public boolean isValid() {
			// NotSet counts as valid because there is no picture to be wrong. Unknown, SetDirty
			// and SetInvalid do not.
			return this == SetValid
					|| this == NotSet;
		}

		/**
		 * Checks is this picture state signals that we need to request new data.
		 *
		 * @return true if we must request data
		 */
		public boolean isNeedRequest() {
			// Every state except SetValid and NotSet needs a request, including Unknown.
			return this == SetDirty
					|| this == SetInvalid
					|| this == Unknown;
		}

		/**
		 * Creates the state from its name
		 *
		 * @param strStateIn the state in string format
		 * @return the State object
		 * @throws NullPointerException if the argument is null
		 */
		public static State fromString(final String strStateIn) {
			if (null == strStateIn) {
				throw new NullPointerException("strState");
			}
			// valueOf is case-sensitive and throws IllegalArgumentException for any other
			// spelling, e.g. "setValid".
			return State.valueOf(strStateIn);
		}
	}

	///////////////////////////////////////////////////////////
	//     I N S T A N C E  V A R I A B L E S 	             //
	///////////////////////////////////////////////////////////

	/** State of the picture */
	private final State state;

	/** Checksum calculated for picture data bytes */
	private final EIMChecksum checksum;

	/** Url of the picture data */
	private final URL url;

	///////////////////////////////////////////////////////////
	//                   C T O R S                           //
	///////////////////////////////////////////////////////////

	/**
	 * Creates the object
	 *
	 * @param state state of the picture, not null
	 * @param checksum checksum, can be null only if the state is not a 'Set' state
	 * @param url url, can be null
	 * @throws NullPointerException if state is null
	 * @throws IllegalArgumentException if checksum is null for a 'Set' state
	 */
	public EIMPictureAttributes(final State state, final EIMChecksum checksum, final URL url)
			throws NullPointerException {
		if (null == state) {
			throw new NullPointerException("state");
		}
		// A checksum is required for SetValid, SetDirty and SetInvalid. For Unknown and NotSet it
		// may be null.
		if (null == checksum && state.isSet()) {
			throw new IllegalArgumentException("Checksum cannot be null for state: " + state);
		}

		this.state		= state;
		this.checksum 	= checksum;
		this.url 		= url;
	}

	///////////////////////////////////////////////////////////
	//               I N Q U I R I E S                       //
	///////////////////////////////////////////////////////////

	/**
	 * Returns the state
	 *
	 * @return the state
	 */
	public State getState() {
		return state;
	}


	/**
	 * Returns checksum
	 *
	 * @return the checksum - can be null
	 */
	public EIMChecksum getChecksum() {
		return checksum;
	}


	/**
	 * Returns url
	 *
	 * @return the url - can be null
	 */
	public URL getUrl() {
		return url;
	}


	///////////////////////////////////////////////////////////
	//              U T I L I T I E S                        //
	///////////////////////////////////////////////////////////

	/** Overriden to compare attribute's all members */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (null == obj || getClass() != obj.getClass()) return false;

		final EIMPictureAttributes that = (EIMPictureAttributes) obj;

		if (state != that.state) return false;
		// Checksum and url are compared null-safely: two nulls are equal. java.net.URL.equals may
		// resolve host names, so this comparison can touch the network.
		if (checksum != null ? !checksum.equals(that.checksum) : that.checksum != null) return false;
		return !(url != null ? !url.equals(that.url) : that.url != null);
	}

	/** Overriden to maintain the consistence of equals / hashCode */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals so equal attributes hash alike.
		int result = state.hashCode();
		result = 31 * result + (checksum != null ? checksum.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return result;
	}

	/** Overriden to provide readable output of the attributes */
	@Override
	public String toString() {
		return
				"checksum=" + checksum +
						", state=" + state +
						", url='" + url + '\'';
	}
}
