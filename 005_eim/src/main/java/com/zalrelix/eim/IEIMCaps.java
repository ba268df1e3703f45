package com.zalrelix.eim;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.exception.EIMExceptionUnsupported;
import com.zalrelix.eim.model.picture.EIMTypePicture;

import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.util.Set;

/**
 * 客户端实现所支持的功能
 *
 */
public interface IEIMCaps {

	/**
	 * Size types for getPictureSize: 1 is minimal, 2 is preferred and 3 is maximal.
	 */
	int TYPE_SIZE_MIN = 1;

	int TYPE_SIZE_PREF = 2;
	
	int TYPE_SIZE_MAX = 3;
	
	/**
	 * The action flags are bit masks that can be OR'ed together. OWNER is GET|SET (0x01|0x02 =
	 * 0x03), CONTACT is 0x04|0x08 = 0x0C, and ALL sets all four bits (0x0F).
	 */
	int ACTION_PROP_OWNER_GET = 0x01;
	int ACTION_PROP_OWNER_SET = 0x02;
	int ACTION_PROP_OWNER = 0x03;
	
	int ACTION_PROP_CONTACT_GET = 0x04;
	int ACTION_PROP_CONTACT_SET =  0x08;
	int ACTION_PROP_CONTACT = 0x0C;
	
	int ACTION_PROP_ALL = 0x0F;
	
	enum Cap {		
		GroupAdd,
		GroupRemove,
		GroupRename,
		UserAdd,
		UserRemove,
		UserCopy,		
		UserMove,
		GroupEmpty,
		UserAlwaysInGroup,
		UserInMultipleGroup,
		UserInMainAndDenyList,
		RemoveNonemptyGroup,
		SingleListManipulation,
		UserComplexRemove,
		UserMoveCustom,
		OwnerAsContact,
		PermitList,
		DenyList,		
		RtfFull,
		RtfGeneral,
		RtfColorBack,
		Nudge,
		Auth,
		FTMain,
		SetPicture,
		OfflinePicture,
		PictureChecksum,
		Conference,
		ConferenceInvite,		
		ConferenceInviteText,
		ConferenceAuth,
		ConferenceTitle,
		ConferenceStoreInvited,
		ConferenceConnectDirect,
		EmailBox,
		EmailBoxNewNotify,
	}
	
	/**
	 * Validation that accepts every value.
	 */
	class NoValidation {
		
		/**
		 * This is the only instance. The private constructor is still reachable by the validations
		 * nested in IEIMCaps that extend this class.
		 */
		public static final NoValidation NO_VALIDATION = new NoValidation();
	
		private NoValidation() { }
		
		/**
		 * The value is ignored, so even null is accepted.
		 */
		public boolean validate(String value) {
			return true;
		}
		
		@Override
		public String toString() {
			return "Validation{NO}";
		}
	}
	
	/**
	 * Validation of the character length; a bound of -1 means unlimited.
	 */
	public static class LengthRangeValidation extends NoValidation {

		/**
		 * A value of -1 means there is no bound on that side.
		 */
		protected final int minLength;
		protected final int maxLength;
	
		/**
		 * The minimum becomes -1, so there is no lower bound.
		 */
		public LengthRangeValidation(int maxLength) {
			this(-1, maxLength);
		}
		
		public LengthRangeValidation(int minLength, int maxLength) {
			// Zero or a negative bound is stored as -1, so 0 means unlimited, not "empty only".
			this.minLength = minLength > 0 ? minLength : -1;
			this.maxLength = maxLength > 0 ? maxLength : -1;
			// This check uses the normalized bounds. (3, 0), (3, -5) and (3, -1) all give
			// minimum 3 with no maximum.
			if (this.minLength > this.maxLength && this.maxLength != -1) {
				throw new IllegalArgumentException("invalid min/max range : " + minLength + '/' + maxLength);
			}
		}
		
		public final int getMinLength() {
			return minLength;
		}
		
		public final int getMaxLength() {
			return maxLength;
		}
		
		@Override
		public boolean validate(String value) {
			// Counts UTF-16 chars from String.length(). A null value throws NullPointerException.
			return isLengthValid(value.length());
		}
		
