package com.zalrelix.commonutil.io.base;

import java.io.IOException;

//
// The "cursor"(seek pos) as seek pos at some structure
//
public interface ISeek {

    //-------------------------------------------------
    public static final int   TYPE_START  = 1;
    public static final int   TYPE_CURRENT = 2;
    public static final int   TYPE_END = 3;

    //-------------------------------------------------
    long getSeek() throws IOException;

    /**
     * pos is an offset whose origin is chosen by type, which must be one of the TYPE_ constants.
     */
    void setSeek(long pos, int type) throws IllegalArgumentException, IOException;

}//ISeek
