package com.zalrelix.eim.service.oscar.client.impl.model.user.detail;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.icq.IcqUserDetail;

/**
 * The ICQ user details known to the client. Most take a String; the codes an Integer, the
 * language codes and other e-mails a list, the birthday a Date and the authorization flag a
 * Boolean.
 */
public enum UserDetailField implements IcqUserDetail {
    NICK_NAME,
    FIRST_NAME,
    LAST_NAME,
    EMAIL,
    OTHER_EMAILS,
    BIRTHDAY_DATE,
    GENDER_CODE,
    MARITAL_STATUS_CODE,
    LANGUAGE_CODES,
    CELL_PHONE,
    HOME_ADDRESS,
    HOME_CITY,
    HOME_STATE,
    HOME_ZIP,
    HOME_COUNTRY_CODE,
    HOME_PHONE,
    HOME_PAGE,
    WORK_COMPANY,
    WORK_POSITION,
    WORK_ADDRESS,
    WORK_CITY,
    WORK_STATE,
    WORK_ZIP,
    WORK_COUNTRY_CODE,
    WORK_PHONE,
    WORK_WEB_PAGE,
    AUTHORIZATION
}
