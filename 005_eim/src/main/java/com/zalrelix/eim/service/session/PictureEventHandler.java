/*
 * Handles picture events for the logged-in owner and for contacts. It sorts incoming session
 * events by type, turns them into PictureDescriptorUpdate or PictureDataEvent objects and hands
 * them to sessionStore.deliver. The owner's current descriptor and any picture upload still
 * waiting for confirmation live in one OwnerPictureState. Server traffic goes two ways:
 * share-type, checksum and request packets go through requestBuilder, while HTTP uploads and
 * downloads are wrapped in IdentifiedRunnable actions handed to listener.onIdentify. Event
 * handling and the upload, download and request entry points first check the YimSupportPicture
 * flag and connection state, and return or throw before doing any work.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.media.image.ImageIOUtil;
import com.zalrelix.commonutil.media.image.ImageParamWrite;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.picture.EIMJavaImageUtil;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.picture.EIMPicture;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.PacketType;
import com.zalrelix.eim.service.packet.SessionEvent;
import com.zalrelix.eim.service.packet.PhotoUpdate;
import com.zalrelix.eim.service.packet.PictureAttrPacket;
import com.zalrelix.eim.service.packet.PictureDescriptorUpdate;
import com.zalrelix.eim.service.packet.PictureDataEvent;
import com.zalrelix.eim.service.packet.PictureOwnerRequest;
import com.zalrelix.eim.service.packet.PictureShareUpdate;
import com.zalrelix.eim.service.packet.InitSession;
import com.zalrelix.eim.service.packet.StateUpdate;
import com.zalrelix.eim.service.packet.ProtocolSession;
import com.zalrelix.eim.util.EIMChecksum;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

final class PictureEventHandler extends LoggingComponent
{
    /**
     * Read once when the class loads, from the tag flag YimSupportPicture with a default of true.
     * When it is false, handleEvent and the entry points return at once.
     */
    private static final boolean pictureSupported =
        LOG.getTagFlag( "YimSupportPicture", true );

    private final UserDatabase databaseUser;
    /**
     * Holds the owner's descriptor and the picture waiting for confirmation. Its own methods are
     * synchronized, and callers also lock it when a read and an update must happen together.
     */
    private final OwnerPictureState ownerState;
    private final IEIMCaps caps;


    /**
     * Rejects a null db or caps. It loads the owner's stored attributes, and a database failure
     * becomes IllegalStateException, so no handler is built without that lookup. A starting
     * descriptor is taken only from attributes whose state is not Unknown. If parsing fails, the
     * error is logged and the descriptor stays null, so getOwnerShareType returns -1 until an
     * update arrives.
     */
    public PictureEventHandler( IdentityManager identifyManager, ClientSettings clientSettings,
        MainConnector cnnPrimary, IdentifyListener listener, StatusListener callback,
        AbstractSession sessionTran, ProtocolSession sessionStore, UserDatabase db,
        IEIMCaps caps )
    {
        super( EIMLogger.LogModule.YIM_PICT, identifyManager, clientSettings, cnnPrimary, listener,
            callback, sessionTran, sessionStore );

        if( null == db )
            throw new NullPointerException( "databaseUser" );

        if( null == caps )
            throw new NullPointerException( "caps" );

        this.databaseUser = db;
        this.caps = caps;

        final EIMPictureAttributes ownerAttrs;

        try
        {
            ownerAttrs = db.getPictureAttributes( identifyManager.getLoginUid() );
        }
        catch( EIMExceptionContainer db_exception )
        {
            throw new IllegalStateException( db_exception );
        }

        PictureShare initialDescriptor = null;

        if( null != ownerAttrs && ownerAttrs.getState() != EIMPictureAttributes.State.Unknown )
        {
            try
            {
                initialDescriptor = PictureShare.fromAttributes( ownerAttrs );
            }
            catch( Exception ex )
            {
                logFatalWithMessage( "Cannot parse owner attributes " + ownerAttrs, ex );
            }
        }

        this.ownerState = new OwnerPictureState( initialDescriptor );
    }

    /**
     * Adds a connection check to the inherited cookie check. Each sending path calls this first,
     * so a handler that is not connected fails with IllegalStateException before any packet is
     * built.
     */
    @Override
    protected void validateCookies() throws IllegalStateException
    {
        super.validateCookies();

        if( false == requestBuilder.isConnected() )
            throw new IllegalStateException( "Service is not connected" );
    }

    /**
     * Returns -1 while no owner descriptor is stored.
     */
    public int getOwnerShareType()
    {
        return ownerState.getShareType();
    }

    /**
     * Casts the event to the class that matches its packet type and routes it. An event of any
     * other type throws IllegalArgumentException.
     */
    public void handleEvent( SessionEvent event )
    {
        if( false == pictureSupported ) return;

        switch( event.getEvent() )
        {
        case PictureAttrUpdate:
            forwardPictureEvent( (PictureDescriptorUpdate) event );
            break;
        case PictureAttrContactChangedPhoto:
        case PictureAttrContactInfoPhoto:
            handleContactPhotoUpdate( (PictureAttrPacket) event );
            break;
        case PictureOwnerRequest:
            requestOwnerInfo( (PictureOwnerRequest) event );
            break;
        case PictureAttrOwnerUpdatePhoto:
            handleOwnerPhotoUpdate( (PhotoUpdate) event );
            break;
        case PictureAttrOwnerUpdateShareType:
            handleOwnerStatusUpdate( (PictureShareUpdate) event );
            break;
        case InitSession:
            handleOwnerDescriptorEvent( (InitSession) event );
            break;
        case StateUpdateUser:
            handleContactListUpdate( (StateUpdate) event );
            break;
        default:
            throw new IllegalArgumentException( "Invalid event: " + event );
        }
    }

    /**
     * A descriptor without payload is reduced to its no-share form before merging, so an invalid
     * share is never merged into the stored state. The later checks use the merged result. When it
     * has a payload, an owner-to-owner update is delivered. When its type is also SHARE_PICTURE,
     * picture info is requested from the server.
     */
    private void handleOwnerDescriptorEvent( InitSession event )
    {
        PictureShare descriptor = event.getPicture();

        if( false == descriptor.hasPayload() )
        {
            logInfo( "Received invalid owner descriptor in event: " + event );
            descriptor = descriptor.withoutShare();
        }

        descriptor = ownerState.updateDescriptor( descriptor );

        final boolean shared = descriptor.hasPayload();

        if( shared )
        {
            final UserUid uidOwner = owner.getLoginUid();
            final PictureDescriptorUpdate event_to_dispatch =
                new PictureDescriptorUpdate( uidOwner, uidOwner, ownerState.getDescriptor() );

            sessionStore.deliver( event_to_dispatch );
        }

        if( shared && descriptor.getType() == PictureShare.SHARE_PICTURE )
        {
            requestOwnerPicture();
        }
    }

    /**
     * Accepts only PictureDescriptorUpdate and PictureDataEvent; anything else throws. When the event
     * concerns the owner, its descriptor is merged into ownerState. If the share type differs from
     * the stored one, or nothing was stored, the new type is sent to the server. Every accepted
     * event is then dispatched.
     */
    private void notifyEvent( final SessionEvent event )
    {
        PictureShare newDescriptor = null;

        if( event instanceof PictureDescriptorUpdate )
        {
            final PictureDescriptorUpdate picup2 = (PictureDescriptorUpdate) event;

            if( this.owner.isLoginUid( picup2.getSender() ) )
            {
                newDescriptor = picup2.getDescriptor();
            }
        }
        else if( event instanceof PictureDataEvent )
        {
            final PictureDataEvent picdat = (PictureDataEvent) event;

            if( this.owner.isLoginUid( picdat.getUser() ) )
            {
                newDescriptor = picdat.getDescriptor();
            }
        }
        else
        {
            throw new IllegalStateException( "Cannot notify with event " + event );
        }

        if( null != newDescriptor )
        {
            PictureShare oldDescriptor = null;

            // The read and the update happen under one lock, so the comparison below uses exactly
            // the descriptor that was replaced, even when notifications run at the same time.
            synchronized( ownerState )
            {
                oldDescriptor = ownerState.getDescriptor();
                ownerState.updateDescriptor( newDescriptor );
            }

            final int nShareTypeNew = newDescriptor.getType();

            // For example, stored type 1 and new type 2 sends changeOwnerShareType(2), while the
            // same type sends nothing. A missing stored descriptor always sends.
            if( null == oldDescriptor || nShareTypeNew != oldDescriptor.getType() )
            {
                changeOwnerShareType( nShareTypeNew );
            }
        }

        // Events for contacts pass through unchanged, and owner events are delivered after the
        // state update.
        sessionStore.deliver( event );
    }

    private void forwardPictureEvent( PictureDescriptorUpdate event )
    {
        notifyEvent( event );
    }

    /**
     * Builds a contact's new descriptor from the sender's stored attributes, overridden with the
     * event's checksum and URL. If the database lookup fails, the error is logged and the event is
     * dropped.
     */
    private void handleContactPhotoUpdate( PictureAttrPacket event )
    {
        final UserUid user = event.getSender();

        final EIMPictureAttributes attrs;

        try
        {
            attrs = databaseUser.getPictureAttributes( user );
        }
        catch( EIMExceptionContainer db_exception )
        {
            logFatalWithMessage( "Cannot find user for photo update event: " + event,
                db_exception );
            return;
        }

        final boolean isNotify =
            event.getEvent() == PacketType.PictureAttrContactInfoPhoto;

        if( debugEnabled )
        {
            logDebug( "Receive user photo " + ( isNotify ? "Info" : "Change" ) + " "
                + user + ", old: " + attrs + ", new: " + "checksum=" + event.getChecksum()
                + ", url=" + event.getUrl() );
        }

        String checksum = null;

        // For an Info event when a checksum is already stored, null is passed instead of the
        // event's checksum. A Change event, or an Info event with no stored checksum, passes the
        // event's checksum.
        if( isNotify && null != attrs.getChecksum() )
        {
            // leave null
        }
        else
        {
            checksum = event.getChecksum();
        }

        final PictureShare descriptor =
            PictureShare.fromAttributesWithOverrides( attrs, checksum, event.getUrl() );

        final PictureDescriptorUpdate event_to_notify =
            new PictureDescriptorUpdate( user, event.getRecipient(), descriptor );

        notifyEvent( event_to_notify );
    }

    /**
     * Handles the server's notice of a new owner photo. Only SHARE_PICTURE descriptors are
     * accepted. The checksum comes either from a pending upload or from the stored descriptor,
     * then the checksum is sent to the server and an owner update is notified.
     */
    private void handleOwnerPhotoUpdate( PhotoUpdate event )
    {
        if( false == pictureSupported ) return;

        validateCookies();

        if( event.getEvent() != PacketType.PictureAttrOwnerUpdatePhoto )
        {
            throw new IllegalArgumentException( "Invalid event type: " + event.getEvent() );
        }

        final PictureShare descriptor = event.getDescriptor();
        final PictureShare oldDescriptor = ownerState.getDescriptor();

        if( descriptor.getType() != PictureShare.SHARE_PICTURE )
        {
            throw new IllegalArgumentException( "Invalid descriptor " + event );
        }

        final EIMPicture picture_uploaded = ownerState.getUploadingPicture();
        final UserUid user = this.owner.getLoginUid();

        final PictureDescriptorUpdate event_to_notify;
        final String checksum;

        // A pending upload means this event confirms it. The pending slot is cleared so a new
        // upload can start, and the checksum computed locally from the uploaded bytes is used
        // together with the event's URLs.
        if( null != picture_uploaded )
        {
            ownerState.setUploadingPicture( (EIMPicture) null );

            checksum = picture_uploaded.getAttributes().getChecksum().getChecksum();

            final PictureShare descriptorNext = new PictureShare(
                2,
                checksum, descriptor.getAvatarUid(), descriptor.getPictureUrl(),
                descriptor.getAvatarUrl() );

            event_to_notify = new PictureDescriptorUpdate( user, user, descriptorNext );
        }
        else
        {
            // With no pending upload, the stored descriptor's checksum is reused, and a missing
            // stored descriptor throws.
            if( null == oldDescriptor )
                throw new IllegalStateException( "Owner descriptor is not init: " + this );

            checksum = oldDescriptor.getChecksum();

            final PictureShare descriptorNext = new PictureShare(
                2,
                checksum, descriptor.getAvatarUid(), descriptor.getPictureUrl(),
                descriptor.getAvatarUrl() );

            // Without a stored checksum, nothing is sent or notified. If a URL is known, the
            // picture is downloaded instead, and downloadPicture computes a checksum from the
            // bytes.
            if( null == checksum )
            {
                logInfo( "Owner descriptor is not init properly: " + oldDescriptor );

                if( null != descriptorNext.getPictureUrl() )
                {
                    downloadPicture( descriptorNext, user );
                }

                return;
            }

            event_to_notify = new PictureDescriptorUpdate( user, user, descriptorNext );
        }

        // The checksum goes out before the local notification. A failure while notifying is logged
        // so it cannot undo the send.
        sendOwnerChecksum( checksum );

        try
        {
            notifyEvent( event_to_notify );
        }
        catch( Throwable t )
        {
            logFatal( t );
        }
    }

    /**
     * Only SHARE_NONE is acted on. The owner descriptor is reset to none and the update is
     * delivered straight to sessionStore, bypassing notifyEvent, so no share-type packet is sent
     * back to the server. Other types are only logged in debug mode.
     */
    private final void handleOwnerStatusUpdate( PictureShareUpdate event )
    {
        final PictureShare descriptor;

        if( event.getShareType() == PictureShare.SHARE_NONE )
        {
            descriptor = PictureShare.none();

            final UserUid user = this.owner.getLoginUid();
            final PictureDescriptorUpdate event_to_dispch =
                new PictureDescriptorUpdate( user, user, descriptor );

            ownerState.updateDescriptor( descriptor );

            sessionStore.deliver( event_to_dispch );
        }
        else if( debugEnabled )
        {
            logDebug( "Skip owner status update event: " + event );
        }
    }

    /**
     * Builds an owner-addressed descriptor update for each buddy in the event. A failure for one
     * buddy is logged and the loop goes on with the next.
     */
    private void handleContactListUpdate( final StateUpdate event )
    {
        final UserUid user = this.owner.getLoginUid();

        for( BuddyStatus buddy : event.getUsers() )
        {
            try
            {
                final UserUid uidContact = buddy.getUid();

                PictureShare descriptor = buddy.getPicture();

                // An online non-YIM contact sends no descriptor, so it gets PictureShare.none().
                // Other contacts without a descriptor are skipped.
                if( null == descriptor &&
                    uidContact.getProtocol() != EIMUidService.YIM &&
                    buddy.getState().getState().isOnline() )
                {
                    descriptor = PictureShare.none();
                }

                if( null != descriptor )
                {
                    // A descriptor without payload is replaced by none rather than dropped, so the
                    // contact still gets an update.
                    if( false == descriptor.hasPayload() )
                    {
                        logInfo( "Received invalid picture descriptor for contact " + buddy
                            + " in event " + event );
                        descriptor = PictureShare.none();
                    }

                    final PictureDescriptorUpdate event_to_dispch = new PictureDescriptorUpdate(
                        uidContact, user, descriptor );

                    notifyEvent( event_to_dispch );
                }
            }
            catch( Throwable t )
            {
                logFatal( t );
            }
        }
    }

    /**
     * Acts only while the stored share type is SHARE_PICTURE. The action posts a picture-info
     * packet with all cookies to the URL that transport.parseUrl gives for EIMYimUrlPicture. HTTP
     * status errors are logged as info, I/O and codec errors as errors, and none is rethrown.
     */
    private final void requestOwnerPicture()
    {
        if( ownerState.getShareType() != PictureShare.SHARE_PICTURE )
        {
            logInfo( "Request picture info for owner in invalid share type: " + ownerState );
            return;
        }

        final IdentifiedRunnable action = new IdentifiedRunnable()
        {
            public void run()
            {
                final ActionPacket packet = callback.createPictureInfoPacket();

                if( debugEnabled )
                {
                    logDebug( "Request picture info of owner " + packet );
                }

                final AbstractHttpTransport hxmlclt = responseHandler.createMethod();

                try
                {
                    hxmlclt.upload( transport.parseUrl( "EIMYimUrlPicture" ),
                        cookies, packet, null );
                }
                catch( HttpStatusException svc_status_error )
                {
                    logInfo( "Failed to send request for owner picture info "
                        + svc_status_error.getMessage() );
                }
                catch( IOException ioex )
                {
                    logError( ioex );
                }
                catch( ProtocolCodecException codecex )
                {
                    logError( codecex );
                }
            }

            // Combines toString and hashCode, so each action instance gets its own name.
            public String getName()
            {
                return toString() + hashCode();
            }
        };

        listener.onIdentify( action );
    }

    /**
     * Sends a notification packet about a contact, with the descriptor the caller currently has.
     * requestContactPicture passes null here when no URL is known.
     */
    private final void requestPicture( UserUid user, PictureShare indexListener )
        throws IOException
    {
        if( false == pictureSupported ) return;

        validateCookies();

        if( debugEnabled )
        {
            logDebug( "Request picture of " + user + ", current descriptor " + indexListener );
        }

        final ActionPacket packet = callback.createPictureNotificationPacket( user, indexListener );

        requestBuilder.sendPacket( packet );
    }

    /**
     * The owner is asked through the HTTP picture-info request, and any other user through a
     * packet.
     */
    private final void requestPictureOrOwner( UserUid user, PictureShare indexListener )
        throws IOException
    {
        if( owner.isLoginUid( user ) )
        {
            requestOwnerPicture();
        }
        else
        {
            requestPicture( user, indexListener );
        }
    }

    /**
     * I/O failures while sending are logged and not thrown.
     */
    private void sendOwnerChecksum( String checksum )
    {
        if( false == pictureSupported ) return;

        validateCookies();

        try
        {
            if( debugEnabled )
            {
                logDebug( "Send owner picture checksum: " + checksum );
            }

            final ActionPacket packet = callback.createPictureChecksumPacket( checksum );

            requestBuilder.sendPacket( packet );
        }
        catch( IOException e )
        {
            logFatal( e );
        }
    }

    /**
     * Has no flag or connection check of its own, so callers do those checks. I/O errors are
     * logged.
     */
    private void changeOwnerShareType( int type )
    {
        try
        {
            final ActionPacket packet = callback.createShareTypePacket( type );

            if( debugEnabled )
            {
                logDebug( "Owner change picture share type " + packet );
            }

            requestBuilder.sendPacket( packet );
        }
        catch( IOException e )
        {
            logFatal( e );
        }
    }

    /**
     * Returns early, without building anything, while an upload still waits for confirmation. The
     * action builds the picture, claims the pending slot, then uploads with an href made from the
     * checksum and the type's preferred extension.
     */
    private void uploadPicture( final EIMPictureData pictureData )
    {
        if( null == pictureData )
            throw new NullPointerException( "pictureData" );

        if( null != ownerState.getUploadingPicture() )
        {
            logInfo( "Picture is still uploading or there is no confirmation from server: "
                + ownerState );
            return;
        }

        final IdentifiedRunnable action = new IdentifiedRunnable()
        {
            public void run()
            {
                validateCookies();

                final EIMPicture picture =
                    PictureEventHandler.this.createPicture( pictureData );

                final EIMPictureData pictdata = picture.getData();
                final byte[] dataWrite = pictdata.getData();
                final EIMChecksum checksum = picture.getAttributes().getChecksum();
                final String href = pictdata.getType().addExtensionPrefer(
                    checksum.getChecksum() );

                if( debugEnabled )
                {
                    logDebug( "-> Start Upload picture " + href + " size=" + dataWrite.length
                        + " checksum=" + checksum );
                }

                synchronized( ownerState )
                {
                    // Checked again under the lock, because another upload may have claimed the
                    // slot after the first check. Claiming it inside the lock keeps two uploads
                    // from both setting it.
                    if( null != ownerState.getUploadingPicture() )
                    {
                        logInfo( "Picture is still uploading or there is no confirmation from server: "
                            + ownerState );
                        return;
                    }

                    ownerState.setUploadingPicture( picture );
                }

                try
                {
                    final ActionPacket packet = callback.createPictureUploadPacket( href, dataWrite );

                    if( debugEnabled )
                    {
                        logDebug( "   Uploading picture packet: " + packet );
                    }

                    final AbstractHttpTransport hxmlclt = responseHandler.createMethod();
                    final Collection<Cookie> sending_cookies = new ArrayList<Cookie>( 2 );

                    // only the "T" and "Y" cookies are sent with the upload
                    for( Cookie cccurr : cookies )
                    {
                        if( cccurr.getName().equals( "T" ) || cccurr.getName().equals( "Y" ) )
                        {
                            sending_cookies.add( cccurr );
                        }
                    }

                    // A Referer header is sent only when the setting is non-empty; otherwise null
                    // is passed.
                    final String strReferer =
                        transport.parseChar( "EIMYimHttpReferer" );

                    final NameValuePair nvp_referer =
                        ( null != strReferer && strReferer.length() > 0 )
                            ? new NameValuePair( "Referer", strReferer ) : null;

                    hxmlclt.upload( transport.parseUrl( "EIMYimUrlPicture" ),
                        sending_cookies, packet, nvp_referer );

                    if( debugEnabled )
                    {
                        logDebug( "<- End Upload picture " + href + " size=" + dataWrite.length
                            + " checksum=" + checksum );
                    }
                }
                catch( Throwable ex )
                {
                    // Any failure clears the pending slot so a later upload can start. On success
                    // the slot stays set until handleOwnerPhotoUpdate confirms it.
                    logErrorWithMessage( "Fail to upload avatar checksum=" + checksum, ex );
                    ownerState.setUploadingPicture( (EIMPicture) null );
                }
            }

            public String getName()
            {
                return toString() + hashCode();
            }
        };

        listener.onIdentify( action );
    }

    final void uploadOwnerPicture( EIMPictureData data ) throws IOException
    {
        if( false == pictureSupported ) return;

        validateCookies();

        uploadPicture( data );
    }

    /**
     * Tells the server the owner shares no picture.
     */
    final void sendDefaultShareType() throws IOException
    {
        if( false == pictureSupported ) return;

        validateCookies();

        changeOwnerShareType( PictureShare.SHARE_NONE );
    }

    /**
     * Checks the flag, connection, non-null user and descriptor, a URL and a shared descriptor
     * before the action is handed off, so these failures reach the caller. The action fetches the
     * bytes and delivers a PictureDataEvent. If the server answers 404 for a contact's picture, it
     * asks for fresh info instead.
     */
    private final void downloadPicture( final PictureShare descriptorPict,
        final UserUid user )
    {
        if( false == pictureSupported ) return;

        validateCookies();

        if( null == user )
            throw new NullPointerException( "uidUser" );

        if( null == descriptorPict )
            throw new NullPointerException( "descriptorPict" );

        final URL url = descriptorPict.getActiveUrl();

        if( null == url )
            throw new NullPointerException( "url is not defined in " + descriptorPict );

        if( false == descriptorPict.isShared() )
            throw new IllegalArgumentException( "Not shared descriptor " + descriptorPict
                + " for " + user );

        if( debugEnabled )
        {
            logDebug( "Request picture download of '" + user + "' from " + url );
        }

        final IdentifiedRunnable action = new IdentifiedRunnable()
        {
            public void run()
            {
                byte[] dataPict = null;
                boolean notfound = false;

                try
                {
                    if( debugEnabled )
                    {
                        logDebug( "-> Start picture download of '" + user + "' from " + url );
                    }

                    final AbstractHttpTransport hxmlclt = responseHandler.createMethod();

                    dataPict = hxmlclt.fetchBytes( url, null );
                }
                catch( HttpStatusException svc_status_error )
                {
                    logInfo( "Failed to download user picture " + user + " from URL: " + url
                        + ": \n\t" + svc_status_error.toString() );
                    // Only a 404 status sets notfound. Connection, I/O and codec errors just log
                    // and leave dataPict null, so nothing further happens.
                    notfound = svc_status_error.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND;
                }
                catch( ConnectException connectex )
                {
                    logInfo( "Failed to download picture for " + user + " from URL: " + url
                        + ": " + connectex.getMessage() );
                }
                catch( IOException ioex )
                {
                    logErrorWithMessage( "Failed to download picture for " + user
                        + " from URL: " + url, ioex );
                }
                catch( ProtocolCodecException codecex )
                {
                    logErrorWithMessage( "Failed to download picture for " + user
                        + " from URL: " + url, codecex );
                }

                if( debugEnabled )
                {
                    logDebug( DbgEx.toString( "<- Finish picture download: " + user
                        + ", descriptor=" + descriptorPict + ", url=" + url + " ...",
                        dataPict, 0, 64, 0, true ) );
                }

                final int nShareType = descriptorPict.getType();

                if( null != dataPict )
                {
                    PictureShare photo_descriptor_saving = descriptorPict;

                    // For example, a type 2 descriptor without a checksum gets one computed from
                    // the downloaded bytes and the user's username, and that copy is what gets
                    // stored and delivered.
                    if( nShareType == 2 &&
                        null == descriptorPict.getChecksum() )
                    {
                        final String checksum_calculated = calculateChecksum( dataPict, user );

                        if( debugEnabled )
                        {
                            logInfo( "No checksum in descriptor: " + descriptorPict
                                + ", Calculated will be used: " + checksum_calculated );
                        }

                        photo_descriptor_saving = new PictureShare(
                            descriptorPict.getType(), checksum_calculated,
                            descriptorPict.getAvatarUid(),
                            descriptorPict.getPictureUrl(), descriptorPict.getAvatarUrl() );
                    }

                    // An owner download also merges into ownerState, so later owner events see the
                    // checksum.
                    if( owner.isLoginUid( user ) )
                    {
                        ownerState.updateDescriptor( photo_descriptor_saving );
                    }

                    final PictureDataEvent event = new PictureDataEvent( user,
                        photo_descriptor_saving, dataPict );

                    try
                    {
                        sessionStore.deliver( event );
                    }
                    catch( Throwable t )
                    {
                        logFatal( t );
                    }
                }
                else if( notfound )
                {
                    // picture is gone from the server: ask for fresh info of the contact
                    if( nShareType == 2 &&
                        false == owner.isLoginUid( user ) )
                    {
                        try
                        {
                            requestPicture( user, descriptorPict );
                        }
                        catch( IOException ex_req )
                        {
                            logErrorWithMessage( "Cannot request info for contact " + user,
                                ex_req );
                        }
                    }
                }
            }

            public String getName()
            {
                return toString() + hashCode();
            }
        };

        listener.onIdentify( action );
    }

    /**
     * Reads the user's stored attributes. A failed lookup or an Unknown state is logged and
     * returns. Type 0 throws. Type 2 downloads when a URL is active and otherwise asks the server.
     * Type 1 downloads. Any other type does nothing.
     */
    final void requestContactPicture( UserUid user ) throws IOException
    {
        if( false == pictureSupported )
            return;

        validateCookies();

        final EIMPictureAttributes attrs;

        try
        {
            attrs = databaseUser.getPictureAttributes( user );
        }
        catch( EIMExceptionContainer db_exception )
        {
            logFatalWithMessage( "Cannot request picture of " + user, db_exception );
            return;
        }

        if( attrs.getState() == EIMPictureAttributes.State.Unknown )
        {
            logInfo( "Cannot request picture of " + user + " with attributes: " + attrs );
            return;
        }

        final PictureShare indexListener = PictureShare.fromAttributes( attrs );

        switch( indexListener.getType() )
        {
        case 0:
            throw new IllegalStateException( "Cannot request for not set picture "
                + indexListener + " of user " + user );
        case 2:
        {
            if( null != indexListener.getActiveUrl() )
            {
                downloadPicture( indexListener, user );
            }
            else
            {
                requestPictureOrOwner( user, null );
            }
        }
        break;
        case 1:
        {
            downloadPicture( indexListener, user );
        }
        break;
        }
    }

    /**
     * Answers another user's request with the owner's share type, URL and checksum. Nothing is
     * sent unless the stored descriptor has both a checksum and a URL.
     */
    private final void requestOwnerInfo( PictureOwnerRequest event )
    {
        if( false == pictureSupported ) return;

        validateCookies();

        final PictureShare descriptor = ownerState.getValidDescriptor();

        if( null != descriptor )
        {
            try
            {
                final ActionPacket packet = callback.createPictureSharePacket( event.getSender(),
                    descriptor.getType(), descriptor.getPictureUrl(), descriptor.getChecksum() );

                requestBuilder.sendPacket( packet );
            }
            catch( IOException ioex )
            {
                logErrorWithMessage( "IO error when request owner info", ioex );
            }
        }
    }

    /**
     * Picks the output format, may re-encode the image, and computes the checksum from the final
     * bytes. An UNKNOWN type becomes the first format caps lists, and an unsupported format throws
     * IllegalArgumentException.
     */
    private EIMPicture createPicture( EIMPictureData pictureData )
    {
        EIMTypePicture typePictureOrig = pictureData.getType();

        EIMTypePicture typePictureSaving = typePictureOrig;

        if( EIMTypePicture.UNKNOWN == typePictureSaving )
        {
            // Takes whichever format the caps collection's iterator returns first, and fails if
            // that collection is empty.
            typePictureSaving = caps.getSupportedPictureFormat().iterator().next();
        }

        if( false == caps.isSupportedPictureFormat( typePictureSaving ) )
        {
            throw new IllegalArgumentException( "Unsupported picture format: "
                + typePictureSaving );
        }

        byte[] dataPicture = pictureData.getData();

        // When the EIMYimPictReencodePref setting is true, the image is decoded and re-encoded to
        // caps.getPictureSize(2) as TYPE_INT_RGB.
        final boolean doResize = transport
            .parseBoolean( "EIMYimPictReencodePref" );

        if( doResize )
        {
            try
            {
                final BufferedImage buffimage = ImageIOUtil.readSingle(
                    pictureData.getData(), null );

                final Dimension size = caps.getPictureSize( 2 );

                // re-encode unless the image already has the expected type and size
                if( buffimage.getType() != BufferedImage.TYPE_INT_RGB ||
                    size.width != buffimage.getWidth() ||
                    size.height != buffimage.getHeight() )
                {
                    if( debugEnabled )
                    {
                        logDebug( "! Re-encode picture " + buffimage + " to " +
                            size.width + 'x' + size.height + ' ' +
                            BufferedImage.TYPE_INT_RGB );
                    }

                    BufferedImage buffimageNew = EIMJavaImageUtil.convertImage(
                        buffimage, size.width, size.height, BufferedImage.TYPE_INT_RGB );

                    final ImageParamWrite writeParams = new ImageParamWrite(
                        typePictureSaving.toImageFormat() );

                    byte[] dataPicture_encoded = ImageIOUtil.writeToByte(
                        buffimageNew, writeParams ).getData();

                    dataPicture = dataPicture_encoded;
                }
            }
            catch( Throwable t )
            {
                // A decode or encode failure is logged, and the original bytes are used.
                logFatal( t );
            }
        }

        // Computed after any re-encoding and from the owner's username, so the checksum matches
        // the bytes actually uploaded.
        final String strChecksum = calculateChecksum( dataPicture, owner.getLoginUid() );
        final EIMChecksum checksum = new EIMChecksum( strChecksum );

        final EIMPictureData pictRet = new EIMPictureData( typePictureSaving, dataPicture );
        final EIMPictureAttributes attrs = new EIMPictureAttributes(
            EIMPictureAttributes.State.SetValid, checksum, null );

        return new EIMPicture( pictRet, attrs );
    }

    /**
     * Hashes the bytes together with the user's username and turns the result into its decimal
     * string form.
     */
    private String calculateChecksum( byte[] dataPicture, UserUid user )
    {
        final String buffer = String.valueOf( EIMChecksum.calculateHash( dataPicture,
            user.getUsername() ) );

        if( debugEnabled )
        {
            logDebug( "Calculate picture checksum " + buffer + " for user " + user );
        }

        return buffer;
    }

    /**
     * Every method locks on this instance, so the descriptor and the pending upload are always
     * read and written under the same monitor.
     */
    private final class OwnerPictureState
    {
        private PictureShare descriptor;

        private EIMPicture uploadingPicture = null;


        public OwnerPictureState( PictureShare descriptor )
        {
            this.descriptor = descriptor;

            if( debugEnabled )
            {
                logDebug( "Create initial owner picture descriptor: " + descriptor );
            }
        }

        /**
         * Merges the incoming descriptor into the stored one, or stores it as is when nothing is
         * stored, and returns the result. A result without payload is still stored, and only
         * logged at info level. A null argument throws.
         */
        synchronized PictureShare updateDescriptor( PictureShare descriptorIn )
        {
            if( null == descriptorIn )
                throw new NullPointerException( "descriptorIn" );

            final PictureShare descriptorNew;

            if( null != descriptor )
            {
                descriptorNew = descriptor.merge( descriptorIn );
            }
            else
            {
                descriptorNew = descriptorIn;
            }

            if( descriptorNew.hasPayload() )
            {
                if( debugEnabled )
                {
                    logDebug( "Update owner picture descriptor:\n\tOLD: " + descriptor
                        + "\n\tNEW: " + descriptorNew );
                }
            }
            else
            {
                logInfo( "Update owner picture with invalid descriptor:\n\t"
                    + "OLD: " + descriptor + "\n\tNEW: " + descriptorNew );
            }

            descriptor = descriptorNew;

            return descriptor;
        }

        synchronized int getShareType()
        {
            return null != descriptor ? descriptor.getType() : -1;
        }

        synchronized PictureShare getDescriptor()
        {
            return descriptor;
        }

        /**
         * Returns the descriptor only when it has both a checksum and a picture URL. A missing
         * descriptor, or a shared one that is incomplete, is logged. A non-shared one returns null
         * without a log.
         */
        synchronized PictureShare getValidDescriptor()
        {
            if( null != descriptor &&
                null != descriptor.getChecksum() &&
                null != descriptor.getPictureUrl() )
            {
                return descriptor;
            }

            if( null == descriptor || descriptor.isShared() )
            {
                logInfo( "Owner picture info is not init: " + this );
            }

            return null;
        }

        /**
         * A non-null picture must have a checksum and data, or IllegalArgumentException is thrown.
         * Null clears the pending upload.
         */
        synchronized void setUploadingPicture( EIMPicture picture )
        {
            if( null != picture )
            {
                if( null == picture.getAttributes().getChecksum() )
                    throw new IllegalArgumentException( "Invalid picture attributes: " + picture );

                if( null == picture.getData() )
                    throw new IllegalArgumentException( "Invalid picture: " + picture );
            }

            this.uploadingPicture = picture;
        }

        synchronized EIMPicture getUploadingPicture()
        {
            return this.uploadingPicture;
        }

        @Override
        public String toString()
        {
            return PictureEventHandler.this.toString() + ' ' +
                descriptor + ", pictureUploading=" + this.uploadingPicture;
        }
    }
}
