package com.zalrelix.eim.picture;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.io.base.IOExceptionEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.dev.EIMMonitor;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.storage.EIMExceptionStorage;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base abstract class for local/storage of the pictures.
 */
public abstract class EIMStoragePicture implements Closeable {

	/** The log entry */
	protected static final EIMLogger 	LOG        	= EIMLogger.getInstance();

	/** The log channel of the storage */
	protected static final LogModule 	LOC			= LogModule.PICT_STORAGE;

	/** The console trace */
	protected static final boolean 		toTRACE 	= LOG.canLogInfo(LOC);


	/** Instance of the monitor */
	private static final EIMMonitor monitor = EIMMonitor.getInstance();


	///////////////////////////////////////////////////////////
	//                   I N S T A N C E   V A R S		     //
	///////////////////////////////////////////////////////////

	/** Information about connected EIM client */
	protected final EIMClientIdent clientIdentify;

	/** The factory */
	protected final IEIMFactoryObject factory;


	/** Creates the object */
	protected EIMStoragePicture(final EIMClientIdent clientIdentify, final IEIMFactoryObject factory) {
		if (null == clientIdentify) throw new NullPointerException("clientIdentify");
		if (null == factory) throw new NullPointerException("factory");
		this.clientIdentify = clientIdentify;
		this.factory = factory;
	}

	/** Gets factory */
	public final IEIMFactoryObject getFactory() {
		return factory;
	}

	///////////////////////////////////////////////////////////
	//                   C O M M O N                         //
	///////////////////////////////////////////////////////////

	/**
	 * Saves picture
	 *
	 * Validates and call inner method
	 *
	 * @param isOwner Contact / owner
	 * @param uidUserIn User uid
	 * @param pictureDataIn Picture data
	 * @throws NullPointerException if some of given parameters are null
	 * @throws NullPointerException if data in picture is null
	 * @throws IOException if some other error occurs, runtime errors are thrown as IOExceptionEx */
	public final void savePicture(final boolean isOwner, final UidUser uidUserIn, final EIMPictureData pictureDataIn) throws NullPointerException, IOException {
		// Checks run in this order: picture, then its data, then the uid. Nothing is saved when
		// any of them is null.
		if (null == pictureDataIn) throw new NullPointerException("picture");
		final byte[] data = pictureDataIn.getData();
		if (null == data) throw new NullPointerException("picture data");
		if (null == uidUserIn) throw new NullPointerException("uidUser");

		// Zero doubles as "not timing", so the clock is read only when monitoring or tracing is
		// on.
		long t0 = (monitor.isEnabled() || toTRACE) ? System.currentTimeMillis() : 0L;
		try {
			// Runtime exceptions are wrapped as IOExceptionEx with the cause. Checked IOExceptions
			// from the subclass propagate unchanged.
			requestSave(isOwner, uidUserIn, pictureDataIn);
		}
		catch (final RuntimeException ex) {
			throw new IOExceptionEx("Error on save: " + uidUserIn, ex);
		}

		// Timing, trace and monitor reporting happen only after a successful save.
		if (t0 != 0L) {
			t0 = System.currentTimeMillis() - t0;
			if (toTRACE) {
				traceInfo("Saved " + (isOwner ? "owner" : "user") + ' ' + uidUserIn + " [" + t0 + " ms]: " + pictureDataIn);
			}
			if (monitor.isEnabled()) {
				// The reported size is the raw byte count of the picture.
				monitor.onPictureStore(clientIdentify,"Save", isOwner, uidUserIn.getName(), t0, data.length);
			}
		}
	}

	/**
	 * Loads picture
	 *
	 * Validates and call inner method
	 *
	 * @param isOwner Owner/Contact
	 * @param uidUserIn User uid
	 * @throws NullPointerException if some of given parameters are null
	 * @throws EIMExceptionStorage if storage specific error occur
	 * @throws IOException if some other error occurs or the storage returns no data, runtime errors are thrown as IOExceptionEx */
	public final EIMPictureData loadPicture(final boolean isOwner, final UidUser uidUserIn)
			throws NullPointerException, EIMExceptionStorage, IOException {
		if (null == uidUserIn) throw new NullPointerException("uidUser");

		long t0 = (monitor.isEnabled() || toTRACE) ? System.currentTimeMillis() : 0L;
		final EIMPictureData data;
		try {
			// EIMExceptionStorage and IOException propagate unchanged. Only runtime exceptions are
			// wrapped.
			data = requestLoad(isOwner, uidUserIn);
		}
		catch (RuntimeException ex) {
			throw new IOExceptionEx("Error to load " + this + " of " + uidUserIn, ex);
		}
		// A null picture or null raw data is turned into an IOException, so callers never receive
		// null.
		if (null == data) {
			throw new IOException("Storage " + this + " returns null picture " + uidUserIn);
		}
		final byte[] byteData = data.getData();
		if (null == byteData) {
			throw new IOException("Storage " + this + " returns null picture data " + uidUserIn);
		}
		if (t0 != 0L) {
			t0 = System.currentTimeMillis() - t0;
			if (toTRACE) {
				traceInfo("Loaded " + (isOwner ? "owner" : "user") + ' ' + uidUserIn + " [" + t0 + " ms]: " + data);
			}
			if (monitor.isEnabled()) {
				monitor.onPictureStore(clientIdentify,"Load", isOwner, uidUserIn.getName(), t0, byteData.length);
			}
		}
		return data;
	}

