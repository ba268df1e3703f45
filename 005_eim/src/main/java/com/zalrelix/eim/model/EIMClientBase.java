/*
 * Defines the common base of an EIM client session: it holds the account identity, an object
 * factory, a contact data source, a capability set and a property parser, and it fans session
 * events out to the registered listeners. The constructor checks the identity and properties and
 * fills in defaults for the factory, capabilities and data source. The default data source is
 * built from the capabilities. Subclasses open the actual session and report its outcome through
 * the fire methods, which all go through notifyListeners. The nested ClientCaps class is the
 * default capability set: everything is supported unless a constructor argument removes it, and
 * the constructor checks that the chosen combination is consistent.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.NoValidation;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.ConnectionStateEvent;
import com.zalrelix.eim.model.exception.EIMExceptionUnsupported;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.util.PropertyParser;
import com.zalrelix.eim.util.TypedProperties;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of an EIM client: holds the identification, the object factory,
 * the contact data source, the capabilities and the properties, and
 * notifies the registered listeners of session events.
 */
public abstract class EIMClientBase implements EIMSession {
	/** Global logger reference */
	private static final EIMLogger LOG = EIMLogger.getInstance();
	/**
	 * Listeners registered through deliver and removed through removeStatusListener;
	 * notifyListeners walks them in the order the registry enumerates them.
	 */
	private ListenerRegistry listeners = new ListenerRegistry<>();

	/**
	 * Identification and credentials of the account.
	 */
	protected final EIMClientIdentAuth identAuth;
	private final IEIMFactoryObject factoryObject;

	/**
	 * Returned by getRoster; when the constructor is given no handler, it is built from this
	 * client's capabilities.
	 */
	private final ContactDataSource connectionHandler;
	private final IEIMCaps caps;

	protected final PropertyParser props;
	/**
	 * Stays null until setSessionListener assigns it, which that method allows only once.
	 */
	protected ContactRepository db = null;

	protected EIMClientBase(EIMClientIdentAuth identification) {
		this(identification, new EIMObjectFactory(), null, null,
				new TypedProperties(new HashMap(0)));
	}

	/**
	 * Null factory, handler or caps are replaced with defaults, but a null identification or props
	 * is rejected. An identification whose password has length zero is also refused before any
	 * field is set.
	 */
	protected EIMClientBase(EIMClientIdentAuth identification,
			IEIMFactoryObject factory, ContactDataSource handler, ClientCaps caps,
			PropertyParser props) {
		if (null == identification) {
			throw new NullPointerException("identification");
		}
		if (null == props) {
			throw new NullPointerException("props");
		}
		/**
		 * Before establish this client session...the login data should be
		 * initialized properly
		 */
		if (0 >= identification.getPassword().length()) {
			throw new IllegalArgumentException("Empty password of: "
					+ identification);
		}
		this.identAuth = identification;
		this.factoryObject = null != factory ? factory : new EIMObjectFactory();
		this.caps = null != caps ? caps : new ClientCaps();
		// Must come after the caps assignment, because the default converter is built from
		// this.caps, which by then already holds the caller's capabilities or the defaults.
		this.connectionHandler = null != handler ? handler
				: new TextFormatConverter(this.caps);
		this.props = props;
	}

	/**
	 * Registers a listener for session events.
	 */
	public final void deliver(UpdateListener handler) {
		this.listeners.addListener(handler);
	}

	/**
	 * Unregisters a listener of session events.
	 */
	public final void removeStatusListener(UpdateListener handler) {
		this.listeners.removeListener(handler);
	}

	/**
	 * Sets the contact database; it may be set only once.
	 */
	public final void setSessionListener(ContactRepository db) {
		// A second call throws IllegalStateException even when it passes the same repository.
		if (null == db) {
			throw new NullPointerException("db");
		}
		if (null != this.db) {
			throw new IllegalStateException("DB is already set");
		}
		this.db = db;
	}

	/**
	 * @return the object factory of this client.
	 */
	public final IEIMFactoryObject getFactory() {
		return this.factoryObject;
	}

