package com.zalrelix.eim.email;

/**
 * To represent all sub-types (i.e. generic class).
 */
public abstract class EIMEventEmailBox
{
}

//EOF
