package com.zalrelix.eim.model;

/**
 * Identifier of a task
 */
public class UidTaskIdentify extends EIMIdentify<UidTaskIdentify>
{
    /**
     * The name is passed unchanged to EIMIdentify.
     */
    public UidTaskIdentify( String name)
    {
        super( name);
    }
}
