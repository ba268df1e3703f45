/*
 * Maps a Duid and an input Resolution to a resulting Resolution through one method.
 */
package qnext.external.services.common.data.event.listener;

import qnext.external.services.common.data.Duid;
import qnext.external.services.lib.files.paths.tags.Resolution;

public interface Resolver {
    Resolution resolve(Duid duid, Resolution resolution);
}
