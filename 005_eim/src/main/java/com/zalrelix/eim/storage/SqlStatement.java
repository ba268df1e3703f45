package com.zalrelix.eim.storage;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.system.Version;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.util.EIMChecksum;

import java.net.URL;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class prepares SQL statement together with parameters for the use with
 * CallableStatement or native SQL statement
 */
public final class SqlStatement
{
	/** Type of statement */
	public enum StatementType
	{
		/** The stored procedure call */
		PROCEDURE,
		/** The stored function */
		PROCEDURE_AS_FUNCTION,
		/** Native SQL query */
		QUERY;

		/**
		 * Checks if query is stored procedure or function
		 * @return TRUE if given type is stored procedure or function
		 */
		public boolean isCallable()
		{
			// Only the two stored-routine kinds count as callable. QUERY statements are rejected
			// by bindParameters and toCallString, and they are the only kind getSqlForQuery
			// accepts.
			return this == PROCEDURE || this == PROCEDURE_AS_FUNCTION;
		}
	}

	/** Max length of URL parameter */
	private static final int MAX_URL_LENGTH = 1024;
	/** Max length of checksum for picture  */
	private static final int MAX_CHECKSUM_LENGTH = 0x00ff;
	/** Max length of text parameter as status  */
	private static final int MAX_TEXT_LENGTH = 0x00ff;

	/**
	 * Each key is used both as the named parameter passed to the CallableStatement and as the name
	 * inside a %name% placeholder of a native query, so it must match the name used on the SQL
	 * side.
	 */
	protected static final String OWNER_ID_KEY = "_eim_owner_id";
	protected static final String UID_PREFIX_KEY = "_uid_prefix";
	protected static final String UID_SERVICE_KEY = "_uid_service";
	protected static final String SERVER_KEY = "_server";
	protected static final String UID_ACCOUNT_KEY = "_uid_account";
	protected static final String CONTACT_LIST_UID_KEY = "_uid_contact_list";
	protected static final String UID_GROUP_KEY = "_uid_group";
	protected static final String UID_GROUP_ALT_KEY = "_uid_group_alt";
	protected static final String UID_GROUP_OLD_KEY = "_uid_group_old";
	protected static final String UID_CONTACT_KEY = "_uid_contact";
	protected static final String CONTACT_LIST_UPDATE_KEY = "_is_contact_list_update";
	protected static final String STATUS_KEY = "_status";
	protected static final String STATUS_MESSAGE_KEY = "_status_message";
	protected static final String PICTURE_STATE_KEY = "_picture_state";
	protected static final String PICTURE_CHECKSUM_KEY = "_picture_checksum";
	protected static final String PICTURE_URL_KEY = "_picture_url";
	protected static final String LOGIN_TIME_KEY = "_time_login";
	protected static final String STATUS_TIME_KEY = "_time_status";
	protected static final String IDLE_TIME_KEY = "_time_idle";
	protected static final String TYPE_TIME_KEY = "_type_time";
	protected static final String LIST_DETAILS_KEY = "_list_details";
	protected static final String VERSION_KEY = "_version";
	/**
	 * A name is one or more characters other than whitespace and '%'. The single-percent form is
	 * tried first, but its name may not begin with '%', so '%%name%%' always falls to the second
	 * alternative.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("(%[^\\s%]+%)|(%%[^\\s%]+%%)");

	/** Stored procedure/Query name */
	private final String uid;
	/** Parameters of query, stored as named map */
	private final Map<String, Object> parameters;
	/** Type of query */
	private final StatementType type;

	/**
	 * Advanced constructor for implementation
	 * @param uid Stored procedure name
	 * @param type Type of statement
	 * @param capacity Initial capacity of parameters map
	 * @throws NullPointerException If 'uid' or 'type' is null
	 */
	SqlStatement(final String uid, final StatementType type, final int capacity)
		throws NullPointerException, IllegalArgumentException
	{
		if (null == uid)
		{
			throw new NullPointerException("uid");
		}
		if (uid.length() < 0)
		{
			throw new IllegalArgumentException("empty uid");
		}
		if (null == type)
		{
			throw new NullPointerException("type");
		}
		this.type = type;
		this.uid = uid;
		// A capacity of zero or less leaves the map null. Such a statement reports no parameters,
		// and any attempt to put one throws IllegalStateException. The map is linked, so
		// parameters iterate, bind and print in the order they were first set.
		this.parameters = capacity > 0 ? new LinkedHashMap<String, Object>(capacity) : null;
	}

