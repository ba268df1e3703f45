/*
 * Keeps user pictures for the owner and contacts. It answers reads by combining attributes from
 * the PictureStore with image bytes from the EIMStoragePicture, and sends attribute requests,
 * owner uploads and reset requests through the transport. Requests are deduplicated by a pending
 * list under its own lock. An entry is removed when sending fails, when an attribute event changes
 * that user's attributes, or when a data event arrives. Incoming events write attributes to the
 * store before listeners are told. With no listeners, the notifier writes the result into the
 * attribute store instead. If openStorage fails, the storage becomes a null implementation, and
 * reads then skip loading data.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.data.collections.ExpiringList;
import com.zalrelix.commonutil.media.image.IconMultiFrame;
import com.zalrelix.commonutil.media.image.ImageFormat;
import com.zalrelix.commonutil.media.image.ImageIOUtil;
import com.zalrelix.commonutil.media.image.ImageInfo;
import com.zalrelix.commonutil.media.image.ImageParamRead;
import com.zalrelix.commonutil.media.image.ImageParamScale;
import com.zalrelix.commonutil.media.image.ImageParamWrite;
import com.zalrelix.commonutil.media.image.ImageStoredByte;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMMonitor;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.exception.EIMException;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.exception.EIMExceptionUnsupported;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.model.picture.LoadablePictureData;
import com.zalrelix.eim.model.picture.PictureProvider;
import com.zalrelix.eim.picture.EIMEventPicture;
import com.zalrelix.eim.picture.EIMEventPictureAttributes;
import com.zalrelix.eim.picture.EIMEventPictureData;
import com.zalrelix.eim.picture.EIMPicture;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.picture.EIMStoragePicture;
import com.zalrelix.eim.picture.EIMStoragePictureNull;
import com.zalrelix.eim.picture.IEIMListenerPicture;
import com.zalrelix.eim.picture.IEIMManipulatorPicture;
import com.zalrelix.eim.storage.EIMExceptionStorage;
import com.zalrelix.eim.util.EIMChecksum;

import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Icon;

/**
 * Handle picture request/response/checksum/change
 */
