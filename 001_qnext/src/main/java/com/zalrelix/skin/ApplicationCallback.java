package com.zalrelix.skin;

/**
 * Receives the actions of a window's components. An action is the component's "action" text
 * split at ':' (e.g. "application:logon:ok" gives three values); count is the number of values.
 */
public interface ApplicationCallback {

   void parseAction(InstanceQuery query, String[] values, int count);

}