		/**
		 * Both bounds are inclusive. With min 2 and max 5, lengths 2 to 5 pass and 1 or 6 fail.
		 */
		protected final boolean isLengthValid(int length) {
			if (minLength != -1 && minLength > length) {
				return false;
			} else if (maxLength != -1 && maxLength < length) {
				return false;
			}
			return true;
		}
		
		@Override
		public final String toString() {
			return new StringBuilder(getClass().getSimpleName()).append("{")
					.append("min=").append(minLength)
					.append(", max=").append(maxLength)
					.append('}').toString();
		}
	}
	
	/**
	 * Validation of the length in UTF-8 bytes.
	 */
	public static class Utf8LengthValidation extends LengthRangeValidation {
		
		/**
		 * The bounds count UTF-8 bytes. "é" takes 2 bytes, so a maximum of 10 allows only five
		 * such characters.
		 */
		public Utf8LengthValidation(int maxLengthUTF8Bytes) {
            super(maxLengthUTF8Bytes);
        }

        public Utf8LengthValidation(int minLengthUTF8Bytes, int maxLengthUTF8Bytes) {
            super(minLengthUTF8Bytes, maxLengthUTF8Bytes);
        }
        
        @Override
        public boolean validate(String value) {
        	try {
        		return isLengthValid(value.getBytes("UTF-8").length);        		
        	} catch (UnsupportedEncodingException e) {
        		// Every Java platform must support UTF-8, so this is not expected to run. It is
        		// rethrown unchecked so validate keeps its signature.
        		throw new IllegalStateException(e);
        	}
        }
	}
	
    /**
     * Is Supported
     * @param cap
     * @return if supported
     */
    boolean isSupported(final Cap cap) throws NullPointerException;
    
    /**
     * Throws EIMExceptionUnsupported instead of returning false like isSupported.
     */
    void checkSupported(final Cap cap) throws NullPointerException, EIMExceptionUnsupported;
    
    /**
     * 查询这个状态是否被支持
     * @param status 状态
     * @see IEIMStatus
     * @return true if supported
     */
    
    boolean isSupportedStatus(final int status) throws IllegalArgumentException;

	/**
	 * 验证指定状态是否在客户端支持的状态列表中 
	 * @param status the status to verify
	 * @return true if supported
	 */
	boolean isSupportedStatus(final EIMState status);

	/**
	 * @return the set of all its statuses supported if this particular client implementation
	 */

	Set<EIMState> getListStatusSupported();

    /**
     * 获取图片尺寸
     * @param type the size type
     * @return the picture size
     */

    Dimension getPictureSize(final int type) throws IllegalArgumentException;
    
    Set<EIMTypePicture> getSupportedPictureFormat();
    
    boolean isSupportedPictureFormat(final EIMTypePicture pictureType) throws NullPointerException;
    
    int getMaxPictureDataSize();
    
    /**
     * @return the maximal length for a text message
     */
    int getLengthTextMax();

    /**
     * @return the length of maximal length for a status message
     */
    
    int getLengthStatusMax();
    
    /**
     * @return the length of maximal detail's content
     */
    
    int getLengthDetailMax();
    
    /**
     * @param detailType the type of the detail
     * @return the validation of the detail's content
     */
    
    NoValidation getValidationDetail(String detailType) throws NullPointerException;
    
    /**
     * The validation for a detail type is given by getValidationDetail.
     */
    boolean isValidDetail(String detailType, String detailValue) throws NullPointerException;
     
    int getNumFTFilesMax();
    
    /**
     * permitMode takes the IContactList values DENY_ALL, PERMIT_ALL, PERMIT_SOME and DENY_SOME.
     */
    boolean isSupportedPermitMode(final int permitMode);
    
    /**
     * 指定操作所支持的属性键
     */
    
    Set<String> getSupportedPropKey(final int actionFlags) throws IllegalArgumentException;
    
    /**
     * actionFlags is a mask of the ACTION_PROP_ bits. For example, ACTION_PROP_OWNER asks about
     * both getting and setting owner keys.
     */
    boolean isSupportedPropKey(final int actionFlags, final String key) throws IllegalArgumentException, NullPointerException;
}