	/**
	 * Returns is there a valid picture
	 *
	 * Validates and call inner method
	 *
	 * @param isOwner If true checks owner picture (not contacts/buddy)
	 * @param uidUserIn User uid
	 * @throws NullPointerException if some of given parameters are null */
	public final boolean hasPicture(final boolean isOwner, final UidUser uidUserIn) throws NullPointerException {
		if (null == uidUserIn) throw new NullPointerException("uidUser");
		// Not wrapped, timed or monitored: runtime exceptions from the subclass reach the caller
		// as they are.
		final boolean result = requestHas(isOwner, uidUserIn);
		if (toTRACE) traceInfo("HasPicture " + (isOwner ? "owner" : "user") + ' ' + uidUserIn + ": " + result);
		return result;
	}

	/**
	 * Deletes picture
	 *
	 * Validates and call inner method
	 *
	 * @param isOwner If true deletes owner picture (not contacts/buddy)
	 * @param uidUserIn User uid
	 * @throws NullPointerException if some of given parameters are null
	 * @throws IOException if some other error occurs, runtime errors are thrown as IOException */
	public final boolean deletePicture(final boolean isOwner, final UidUser uidUserIn) throws NullPointerException, IOException {
		if (null == uidUserIn) throw new NullPointerException("uidUser");
		long t0 = (monitor.isEnabled() || toTRACE) ? System.currentTimeMillis() : 0L;
		final boolean result;
		try {
			result = requestDelete(isOwner, uidUserIn);
		} catch (RuntimeException ex) {
			// A runtime failure becomes an IOExceptionEx with the cause, as for the other operations.
			throw new IOExceptionEx("Error to delete " + this + " of " + uidUserIn, ex);
		}
		if (t0 != 0L) {
			t0 = System.currentTimeMillis() - t0;
			if (toTRACE) traceInfo("Deleted " + (isOwner ? "owner" : "user") + ' ' + uidUserIn + " [" + t0 + " ms]: ");
			// -1 is reported as the size because a delete moves no bytes.
			if (monitor.isEnabled()) monitor.onPictureStore(clientIdentify,"Delete", isOwner, uidUserIn.getName(), t0, -1);
		}
		return result;
	}

	/**
	 * Deletes all pictures
	 *
	 * Calls inner method
	 *
	 * @throws IOException if some other error occurs, runtime errors are thrown as IOExceptionEx */
	public final void deleteAllPicture() throws IOException {
		long t0 = (monitor.isEnabled() || toTRACE) ? System.currentTimeMillis() : 0L;
		try {
			requestDeleteAll();
		}
		catch (final RuntimeException ex) {
			throw new IOExceptionEx("Error to delete all items of: " + this, ex);
		}
		if (t0 != 0L) {
			t0 = System.currentTimeMillis() - t0;
			if (toTRACE) traceInfo("Deleted All [" + t0 + " ms]: ");
			// There is no single user here, so the operation is reported as owner under the owner
			// name.
			if (monitor.isEnabled()) monitor.onPictureStore(clientIdentify, "DeleteAll", true, clientIdentify.getNameOwner(), t0, -1);
		}
	}

	/** Open the storage */
	public final void open() throws IOException {
		// Errors from the subclass propagate unwrapped, and "Opened" is traced only on success.
		requestOpen();
		if (toTRACE) traceInfo("Opened");
	}

	/** Close the storage */
	public final void close() {
		// close declares no IOException, so requestClose cannot throw checked exceptions.
		requestClose();
		if (toTRACE) traceInfo("Closed");
	}

	@Override
	public String toString() {
		return DbgEx.toString(this, 1);
	}


	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	/** Trace info */
	protected final void traceInfo(final String val) {
		// toTRACE is checked here as well because subclasses may call this without checking it
		// first.
		if (toTRACE) LOG.traceInfo(LOC, toString() + ": " + val);
	}
	/** Trace warning */
	protected final void traceWarn(final String val) {
		LOG.traceWarn(LOC,   toString() + ": " + val);
	}
	/** Trace warning with error */
	protected final void traceWarn(final String val, final Throwable err) {
		LOG.traceWarnWithError(LOC,   toString() + ": " + val, err);
	}

	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	/**
	 * Saves picture - internal implementation
	 *
	 * @param isOwner True if owner
	 * @param uidUser User uid
	 * @param pictureData Picture data
	 * @throws IOException if some error occurs */
	protected abstract void requestSave(final boolean isOwner, final UidUser uidUser, final EIMPictureData pictureData) throws IOException;

	/**
	 * Loads picture - internal implementation
	 *
	 * @param isOwner True if owner
	 * @param uidUser User uid
	 * @return Loaded picture data
	 * @throws EIMExceptionStorage if some storage specific error occurs
	 * @throws IOException if some other error occurs */
	protected abstract EIMPictureData requestLoad(final boolean isOwner, final UidUser uidUser) throws EIMExceptionStorage, IOException;

	/**
	 * Check whether there is a picture - internal implementation
	 *
	 * @param isOwner True if owner
	 * @param uidUser User uid
	 * @return True If there is a valid picture */
	protected abstract boolean requestHas(final boolean isOwner, final UidUser uidUser);

	/**
	 * delete picture
	 *
	 * @param isOwner True if owner
	 * @param uidUser User uid
	 * @throws IOException if some error occurs */
	protected abstract boolean requestDelete(final boolean isOwner, final UidUser uidUser) throws IOException;

	/**
	 * Deletes all pictures - internal implementation. Might not work for all storage. */
	protected abstract void requestDeleteAll();

	/**
	 * Opens storage - internal implementation
	 *
	 * @throws IOException if some error occurs */
	protected abstract void requestOpen() throws IOException;

	/** Closes storage - internal implementation */
	protected abstract void requestClose();
}
