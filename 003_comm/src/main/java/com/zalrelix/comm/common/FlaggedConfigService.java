/*
 * Service configuration that also carries an enabled flag, which callers can read and change.
 */
package com.zalrelix.comm.common;

public interface FlaggedConfigService extends IConfigService {

   public boolean isEnabled();

   public void setEnabled(boolean enabled);

}
