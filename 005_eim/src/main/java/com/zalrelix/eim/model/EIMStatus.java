/*
 * Holds one user's presence: a state, a status message, sign-on, status-change and idle
 * timestamps, and a bit mask saying which of state and message are meaningful. The package-private
 * setState overloads apply only the flagged parts, and updateState derives the timestamps from the
 * old and new state, reading EIMManagerDate when no date is given. equals ignores the timestamps.
 * clone returns a new object sharing the message and Date references.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

public final class EIMStatus implements Cloneable {
	// *************************************************************************************
	// * States
	// *************************************************************************************
	
	public static final int	VALID_NONE = 0;
	/**
	 * VALID_STATE is bit 1 and VALID_MESSAGE bit 2, so VALID_BOTH is 3.
	 */
	public static final int	VALID_STATE = 1;
	public static final int	VALID_MESSAGE = 2;
	public static final int	VALID_BOTH = VALID_STATE | VALID_MESSAGE;	
	
	// *************************************************************************************
	// * Variables
	// *************************************************************************************

	private static final boolean DEBUG_ENABLED = false;
	
	private EIMState		state = EIMState.OFFLINE;
	private StatusMessage	message = null;

	private Date	timeStampSignOn = null;
	private Date	timeStampStatus = null;
	private Date	timeStampIdle = null;
	
	private int		validMembers;
	
	// *************************************************************************************
	// * Constructors & init
	// *************************************************************************************
	
	public EIMStatus() {
		this(EIMState.OFFLINE);
	}
	
	public EIMStatus(EIMState state) {
		this(state, null, VALID_STATE);
	}
	
	/**
	 * State is null and only the message bit is set, so isAway and isOnline both report false.
	 */
	public EIMStatus(StatusMessage bodyMessage) {
		this(null, bodyMessage, VALID_MESSAGE);
	}
	
	public EIMStatus(EIMState state, StatusMessage bodyMessage) {
		this(state, bodyMessage, null, null, null, VALID_BOTH);
	}
	
	private EIMStatus(EIMState state, StatusMessage bodyMessage, int validMembers) {
		this(state, bodyMessage, null, null, null, validMembers);
	}
	
	public EIMStatus(int main_status, StatusMessage bodyMessage, Date signOnDate, Date statusDate, Date idleDate) {
		this(main_status, bodyMessage, signOnDate, statusDate, idleDate, VALID_BOTH);
	}
	
	/**
	 * An unknown code throws IllegalArgumentException from fromMainStatus before any field is set.
	 */
	public EIMStatus(int main_status, StatusMessage bodyMessage, Date signOnDate, Date statusDate, Date idleDate, int validMembers) {
		this(EIMState.fromMainStatus(main_status), bodyMessage, signOnDate, statusDate, idleDate, validMembers);
	}
	
	public EIMStatus(EIMState state, StatusMessage bodyMessage, Date signOnDate, Date statusDate, Date idleDate) {
		this(state, bodyMessage, signOnDate, statusDate, idleDate, VALID_BOTH);
	}

	public EIMStatus(EIMState state, StatusMessage bodyMessage, Date signOnDate, Date statusDate, Date idleDate, int validMembers) {
		this.state = state;
		this.message = bodyMessage;
		
		this.timeStampSignOn = signOnDate;
		this.timeStampStatus = statusDate;
		this.timeStampIdle = idleDate;
		
		this.validMembers = validMembers;
	}
	
	private EIMStatus(EIMStatus s) {
		this(s.state, s.message, s.timeStampSignOn, s.timeStampStatus, s.timeStampIdle, s.validMembers);
	}
	
	// *************************************************************************************
	// * Getters & Setters
	// *************************************************************************************
	
	public EIMState getStateInt() {
		return state;
	}
	
	public StatusMessage getMessage() {
		return message;
	}

	public Date getTimeStampSignOn() {
		return timeStampSignOn;
	}
	
	public Date getTimeStampStatus() {
		return timeStampStatus;
	}
	
	public Date getTimeStampIdle() {
		return timeStampIdle;
	}
	
	public int getValidMembers() {
		return validMembers;
	}

	// Private setters
	
	static boolean isValidState(int validMembers) {
		return (1 == ((VALID_STATE & validMembers)));
	}
	
	static boolean isValidMessage(int validMembers) {
		return (VALID_MESSAGE == ((VALID_MESSAGE & validMembers)));
	}
	
	public boolean isValidState() {
		return isValidState(validMembers);
	}
	
	public boolean isValidMessage() {
		return isValidMessage(validMembers);
	}
	
	private void setValidFlag(int flag, boolean add) {
		if (add)
			validMembers |= flag;
		else
			validMembers &= ~flag;
	}
	
	// *************************************************************************************
	// * Custom functions
	// *************************************************************************************
	
	public boolean isAway() {
		return isValidState() && state.isAway();
	}
	
	// *************************************************************************************
	// * Local methods
	// *************************************************************************************
	
	private void setMessage(StatusMessage msg) {
		this.message = msg;
		// Marks the message valid even when msg is null, so equals then needs the other side's
		// message to be null too.
		setValidFlag(VALID_MESSAGE, true);
	}
	
	/**
	 * An unchanged state returns at once and keeps every timestamp, even supplied dates. The
	 * status time is cleared on going online or offline and restamped when the new state is a
	 * presence state and the old one was not IDLE. Example: ONLINE to BUSY sets the status time to
	 * now and keeps sign-on; IDLE to ONLINE keeps the old status time.
	 */
	private void updateState(final EIMState newState, final Date signOnDate, 
			final Date statusDate, final Date idleDate) {
		// Fast handle of equal state
		if (newState == this.state)
			return;
		
		final EIMState prevState = this.state;
		this.state = newState;
		setValidFlag(VALID_STATE, null != newState);
		
		// AWAY to ONLINE is not onlineSet, since AWAY already counts as online; DISCONNECTING to
		// OFFLINE is not onlineUnset, since DISCONNECTING does not.
		final boolean onlineSet = (prevState.isOnline() == false) && (EIMState.ONLINE == newState);
		final boolean onlineUnset = (prevState.isOnline() == true) && (EIMState.OFFLINE == newState);

		// Time signed on
		if (onlineUnset)
			this.timeStampSignOn = null;
		else {
			// A supplied sign-on date wins; otherwise only going online stamps the clock.
			if (null != signOnDate)
				this.timeStampSignOn = signOnDate;
			else if (true == onlineSet)
				this.timeStampSignOn = EIMManagerDate.getInstance().getNow();
		}

		// Time status
		if (onlineSet || onlineUnset)
			this.timeStampStatus = null;
		else if ((true == newState.isPresence()) && (false == prevState.isIdle())) {
			// Update for presence set or presence update
			if (null != statusDate)
				this.timeStampStatus = statusDate;
			else
				this.timeStampStatus = EIMManagerDate.getInstance().getNow();
		}

		// Idle
		if (false == newState.isAway())
			this.timeStampIdle = null;
		else {
			// For away states a supplied date wins, else the clock is read only on entering IDLE,
			// so IDLE to AWAY keeps the old idle time.
			if (null != idleDate)
				this.timeStampIdle = idleDate;
			else if ((false == prevState.isIdle()) && (true == newState.isIdle()))
				this.timeStampIdle = EIMManagerDate.getInstance().getNow();
		}
	}

	// **************************************************************
	// * Friend area
	// ***************************************************************

	final void setState(EIMState state, StatusMessage statusMessage) {
		setState(state, statusMessage, VALID_BOTH);
	}
	
	/**
	 * With VALID_STATE alone the message is untouched; with VALID_MESSAGE alone the state and
	 * timestamps are.
	 */
	final void setState(EIMState state, StatusMessage statusMessage, int validFlags) {
		// State
		if (isValidState(validFlags))
			updateState(state, null, null, null);
		
		// Message
		if (isValidMessage(validFlags))
			setMessage(statusMessage);
	}
	
	/**
	 * Takes the other status's timestamps as the dates for updateState, and only its flagged
	 * parts.
	 */
	final void setState(EIMStatus status) {
		// State
		if (status.isValidState())
			updateState(status.getStateInt(), status.getTimeStampSignOn(), 
					status.getTimeStampStatus(), status.getTimeStampIdle());
		
		// Message
		if (status.isValidMessage())
			setMessage(status.getMessage());
	}
	
	// *************************************************************************************
	// * Methods from Object
	// *************************************************************************************
	
	@Override
	protected final EIMStatus clone() {
		try {
			super.clone(); 
		}
		catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
		// The copy comes from the private copy constructor, not from super.clone.
		return new EIMStatus(this);
	}
	
	/**
	 * Mask first, so statuses with different valid parts never match; state and message are
	 * compared only when flagged. Two VALID_STATE statuses both AWAY are equal whatever their
	 * messages.
	 */
	public boolean equals(EIMState state, StatusMessage bodyMessage, int validMembers) {
		if (validMembers != this.validMembers)
			return false;
		
		if (isValidState()) {
			if (state != this.state)
				return false;
		}
		
		if (isValidMessage()) {
			if (null != bodyMessage)
				return bodyMessage.equals(this.message);
			
			return (null == this.message);
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		
		if (false == obj instanceof EIMStatus)
			return false;
		
		EIMStatus s = (EIMStatus)obj;
		return equals(s.getStateInt(), s.getMessage(), s.getValidMembers());
	}

	// *************************************************************************************
	// * Common functions
	// *************************************************************************************

	public boolean isOnline() {
		// A null state, as in a message-only status, counts as offline.
		return (null != state) && state.isOnline();
	}
	
	@Override
	public String toString() {
		String ret = "state=" + state + ", bodyMessage='" + message
				+ "', TimeSignOn=" + timeStampSignOn + ", TimeStatus=" + timeStampStatus
				+ ", TimeIdle=" + timeStampIdle;
		
		return ret;
	}
}
