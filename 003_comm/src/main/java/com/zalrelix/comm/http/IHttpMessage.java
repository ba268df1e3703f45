package com.zalrelix.comm.http;

import com.zalrelix.comm.util.NameValuePair;

import java.util.Collection;
import java.util.List;

/**
 * Read access to a message's headers and cookies. It extends IHttpHeader so implementations see
 * the header constants. Headers come back as a list, so one name may appear more than once.
 */
public interface IHttpMessage extends IHttpHeader
{
    /*-[ Constants ]----------------------------------------------

     DEFAULT_EXECUTE_TIME_OUT

     -----------------------------------------------------------*/
    public static final int DEFAULT_EXECUTE_TIME_OUT = -1;

    /*-[ Methods ]------------------------------------------------

     getHeader

     Returns the value of the given header.

     -----------------------------------------------------------*/
    public String getHeader(String strKey) throws NullPointerException;

    /*-[ Method ]-------------------------------------------------

     getHeaders

     Returns the list of headers.

     -----------------------------------------------------------*/
    public List<NameValuePair> getHeaders();

    /*-[ Method ]-------------------------------------------------

     getCookies

     Returns the collection of cookies.

     -----------------------------------------------------------*/
    public Collection<Cookie> getCookies();

}
