/*
 * Supplies the shared contact behaviour for one user in one group of a list. Identity comes from
 * protocol, user name and group name. Picture handling is delegated to an optional PictureProvider
 * and PictureSource. Subclasses call tryRequestProperties to trigger a refresh of the user's data
 * before reading properties.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IContact;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.model.picture.PictureProvider;

abstract class BaseContact implements IContact
{
    private final int protocol;

    private final int listType;

    private final UidGroup group;

    protected final UidUser user;

    private final PictureProvider pictureProvider;

    protected final PictureSource pictureSource;

    /**
     * Last result of getPictureData; stays null until a provider has been asked.
     */
    private IEIMPictureData pictureData;

    /**
     * Group is checked before user, so with both null the message names uidGroup; provider and
     * source may be null.
     */
    BaseContact(int protocol, int listType, UidUser user, UidGroup group, PictureProvider pictureProvider,
            PictureSource pictureStore)
    {
        if (null == group)
            throw new NullPointerException("uidGroup");
        else if (null == user)
            throw new NullPointerException("uidUser");

        this.protocol = protocol;
        this.listType = listType;
        this.group = group;
        this.user = user;
        this.pictureProvider = pictureProvider;
        this.pictureSource = pictureStore;
    }

    public int getProtocol()
    {
        return this.protocol;
    }

    public String getName()
    {
        return this.user.getName();
    }

    public String getGroup()
    {
        return this.group.getName();
    }

    public int getWarningPercent()
    {
        return 0;
    }

    public void requestProperties() throws EIMExceptionNet
    {
        if (null != this.pictureSource)
            this.pictureSource.refresh(this.user);
    }

    /**
     * Without a provider, the previously cached data is returned, which is null if nothing was
     * ever loaded.
     */
    public IEIMPictureData getPictureData(boolean createNew) throws EIMExceptionNet
    {
        if (null != this.pictureProvider)
            this.pictureData = this.pictureProvider.loadPicture(this.user, createNew);

        return this.pictureData;
    }

    /**
     * Refreshes only when a source exists and reports the user's data as not available. Returns
     * true only if that refresh ran without a network error; such an error is logged instead.
     */
    protected boolean tryRequestProperties()
    {
        final boolean r;

        if (null != this.pictureSource)
            r = false == this.pictureSource.isAvailable(this.user);
        else
            r = false;

        if (r)
        {
            try
            {
                requestProperties();

                return true;
            }
            catch (EIMExceptionNet e)
            {
                EIMLogger.getInstance().traceErrError(LogModule.GLOBAL, e);

                return false;
            }
        }
        else
            return false;
    }

    public boolean isValidPictureChecksum(String checksum) throws EIMExceptionNet
    {
        boolean status = false;

        if (null != this.pictureProvider)
            status = this.pictureProvider.checkPicture(this.user, checksum);

        return status;
    }

    /**
     * Compares through the IContact getters, so any IContact with the same protocol, user name and
     * group name is equal, whatever its class or list type.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        else if (null == o || false == (o instanceof IContact))
            return false;

        final IContact ou = (IContact) o;

        return this.getProtocol() == ou.getProtocol() && this.getName().equals(ou.getName()) 
                && this.getGroup().equals(ou.getGroup());
    }

    public int getListType()
    {
        return this.listType;
    }

    /**
     * Matches equals by mixing the same three values: protocol 2, name hash 10 and group hash 5
     * give 31 * (62 + 10) + 5 = 2237.
     */
    @Override
    public int hashCode()
    {
        final int result = 31 * this.protocol + this.getName().hashCode();

        return 31 * result + this.getGroup().hashCode();
    }

    public boolean isMobile()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "service=" + this.protocol + ", CL=" + this.listType + ", user=" + this.user + ", group=" + this.group
                + ", pictureData=" + this.pictureData;
    }
}
