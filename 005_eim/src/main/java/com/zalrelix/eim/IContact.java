package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.IEIMPictureData;

/**
 * A contact: one user of one list in one group, with its presence and properties.
 */
public interface IContact extends IEIMStatus, IEIMUidService, IEIMPropGet {

    /**
     * @return the unique id name of the user.
     */
    String getName();

    /**
     * @return the public name of the user.
     */
    String getNickName();

    /**
     * @return the name of the group the contact is in.
     */
    String getGroup();

    /**
     * @return the type of the list the contact is in.
     */
    int getListType();

    /**
     * @return idle seconds, or -1 when not idle.
     */
    int getIdleTime();

    /**
     * @return the warning level in percent.
     */
    int getWarningPercent();

    /**
     * @return true if the user is on a mobile device.
     */
    boolean isMobile();

    /**
     * @param createNew load the picture even when none is held yet.
     * @return the picture of the user, or null.
     * @throws EIMExceptionNet if a net error happened.
     */
    IEIMPictureData getPictureData(boolean createNew) throws EIMExceptionNet;

    /**
     * @return true if the checksum matches the user's picture.
     * @throws EIMExceptionNet if a net error happened.
     */
    boolean isValidPictureChecksum(String checksum) throws EIMExceptionNet;
}
