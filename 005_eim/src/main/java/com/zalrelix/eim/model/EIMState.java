/*
 * Enumerates user presence states, each pairing a display text with an integer main-status code.
 * Codes 0 to 18 are settled states, and 10000 and 10001 mark connecting and disconnecting. The
 * static predicates classify a raw code, so a caller holding only an int can use them, and the
 * instance predicates delegate to them. fromMainStatus maps a code back to its constant.
 */
package com.zalrelix.eim.model;

/**
 * 
 * Class for User status.
 * 
 */
public enum EIMState {
	// final Users statuses

	OFFLINE("Offline", 0), 
	ONLINE("Online", 1), 
	AWAY("Away", 2), 
	IDLE("Idle", 3), 
	BRB("Be Right Back", 4),
	ONPHONE("On Phone", 5), 
	ATLUNCH("At Lunch", 6), 
	BUSY("Busy", 7),
	NOT_AT_HOME("Not at Home", 8), 
	NOT_AT_DESK("Not at Desk", 9), 
	NOT_IN_OFFICE("Not in Office", 10),
	ON_VACATION("On Vacation", 11), 
	STEPPED_OUT("Stepped Out", 12), 
	CUSTOM_AWAY("Custom Away", 13),
	DND ("DND", 14),
	INVISIBLE ("Invisible", 15),
	NA ("NA", 16),
	OCCUPIED ("Occupied", 17),
	FREE_TO_CHAT ("Free to chat", 18),

	// Intermediate statuses

	CONNECTING("Connecting...", 10000), DISCONNECTING("Disconnecting...", 10001),
	;

	// ---------------------------------------------------------
	private static final int 	DEFAULT_LEVEL = 2;

	// ---------------------------------------------------------

	private final String 	description;
	private final int 		mainStatus;

	private EIMState(String description, int mstatus) {
		this.description = description;
		this.mainStatus = mstatus;
	}

	public String getDescription() {
		return description;
	}

	public int toMainStatus() {
		return mainStatus;
	}

	/**
	 * Returns true for the fifteen listed states, IDLE and DND included; OFFLINE, ONLINE,
	 * INVISIBLE, FREE_TO_CHAT and both intermediate states fall to default and give false.
	 */
	public boolean isAway() {
		switch (this) {
		case AWAY:
		case CUSTOM_AWAY:
		case IDLE:
		case BRB:	
		case ONPHONE:	
		case ATLUNCH:	
		case BUSY:	
		case NOT_AT_HOME:	
		case NOT_AT_DESK:	
		case NOT_IN_OFFICE:	
		case ON_VACATION:	
		case STEPPED_OUT:
		case NA:	
		case OCCUPIED:	
		case DND:	
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * True for ONLINE, CONNECTING, OFFLINE and DISCONNECTING.
	 */
	boolean isGlobalState() {
		return isConnect() || isDisconnect();
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Util status methods

	public static final boolean isIntermediate(int mstatus) {
		return (CONNECTING.toMainStatus() == mstatus
				|| DISCONNECTING.toMainStatus() == mstatus
		);
	}

	public boolean isIntermediate() {
		return isIntermediate(mainStatus);
	}

	/**
	 * Any code except 0 and the two intermediate codes counts as online, even one no constant
	 * carries: 7 and 99 give true, 10000 gives false.
	 */
	public static final boolean isOnline(int mstatus) {
		return ((OFFLINE.toMainStatus() != mstatus) && (false == isIntermediate(mstatus)));
	}

	public final boolean isOnline() {
		return isOnline(mainStatus);
	}

	/**
	 * Like isOnline but also excludes IDLE's code 3, so an idle user is online yet not present.
	 */
	public static final boolean isPresence(int mstatus) {
		return (OFFLINE.toMainStatus() != mstatus && IDLE.toMainStatus() != mstatus && false == isIntermediate(mstatus));
	}

	public final boolean isPresence() {
		return isPresence(mainStatus);
	}

	public final boolean isIdle() {
		return (this == IDLE);
	}

	public final boolean isConnect() {
		return (ONLINE == this) || (CONNECTING == this);
	}

	public final boolean isDisconnect() {
		return (OFFLINE == this) || (DISCONNECTING == this);
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Common methods override

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getDescription();
	}

	// *************************************************************************************
	// * Utils static method
	// *************************************************************************************

	public static final EIMState fromMainStatus(int mstatus)
			throws IllegalArgumentException {
		// Codes are distinct, so at most one constant matches; an unmatched code such as 19
		// throws.
		for (EIMState instance : EIMState.values()) {
			if (instance.toMainStatus() == mstatus)
				return instance;
		}
		throw new IllegalArgumentException("Unknown status: " + mstatus);
	}

	public static final EIMState[] getListValueSet() {
		EIMState[] list = EIMState.values();
		// The size assumes exactly two constants for which isIntermediate is true: 21 constants
		// give 19 slots, filled with codes 0 to 18 in declaration order. A third such constant
		// would leave a null slot, and only one would overflow the array.
		EIMState[] target = new EIMState[list.length - 2];

		int iterator = 0;
		for (EIMState state : list) {
			if (false == state.isIntermediate())
				target[iterator++] = state;
		}
		return target;
	}
}
