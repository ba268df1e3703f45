package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.icq;

/**
 * Marks a key of the ICQ user details kept on the server; details are passed around as maps from
 * such keys to their values.
 */
public interface IcqUserDetail {
}
