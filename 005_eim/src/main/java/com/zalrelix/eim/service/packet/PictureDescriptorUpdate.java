/*
 * Describes a user's display picture, either parsed from an incoming picture-status or avatar
 * packet or built locally. parseAttrUpdate collects sender, recipient, checksum, avatar uid, share
 * mode and type from the pairs and checks them per action. createDescriptor then settles the final
 * type, and resolveUrl turns an avatar type into a server URL built from client settings. A
 * descriptor that PictureShare reports as unset makes the parse fail with TransportException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;

/**
 * User's picture descriptor update, allows to get info about show picture to user.
 */
public final class PictureDescriptorUpdate extends SessionEvent implements HasRecipient {
    
    /** Special value of common picture types type, if type of picture is not defined. */
    static final int TYPE_UNSET = -1;
    
    /** Picture type: no picture. */
    static final int TYPE_NONE = 0;    
    
    /** Picture type: server avatar. */
    static final int TYPE_AVATAR  = 1;
    

    private final UserUid sender;

    /**
     * Can be null if the packet has no recipient pair.
     */
    private final UserUid recipient;

    /** Picture type and source of picture. */
    private final PictureShare descriptor;

    /**
     * Constructor for events not tied to an inbound packet, so no action is validated; sender and
     * descriptor are required, while recipient may be null.
     */
    public PictureDescriptorUpdate(UserUid uidUserSender, UserUid uidUserRecipient,
        PictureShare descriptorPicture) {

        super(PacketType.PictureAttrUpdate, PresenceState.AVAILABLE);
        if (null == uidUserSender) {
            throw new NullPointerException("uidUserSender");
        }
        if (null == descriptorPicture) {
            throw new NullPointerException("descriptorPicture");
        }

        this.sender = uidUserSender;
        this.recipient = uidUserRecipient;
        this.descriptor = descriptorPicture;
    }

    /**
     * Used by parseAttrUpdate; the parent constructor checks the packet action through
     * isSupportedAction, and no null checks are done here.
     */
    private PictureDescriptorUpdate(InboundPacket packet, UserUid uidUserSender, UserUid uidUserRecipient,
        PictureShare descriptorPicture){
        super(PacketType.PictureAttrUpdate, packet);
        this.sender = uidUserSender;
        this.recipient = uidUserRecipient;
        this.descriptor = descriptorPicture;
    }

    public UserUid getSender() {
        return sender;
    }

    /**
     * @see HasRecipient#getRecipient() 
     */
    public UserUid getRecipient() {
        return recipient;
    }
    
    public PictureShare getDescriptor() {
        return descriptor;
    }

    /**
     * Accepts PICTURE_STATUS and AVATAR, the same two actions parseAttrUpdate handles.
     */
    @Override
    boolean isSupportedAction(MessageType ap) {
        switch (ap) {
          case PICTURE_STATUS:
          case AVATAR: return true;
          default: return false;
      }
    }

    @Override
    public String toString() {
        return super.toString() + ", sender=" + sender + ", recipient=" + recipient +
            ", descriptor=" + descriptor;
    }

    static final SessionEvent parseAttrUpdate(InboundPacket packet,
        IdentityManager identity, ClientSettings sessionSettings) throws TransportException {
        final MessageType action = packet.getAction();
        final Enumeration en = packet.getPairs();

        String stringUidUserSender = null;
        String stringUidUserRecipient = null;
        // Starts from the identity manager's default; key 241 can override it for reading the
        // sender uid.
        int fallbackProtocol = identity.getFallbackProtocolCode();
        
        // Stays TYPE_UNSET until key 206 or 213 gives a type, and falls back to it when
        // getIntValueOr supplies the default.
        int type = TYPE_UNSET;
        /** Checksum of picture (can be absent). */
        String checksumPicture = null;
        /** Uid value of server avatar (can be absent). */
        String uidAvatar = null;
        
        // -1 means no share mode was sent; it then reaches the default branches of both share-mode
        // switches.
        int shareMode = -1; 
        while (en.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) en.nextElement();
            switch (pair.getKey()) {
              // Keys 4 and 7 both name the sender; whichever appears later in the packet wins.
              case 4:
              case 7: stringUidUserSender = pair.getValue(); break;
              case 5: stringUidUserRecipient = pair.getValue(); break;
              case 192: checksumPicture = pair.getValue(); break;
              case 197: uidAvatar = pair.getValue(); break;
              case 198: shareMode = pair.getIntValueOr(shareMode); break;
              case 206:
              case 213: type = pair.getIntValueOr(TYPE_UNSET); break;  
              case 241: fallbackProtocol = pair.getIntValueOr(fallbackProtocol); break;
              
              default:
                  if (logParseUnused) {
                      logUnusedPair(packet.getAction(), pair);
                  }    
            }
        }

