/*
 * Builds a new resolution that sits under the input's parent; its name comes from passing the
 * sanitized input name and the duid to the transfer cache's file-name builder.
 */
package qnext.external.services.sphoto.capture;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.event.listener.Resolver;
import qnext.external.services.lib.core.util.FileNames;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.sphoto.transfer.cache.PhotoTransferCache;

public class CaptureNameProcessor implements Resolver {
    public Resolution resolve(Duid duid, Resolution input) {
        String capText = PhotoTransferCache.buildFileName(FileNames.sanitize(input.getName()), duid);
        Resolution t = input.getParent();
        return new Resolution(t, capText);
    }
}
