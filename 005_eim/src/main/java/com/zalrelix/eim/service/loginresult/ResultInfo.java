package com.zalrelix.eim.service.loginresult;

/**
 * Base type of the reasons a login failed.
 */
public abstract class ResultInfo {
}
