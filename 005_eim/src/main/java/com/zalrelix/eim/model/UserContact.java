/*
 * Exposes one stored EIMUser as a contact, reading status, time stamps, nickname and properties
 * from that user on each call; identity and picture handling come from BaseContact.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.picture.PictureProvider;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Map;

final class UserContact extends BaseContact
{
    private final EIMUser eimUser;

    /**
     * The uid is taken from eimUser before BaseContact's null checks run, so a null eimUser throws
     * NullPointerException here.
     */
    UserContact(int protocol, int listType, EIMUser eimUser, UidGroup group, 
            PictureProvider pictureProvider, PictureSource pictureStore)
    {
        super(protocol, listType, eimUser.getUid(), group, pictureProvider, pictureStore);

        this.eimUser = eimUser;
    }

    public String getNickName()
    {
        return this.eimUser.getNickname();
    }

    public int getStatus()
    {
        return this.eimUser.getStatus().getStateInt().toMainStatus();
    }

    /**
     * Returns -1 when there is no idle time stamp. Otherwise the delta is divided by 1000, so
     * 90500 gives 90, and values beyond Integer.MAX_VALUE are logged and capped at it.
     */
    public int getIdleTime()
    {
        final Date since = this.eimUser.getStatus().getTimeStampIdle();

        if (null == since)
            return -1;

        final long delta = EIMManagerDate.getInstance().getDeltaFromNow(since) / 1000L;

        if (delta > Integer.MAX_VALUE)
        {
            EIMLogger.getInstance().traceWarn(LogModule.GLOBAL, "Idle time in too high: " + since + " [" + delta + ']');

            return Integer.MAX_VALUE;
        }

        return (int) delta;
    }

    public Date getStatusTimeStamp()
    {
        return this.eimUser.getStatus().getTimeStampStatus();
    }

    public Date getSignOnTimeStamp()
    {
        return this.eimUser.getStatus().getTimeStampSignOn();
    }

    public String getCustomAwayMessage()
    {
        final StatusMessage msg = this.eimUser.getStatus().getMessage();

        return (msg == null) ? null : msg.getText();
    }

    /**
     * Reading properties may first trigger a refresh through tryRequestProperties; the stored
     * values are read afterwards.
     */
    public String getProperty(String attributeName) throws NullPointerException
    {
        this.tryRequestProperties();

        return this.eimUser.getPropStr(attributeName);
    }

    public Map<String,String> getProperties()
    {
        this.tryRequestProperties();

        return this.eimUser.getListPropPublic();
    }
}