	/**
	 * Get connection handler related to this session.
	 * 
	 * @return Concrete connection handler.
	 */
	public final ContactDataSource getRoster() {
		return this.connectionHandler;
	}

        @Override
	public abstract EIMClientSession openSession(UidUser uidPreferredIM,
			Set setStatusPreferred);

	/**
	 * Each listener gets the same event object in turn. An Exception thrown by one listener is
	 * logged and the loop moves on to the next, so one listener cannot stop the others from being
	 * notified; Errors are not caught and end the loop.
	 */
	public final void notifyListeners(final BaseEvent event) {
		final Enumeration iter = this.listeners.getListeners();
		UpdateListener nextHandler;
		while (iter.hasMoreElements()) {
			nextHandler = (UpdateListener) iter.nextElement();
			try {
				nextHandler.onUpdate(event);
			} catch (Exception exc) {
				/**
				 * a failing listener must not break the notification
				 * of the other listeners
				 */
				LOG.traceErrWithError(LogModule.GLOBAL,
						"Exception in notifying listener", exc);
			}
		}
	}

	/**
	 * Convenient method that was used to fire the success state event.
	 */
	protected final void fireStatusOk() {
		// Sends a connection state event with the fixed arguments 1 and 100, while the error paths
		// use 2 together with a caller code.
		this.notifyListeners(new ConnectionStateEvent(1, 100));
	}

	/**
	 * Convenient method that was used to fire exception notification.
	 * 
	 * @param status
	 *            The immediate status code.
	 * @param exc
	 *            Internal exception information prepared for the exception
	 *            desc.
	 */
	protected final void fireException(int status, Throwable exc) {
		// Builds exactly the same kind of event as fireError: kind 2 with the given code and
		// cause.
		this.notifyListeners(new ConnectionStateEvent(2,
                status, exc));
	}

	protected final void fireError(int code, Throwable exc) {
		this.notifyListeners(new ConnectionStateEvent(2, code, exc));
	}

        @Override
	public IEIMCaps getCaps() {
		return this.caps;
	}

	/**
	 * Default implementation of the capabilities: everything is supported
	 * except what the constructor disables.
	 */
	public static class ClientCaps implements IEIMCaps {
		/**
		 * Read once when the class loads, so changing the CAPS log level later does not switch
		 * this tracing on or off.
		 */
		protected static final boolean debugCaps = LOG.canLogInfo(LogModule.CAPS);

		/**
		 * Starts with every Cap enabled; the constructor only removes entries, so a subclass or
		 * caller opts out of features rather than opting in.
		 */
		private final EnumSet<Cap> capSet = EnumSet.allOf(Cap.class);
		private final Set<EIMState> statusSet;
		private final Dimension[] pictureSizes;
		private final Set<EIMTypePicture> pictureFormats;
		private final int maxPictureDataSize;
		private final int lengthTextMax;
		private final int lengthStatusMax;
		private final int lengthDetailMax;
		private final int numFTFilesMax;
		/**
		 * Sorted list of permit modes that are not supported, as the toString label shows; null
		 * means every mode is supported.
		 */
		private final int[] permitModes;

		/**
		 * Maps each property key to a 4-bit mask; toString labels bits 1, 2, 4 and 8 as OwnerGET,
		 * OwnerSET, ContactGET and ContactSET.
		 */
		private final Map<String, Integer> propKeys;
		private final Map<String, NoValidation> validationDetails;

		/** Default capabilities. */
		protected ClientCaps() {
			// The (Map) cast makes the call resolve to the constructor that takes a validation
			// map, passing null there with no unwanted caps. Every limit of -1 and every null
			// array therefore falls back to the defaults.
			this(null, null, null, -1, -1, -1, -1, -1, null, null,
					(Map) null);
		}

		public ClientCaps(EnumSet<EIMState> setNotSupported,
				Dimension[] pictureSizes, EIMTypePicture[] pictures,
				int maxPictDataSize, int lengthTextMax, int lengthStatusMax,
				int lengthDetailMax, int NumFTFileMax, int[] permitModes,
				Map<String, Integer> mapMaskedKeys,
				Cap... capsNotWant) {
			// Same as the full constructor with no per-detail validation map.
			this(setNotSupported, pictureSizes, pictures, maxPictDataSize,
					lengthTextMax, lengthStatusMax, lengthDetailMax,
					NumFTFileMax, permitModes, mapMaskedKeys, null, capsNotWant);
		} // ctor

