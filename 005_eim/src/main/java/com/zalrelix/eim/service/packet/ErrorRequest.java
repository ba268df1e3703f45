/*
 * Maps an inbound failure packet to a FailureType based on its action. LOGOFF maps to a failed
 * login, PICTURE_UPLOAD to a failed upload, PICTURE to a user rejection and ERRORSERVER to a
 * general error. The text of pair 16 is kept as the message. The constructor accepts the same four
 * actions as isSupportedAction and throws IllegalArgumentException for any other.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.packet.FailureType;
import com.zalrelix.eim.service.session.MessageType;

public final class ErrorRequest extends SessionEvent
{
	private final FailureType errorType;
	private final String message;

	ErrorRequest(InboundPacket packet)
	{
		super(PacketType.Error, packet);

		switch(packet.getAction()) {
		case LOGOFF:
			errorType = FailureType.FailedLogin;
			break;

		case PICTURE_UPLOAD:
			errorType = FailureType.FailedPictureUpload;
			break;

		case PICTURE:
			errorType = FailureType.FailedPictureUserReject;
			break;

		case ERRORSERVER:
			errorType = FailureType.General;
			break;

		default:
			throw new IllegalArgumentException("Unsupported action: " + packet.getAction());
		}

		// The message may be null. toString then leaves out the message part.
		message = packet.getString(16);
	}

	@Override
	boolean isSupportedAction(MessageType ap)
	{
		return((MessageType.LOGOFF == ap) || (MessageType.PICTURE_UPLOAD == ap) || (MessageType.PICTURE == ap) ||
		          (MessageType.ERRORSERVER == ap));
	}

	public FailureType getErrorType()
	{
		return (errorType);
	}

	public String getMessage()
	{
		return (message);
	}

	@Override
	public String toString()
	{
		return (super.toString() + "\nerror=" + getErrorType() + ((null != message) ?
		                                                        (" message: '" + message + '\'') : ""));
	}
}
