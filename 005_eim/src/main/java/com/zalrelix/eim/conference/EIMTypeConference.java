/*
 * Two kinds of conference initialisation, used by the manipulator's init event.
 */
package com.zalrelix.eim.conference;

public enum EIMTypeConference {
      RequestCreate
    , Invited
}