	/**
	 * Advanced constructor for implementation with specified client identify
	 * @param uid Stored procedure name
	 * @param type Type of statement
	 * @param capacity Initial capacity of parameters map
	 * @param clientIdent Identification of client service
	 * @throws NullPointerException If 'uid', 'type' or 'clientIdent' is null
	 */
	SqlStatement(final String uid, final StatementType type,
		final int capacity, final EIMClientIdent clientIdent)
		throws NullPointerException, IllegalArgumentException
	{
		this(uid, type, capacity);
		setIdentity(clientIdent);
	}

	/**
	 * Advanced constructor for stored procedure with specified owner ID.
	 * @param uid Stored procedure name
	 * @param type Type of statement
	 * @param capacity Initial capacity of parameters map
	 * @param ownerId Owner ID
	 * @throws NullPointerException If 'uid' or 'type' is null
	 * @throws IllegalArgumentException If 'ownerId' is less than 0
	 */
	SqlStatement(final String uid,
		final StatementType type, final int capacity, final long ownerId)
		throws NullPointerException, IllegalArgumentException
	{
		this(uid, type, capacity);
		// The owner ID is always the first parameter of statements built this way.
		setOwnerId(ownerId);
	}

	/**
	 * Gets uid of statement
	 * @return Result
	 */
	public String getUid()
	{
		return uid;
	}

	/**
	 * Gets type of statement
	 * @return Result
	 */
	public StatementType getType()
	{
		return type;
	}

	/**
	 * Gets amount of parameters for query
	 * @return Result
	 */
	public int getParameterCount()
	{
		return null != parameters ? parameters.size() : 0;
	}

	/**
	 * Gets map of parameters
	 * @return Result
	 */
	public Map<String, Object> getParameters()
	{
		// Callers get a read-only view, so parameters can only change through the setters of this
		// class.
		return null != parameters ?
			Collections.unmodifiableMap(parameters) :
			Collections.<String, Object>emptyMap();
	}