		/**
		 * The caps in capsNotWant and the states in setNotSupported are
		 * disabled; everything else is supported.
		 */
		public ClientCaps(EnumSet<EIMState> setNotSupported,
				Dimension[] pictureSizes, EIMTypePicture[] pictures,
				int maxPictDataSize, int lengthTextMax, int lengthStatusMax,
				int lengthDetailMax, int NumFTFileMax, int[] permitModes,
				Map<String, Integer> mapMaskedKeys,
				Map<String, NoValidation> mapValidationDetails,
				Cap... capsNotWant) {
			// Disable the unwanted caps
			if (null != capsNotWant) {
				for (Cap cap : capsNotWant) {
					this.capSet.remove(cap);
				}
			}
			// Disable the global cap anyway
			this.capSet.remove(Cap.OwnerAsContact);
			// Check the Conference
			if (false == this.hasCap(Cap.Conference)) {
				// Without Conference, none of its sub-caps may remain. For example, passing only
				// Conference in capsNotWant throws, because ConferenceAuth is still in the set;
				// all six sub-caps must be removed with it. These checks go through hasCap, so a
				// subclass override takes part in them.
				if (this.hasCap(Cap.ConferenceAuth)
						|| this.hasCap(Cap.ConferenceInvite)
						|| this.hasCap(Cap.ConferenceInviteText)
						|| this.hasCap(Cap.ConferenceStoreInvited)
						|| this.hasCap(Cap.ConferenceTitle)
						|| this.hasCap(Cap.ConferenceConnectDirect)) {
					throw new IllegalArgumentException(
							"Mutual exclusive Conference caps: " + this.capSet);
				}
			}
			// Check the ContactList
			if (false == this.hasCap(Cap.GroupEmpty)) {
				// Same rule for the contact list: removing GroupEmpty requires removing
				// RemoveNonemptyGroup too.
				if (this.hasCap(Cap.RemoveNonemptyGroup)) {
					throw new IllegalArgumentException(
							"Mutually exclusive CL caps: " + this.capSet);
				}
			}
			// Check the EmailBox
			if (false == this.hasCap(Cap.EmailBox)) {
				if (this.hasCap(Cap.EmailBoxNewNotify)) {
					throw new IllegalArgumentException(
							"Mutually exclusive Email caps: " + this.capSet);
				}
			}
			// Disable the status
			final Set setEn = EnumSet.allOf(EIMState.class);
			if (null != setNotSupported) {
				for (EIMState status : setNotSupported) {
					// Global states cannot be turned off; naming one throws instead of being
					// silently ignored, and isSupportedStatus reports them as supported without
					// looking at the set.
					if (status.isGlobalState()) {
						throw new IllegalArgumentException(
								"State should be always supported " + status);
					}
					setEn.remove(status);
				}
			}
			this.statusSet = Collections.unmodifiableSet(setEn);
			// Picture sizes
			if (null != pictureSizes) {
				// The array must hold exactly three sizes in non-decreasing order per dimension,
				// each positive. For example, 32x32, 48x48, 96x96 passes, while 48x48 followed by
				// 32x32 throws "48>32". The caller's array is kept as given.
				if (3 != pictureSizes.length) {
					throw new IllegalArgumentException(
							"Expected 3 picture sizes not "
									+ pictureSizes.length);
				}
				checkPictureSizes(pictureSizes[0], pictureSizes[1]);
				checkPictureSizes(pictureSizes[1], pictureSizes[2]);
			} else {
				pictureSizes = new Dimension[] { new Dimension(32, 32),
						new Dimension(48, 48), new Dimension(96, 96), };
			}
			this.pictureSizes = pictureSizes;
			// Picture formats
			if (null == pictures) {
				pictures = new EIMTypePicture[] { EIMTypePicture.JPEG,
						EIMTypePicture.PNG, EIMTypePicture.GIF, };
			}
			// The LinkedHashSet keeps the caller's order for getSupportedPictureFormat and drops
			// repeats. A shrunken size reveals a duplicate: for example, {JPEG, PNG, JPEG} gives a
			// set of size 2 against an array of length 3 and throws. An empty array is accepted
			// and supports no format.
			final Set setFormat = new LinkedHashSet(pictures.length);
			Collections.addAll(setFormat, pictures);
			if (pictures.length != setFormat.size()) {
				throw new IllegalArgumentException("Doubled formats");
			}
			this.pictureFormats = Collections.unmodifiableSet(setFormat);
			// Max picture data size
			this.maxPictureDataSize = maxPictDataSize > 0 ? maxPictDataSize : -1;
			// Text length max
			this.lengthTextMax = lengthTextMax > 0 ? lengthTextMax : -1;
			// Status length max
			this.lengthStatusMax = lengthStatusMax > 0 ? lengthStatusMax : -1;
			// Detail length max
			this.lengthDetailMax = lengthDetailMax > 0 ? lengthDetailMax : -1;
			// Kept exactly as passed, with no clamping, unlike the other limits.
			this.numFTFilesMax = NumFTFileMax;
			// Permit modes
			if (null != permitModes) {
				// Sorted in place because isSupportedPermitMode relies on binarySearch. This
				// reorders the caller's own array, which is then stored without a copy.
				Arrays.sort(permitModes);
			}
			this.permitModes = permitModes;
			this.propKeys = mapMaskedKeys;
			// Validation details
			this.validationDetails = mapValidationDetails;
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS, "Capabilities:\n" + this);
			}
		} // ctor

		/**
		 * Compares two consecutive size slots, width against width and height against height. Zero
		 * counts as invalid as well as negative values.
		 */
		private static final void checkPictureSizes(Dimension dLower,
				Dimension dHigher) {
			checkSizeRange(dLower.width, dHigher.width);
			checkSizeRange(dLower.height, dHigher.height);
		} // checkPictureSizes

		private static final void checkSizeRange(int min, int max) {
			if (min <= 0) {
				throw new IllegalArgumentException("negative " + min);
			}
			if (max <= 0) {
				throw new IllegalArgumentException("negative " + max);
			}
			if (min > max) {
				throw new IllegalArgumentException(min + ">" + max);
			}
		} // checkSizeRange

		public final boolean isSupported(Cap cap) throws NullPointerException {
			if (null == cap) {
				throw new NullPointerException("capability");
			}
			final boolean supported = this.hasCap(cap);
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS, "isSupported " + cap + '='
						+ supported);
			}
			return supported;
		} // isSupported

		public void checkSupported(Cap cap)
				throws NullPointerException, EIMExceptionUnsupported {
			if (false == this.isSupported(cap)) {
				throw new EIMExceptionUnsupported(cap);
			}
		} // checkSupported

		/**
		 * A mode is supported when it is absent from the not-supported list: binarySearch returns
		 * a negative value for a missing mode. For example, with list {2, 5}, mode 3 is supported
		 * and mode 5 is not.
		 */
		public boolean isSupportedPermitMode(int permit) {
			boolean supported = true;
			if (null != this.permitModes) {
				final int index = Arrays.binarySearch(this.permitModes, permit);
				supported = index < 0 || index >= this.permitModes.length;
			}
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS, "isSupportedPermitMode " + permit
						+ '=' + supported);
			}
			return supported;
		} // isSupportedPermitMode

		/**
		 * Allow sub class override decision
		 */
		protected boolean hasCap(Cap cap) {
			// All other cap queries in this class, including the constructor's consistency checks,
			// go through this method.
			return this.capSet.contains(cap);
		} // hasCap

		public final boolean isSupportedStatus(int state)
				throws IllegalArgumentException {
			// Converts the numeric main status to an EIMState first; that conversion can throw
			// IllegalArgumentException for an unknown value.
			return this
					.isSupportedStatus(EIMState.fromMainStatus(state));
		} // isSupportedStatus

		public boolean isSupportedStatus(EIMState state) {
			if (null == state) {
				throw new NullPointerException("state");
			}
			if (state.isGlobalState()) {
				return true;
			}
			final boolean supported = this.statusSet.contains(state);
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS, "isSupportedStatus " + state
						+ "=" + supported);
			}
			return supported;
		} // isSupportedStatus

		public Set<EIMState> getListStatusSupported() {
			// The unmodifiable view built in the constructor; callers cannot change it.
			return this.statusSet;
		} // getListStatusSupported

		public final Dimension getPictureSize(int type)
				throws IllegalArgumentException {
			int index;
			// Size types 1, 2 and 3 map to slots 0, 1 and 2, which the constructor guarantees are
			// non-decreasing. toString prints slot 0 as the minimum and slot 2 as the maximum.
			switch (type) {
			case 1:
				index = 0;
				break;
			case 2:
				index = 1;
				break;
			case 3:
				index = 2;
				break;
			default:
				throw new IllegalArgumentException("Invalid size type: "
						+ type);
			}
			final Dimension size = this.pictureSizes[index];

			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS, "getPictureSize " + type
						+ ':' + size);
			}
			return size;
		} // getPictureSize

		public Set<EIMTypePicture> getSupportedPictureFormat() {
			return this.pictureFormats;
		} // getSupportedPictureFormat

		public boolean isSupportedPictureFormat(EIMTypePicture format)
				throws NullPointerException {
			if (null == format) {
				throw new NullPointerException("format");
			}

			final boolean supported = this.pictureFormats.contains(format);
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS,
						"isSupportedPictureFormat " + format + '='
								+ supported);
			}
			return supported;
		} // isSupportedPictureFormat

		public int getMaxPictureDataSize() {
			return this.maxPictureDataSize;
		} // getMaxPictureDataSize

		public int getLengthTextMax() {
			return this.lengthTextMax;
		} // getLengthTextMax

		public int getLengthStatusMax() {
			return this.lengthStatusMax;
		} // getLengthStatusMax

		public int getLengthDetailMax() {
			return this.lengthDetailMax;
		} // getLengthDetailMax

		public NoValidation getValidationDetail(String detailName) {
			if (null == detailName) {
				throw new NullPointerException("detailName");
			}
			NoValidation detailValidation = null;
			// Ask for the proper validation
			if (null != this.validationDetails) {
				// A detail with no entry, or any detail when no map was given, gets
				// NoValidation.NO_VALIDATION, so callers never receive null.
				detailValidation = this.validationDetails.get(detailName);
			}
			// Return trivial validation
			if (null == detailValidation) {
				detailValidation = NoValidation.NO_VALIDATION;
			}
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS,
						"getValidationDetail for detail " + detailName + ':'
								+ detailValidation);
			}
			return detailValidation;
		} // getValidationDetail

		public boolean isValidDetail(String detailName, String detailValue) {
			if (null == detailName) {
				throw new NullPointerException("detailName");
			}
			if (null == detailValue) {
				throw new NullPointerException("detailValue");
			}

			// The result depends only on the validator from getValidationDetail; with the fallback
			// validator, the outcome is whatever NO_VALIDATION.validate returns.
			return this.getValidationDetail(detailName).validate(detailValue);
		} // isValidDetail

		public int getNumFTFilesMax() {
			return this.numFTFilesMax;
		} // getNumFTFilesMax

		public Set<String> getSupportedPropKey(int mask) {
			// only the four low mode bits are allowed
			if (0 != (mask & ~0xf)) {
				throw new IllegalArgumentException("mask: " + mask);
			}
			final Set setKeys = new LinkedHashSet();
			if (null != this.propKeys) {
				Map.Entry entryKey;
				Iterator iter = this.propKeys.entrySet().iterator();
				while (iter.hasNext()) {
					entryKey = (Map.Entry) iter.next();
					// A key is included when its flags share any bit with the mask. For example,
					// flags 5 (bits 1 and 4) match mask 4 but not mask 2. Mask 0 always yields an
					// empty set.
					if (0 != (((Integer) entryKey.getValue()).intValue()
							& mask)) {
						setKeys.add(entryKey.getKey());
					}
				}
			}
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS,
						DbgEx.toString("getSupportedPropKey:", setKeys, 0));
			}
			// A new set is built on every call, in the map's iteration order.
			return setKeys;
		} // getSupportedPropKey

		public boolean isSupportedPropKey(int mask, String key) {
			// only the four low mode bits are allowed
			if (0 != (mask & ~0xf)) {
				throw new IllegalArgumentException("mask: " + mask);
			}
			if (null == key) {
				throw new NullPointerException("key");
			}
			boolean supported = false;
			if (null != this.propKeys) {
				final Integer flag = this.propKeys.get(key);
				if (null != flag) {
					// Unlike getSupportedPropKey, this also needs the key to be present; an
					// unknown key is reported as unsupported.
					supported = 0 != (mask & flag.intValue());
				}
			}
			if (debugCaps) {
				LOG.traceInfo(LogModule.CAPS, "isSupportedPropKey " + key
						+ " for action " + mask + ':' + supported);
			}
			return supported;
		} // isSupportedPropKey

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(1024);
			sb.append("\tCaps: ").append(this.capSet).append('\n');
			// complementOf lists the disabled caps, including OwnerAsContact, which the
			// constructor always removes.
			sb.append("\tCapsNotSupported: ")
					.append(EnumSet.complementOf(this.capSet)).append('\n');
			sb.append(DbgEx.toString("ListStatusSupported: ", this.statusSet,
					1)).append('\n');
			sb.append(
					DbgEx.toString("ListFormatPicture: ", this.pictureFormats,
							1)).append('\n');

			if (null != this.pictureSizes) {
				sb.append(DbgEx.toString("\tPict Size Min: ",
						this.pictureSizes[0], 0)).append('\n');
				sb.append(DbgEx.toString("\tPict Size Max: ",
						this.pictureSizes[2], 0)).append('\n');
			}
			sb.append("\tMaxSizeDataPict=").append(this.maxPictureDataSize)
					.append('\n');
			sb.append("\tLengthTextMax=").append(this.lengthTextMax)
					.append('\n');
			sb.append("\tLengthStatusMax=").append(this.lengthStatusMax)
					.append('\n');
			sb.append("\tLengthDetailMax=").append(this.lengthDetailMax)
					.append('\n');
			sb.append("\tCountFTFilesMax=").append(this.numFTFilesMax)
					.append('\n');
			sb.append(DbgEx.toString("\tListPermitModeNotSupported: ",
					this.permitModes, false)).append('\n');

			// The header names the four mask bits in ascending order, 1, 2, 4 and 8, matching the
			// columns printed for each key below.
			sb.append("ListSupportPropMask: OwnerGET OwnerSET ContactGET ContactSET");
			if (null != this.propKeys && this.propKeys.size() > 0) {
				int mask;
				sb.append('\n');
				final Iterator iter = this.propKeys.entrySet().iterator();
				Map.Entry entry;
				while (iter.hasNext()) {
					entry = (Map.Entry) iter.next();
					sb.append('\t').append((String) entry.getKey())
							.append("\t\t");
					mask = ((Integer) entry.getValue()).intValue();
					sb.append(0 != (mask & 1)).append('\t');
					sb.append(0 != (mask & 2)).append('\t');
					sb.append(0 != (mask & 4)).append('\t');
					sb.append(0 != (mask & 8)).append('\t');
					sb.append('\n');
				}
			} else {
				sb.append("<empty>");
			}

			// As with the property masks, the header is followed by "<empty>" when there are no
			// entries. In that case no newline is added, so the next output continues on the same
			// line.
			sb.append("ListRangeDetail: Detail Validation");
			if (null != this.validationDetails
					&& this.validationDetails.size() > 0) {
				sb.append('\n');
				final Iterator iter = this.validationDetails.entrySet()
						.iterator();
				Map.Entry entry;
				while (iter.hasNext()) {
					entry = (Map.Entry) iter.next();
					sb.append('\t').append((String) entry.getKey())
							.append("\t\t");
					sb.append((NoValidation) entry.getValue());
					sb.append('\n');
				}
			} else {
				sb.append("<empty>");
			}

			return sb.toString();
		} // toString
	} // nested class ClientCaps
}
