/*
 * Package-private abstract class that declares no members.
 */
package com.zalrelix.eim.storage;

abstract class StorageBase
{
}
