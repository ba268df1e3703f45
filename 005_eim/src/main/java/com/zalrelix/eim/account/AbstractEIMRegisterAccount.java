/*
 * Runs one account registration as a state machine that subclasses drive through abstract hooks,
 * and reports progress to registered listeners. The engine first calls startRegistration, which
 * moves Created to InProgress, runs connect, then moves to Waiting. After that, submitPage,
 * registerParam, refreshParam and refreshParamKey each move Waiting to InProgress, call their
 * hook, and return to Waiting in a finally block. cancel leaves any state that is not stopped,
 * passing through Cancelling to Cancelled. Subclasses report results through the notify methods,
 * which call every listener and log, rather than rethrow, any listener failure. Two optional
 * folders, for simulated registration and for dumping raw data, are read once when the class
 * loads.
 */
package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.eim.account.IEIMRegisterAccount.State;
import com.zalrelix.eim.account.IEIMRegisterAccount.Uid;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.util.FileUtils;
import com.zalrelix.eim.util.PropertyParser;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public abstract class AbstractEIMRegisterAccount
{

    /**
     * Immutable page header (position and description) plus a mutable parameter list that the
     * engine fills in before the page is submitted.
     */
    public static final class DefaultPageRegister implements IEIMPageRegister
    {

        private final int position;
        private final boolean morePages;
        private final String pageDescription;
        private final EIMListParamAccount listParam;

        public DefaultPageRegister(int position, boolean morePages, String pageDescription)
        {
            // Position zero is allowed, so the first page can be numbered 0.
            if (position < 0)
                throw new IllegalArgumentException("negative possition " + position);
            if (null == pageDescription)
                throw new NullPointerException("description");
            this.position = position;
            this.pageDescription = pageDescription;
            this.morePages = morePages;
            listParam = new EIMListParamAccount();
        }

        @Override
        public final int getPosition()
        {
            return position;
        }

        @Override
        public final boolean hasMorePages()
        {
            return morePages;
        }

        @Override
        public final String getDescription()
        {
            return pageDescription;
        }

        @Override
        public final EIMListParamAccount getListParam()
        {
            // Hands out a new EIMListParamAccount built from the page's list, not the list itself;
            // edits meant for the page go through setParamValue, addParam or removeParam.
            return new EIMListParamAccount(listParam);
        }

        @Override
        public final <T> void setParamValue(EIMKeyAccount<T> key, T value) throws EIMExceptionValidateParam
        {
            listParam.setParamValue(key, value);
        }

        @Override
        public final <T> T getParamValue(EIMKeyAccount<T> key) throws NullPointerException
        {
            return listParam.getValue(key);
        }

        public final <T> boolean addParam(EIMKeyAccount<T> key, T value) throws NullPointerException, IllegalArgumentException
        {
            return listParam.addParam(key, value);
        }

        public final <T> T removeParam(EIMKeyAccount<T> key) throws NullPointerException
        {
            return listParam.removeParam(key);
        }

        @Override
        public String toString()
        {
            return "N:" + position + " '" + pageDescription + "', params:\n" + listParam;
        }

    }

    /**
     * Evaluated once at class load, so changing the logger's level for this module later does not
     * turn tracing on or off here.
     */
    protected static final boolean traceEnabled = EIMLogger.getInstance().canLogInfo(EIMLogger.LogModule.CREATE_ACCOUNT);
    private final Uid uid;
    private final String description;
    protected final PropertyParser properties;
    /**
     * Every instance starts in Created, and setState never allows a return to it.
     */
    private State state = State.Created;
    private final ListenerRegistry<IEIMListenerRegister> listeners = new ListenerRegistry<IEIMListenerRegister>();
    private static final File simulationFolder;
    private static final File dataFolder;

    // Optional folders for simulated registration and for dumping registration data
    static
    {
        // Each folder is kept only if its logger tag names an existing directory; a missing tag, a
        // path that is not a directory, or any exception leaves it null, which disables that
        // feature.
        File folder = null;
        try
        {
            String path = EIMLogger.getInstance().getTag("AccountFolderSimul", null);
            if (null != path)
            {
                folder = new File(path);
                if ((false == folder.exists()) || (false == folder.isDirectory()))
                {
                    folder = null;
                } else
                {
                    EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "EIM Registration in Simulation mode");
                }
            }
        } catch (Exception e)
        {
            EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.CREATE_ACCOUNT, e);
        }
        simulationFolder = folder;
        // Reset so that a missing AccountFolderData tag leaves dataFolder null instead of
        // inheriting the simulation folder.
        folder = null;
        try
        {
            String path = EIMLogger.getInstance().getTag("AccountFolderData", null);
            if (null != path)
            {
                folder = new File(path);
                if ((false == folder.exists()) || (false == folder.isDirectory()))
                {
                    folder = null;
                }
            }
        } catch (Exception e)
        {
            EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.CREATE_ACCOUNT, e);
        }
        dataFolder = folder;
    }

    /**
     * Description must contain at least one non-whitespace character, so " " is rejected. The uid
     * is stored unchecked and is later used for the account name.
     */
    protected AbstractEIMRegisterAccount(Uid uid, String description, PropertyParser properties)
    {
        if (null == description)
            throw new NullPointerException("description");
        if (description.trim().length() <= 0)
            throw new IllegalArgumentException("empty description");
        if (null == properties)
            throw new NullPointerException("properties");
        this.uid = uid;
        this.description = description;
        this.properties = properties;
    }

    final Uid getUid()
    {
        return uid;
    }

    protected final synchronized State getState()
    {
        return state;
    }

    /**
     * Same-state calls return early, so a nested step may call setState(InProgress) while already
     * InProgress without error. For other targets the switch is the whole transition table.
     * Created is never a valid target. InProgress and Waiting are reachable only from each other
     * or from Created. Finished needs a started state, and Cancelled, Cancelling and Failed need a
     * state that is not stopped. Any other change throws IllegalArgumentException naming both
     * states.
     */
    protected final synchronized void setState(State state)
    {
        if (null == state)
            throw new NullPointerException("state");
        if (this.state == state)
            return;
        boolean validChange;
        switch (state)
        {
            case Cancelled:

                validChange = (false == this.state.isStopped());
                break;
            case Cancelling:

                validChange = (false == this.state.isStopped());
                break;
            case Created:

                validChange = false;
                break;
            case Failed:

                validChange = (false == this.state.isStopped());
                break;
            case Finished:

                validChange = this.state.isStarted();
                break;
            case InProgress:

                validChange = ((this.state == State.Created) || (this.state == State.Waiting));
                break;
            case Waiting:

                validChange = ((this.state == State.Created) || (this.state == State.InProgress));
                break;
            default:
                throw new IllegalArgumentException("Unknown state: " + state);
        }
        if (false == validChange)
            throw new IllegalArgumentException("Invalid state change: " + this.state + "->" + state);
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Change state of " + this.state + "->" + state);
        this.state = state;
    }

    final String getDescription()
    {
        return description;
    }

    /**
     * Builds a fresh connection from the subclass on each call and clears its proxy with null; a
     * subclass returning null is treated as not initialised.
     */
    final PropertiesConnection getPropertiesConnection()
    {
        PropertiesConnection prop = createConnection();
        if (null == prop)
            throw new IllegalStateException("Properties are not init");
        prop.setProxy(null);
        return prop;
    };

    /**
     * Holds the lock for the whole connect call, so cancel and the locked parts of submitPage wait
     * until connect returns. The finally block moves the state to Waiting even when connect
     * throws, so the next step can start.
     */
    final synchronized void startRegistration(IPropertiesConnection connectionPrpoperties) throws IllegalStateException
    {
        if (null == connectionPrpoperties)
            throw new NullPointerException("connection properties");
        if (state.isCancelled())
            throw new IllegalStateException("Registration was cancelled");
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "-> Start registration");
        setState(State.InProgress);
        try
        {
            connect(connectionPrpoperties);
        } finally
        {
            setState(State.Waiting);
        }
    }

    /**
     * Returns silently when already cancelled or stopped, so repeated calls are harmless. doCancel
     * runs under the lock, and Cancelled is set even if doCancel throws.
     */
    final synchronized void cancel() throws IllegalStateException
    {
        if (true == state.isCancelled())
            return;
        if (true == state.isStopped())
            return;
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "--- Cancel registration");
        setState(State.Cancelling);
        try
        {
            doCancel();
        } finally
        {
            setState(State.Cancelled);
        }
    }

    /**
     * Only the state checks take the lock; validation and doRegisterPage run without it, so cancel
     * can run while a page is being sent.
     */
    final void submitPage(IEIMPageRegister page) throws NullPointerException, IllegalStateException, EIMExceptionValidateParam
    {
        if (null == page)
            throw new NullPointerException("page");
        synchronized (this)
        {
            if (state.isCancelled())
                throw new IllegalStateException("Registration was cancelled");
            setState(State.InProgress);
        }
        // Validates the copy returned by the page, so all values set on the page are checked
        // before anything is sent.
        EIMListParamAccount listParam = page.getListParam();
        listParam.validateAll();
        try
        {
            doRegisterPage(page);
        } finally
        {
            synchronized (this)
            {
                // Returns to Waiting only if the state is still InProgress, so a Cancelled, Failed
                // or Finished state set during doRegisterPage is kept.
                if (State.InProgress == state)
                    setState(State.Waiting);
            }
        }
    }

    /**
     * A value already on the page must equal the one passed; for example, page value "abc" and
     * argument "abd" throws IllegalArgumentException, while a null page value accepts anything.
     */
    final <T> void registerParam(IEIMPageRegister page, EIMKeyAccount<T> key, T value)
                    throws NullPointerException, IllegalArgumentException, EIMExceptionValidateParam
    {
        if (null == key)
            throw new NullPointerException("key");
        T pageValue = page.getParamValue(key);
        if ((null != pageValue) && (false == pageValue.equals(value)))
            throw new IllegalArgumentException("Value in page should be the same as passed " + value);
        if (state.isCancelled())
            throw new IllegalStateException("Registration was cancelled");
        setState(State.InProgress);
        try
        {
            // checkParam by default only runs the key's local validation; if it throws, the remote
            // hook is skipped and the state still returns to Waiting.
            checkParam(page, key, value);
            // Only keys marked for remote validation reach onParamRegistered, whose result
            // subclasses report through notifyParamValidated.
            if (key.canValidateRemote())
            {
                onParamRegistered(page, key, value);
            }
        } finally
        {
            setState(State.Waiting);
        }
    }

    /**
     * Rejects keys whose values cannot be refreshed, before any state change; the subclass reports
     * the new value through notifyParamUpdated.
     */
    final <T> void refreshParam(IEIMPageRegister page, EIMKeyAccount<T> key) throws IllegalArgumentException, NullPointerException
    {
        if (null == key)
            throw new NullPointerException("key");
        if (false == key.canUpdate())
            throw new IllegalArgumentException("Key is not updatable " + key);
        if (state.isCancelled())
            throw new IllegalStateException("Registration was cancelled");
        setState(State.InProgress);
        try
        {
            onParamUpdate(page, key);
        } finally
        {
            setState(State.Waiting);
        }
    }

    /**
     * Same pattern as refreshParam, but for keys whose key itself can be replaced; the subclass
     * reports the replacement through notifyParamKeyUpdated.
     */
    final <T> void refreshParamKey(IEIMPageRegister page, EIMKeyAccount<T> key) throws IllegalArgumentException, NullPointerException
    {
        if (null == key)
            throw new NullPointerException("key");
        if (false == key.canUpdateKey())
            throw new IllegalArgumentException("Key is not updatable " + key);
        if (state.isCancelled())
            throw new IllegalStateException("Registration was cancelled");
        setState(State.InProgress);
        try
        {
            onParamKeyUpdate(page, key);
        } finally
        {
            setState(State.Waiting);
        }
    }

    protected final boolean isCancelled()
    {
        return getState().isCancelled();
    }

    /**
     * Called under the object lock while the state is InProgress; the base class sets Waiting
     * afterwards.
     */
    protected abstract void connect(IPropertiesConnection connectionPrpoperties);

    /**
     * Called under the object lock while the state is Cancelling; the base class sets Cancelled
     * afterwards.
     */
    protected abstract void doCancel();

    protected abstract void doRegisterPage(IEIMPageRegister page)
                    throws IllegalStateException;

    /**
     * Must return a non-null connection, or getPropertiesConnection throws IllegalStateException.
     */
    protected abstract PropertiesConnection createConnection();

    /**
     * Overrides may add checks that depend on the page, but should throw EIMExceptionValidateParam
     * to reject a value.
     */
    protected <T> void checkParam(IEIMPageRegister page, EIMKeyAccount<T> key, T value) throws EIMExceptionValidateParam
    {
        key.validateValue(value);
    }

    protected <T> void onParamRegistered(IEIMPageRegister page, EIMKeyAccount<T> key, T valueFinal) {};

    protected <T> void onParamUpdate(IEIMPageRegister page, EIMKeyAccount<T> key) {};

    protected <T> void onParamKeyUpdate(IEIMPageRegister page, EIMKeyAccount<T> key) {};

    final void addListener(IEIMListenerRegister listener) throws NullPointerException
    {
        listeners.addListener(listener);
    }

    final void removeListener(IEIMListenerRegister listener) throws NullPointerException
    {
        listeners.removeListener(listener);
    }

    /**
     * Each listener is called in turn; a Throwable from one is logged and the loop continues with
     * the next.
     */
    protected final void notifyPageReceived(IEIMPageRegister page)
    {
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Notify receive page " + page);
        for (Enumeration<IEIMListenerRegister> e = listeners.getListeners(); e.hasMoreElements();)
        {
            IEIMListenerRegister listener = e.nextElement();
            try
            {
                listener.onReceivePage(page);
            } catch (Throwable t)
            {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CREATE_ACCOUNT, "Exception in notifying listener", t);
            }
        }
    }

    protected final void notifyError(EIMErrorRegister error, Throwable t)
    {
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Notify error " + t);
        // An error given by the caller is kept unless it is null or Unknown; only then is it
        // derived from the throwable. For example, (null, IOException) becomes IOGeneral, and
        // (Unknown, EIMExceptionRegisterAccount) takes the exception's own error. Anything
        // unmatched stays Unknown.
        if ((null == error) || (error == EIMErrorRegister.Unknown))
        {
            if (t instanceof IOException)
                error = EIMErrorRegister.IOGeneral;
            else
                if (t instanceof ProtocolCodecException)
                    error = EIMErrorRegister.HttpProtocol;
                else
                    if (t instanceof EIMExceptionRegisterAccount)
                    {
                        error = ((EIMExceptionRegisterAccount)t).getError();
                    } else
                    {
                        error = EIMErrorRegister.Unknown;
                    }
        }
        // Listeners are called only after the error is resolved, so every listener sees the same
        // error value.
        for (Enumeration<IEIMListenerRegister> e = listeners.getListeners(); e.hasMoreElements();)
        {
            IEIMListenerRegister listener = e.nextElement();
            try
            {
                listener.onError(error, t);
            } catch (Throwable t2)
            {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CREATE_ACCOUNT, "Exception in notifying listener", t2);
            }
        }
    }

    /**
     * Reports the outcome of a remote parameter check; listeners are isolated from each other as
     * in notifyPageReceived.
     */
    protected final <T> void notifyParamValidated(IEIMPageRegister page, EIMKeyAccount<T> key, T valueFinal, EIMErrorRegister result)
    {
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT,
                                              "Notify param validate page=" + page + ", key=" + key + ", value=" + valueFinal
                                                              + ", result=" + result);
        for (Enumeration<IEIMListenerRegister> e = listeners.getListeners(); e.hasMoreElements();)
        {
            IEIMListenerRegister listener = e.nextElement();
            try
            {
                listener.onParamValidated(page, key, valueFinal, result);
            } catch (Throwable t)
            {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CREATE_ACCOUNT, "Exception in notifying listener", t);
            }
        }
    }

    /**
     * Reports a refreshed value after refreshParam; listeners are isolated from each other as in
     * notifyPageReceived.
     */
    protected final <T> void notifyParamUpdated(IEIMPageRegister page, EIMKeyAccount<T> key, T valueFinal)
    {
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT,
                                              "Notify param update page=" + page + ", key=" + key + ", value=" + valueFinal);
        for (Enumeration<IEIMListenerRegister> e = listeners.getListeners(); e.hasMoreElements();)
        {
            IEIMListenerRegister listener = e.nextElement();
            try
            {
                listener.onParamUpdated(page, key, valueFinal);
            } catch (Throwable t)
            {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CREATE_ACCOUNT, "Exception in notifying listener", t);
            }
        }
    }

    /**
     * Reports that one key replaced another after refreshParamKey; listeners are isolated from
     * each other as in notifyPageReceived.
     */
    protected final <T> void notifyParamKeyUpdated(IEIMPageRegister page, EIMKeyAccount<T> key, EIMKeyAccount<T> keyNew)
    {
        if (traceEnabled)
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT,
                                              "Notify param key update page=" + page + ", key=" + key + ", keyNew=" + keyNew);
        for (Enumeration<IEIMListenerRegister> e = listeners.getListeners(); e.hasMoreElements();)
        {
            IEIMListenerRegister listener = e.nextElement();
            try
            {
                listener.onParamKeyUpdated(page, key, keyNew);
            } catch (Throwable t)
            {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CREATE_ACCOUNT, "Exception in notifying listener", t);
            }
        }
    }

    protected final boolean hasSimulationFolder()
    {
        return (null != simulationFolder);
    }

    protected final String getAccountName()
    {
        return uid.getName();
    }

    /**
     * Resolves a per-account subfolder named by the lowercased account name, for example account
     * "Mail" gives <simulationFolder>/mail. It throws if simulation is off or that subfolder does
     * not exist.
     */
    protected final File getSimulationFolder()
    {
        if (false == hasSimulationFolder())
        {
            throw new IllegalStateException("No simulation");
        }
        File folder = new File(simulationFolder, getAccountName().toLowerCase());
        if ((false == folder.exists()) || (false == folder.isDirectory()))
        {
            throw new IllegalStateException("Invalid Folder " + folder);
        }
        return folder;
    }

    /**
     * The file name keeps the account name's original case. For example, account "Mail" and
     * "page1.xml" give mail/Mail_RegisterAccount_page1.xml. Whether the file exists is not
     * checked.
     */
    protected final File getSimulationFile(String fileName)
    {
        File folder = getSimulationFolder();
        String filePath = getAccountName() + "_RegisterAccount_" + fileName;
        return new File(folder, filePath);
    }

    protected final boolean hasDataFolder()
    {
        return (null != dataFolder);
    }

    /**
     * Does nothing when no data folder is configured. Each call makes a new uniquely named file,
     * prefix "<account>_" and suffix fileName, so earlier dumps are never overwritten.
     */
    protected void saveData(String fileName, byte[] data)
    {
        if (hasDataFolder())
        {
            try
            {
                // File.createTempFile needs a prefix of at least three characters, so a one-letter
                // account name such as "X" gives "X_" and fails. That failure, like any write
                // error, is only logged.
                FileUtils.writeFile(data, File.createTempFile(getAccountName() + '_', fileName, dataFolder));
            } catch (Throwable t)
            {
                EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.CREATE_ACCOUNT, t);
            }
        }
    }
}