	/**
	 * Puts data into parameters by given key, NULL data is stored as well
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 * @throws NullPointerException If 'key' is NULL
	 * @throws IllegalStateException If container of parameters is not initialized
	 */
	private void putParameter(final String key, final Object data)
	{
		if (null == key)
		{
			throw new NullPointerException("key");
		}
		if (null == parameters)
		{
			throw new IllegalStateException("Query without parameters " + this);
		}

		// A repeated key is not an error. The old value is logged and overwritten, and
		// LinkedHashMap keeps the key at its original position.
		if (parameters.containsKey(key))
		{
			EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.STORAGE_DB,
				"Replace key " + key + ' ' + parameters.get(key) + "->" + data);
		}
		parameters.put(key, data);
	}

	/**
	 * Puts data into parameters by given key and trims if data is too long
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 * @param maxLength Maximum acceptable length of string
	 * @param exceptionOnMaximum Thrown exception is string's length is too long
	 * @throws IllegalArgumentException If data is too long and 'exceptionOnMaximum' is TRUE
	 */
	private void putLimitedParameter(final String key, final String data,
		final int maxLength, final boolean exceptionOnMaximum)
	{
		String result = data;
		// Null passes through unchecked. Length is counted in chars. For example, a 300-char
		// status text with maxLength 255 (0x00ff) keeps its first 255 chars, while an over-long
		// checksum or URL throws instead.
		if (null != data && data.length() > maxLength)
		{
			if (exceptionOnMaximum)
			{
				throw new IllegalArgumentException("Query argument named '" + key + "' with value '" + data +
					"' is too long, more than " + maxLength);
			}
			else
			{
				EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.STORAGE_DB,
					"Query argument named '" + key + "' with value '" + data +
					"' is trimmed because is too long, more than " + maxLength);
				result = data.substring(0, maxLength);
			}
		}
		putParameter(key, result);
	}

	/**
	 * Puts string data into parameters by given key
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 */
	private void putStringParameter(final String key, final String data)
	{
		putParameter(key, data);
	}

	/**
	 * Puts integer data into parameters by given key
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 */
	private void putIntParameter(final String key, final int data)
	{
		putParameter(key, Integer.valueOf(data));
	}

	/**
	 * Puts boolean data into parameters by given key
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 */
	private void putBooleanParameter(final String key, final boolean data)
	{
		putParameter(key, Boolean.valueOf(data));
	}

	/**
	 * Puts checksum into parameters by given key
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 * @throws IllegalArgumentException If checksum is too long
	 */
	private void putChecksumParameter(final String key, final EIMChecksum data)
	{
		final String checksum = null != data ? data.getChecksum() : null;
		putLimitedParameter(key, checksum, MAX_CHECKSUM_LENGTH, true);
	}

	/**
	 * Puts URL into parameters by given key.
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 * @throws IllegalArgumentException If URL is too long
	 */
	private void putUrlParameter(final String key, final URL data)
	{
		putLimitedParameter(key, null != data ? data.toExternalForm() : null, MAX_URL_LENGTH, true);
	}

	/**
	 * Puts date into parameters by given key. NULL date is replaced by the
	 * empty date
	 * @param key Name of statement parameter
	 * @param data Stored data of parameter
	 */
	private void putDateParameter(final String key, final Date data)
	{
		// getEmptyDate returns null, so a missing date stays null and is bound as SQL NULL.
		final Date time = null != data ? data : getEmptyDate();
		putParameter(key, time);
	}

	/**
	 * Puts state of picture into parameters by given key
	 * @param key Name of statement parameter
	 * @param state Picture state
	 * @throws NullPointerException If 'state' is NULL
	 */
	private void putPictureStateParameter(final String key, final EIMPictureAttributes.State state)
	{
		if (null == state)
		{
			throw new NullPointerException("picture state");
		}
		putStringParameter(key, state.toString());
	}

	/**
	 * Puts given user data into parameters by specified key
	 * @param key Name of statement parameter
	 * @param user Stored data of user
	 */
	private void putUserParameter(final String key, final UidUser user)
	{
		putStringParameter(key, null != user ? user.getName() : null);
	}

	/**
	 * Puts given user group data into parameters by specified key
	 * @param key Name of statement parameter
	 * @param group Stored data of user group
	 */
	private void putGroupParameter(final String key, final UidGroup group)
	{
		putStringParameter(key, null != group ? group.getName() : null);
	}

	/**
	 * Puts given contact list data into parameters by specified key
	 * @param key Name of statement parameter
	 * @param contactList Stored data of contact list
	 */
	private void putContactListParameter(final String key, final ContactListType contactList)
	{
		if (null == contactList)
		{
			throw new NullPointerException("uidList");
		}
		// The list is stored by its integer type code.
		putIntParameter(key, contactList.getType());
	}

	/**
	 * Puts given state into parameters by specified key
	 * @param key Key of parameter
	 * @param state State to be converted
	 */
	private void putStateParameter(final String key, final EIMState state)
	{
		if (null == state)
		{
			throw new NullPointerException("state");
		}
		putIntParameter(key, state.toMainStatus());
	}

	/**
	 * Puts given status message into parameters by specified key
	 * @param key Key of parameter
	 * @param message Status message to be converted
	 */
	private void putStatusParameter(final String key, final StatusMessage message)
	{
		// Status text is truncated with a warning rather than rejected; a null message is stored
		// as null.
		putLimitedParameter(key, null != message ? message.getText() : null, MAX_TEXT_LENGTH, false);
	}

	/**
	 * Puts given version into parameters by specified key
	 * @param key Key of parameter
	 * @param version Version to be converted
	 */
	private void putVersionParameter(final String key, final Version version)
	{
		if (null == version)
		{
			throw new NullPointerException("version");
		}
		putStringParameter(key, version.toString());
	}

	/**
	 * Get empty date, that means that the date will be set to empty
	 * @return Result
	 */
	private Date getEmptyDate()
	{
		return null;
	}

	/**
	 * Sets given identification data of the client and prepares them as SQL
	 * parameters of stored procedure
	 * @param clientIdent Identification data for current session
	 * @throws NullPointerException If 'clientIdent' is NULL
	 */
	void setIdentity(final EIMClientIdent clientIdent)
	{
		if (null == clientIdent)
		{
			throw new NullPointerException("clientIdentify");
		}

		final String prefix = clientIdent.getPrefix();
		// A null prefix or server becomes an empty string. Service and owner names are stored as
		// given, so a null there stays null.
		putStringParameter(UID_PREFIX_KEY, null == prefix ? "" : prefix);
		putStringParameter(UID_SERVICE_KEY, clientIdent.getNameService());
		final String server = clientIdent.getServer();
		putStringParameter(SERVER_KEY, null == server ? "" : server);
		putStringParameter(UID_ACCOUNT_KEY, clientIdent.getNameOwner());
	}

	/**
	 * Sets owner ID to the statement.
	 * @param ownerId Given owner ID
	 * @throws IllegalArgumentException If given id is less than 0
	 */
	void setOwnerId(final long ownerId)
	{
		// Zero is accepted; only negative IDs are rejected.
		if (ownerId < 0)
		{
			throw new IllegalArgumentException("OwnerId cannot be less than 0 : " + ownerId);
		}
		putParameter(OWNER_ID_KEY, Long.valueOf(ownerId));
	}

	/**
	 * Sets given contact list into parameters
	 * @param contactList Contact list
	 * @throws NullPointerException If 'contactList' is NULL
	 */
	void setContactList(final ContactListType contactList)
	{
		putContactListParameter(CONTACT_LIST_UID_KEY, contactList);
	}

	/**
	 * Sets list update flag into parameters
	 * @param updated Indicates that contact list is updated
	 */
	void setContactListUpdate(final boolean updated)
	{
		putBooleanParameter(CONTACT_LIST_UPDATE_KEY, updated);
	}

	/**
	 * Sets given contact list and group into current statement
	 * @param contactList Contact list
	 * @param group User group
	 */
	void setContactListGroup(final ContactListType contactList,
		final String group)
	{
		putContactListParameter(CONTACT_LIST_UID_KEY, contactList);
		putStringParameter(UID_GROUP_KEY, group);
	}

	/**
	 * Sets given contact list and group alternative name into current statement
	 * @param contactList Contact list
	 * @param groupAlt Alternative name of user group
	 */
	void setContactListGroupAlt(final ContactListType contactList,
		final String groupAlt)
	{
		putContactListParameter(CONTACT_LIST_UID_KEY, contactList);
		putStringParameter(UID_GROUP_ALT_KEY, groupAlt);
	}

	/**
	 * Sets given contact list and group alternative name into current statement
	 * @param contactList Contact list to insert into
	 * @param group User group
	 * @param useAlt If TRUE then alternative name of group is set
	 * @throws NullPointerException If 'group' is NULL
	 */
	void setGroupContacts(final ContactListType contactList,
		final UidGroup group, final boolean useAlt)
	{
		// This is checked before anything is put, so a null group leaves the statement unchanged.
		if (null == group)
		{
			throw new NullPointerException("uidGroup");
		}

		putContactListParameter(CONTACT_LIST_UID_KEY, contactList);
		putGroupParameter(UID_GROUP_KEY, group);

		// Without useAlt, no _uid_group_alt key is added at all. With it, a missing alternative
		// name is stored as an empty string, not null.
		if (useAlt)
		{
			final String groupAlt = group.getNameAlternative();
			putStringParameter(UID_GROUP_ALT_KEY, null == groupAlt ? "" : groupAlt);
		}
	}

	/**
	 * Sets given user and group into current statement
	 * @param contactList Contact list
	 * @param group User group
	 * @param user User of contact list
	 * @throws NullPointerException If given 'contactList' or 'group' or 'user' is NULL
	 */
	void setContactGroupUser(final ContactListType contactList,
		final UidGroup group, final UidUser user)
	{
		// Contact list and group are put before the user is checked, so a null user throws with
		// those two parameters already stored.
		setGroupContacts(contactList, group, false);
		setUser(user);
	}

	/**
	 * Sets given contact list and specified contact into current statement
	 * @param contactList Contact list
	 * @param user Contact item
	 */
	void setContactUser(final ContactListType contactList, final UidUser user)
	{
		putContactListParameter(CONTACT_LIST_UID_KEY, contactList);
		setUser(user);
	}

	/**
	 * Sets given contact into current statement
	 * @param user User(contact item)
	 * @throws NullPointerException If 'user' is NULL
	 */
	void setUser(final UidUser user)
	{
		if (null == user)
		{
			throw new NullPointerException("uidUser");
		}
		putUserParameter(UID_CONTACT_KEY, user);
	}

	/**
	 * Sets given status data into current statement
	 * @param status Status data
	 * @throws NullPointerException If 'status' is NULL
	 */
	void setStatus(final EIMStatus status)
	{
		if (null == status)
		{
			throw new NullPointerException("status");
		}
		// Adds five parameters; each of the three timestamps may be null and then stays null.
		putIntParameter(STATUS_KEY, status.getStateInt().toMainStatus());
		putStatusParameter(STATUS_MESSAGE_KEY, status.getMessage());
		putDateParameter(LOGIN_TIME_KEY, status.getTimeStampSignOn());
		putDateParameter(STATUS_TIME_KEY, status.getTimeStampStatus());
		putDateParameter(IDLE_TIME_KEY, status.getTimeStampIdle());
	}

	/**
	 * Updates picture state
	 * @param pictureAttr Picture attributes
	 * @throws NullPointerException If 'pictureAttr' is NULL
	 */
	void setPicture(final EIMPictureAttributes pictureAttr)
	{
		if (null == pictureAttr)
		{
			throw new NullPointerException("pictureAttr");
		}

		// The state is put before the checksum and URL are length-checked, so an over-long
		// checksum or URL throws after the state has been stored.
		putPictureStateParameter(PICTURE_STATE_KEY, pictureAttr.getState());
		putChecksumParameter(PICTURE_CHECKSUM_KEY, pictureAttr.getChecksum());
		putUrlParameter(PICTURE_URL_KEY, pictureAttr.getUrl());
	}

	/**
	 * Sets timestamp
	 * @param type Number from 1 to 3, which identifies timestamp type
	 * @throws IllegalArgumentException If type is invalid number
	 */
	void setTimeType(final int type)
	{
		// Accepts 1, 2 or 3 only.
		if (type < 1 || type > 3)
		{
			throw new IllegalArgumentException("Invalid type of timestamp: " + type);
		}

		putIntParameter(TYPE_TIME_KEY, type);
	}

	/**
	 * Sets the given details into current statement
	 * @param details Details map of string keys and values linked to username
	 * @throws NullPointerException If 'details' is NULL
	 */
	void setDetails(final StorageBase details)
	{
		if (null == details)
		{
			throw new NullPointerException("Null details");
		}

		// The details object is stored as the value itself, not converted here.
		putParameter(LIST_DETAILS_KEY, details);
	}

	/**
	 * Binds statement parameters to callable statement
	 * @param cs Callable statement of database
	 * @throws SQLException If error happened
	 * @throws IllegalArgumentException If type of query is not stored procedure
	 */
	void bindParameters(final CallableStatement cs)
		throws SQLException
	{
		// Only procedure and function statements can be bound; a statement without a parameter map
		// binds nothing.
		if (false == type.isCallable())
		{
			throw new IllegalArgumentException("Cannot prepare statement for type " + type);
		}
		if (null == parameters)
		{
			return;
		}

		// Parameters are bound by name, so iteration order does not decide which placeholder
		// receives which value.
		for (Entry<String, Object> next : parameters.entrySet())
		{
			final String name = next.getKey();
			final Object raw = next.getValue();
			try
			{
				// The instanceof chain picks the JDBC setter. Any Date subclass,
				// java.sql.Timestamp included, goes through setTimestamp with millisecond
				// precision.
				if (raw instanceof String)
				{
					cs.setString(name, (String)raw);
				}
				else if (raw instanceof Integer)
				{
					cs.setInt(name, (Integer)raw);
				}
				else if (raw instanceof Long)
				{
					cs.setLong(name, (Long)raw);
				}
				else if (raw instanceof Boolean)
				{
					cs.setBoolean(name, ((Boolean)raw));
				}
				else if (raw instanceof Date)
				{
					Date data = (Date)raw;
					cs.setTimestamp(name, new Timestamp(data.getTime()));
				}

				/* Unsupported non-null values are rejected; NULL values are bound as SQL NULL. */
				else if (null != raw)
				{
					throw new IllegalArgumentException("Unexpected type " + raw.getClass() + " of argument " +
						name + " of " + uid);
				}
				else
				{
					// Null values are bound with type VARCHAR whatever the target type is.
					cs.setNull(name, java.sql.Types.VARCHAR);
				}
			}
			catch (NullPointerException e)
			{
				// A NullPointerException while setting a value is rethrown as
				// IllegalArgumentException naming the parameter and its value.
				throw new IllegalArgumentException("Failed to set " + name + '=' + raw, e);
			}
		}
	}

	/**
	 * Prepares string for calling stored procedure, which is formatted for
	 * CallableStatement
	 * @return Result
	 * @throws IllegalArgumentException If query type is not stored procedure
	 */
	String toCallString()
		throws IllegalArgumentException
	{
		if (false == type.isCallable())
		{
			throw new IllegalArgumentException("Cannot prepare statement for type " + type);
		}

		final StringBuilder result = new StringBuilder();

		result.append('{');
		// The call carries two (procedure) or three (function) more '?' than there are parameters
		// in the map. For example, a PROCEDURE named P with three parameters yields {CALL
		// P(?,?,?,?,?)}.
		final int placeholder = (type == StatementType.PROCEDURE) ? 2 : 3;
		result.append("CALL ").append(uid).append('(');
		for (int cnt = 0; cnt < getParameterCount() + placeholder; cnt++)
		{
			if (cnt > 0)
			{
				result.append(',');
			}
			result.append('?');

		}
		result.append(")}");

		return result.toString();
	}

	/**
	 * Get string prepared for SQL query, replace '%paramName%' to its value;
	 * '%%paramName%%' is emitted as '%paramName%'
	 * @param initialQueryString Pattern for query
	 * @return String prepared for query with names replaced by values, or the
	 * unchanged query if the statement has no parameters
	 */
	String getSqlForQuery(final String initialQueryString)
		throws IllegalArgumentException
	{
		// Only QUERY statements are expanded. Without a parameter map the template is returned
		// untouched: '%%name%%' is not reduced and backslashes are not doubled.
		if (type.isCallable())
		{
			throw new IllegalArgumentException("Cannot prepare statement for type " + type);
		}
		if (null == parameters)
		{
			return initialQueryString;
		}

		final Matcher matcher = PLACEHOLDER_PATTERN.matcher(initialQueryString);
		final StringBuffer stringBuffer = new StringBuffer();
		try
		{
			while (matcher.find())
			{
				// Strips one '%' from each end: '%abc%' gives 'abc', and '%%abc%%' gives '%abc%'.
				String keyname = matcher.group().substring(1, matcher.group().length() - 1);

				// An escaped placeholder is written out with single percents and is never looked
				// up as a parameter.
				if (keyname.charAt(0) == '%')
				{
					matcher.appendReplacement(stringBuffer, keyname);
					continue;
				}

				// A name with no matching parameter gets no appendReplacement, so its placeholder
				// text is copied unchanged by the next append.
				for (Entry<String, Object> entry : parameters.entrySet())
				{
					if (keyname.equals(entry.getKey()))
					{
						String replacement = JdbcUtil.formatValue(entry.getValue());
						// '\' and '$' are escaped so that appendReplacement takes them literally
						replacement = replacement.replaceAll("[\\$\\\\]", "\\\\$0");
						// For example, a formatted value '$1' reaches this call as '\$1' and is
						// written as '$1', not as group 1 of the match.
						matcher.appendReplacement(stringBuffer, replacement);
						break;
					}
				}
			}
			// Copies the text after the last replaced placeholder, including any placeholders left
			// unmatched.
			matcher.appendTail(stringBuffer);
		}
		catch (RuntimeException error)
		{
			// Logs the template and all parameters, then rethrows the same exception.
			EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.STORAGE_DB,
				"Error in getSqlForQuery() for : " + initialQueryString + " with params" +
				DbgEx.toString("", parameters, 0), error);
			throw error;
		}
		// Backslashes are doubled in the resulting query
		String result = stringBuffer.toString();
		// This covers template text as well as values. A value '111 \ 222' ends up as '111 \\ 222'
		// in the query.
		result = result.replaceAll("[\\\\]",
			"\\\\$0");

		return result;
	}

	/**
	 * Store uid, parameters, and other information in human-readable form.
	 * @return  Diagnostic string
	 */
	@Override
	public String toString()
	{
		return getType() + " \'" + uid + '\'' +
			((null != parameters) ? DbgEx.toString(", parameters:", parameters, 0) : "");
	}

	/* Statements creators */
	/**
	 * Creates statement with client identification
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param clientIdent Identification of client service
	 * @return Result
	 */
	static SqlStatement createWithIdent(final String uid,
		final StatementType type, final EIMClientIdent clientIdent)
	{
		// Capacity 4 matches the four identity parameters; no owner ID is set.
		return new SqlStatement(uid, type, 4, clientIdent);
	}

	/**
	 * Creates statement with owner ID
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Owner ID
	 * @return Result
	 */
	static SqlStatement createWithOwnerId(final String uid,
		final StatementType type, final long ownerId)
	{
		return new SqlStatement(uid, type, 1, ownerId);
	}

	/**
	 * Creates statement with contact list
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @return Result
	 */
	static SqlStatement createWithContactList(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList)
	{
		final SqlStatement result = new SqlStatement(uid, type, 2, ownerId);
		result.setContactList(contactList);
		return result;
	}

	/**
	 * Creates statement with flag of contact list update
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param group User's Group of contact
	 * @param flag  Contact list flag
	 * @return Result
	 */
	static SqlStatement createWithGroupFlag(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final UidGroup group, final boolean flag)
	{
		// Five parameters: owner ID, contact list, group, alternative group name and update flag.
		final SqlStatement result = new SqlStatement(uid, type, 5, ownerId);
		result.setGroupContacts(contactList, group, true);
		result.putBooleanParameter(CONTACT_LIST_UPDATE_KEY, flag);
		return result;
	}

	/**
	 * Creates statement with contact list and user group changes
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param oldGroup Old user group
	 * @param group New user group
	 * @return Result
	 */
	static SqlStatement createWithGroupChange(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final UidGroup oldGroup, final UidGroup group)
	{
		// Owner ID, contact list, group, alternative name and old group; a null old group is
		// stored as null.
		final SqlStatement result = new SqlStatement(uid, type, 5, ownerId);
		result.setGroupContacts(contactList, group, true);
		result.putGroupParameter(UID_GROUP_OLD_KEY, oldGroup);
		return result;
	}

	/**
	 * Creates statement with group
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param group User's Group of contact
	 * @return Result
	 */
	static SqlStatement createWithGroup(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final UidGroup group)
	{
		final SqlStatement result = new SqlStatement(uid, type, 3, ownerId);
		result.setGroupContacts(contactList, group, false);
		return result;
	}

	/**
	 * Creates statement with group name
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param groupName User group
	 * @return Result
	 */
	static SqlStatement createWithGroupName(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final String groupName)
	{
		final SqlStatement result = new SqlStatement(uid, type, 3, ownerId);
		result.setContactListGroup(contactList, groupName);
		return result;
	}

	/**
	 * Creates statement with alternative group name
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param groupAlt Alternative name of user group
	 * @return Result
	 */
	static SqlStatement createWithGroupAlt(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final String groupAlt)
	{
		final SqlStatement result = new SqlStatement(uid, type, 3, ownerId);
		result.setContactListGroupAlt(contactList, groupAlt);
		return result;
	}

	/**
	 * Creates statement with user
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param user User item
	 * @return Result
	 */
	static SqlStatement createWithUser(final String uid,
		final StatementType type, final long ownerId, final UidUser user)
	{
		final SqlStatement result = new SqlStatement(uid, type, 2, ownerId);
		result.setUser(user);
		return result;
	}

	/**
	 * Creates statement with contact list and user
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param user User item
	 * @return Result
	 */
	static SqlStatement createWithContactUser(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final UidUser user)
	{
		final SqlStatement result = new SqlStatement(uid, type, 3, ownerId);
		result.setContactUser(contactList, user);
		return result;
	}

	/**
	 * Creates statement with group and user
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param group Contact group
	 * @param user User item
	 * @return Result
	 */
	static SqlStatement createWithGroupUser(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final UidGroup group, final UidUser user)
	{
		final SqlStatement result = new SqlStatement(uid, type, 4, ownerId);
		result.setContactGroupUser(contactList, group, user);
		return result;
	}

	/**
	 * Creates statement with status and flag of contact list update
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param group Contact group
	 * @param user User item
	 * @param status Contact status
	 * @param flag Contact list flag
	 * @return Result
	 */
	static SqlStatement createWithStatusAndFlag(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final UidGroup group, final UidUser user, final EIMStatus status,
		final boolean flag)
	{
		// Ten parameters: owner ID, contact list, group, user, five status fields and the update
		// flag.
		final SqlStatement result = new SqlStatement(uid, type, 10, ownerId);
		result.setContactGroupUser(contactList, group, user);
		result.setStatus(status);
		result.setContactListUpdate(flag);
		return result;
	}

	/**
	 * Creates statement with flag of contact list update
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param contactList Contact list type
	 * @param group Contact group
	 * @param user User item
	 * @param flag Contact list flag
	 * @return Result
	 */
	static SqlStatement createWithGroupUserFlag(final String uid,
		final StatementType type, final long ownerId, final ContactListType contactList,
		final UidGroup group, final UidUser user, final boolean flag)
	{
		final SqlStatement result = new SqlStatement(uid, type, 5, ownerId);
		result.setContactGroupUser(contactList, group, user);
		result.setContactListUpdate(flag);
		return result;
	}

	/**
	 * Creates statement with status
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param status Contact status
	 * @return Result
	 */
	static SqlStatement createWithStatus(final String uid,
		final StatementType type, final long ownerId, final EIMStatus status)
	{
		final SqlStatement result = new SqlStatement(uid, type, 6, ownerId);
		result.setStatus(status);
		return result;
	}

	/**
	 * Creates statement with state
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param state Contact state
	 * @return Result
	 */
	static SqlStatement createWithState(final String uid,
		final StatementType type, final long ownerId, final EIMState state)
	{
		final SqlStatement result = new SqlStatement(uid, type, 2, ownerId);
		// Uses the same _status key as setStatus, but with the state's toMainStatus() value
		// instead of getStateInt().
		result.putStateParameter(STATUS_KEY, state);
		return result;
	}

	/**
	 * Creates statement with picture
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param pictureAttr Picture attributes
	 * @return Result
	 */
	static SqlStatement createWithPicture(final String uid,
		final StatementType type, final long ownerId, final EIMPictureAttributes pictureAttr)
	{
		final SqlStatement result = new SqlStatement(uid, type, 4, ownerId);
		result.setPicture(pictureAttr);
		return result;
	}

	/**
	 * Creates statement with user and status
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param user User item
	 * @param status Contact status
	 * @return Result
	 */
	static SqlStatement createWithUserStatus(final String uid,
		final StatementType type, final long ownerId, final UidUser user,
		final EIMStatus status)
	{
		final SqlStatement result = new SqlStatement(uid, type, 7, ownerId);
		result.setUser(user);
		result.setStatus(status);
		return result;
	}

	/**
	 * Creates statement with user and picture
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param user User item
	 * @param picture Contact picture
	 * @return Result
	 */
	static SqlStatement createWithUserPicture(final String uid,
		final StatementType type, final long ownerId, final UidUser user,
		final EIMPictureAttributes picture)
	{
		final SqlStatement result = new SqlStatement(uid, type, 5, ownerId);
		result.setUser(user);
		result.setPicture(picture);
		return result;
	}

	/**
	 * Creates statement with details
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param details Details of contact
	 * @return Result
	 */
	static SqlStatement createWithDetails(final String uid,
		final StatementType type, final long ownerId,
		final StorageBase details)
	{
		final SqlStatement result = new SqlStatement(uid, type, 2, ownerId);
		result.setDetails(details);
		return result;
	}

	/**
	 * Creates statement with user and details
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param ownerId Current owner (user/contact) ID
	 * @param user User item
	 * @param details Details of contact
	 * @return Result
	 */
	static SqlStatement createWithUserDetails(final String uid,
		final StatementType type, final long ownerId, final UidUser user,
		final StorageBase details)
	{
		final SqlStatement result = new SqlStatement(uid, type, 3, ownerId);
		result.setUser(user);
		result.setDetails(details);
		return result;
	}

	/**
	 * Creates statement with version
	 * @param uid UID of statement
	 * @param type Type of statement
	 * @param version Protocol version
	 * @return Result
	 */
	static SqlStatement createWithVersion(final String uid,
		final StatementType type, final Version version)
	{
		// Built without an owner ID; the version is the only parameter.
		final SqlStatement result = new SqlStatement(uid, type, 1);
		result.putVersionParameter(VERSION_KEY, version);
		return result;
	}

	/**
	 * Main class for test only
	 * @param args     Arguments of command line
	 */
	public static void main(final String[] args)
	{
		// Owner ID 12 and details are set but no _uid_contact, so %_uid_contact% is printed
		// unreplaced. The '$' and '\' in the values exercise the escaping.
		final SqlStatement statement = new SqlStatement("QEURY_XXX", StatementType.QUERY, 3, 12L);
		final Map<String, String> map = new HashMap<String, String>();
		map.put("StrGender", "F");
		map.put("StrNameNick", "$ las luas $");
		map.put("StrAddressHome", "MECCA, California, US");
		map.put("StrNameFull", "111 \\ 222 \\ 333");
		statement.setDetails(new DetailMap(map));

		String initialQueryString =
			"UPDATE\n" +
				"   eim_contact\n" +
				"SET\n" +
				"   %_list_details%\n" +
				"WHERE\n" +
				"   eim_owner_id = %_eim_owner_id%\n" +
				"AND\n" +
				"   uid_contact = %_uid_contact% COLLATE utf8_unicode_ci;";
		String sqlForQuery = statement.getSqlForQuery(initialQueryString);
		System.out.println(sqlForQuery);
	}
}
