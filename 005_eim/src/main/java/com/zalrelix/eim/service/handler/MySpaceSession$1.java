/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zalrelix.eim.service.handler;

class MySpaceSession$1 {

}
