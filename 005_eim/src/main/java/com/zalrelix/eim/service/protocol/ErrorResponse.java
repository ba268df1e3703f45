/*
 * Reads the error fields of a server response whose map it shares with the wrapped response.
 */
package com.zalrelix.eim.service.protocol;

public class ErrorResponse extends ServerResponse {
	/**
	 * Numeric error codes for comparison with getErrorCode.
	 */
	public static final int codeOne = 1;
	public static final int codeTwo = 2;
	public static final int codeThree = 3;
	public static final int codeSix = 6;
	public static final int codeTwoFiftyNine = 0x103;
	public static final int codeTwoSixty = 0x104;
	public static final int codeTwoSixtySeven = 0x10b;
	public static final int codeTwoSeventy = 0x10e;
	public static final int codeFourThousandThreeHundredFiftyTwo = 0x1100;
	public static final int codeFourThousandSixHundredEight = 0x1200;

	public ErrorResponse(ServerResponse r) {
		super(r);
	}

	public int getErrorCode() {
		// Parsing throws NumberFormatException when "err" is missing or not a number.
		return getInt(errKey);
	}

	public String getErrorMessage() {
		return getValue(errMsgKey);
	}

	public boolean isFatal() {
		// Fatal whenever the "fatal" key is present, even with an empty value.
		return getValue(fatalKey) != null;
	}
}