        // check parameters for supporting type of packet
        switch (action) {
          case PICTURE_STATUS: {
            // return error for not valid picture status packets
            if (null == stringUidUserSender){
                throw new TransportException("Not defined sender in " + packet);
            }
          } break;

          case AVATAR: {
              if (!PictureShare.isValidType(type)) {
                  // derive the type from the share mode or the avatar uid
                  switch (shareMode) {
                    case TYPE_NONE: type = TYPE_NONE; break;
                    case TYPE_AVATAR: type = TYPE_AVATAR; break;
                    default:
                        // Example: share mode absent (-1) and key 197 holding a non-empty avatar
                        // uid gives TYPE_AVATAR; an empty or missing uid gives TYPE_NONE.
                        type = (null == uidAvatar || uidAvatar.length() < 1) ? 
                      		  TYPE_NONE : TYPE_AVATAR;
                        break;
                  }
              }
              
            // An avatar packet without a sender pair uses the recipient string as the sender, so
            // both uids are parsed from the same value.
            if (null == stringUidUserSender) {
                stringUidUserSender = stringUidUserRecipient;
            }
          } break;

          // Any other action throws IllegalArgumentException, not TransportException.
          default: 
              throw new IllegalArgumentException("Unsupported action: " + action);
        }

        PictureShare descriptorPicture = createDescriptor(sessionSettings, 
            type, shareMode, checksumPicture, uidAvatar, packet);
        // PictureShare decides what counts as unset; such a descriptor is rejected before any uid
        // is parsed.
        if (descriptorPicture.isUnset()) {
            throw new TransportException("Invalid descriptor in packet: " + packet);
        }
        // The sender is parsed with the possibly overridden protocol; the recipient is parsed with
        // null as its alternative.
        final UserUid uidUserSender = identity.parseUidForProtocol(stringUidUserSender, fallbackProtocol);
        final UserUid uidUserRecipient = identity.parseOwnerUidOr(stringUidUserRecipient, null);
        return new PictureDescriptorUpdate(packet, uidUserSender, uidUserRecipient, descriptorPicture);
    }

    /**
     * Throw exception for not supported type */
    static final URL resolveUrl(ClientSettings settings, int typePicture, String uidAvatar) throws TransportException {
        // TYPE_NONE and SHARE_PICTURE need no URL and return null; TYPE_AVATAR needs an avatar uid
        // and builds one; any other type throws TransportException.
        URL result = null;
        switch (typePicture) {
            case TYPE_NONE: 
            case PictureShare.SHARE_PICTURE: break;
            case TYPE_AVATAR: {
                if (null == uidAvatar) {
                    throw new TransportException("No avatar uid");
                }
                result = buildAvatarUrl(settings, uidAvatar);
            } break;

            default: { // it is error
               throw new TransportException("Receive invalid type picture share: " + typePicture);
            }
        }
        return result;
    }
    
    /**
     * Reads a URL pattern and an app version string from settings and fills them in with
     * MessageFormat, where {0} is the avatar uid and {1} the version. A null avatar uid throws
     * NullPointerException, and a malformed result is wrapped in TransportException.
     */
    static final URL buildAvatarUrl(ClientSettings settings, String uidAvatar) throws TransportException{
        if (null == uidAvatar) {
            throw new NullPointerException("uidAvatar");
        }
        
        final String formatAvatar = settings.parseChar("EIMYimUrlAvatar");
        final String versionApp = settings.parseChar("EIMYimVersionAppStr");
        final String urlString = MessageFormat.format(formatAvatar, uidAvatar, versionApp);
        try {
            return new URL(urlString);
        } catch (MalformedURLException ae) {
            throw new TransportException(ae);
        } 
    }

    static final PictureShare createDescriptor(ClientSettings settings,  
        int type, int shareMode, String checksum, String uidAvatar, InboundPacket packet) throws TransportException{
    	
        // Only an avatar type is re-checked. Share mode 0 forces TYPE_NONE and share mode 1 keeps
        // TYPE_AVATAR. With any other share mode, an empty or missing avatar uid downgrades the
        // type to TYPE_NONE with an error trace. Other types pass straight to resolveUrl.
        if (PictureDescriptorUpdate.TYPE_AVATAR == type) {
        	switch (shareMode) {
				case TYPE_NONE: {
					type = PictureDescriptorUpdate.TYPE_NONE;
					break;
				}
				case TYPE_AVATAR: {
					type = PictureDescriptorUpdate.TYPE_AVATAR;
					break;
				}
				default: if (null == uidAvatar || uidAvatar.length() < 1) {
	                    EIMLogger.getInstance().traceErr(LogModule.YIM_PICT, 
	                        "Invalid avatar uid in " + packet);
	                    type = PictureDescriptorUpdate.TYPE_NONE;
	                } else {
	                	type = PictureDescriptorUpdate.TYPE_AVATAR;
	                }   
			}
        }
        URL url = resolveUrl(settings, type, uidAvatar);
        // The descriptor keeps the checksum and avatar uid as received, with a null fourth
        // argument and the resolved URL, which is null unless the type is TYPE_AVATAR.
        return new PictureShare(type, checksum, uidAvatar, null, url);
    }
}
