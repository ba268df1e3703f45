/*
 * Loads animated devils and the devil gallery through the UrlFetcher held by the base gallery
 * class. Devil bytes are fetched asynchronously and passed to the listener's onDevilData, together
 * with the contact and screen name from the request. Gallery text goes back to the base class
 * through onGalleryReceived.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.commonutil.dev.DbgEx;

final class IcqAnimatedDevilLoader extends AbstractAnimatedDevilsGallery {

    IcqAnimatedDevilLoader(final UrlFetcher connection, final DevilListener listener) {
        super(connection, listener);
    }

    @Override
    protected void fetchDevilData(final String url, final DevilRequest request) {
        // A failed devil fetch is only logged, so the listener is never called for that request.
        connection.fetchAsync(url, new UrlFetcher.ResultCallback<byte[]>() {

            @Override
            public void onError(final String error) {
                OscarHelper.warn("Failed retrieve the AnimatedDevil : " + error);
            }

            @Override
            public void onResult(final byte[] bytes) {

                if( debugLog ) {
                    // The byte dump string is built only when debugLog is set.
                    OscarHelper.debug(DbgEx.toString("Received AnimatedDevil (" + url + ") : ", bytes, true));
                }

                listener.onDevilData(request.contact, request.screenName, bytes);
            }
        });
    }

    @Override
    protected void fetchGallery(String url) {
        // The gallery is fetched through fetch rather than fetchAsync, and a failure is logged
        // and counts as a gallery that names no id.
        connection.fetch(url, new UrlFetcher.ResultCallback<String>() {

            @Override
            public void onError(final String error) {
                OscarHelper.warn("Failed retrieve the AnimatedDevils gallery : " + error);
                onGalleryReceived("");
            }

            @Override
            public void onResult(final String gallery) {
                onGalleryReceived(gallery);
            }
        });
    }
}