final class PictureManipulator
    implements IEIMManipulatorPicture, PictureProvider
{
    private final static EIMLogger logger = EIMLogger.getInstance();
    private final static EIMLogger.LogModule logCategory = EIMLogger.LogModule.PICT;
    /**
     * Evaluated once when the class loads, so a later change of the log level for this module does
     * not affect the logDebug calls guarded by this flag.
     */
    private final static boolean logEnabled = logger.canLogInfo(logCategory);
    private final static EIMMonitor monitor = EIMMonitor.getInstance();
    /**
     * Lifetime given to the pending-request list, read from the logger's tag settings with 30000
     * as the default when the tag is absent.
     */
    private final static long pictRequestTimeout = logger.getTagInt("PictRequestTimeout", 30000);
    /** Max picture size */
    private final static Dimension maxPictureSize = new Dimension( 4096, 4096);
    /**
     * Frame cap for animated pictures. A 55-frame icon is cut down in setPictureOwner(Icon) while
     * a 40-frame one is kept; the byte overload also uses it as the read limit when animated GIF
     * is supported.
     */
    private final static int maxFrameCount = 40;
    /** Cached GIFIcon.getData method */
    private static Method gifIconDataMethod = null;

    private final IClient client;
    /** Me user */
    private final UidUser ownerUser;
    private final IEIMCaps caps;
    private final IEIMFactoryObject objectFactory;

    /**
     * Outgoing side for pictures: sendPictureAttributes for requests, sendPictureData for owner
     * uploads and requestPictureReset for clearing.
     */
    private final ClientOperations pictureTransport;
    /** Picture attributes of owner and contacts */
    private final PictureStore attributesManager;
    /** Picture data storage */
    private EIMStoragePicture storage;

    /**
     * Sends events to registered listeners, or stores attributes and data in attributesManager
     * when no listener is registered.
     */
    private final PictureNotifier listenerNotifier;
    /** List of user in picture request state */
    private final ExpiringList< UidUser> pendingRequests = new ExpiringList( pictRequestTimeout);

///////////////////////////////////////////////////////////////////////////////
///
    PictureManipulator( IClient client, UidUser ownerUser, IEIMFactoryObject objectFactory,
       IEIMCaps caps, ClientOperations pictureTransport, PictureStore attributesManager, EIMStoragePicture storage)
    {
        // Storage is dereferenced without further checks in every read, save and delete, so null
        // is refused up front instead of failing later.
        if ( null == storage) {
            throw new NullPointerException( "storage");
        }
        this.client = client;
        this.ownerUser = ownerUser;
        this.objectFactory = objectFactory;
        this.caps = caps;
        this.pictureTransport = pictureTransport;
        this.attributesManager = attributesManager;
        this.storage = storage;

        // Built here as an inner instance so it can reach attributesManager, client and the
        // logging helpers of this manipulator.
        this.listenerNotifier = new PictureNotifier();
    }

    // Load attributes of user, on failure return null
    private EIMPictureAttributes attributesOrNull( UidUser uidUser)
    {
        // Used by the event handlers and checkPicture, where an unknown user is skipped rather
        // than reported to the caller.
        try {
            return loadAttributes( uidUser);
        } catch ( EIMExceptionContainer exc) {
            return null;
        }
    }

    // Load attributes of owner or contact
    private EIMPictureAttributes loadAttributes( UidUser uidUser) throws EIMExceptionContainer
    {
        // The owner's attributes come from getAttributes() and a contact's from getAttributesFor;
        // failures in the store reach the caller as EIMExceptionContainer.
        return ownerUser.equals( uidUser) ? this.attributesManager.getAttributes() :
            this.attributesManager.getAttributesFor( uidUser);
    }

    private void removePending( UidUser uidUser)
    {
        // Uses the same lock as the check-and-add in requestPictureOf, so a removal cannot
        // interleave with that decision.
        synchronized ( this.pendingRequests) {
            boolean removed = this.pendingRequests.remove( uidUser);
            if ( logEnabled && removed) {
                logDebug( "Removed pending requesting user: " + uidUser);
            }
        }
    }

    /**
     * Check is user is owner
     * @throws NullPointerException If user is null
     */
    private final boolean isOwner( UidUser uidUser)
        throws NullPointerException
    {
        // Rejects null explicitly, so a null user surfaces as NullPointerException naming the
        // argument.
        if ( null == uidUser) {
            throw new NullPointerException( "uidUser");
        }
        return this.ownerUser.equals( uidUser);
    }

    /**
     * Get picture for user
     */
    private EIMPicture getPictureOf( UidUser uidUser)
        throws EIMExceptionContainer
    {
        // Zero marks disabled monitoring; the timing report at the end only runs when a start time
        // was taken.
        long startMillis = monitor.isEnabled() ? System.currentTimeMillis() : 0;

        EIMPictureAttributes attr = loadAttributes( uidUser);
        boolean isOwner = isOwner( uidUser);
        EIMPictureData data = null;
        // Only states that report an existing picture try to load bytes; any other state returns a
        // picture with null data and the stored attributes.
        if ( attr.getState().isExist()) {
            // Try to load data
            if ( false == this.storage instanceof EIMStoragePictureNull) {
                // Load failures are logged and not thrown, so the caller still gets a picture,
                // just without data.
                try {
                    data = this.storage.loadPicture( isOwner, uidUser);
                } catch ( EIMExceptionStorage exc) {
                    logError( "Cannot find picture: " + uidUser, exc);
                } catch ( IOException exc) {
                    logError( "Failed to load picture: " + uidUser, exc);
                }
            }

            // If no data, downgrade state
            if ( null == data) {
                // Persists SetInvalid while keeping checksum and URL, then reloads the attributes
                // so the returned picture carries the stored, downgraded state.
                updateAttributes( uidUser, ownerUser.equals(uidUser), EIMPictureAttributes.State.SetInvalid);
                attr = loadAttributes( uidUser);
            }
        }

        EIMPicture picture = new EIMPicture( data, attr);
        if ( logEnabled) {
            logDebug("Get picture: " + uidUser + ": " + picture);
        }

        if ( startMillis != 0) {
            long durationMillis = System.currentTimeMillis() - startMillis;
            this.monitor.onCall( this.client.getIdent(), isOwner ?  "GetPictureOwnerSuccess" : "GetPictureContactSuccess",
                uidUser.getName(), durationMillis);
        }
        return picture;
    }

    /**
     * Request picture for user
     * @return True if request is done
     */
    private boolean requestPictureOf( UidUser uidUser)
        throws IllegalArgumentException, IllegalStateException, EIMException
    {
        long startMillis = monitor.isEnabled() ? System.currentTimeMillis() : 0;
        // Attributes are read before taking the lock, and the request decision below uses this
        // snapshot.
        EIMPictureAttributes attr = loadAttributes( uidUser);

        // Prepare request if there is no request yet
        synchronized ( this.pendingRequests) {
            // A user already pending gets false and nothing is sent, so repeated calls within the
            // lifetime of the entry send only one request.
            if ( this.pendingRequests.contains( uidUser)) {
                if ( logEnabled) {
                    logDebug("Picture is currently requesting: " + uidUser);
                }
                return false;
            }
            EIMPictureAttributes.State attrState = attr.getState();
            // States whose isNeedRequest() is false are never requested, and nothing is added to
            // the pending list for them.
            if ( false == attrState.isNeedRequest()) {
                if ( logEnabled) {
                    logDebug("Skip request picture in state " + attrState + " for " + uidUser);
                }
                return false;  // Do not request when fall in keep state
            }
            // Adding inside the same synchronized block as the contains check keeps two concurrent
            // callers from both sending for one user.
            this.pendingRequests.add( uidUser);
        }

        // Send request
        try {
            if ( logEnabled) {
                logDebug("Request picture for: " + uidUser);
            }
            // Sent outside the lock. The answer arrives later through onPictureAttributesEvent or
            // onPictureEvent, which clear the pending entry.
            this.pictureTransport.sendPictureAttributes( uidUser, attr);
        } catch ( EIMException exc) {
            // Clearing the entry on failure lets a later call retry at once instead of being
            // refused as already pending.
            removePending( uidUser);
            throw exc;
        } catch ( RuntimeException exc) {
            removePending( uidUser);
            throw exc;
        }
        if ( startMillis != 0) {
            long durationMillis = System.currentTimeMillis() - startMillis;
            this.monitor.onCall( this.client.getIdent(), isOwner( uidUser) ? "RequestPictureOwnerSuccess" : "RequestPictureContactSuccess",
                uidUser.getName(), durationMillis);
        }
        return true;
    }

    /**
     * Routes the write to the owner slot or the per-contact slot, matching how loadAttributes
     * reads them.
     */
    private void setAttributes( UidUser uidUser, boolean isOwner,
        EIMPictureAttributes attr) throws EIMExceptionContainer
    {
        if ( isOwner) {
            this.attributesManager.setAttributes( attr);
        } else {
            this.attributesManager.setAttributesFor( uidUser, attr);
        }
    }

    private void updateAttributes( UidUser uidUser, boolean isOwner,
        EIMPictureAttributes.State newState) throws EIMExceptionContainer
    {
        EIMPictureAttributes attr = loadAttributes( uidUser);
        // Only the state changes; checksum and URL are copied from the attributes currently
        // stored.
        setAttributes( uidUser, isOwner, new EIMPictureAttributes( newState, attr.getChecksum(), attr.getUrl()));
    }

    private void deletePicture( boolean isOwner, UidUser uidUser)
    {
        try {
            // Every Throwable is caught and logged, so callers continue after a failed delete.
            this.storage.deletePicture( isOwner, uidUser);
        } catch ( Throwable exc) {
            logError( "Cannot delete " + (isOwner ? "owner" : "contact") + ": " + uidUser, exc);
        }
    }

    void deletePictureOf( UidUser uidUser)
    {
        deletePicture( isOwner( uidUser), uidUser);
    }


///////////////////////////////////////////////////////////////////////////
// IEIMManipulatorPicture

    @Override
    public EIMPicture getPicture( String username)
        throws IllegalArgumentException, EIMException
    {
        // Null is rejected before the name reaches the factory.
        if ( null == username) {
            throw new NullPointerException( "username");
        }
        return getPictureOf( this.objectFactory.createUidUser( username));
    }

    @Override
    public EIMPictureAttributes getPictureAttr( String username)
        throws IllegalArgumentException, EIMException
    {
        if ( null == username) {
            throw new NullPointerException( "username");
        }
        return loadAttributes( this.objectFactory.createUidUser( username));
    }

    @Override
    public boolean requestPicture( String username)
        throws IllegalArgumentException, IllegalStateException, EIMException
    {
        if ( null == username) {
            throw new NullPointerException( "username");
        }
        return requestPictureOf( this.objectFactory.createUidUser( username));
    }

    @Override
    public EIMPicture getPictureOwner() throws EIMException
    {
        return getPictureOf( this.ownerUser);
    }

    @Override
    public EIMPictureAttributes getPictureAttrOwner() throws EIMException
    {
        // Reads the owner slot of the store directly, as loadAttributes does for the owner.
        return this.attributesManager.getAttributes();
    }

    @Override
    public boolean requestPictureOwner()
        throws IllegalStateException, EIMException
    {
        return requestPictureOf( this.ownerUser);
    }

    /**
     * Builds owner picture data from an encoded image and sends it. Nothing is written to local
     * storage or attributes here.
     */
    private final void storeOwnerPicture( ImageStoredByte storedImage) throws EIMExceptionNet
    {
        if ( null == storedImage) {
            throw new NullPointerException( "image");
        }
        ImageInfo info = storedImage.getInfo();
        // A GIF with more than one frame, e.g. 3, is typed GIF_ANIMATED; a single-frame GIF or any
        // other format is typed by fromImageFormat.
        EIMTypePicture pictType = info.getCountFrame() > 1 && info.getFormat() == ImageFormat.GIF ? EIMTypePicture.GIF_ANIMATED
                : EIMTypePicture.fromImageFormat( info.getFormat());
        byte[] pictureData = storedImage.getData();
        EIMPictureData picture = new EIMPictureData( pictType, pictureData);
        if ( logEnabled) {
            logDebug( "Set owner picture: " + picture);
        }
        this.pictureTransport.sendPictureData( picture);
    }

    /**
     * Set user icon
     *  1. Load picture
     *  2. If not supported format or size perform rewrite
     *  3. Set as owner picture
    */
    @Override
    public void setPictureOwner( Icon icon)
        throws NullPointerException, IOException, EIMException
    {
        // Null and unsupported checks run before any encoding. Lack of the SetPicture capability
        // gives UnsupportedOperationException here, whereas the byte overload throws
        // EIMExceptionUnsupported.
        if ( null == icon) {
            throw new NullPointerException( "icon");
        }
        if ( false == this.caps.isSupported( IEIMCaps.Cap.SetPicture)) {
            throw new UnsupportedOperationException( "Set avatar is not supported" + this);
        }

        // Use loaded data is we know origin GIF data of GIFIcon (to prevent re-encode GIF)
        if ( icon.getClass().getName().equals( "com.zalrelix.utility.GIFIcon")) {
            // The icon's own GIF bytes go through the byte overload instead of being decoded and
            // re-encoded from the icon; null means the reflective call failed, and the icon is
            // then encoded below.
            byte[] gifData = getGifIconData( icon);
            if ( null != gifData) {
                setPictureOwner( gifData);
                return;
            }
        }

        Set< EIMTypePicture> formats = this.caps.getSupportedPictureFormat();
        // Capability sizes: index 3 is used as the upper bound and index 1 as the lower bound of
        // the scaling.
        Dimension maxSize = this.caps.getPictureSize( 3);
        Dimension minSize = this.caps.getPictureSize( 1);
        // Byte budget handed to the encoder for the written image.
        int maxDataSize = this.caps.getMaxPictureDataSize();
        // Icon is loaded from client data, limit size to max
        ImageParamScale scaleParam = new ImageParamScale( minSize.width, minSize.height,
            maxSize.width, maxSize.height,
            ImageParamScale.Interpolation.Bilinear, true, null, ImageParamScale.Method.Fill);

        // Limit number of frames of animated icon
        if ( formats.contains( EIMTypePicture.GIF_ANIMATED) && icon instanceof IconMultiFrame) {
            IconMultiFrame iconAnimated = (IconMultiFrame) icon;
            if ( iconAnimated.getCountFrame() > maxFrameCount) {
                logWarning( "Icon contains too many frames " + iconAnimated.getCountFrame());
                // The icon is replaced by createPartialImage(0, maxFrameCount, 1) of its
                // multi-frame image, and encoding continues with that icon.
                icon = iconAnimated.getMultiFrameImage().createPartialImage( 0, maxFrameCount, 1).toIcon();
            }
        }
        // Output formats are limited to those the capabilities report as supported.
        ImageParamWrite writeParam = new ImageParamWrite( EIMTypePicture.toImageFormat( formats), null, null, false);

        // Write image to stored data and info
        ImageStoredByte storedImage = ImageIOUtil.writeScaledToByte( icon, scaleParam, writeParam, maxDataSize);
        if( logEnabled) {
            logger.traceInfo( EIMLogger.LogModule.PICT, "Compress icon " + icon + "\n\twith parameters " + writeParam
                + "\n\tto stored image: " + storedImage);
        }
        storeOwnerPicture( storedImage);
    }

    /**
     * Set binary data pictureData of owner
     *
     *  1. Load picture
     *  2. If loaded is animated GIF, it will be preserved.
     *  3. If not supported format or size perform rewrite
     *  4. Set as owner picture
     */
    @Override
    public void setPictureOwner( byte[] compressed) throws IOException, EIMException
    {
        if ( null == compressed) {
            throw new NullPointerException( "compressed data");
        }
        // Check is supported at first
        if ( false == this.caps.isSupported( IEIMCaps.Cap.SetPicture) ) {
            throw new EIMExceptionUnsupported( IEIMCaps.Cap.SetPicture, "for " + this);
        }

        Set< EIMTypePicture> formats = this.caps.getSupportedPictureFormat();
        Dimension maxSize = this.caps.getPictureSize( 3);
        Dimension minSize = this.caps.getPictureSize( 1);
        int maxDataSize = this.caps.getMaxPictureDataSize();
        // Input data may be scaled to larger dimension and larger frames can be compressed
        LinkedHashSet< ImageFormat> inImgFormats = EIMTypePicture.toImageFormat( formats);
        // Shadows the static cap: 40 frames are read when animated GIF is supported, otherwise 1.
        // An animated GIF then yields a single frame.
        int maxFrameCount = formats.contains( EIMTypePicture.GIF_ANIMATED) ? PictureManipulator.maxFrameCount : 1;
        // Input may exceed the capability size, up to the fixed 4096x4096 limit, and is then
        // scaled down by scaleParam.
        ImageParamRead readParam = new ImageParamRead( maxSize, maxPictureSize, true, maxFrameCount, 200, inImgFormats);
        // Icon is loaded from client data, limit size to max
        ImageParamScale scaleParam = new ImageParamScale( minSize.width, minSize.height,
            maxSize.width, maxSize.height,
            ImageParamScale.Interpolation.Bilinear, true, null, ImageParamScale.Method.Fill);
        ImageParamWrite writeParam = new ImageParamWrite( inImgFormats, null, null, false);

        // Read static or multi frame image
        ImageStoredByte storedImage = ImageIOUtil.rewriteByte( compressed, readParam, scaleParam, writeParam, maxDataSize);
        if( logEnabled) {
            // Reference comparison, not content: a different array means the data was re-encoded.
            if ( compressed != storedImage.getData()) {
                logger.traceInfo( EIMLogger.LogModule.PICT, "Re-compress raw data " + compressed.length
                    + " bytes with parameters:"
                    + "\n\tread: " + readParam
                    + "\n\tscale: " + scaleParam
                    + "\n\twrite: " + writeParam
                    + "\n\tto stored image: " + storedImage);
            }
            else {
                logger.traceInfo( EIMLogger.LogModule.PICT, "Use direct raw data: " + storedImage);
            }
        }
        storeOwnerPicture( storedImage);
    }

    @Override
    public void clearPictureOwner() throws EIMException
    {
        if ( logEnabled) {
            logDebug( "Remove owner picture");
        }
        // Only the reset request is sent; storage and attributes are left as they are here.
        this.pictureTransport.requestPictureReset();
    }

    @Override
    public void addListener( IEIMListenerPicture listener) throws NullPointerException
    {
        this.listenerNotifier.addListener( listener);
    }

    @Override
    public void removeListener( IEIMListenerPicture listener) throws NullPointerException
    {
        this.listenerNotifier.removeListener( listener);
    }


    /**
     * Handle picture attributes event
     */
    void onPictureAttributesEvent( PictureChecksumMessage event)
    {
        if ( logEnabled) {
            logDebug( "Received picture attributes event: " + event);
        }
        boolean isOwner = event.isOwner();
        // Owner events always use ownerUser, whatever user the event carries.
        UidUser uidUser = isOwner ? this.ownerUser : event.getUser();
        EIMPictureAttributes attrOld = attributesOrNull( uidUser);
        // Unknown users are ignored; attributesOrNull already swallowed the store failure.
        if ( null == attrOld) {
            return;     // User not found
        }
        EIMChecksum checksumOld = attrOld.getChecksum();
        // Whether bytes are held decides between a dirty and an invalid state below.
        boolean hasData = this.storage.hasPicture( isOwner, uidUser);

        // Decide new state by event checksum and stored data
        EIMChecksum checksum = event.getChecksum();
        EIMPictureAttributes.State newState;
        URL url = event.getUrl();
        // A missing checksum means no picture: state NotSet, and any URL is dropped with a
        // warning.
        if ( null == checksum) {
            newState = EIMPictureAttributes.State.NotSet;
            if ( null != url) {
                logWarning( "Unused URL in event " + event);
                url = null;
            }
        }
        else if ( false == checksum.equals( checksumOld)) {
            // Checksum changed, e.g. from A to B: SetDirty when old bytes are still stored,
            // SetInvalid when none are.
            newState = hasData ? EIMPictureAttributes.State.SetDirty : EIMPictureAttributes.State.SetInvalid;
        }
        else {
            // Same checksum: the old state is kept if bytes exist, SetInvalid otherwise, and a
            // missing URL falls back to the stored one. An unchanged SetValid with data ends as
            // equal attributes and nothing happens.
            newState = hasData ? attrOld.getState() : EIMPictureAttributes.State.SetInvalid;
            if ( null == url) {
                url = attrOld.getUrl();
            }
        }
        // Delete picture when new state is not set
        if ( hasData && newState.isNotSet() ) {
            deletePicture( isOwner, uidUser);
        }

        EIMPictureAttributes attr = new EIMPictureAttributes( newState, checksum, url);
        // Only a real change clears the pending entry and notifies; an identical event leaves a
        // pending request in place.
        if ( false == attr.equals( attrOld)) {
            if ( logEnabled) {
                logDebug( "Picture attributes changed of " + uidUser + ", hasData=" + hasData
                    + "\n\tOld: " + attrOld
                    + "\n\tNew: " + attr);
            }
            removePending( uidUser);
            try {
                // Set attribute in store before broadcast
                setAttributes( uidUser, isOwner, attr);
                this.listenerNotifier.notifyAttributes( uidUser, isOwner, attr);
            } catch ( EIMExceptionContainer exc) {
                logError( "Cannot notify user attributes change " + uidUser + ": " + attr, exc);
            }
        }
        else {
            if ( logEnabled) {
                logDebug( "Picture attributes not changed of " + uidUser + ", hasData=" + hasData + ":\n\t" + attrOld);
            }
        }
    }

    /**
     * Handle picture data event, store it and fire event
     */
    void onPictureEvent( PictureMessage event )
    {
        if ( logEnabled) {
            logDebug( "Received picture event: " + event);
        }
        boolean isOwner = event.isOwner();
        UidUser uidUser = isOwner ? this.ownerUser : event.getUser();
        // Cleared first, so the entry is gone even if the user is unknown or the event is rejected
        // below.
        removePending( uidUser);

        EIMPictureData picture = event.getPicture();
        if ( null == picture.getData()) {
            // Data-less events are refused with an exception after the pending entry has been
            // cleared.
            throw new NullPointerException( "picture data in event " + event);
        }

        EIMChecksum checksum = event.getChecksum();
        EIMPictureAttributes attrOld = attributesOrNull( uidUser);
        if ( null == attrOld) {
            return;     // User not found
        }
        EIMChecksum checksumOld = attrOld.getChecksum();
        if ( null == checksum && null == checksumOld) {
            // A checksum must come from the event or from the stored attributes, since the new
            // attributes need one.
            throw new IllegalStateException( "Checksum is not provided " + event);
        }
        URL url = event.getUrl();

        // The new attributes are SetValid; checksum and URL are taken from the event where given,
        // otherwise kept from the stored attributes.
        EIMPictureAttributes attr = new EIMPictureAttributes( EIMPictureAttributes.State.SetValid,
            null != checksum ? checksum : checksumOld,
            null != url ? url : attrOld.getUrl());

        EIMPictureAttributes attrTarget;
        // Save image
        try {
            this.storage.savePicture( isOwner, uidUser, picture);
            attrTarget = attr;
        } catch ( Exception exc) {
            logError( "Cannot save picture from event " + event, exc);
            // After a failed save any partial bytes are removed, and the target becomes NotSet
            // with no checksum or URL.
            deletePicture( isOwner, uidUser);
            attrTarget = new EIMPictureAttributes( EIMPictureAttributes.State.NotSet, null, null);
        }

        // Set attribute in store before broadcast, allow skip set same attributes
        try {
            // Equal attributes are not rewritten, but the new bytes have still been saved above.
            if ( false == attrTarget.equals( attrOld)) {
                // Set attributes in store
                setAttributes( uidUser, isOwner, attrTarget);
            }
            else if ( logEnabled) {
                logDebug( "Not update same attributes and new data for " + uidUser + ", attributes=" + attr);
            }
        } catch ( EIMExceptionContainer exc) {
            logError( "Cannot update attributes of " + uidUser + ": " + attr, exc);
            // A store failure stops here, so listeners are never told about attributes that were
            // not stored.
            return;
        }

        // Picture not saved, notify only changed attributes without data
        if ( attrTarget != attr) {
            if ( false == attrTarget.equals( attrOld)) {
                this.listenerNotifier.notifyAttributes( uidUser, isOwner, attrTarget);
            }
            return;
        }

        // Notify listeners, if same attributes, but new picture do not notify
        if ( attr.equals( attrOld) && attrOld.getState() == EIMPictureAttributes.State.SetValid) {
            logWarning( "Receive notification with same attributes and new data  for " + uidUser + ", attributes=" + attr);
            return;
        }

        // Listeners receive the attributes together with the picture data, or the store receives
        // them when no listener is registered.
        this.listenerNotifier.notifyData( uidUser, isOwner, attr, picture);
    }


///////////////////////////////////////////////////////////////////////////
/// Storage

    void openStorage()
    {
        try {
            this.storage.open();
        } catch ( IOException exc) {
            logErrorDetail( "Cannot open storage", exc);
            // Continue in null state
            this.storage = new EIMStoragePictureNull( this.client.getIdent(), this.objectFactory);
        }
    }

    void closeStorage()
    {
        try {
            // Every Throwable is logged and swallowed, so closing never fails the caller.
            this.storage.close();
        } catch ( Throwable exc) {
            logError( "Cannot close storage", exc);
        }
    }

    @Override
    public String toString()
    {
        return "MP " + this.client.getIdent();
    }

    private final void logDebug( String msg) {
        // Callers also check logEnabled before building the message, which avoids string
        // concatenation when logging is off.
        if ( logEnabled) {
            logger.traceInfo( logCategory, this.client.getIdent() + ": " + msg);
        }
    }

    private final void logWarning( String msg) {
        logger.traceWarn( logCategory, this.client.getIdent() + ": " + msg);
    }

    private final void logError( String msg, Throwable exc) {
        logger.traceWarnWithError( logCategory, this.client.getIdent() + ": " + msg, exc);
    }

    private final void logErrorDetail( String msg, Throwable exc) {
        logger.traceErrWithError( logCategory, this.client.getIdent() + ": " + msg, exc);
    }

    /**
     * Static synchronized guards the lazily cached Method. A successful lookup is cached for all
     * later calls; a failed lookup leaves the field null, so it is retried next time. Any failure,
     * including an invoke error, is logged and gives null.
     */
    private static final synchronized byte[] getGifIconData( Icon icon)
    {
        try {
            if ( null == gifIconDataMethod) {
                Class clazz = Class.forName( "com.zalrelix.utility.GIFIcon");
                gifIconDataMethod = clazz.getMethod( "getData");
            }
            return (byte[]) gifIconDataMethod.invoke( icon);
        } catch ( Throwable exc) {
            logger.traceErrFlagged( logCategory, "Cannot use GIFIcon " + exc, false);
            return null;
        }
    }

///////////////////////////////////////////////////////////////////////////////
/// OLD Compatibility ///

    @Override
    public IEIMPictureData loadPicture( UidUser uidUser, boolean isRequestIfNotSame) throws EIMExceptionNet
    {
        // Maps the picture to the older data form. Bytes and type are filled only for a valid, set
        // state; every other state gives UNKNOWN type and null bytes. The stored checksum is
        // passed in all cases.
        try {
            EIMPicture pictureObj = getPictureOf( uidUser);
            EIMPictureData pictData = pictureObj.getData();
            EIMPictureAttributes attributes = pictureObj.getAttributes();
            EIMPictureAttributes.State state = attributes.getState();

            byte[] rawData = null;
            EIMTypePicture pictType;
            if ( state.isValid()) {
                if ( state.isSet()) {
                    rawData = pictData.getData();
                    pictType = pictData.getType();
                }
                else {
                    pictType = EIMTypePicture.UNKNOWN;
                }
            }
            else {
                pictType = EIMTypePicture.UNKNOWN;
            }
            LoadablePictureData out = new LoadablePictureData( pictType, rawData, attributes.getChecksum());

            if ( logEnabled) {
                logDebug( "OLD interface getPicture toRequest=" + isRequestIfNotSame + " of " + uidUser + ", state=" + state
                    + "\n\tOutPict: " + out);
            }
            // A request is sent only when the state needs one and the caller asked for it; whether
            // it was actually sent is not reported.
            if ( state.isNeedRequest()) {
                if ( isRequestIfNotSame) {
                    requestPictureOf( uidUser);
                }
            }
            return out;
        } catch ( EIMExceptionNet exc) {
            throw exc;
        } catch ( EIMExceptionContainer exc) {
            throw new IllegalArgumentException( "User does not exist: " + uidUser, exc);
        } catch ( EIMException exc) {
            throw new IllegalStateException( exc);
        }
    }

    @Override
    public boolean checkPicture( UidUser uidUser, String checksumString)
    {
        // Unknown users give false with a warning instead of an exception.
        EIMPictureAttributes attributes = attributesOrNull( uidUser);
        if ( null == attributes) {
            logWarning( "User does not exist in checksum validate: " + uidUser);
            return false;
        }
        EIMPictureAttributes.State state = attributes.getState();
        // Validate
        boolean out;
        // A valid not-set state matches only a null checksum, and a valid set state matches only
        // an equal checksum. For example, a stored A with input A gives true, and with null gives
        // false. Any state that is not valid gives false.
        if ( state.isValid()) {
            if ( state.isNotSet()) {
                out = null == checksumString;
            }
            else {
                out = null == checksumString ? false : new EIMChecksum( checksumString).equals( attributes.getChecksum());
            }
        }
        else {
            out = false;
        }
        if ( logEnabled) {
            logDebug( "OLD interface isValidChecksum of " + uidUser + ", attributes: \n\t" + attributes
                + "\n\tChecksumIn=" + checksumString + ", isValid=" + out);
        }
        return out;
    }


    /**
     * Notifier of listener events
      */
    private final class PictureNotifier extends ListenerRegistry
    {
        /**
         * Callers reach this through listenerNotifier, which is this same instance, so the isEmpty
         * check is this registry's.
         */
        void notifyAttributes( UidUser uidUser, boolean isOwner, EIMPictureAttributes attributes)
        {
            // With no listener the attributes are kept in attributesManager through putAttributes
            // instead of being dispatched.
            if ( listenerNotifier.isEmpty()) {
                // No listener, keep attributes in store
                attributesManager.putAttributes( uidUser, attributes);
            }
            else {
                dispatchEvent( new EIMEventPictureAttributes( uidUser.getName(), isOwner, attributes));
            }
        }

        void notifyData( UidUser uidUser, boolean isOwner, EIMPictureAttributes attributes, EIMPictureData data)
        {
            // With no listener, attributes and data are stored through setPicture so they are not
            // lost.
            if ( listenerNotifier.isEmpty()) {
                // No listener, keep picture in store
                attributesManager.setPicture( uidUser, attributes, data);
            }
            else {
                dispatchEvent( new EIMEventPictureData( uidUser.getName(), isOwner, data, attributes));
            }
        }

        private void dispatchEvent( EIMEventPicture evt)
        {
            // Checked again because listeners can be removed between the caller's check and
            // dispatch; a missing listener here only logs a warning.
            if ( isEmpty() ) {
                logWarning( "Manipulator - No listeners");
                return;
            }

            if ( logEnabled) {
                logDebug( "Notify with event: " + evt);
            }
            Enumeration listeners = getListeners();
            while( listeners.hasMoreElements() ) {
                IEIMListenerPicture listener = (IEIMListenerPicture) listeners.nextElement();
                // Each listener's exception is caught and logged, so one failing listener does not
                // stop the rest from being called.
                try {
                    listener.onReceiveEvent( client, evt);
                } catch ( Exception exc) {
                    logError( "Exception in notifying listener", exc);
                }
            }
        }
    }

}
