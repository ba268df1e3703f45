/*
 * Declares the setters that fill a meta command with details and leaves each implementing command
 * to choose how they go on the wire. The tag constants are implicitly public, static and final,
 * and they copy the values of DetailTags so callers can name them through this interface.
 */
package com.zalrelix.eim.service.icq.command;

import java.util.Date;

/**
 * The details a meta command can carry; each kind of command puts them in its own format.
 */
public interface MetaSetters {

    /** Tags of the details in a directory request. */
    int CONST_100 = DetailTags.CONST_100;
    int CONST_110 = DetailTags.CONST_110;
    int CONST_120 = DetailTags.CONST_120;
    int CONST_130 = DetailTags.CONST_130;
    int CONST_170 = DetailTags.CONST_170;
    int CONST_180 = DetailTags.CONST_180;
    int CONST_190 = DetailTags.CONST_190;
    int CONST_250 = DetailTags.CONST_250;
    int CONST_300 = DetailTags.CONST_300;
    int CONST_390 = DetailTags.CONST_390;

    void setNickname(String nickname);

    void setFirstName(String data);

    void setLastName(String data);

    void setSearchNick(String nickname);

    void setAgeRange(int range);

    void setGender(int data);

    void setKeyword(String data);

    void setDistance(int data0, int data1, int data2);

    void setBirthDate(Date date);

    void setOffset(int offset);

    void setFlag(boolean data);

    void setOption(boolean data);

    void setIndexedStrings(int[] indices, String[] values);

    void addInterest(String interest, boolean flag);

    void addInterests(String[] data, boolean[] flags);

    void setCountry(String data);

    void setState(String data);

    void setCity(String data);

    void setStreet(String data);

    void setPhone(String data);

    void setExtraCode(int code);

    void setExtraFirst(String data);

    void setExtraSecond(String data);

    void setExtraThird(String data);

    void setExtraFourth(String data);

    /**
     * The three work setters line up with the city, state and code fields of WorkInfoTlv.
     */
    void setWorkCode(int data);

    void setWorkCity(String data);

    void setWorkState(String data);

    /**
     * The ten setMain methods line up one for one with the fields of MainInfoTlv. Country and code
     * take ints here, while setCountry takes a string.
     */
    void setMainCode(int data);

    void setMainNick(String data);

    void setMainFirst(String data);

    void setMainLast(String data);

    void setMainEmail(String data);

    void setMainAlias(String data);

    void setMainCity(String data);

    void setMainState(String data);

    void setMainCountry(int data);

    void setMainPhone(String data);
}
