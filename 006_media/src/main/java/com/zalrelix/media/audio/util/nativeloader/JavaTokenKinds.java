/*
 * Declares named integer codes for token kinds as interface constants; each name holds a distinct
 * value from 0 to 25, and no constant holds 15.
 */
package com.zalrelix.media.audio.util.nativeloader;

public interface JavaTokenKinds
{
    int INTERFACE = 0;
    int LONG_LITERAL = 1;
    int EXTENDS = 2;
    int TRY = 3;
    int CLASS = 4;
    int BYTE = 5;
    int CASE = 6;
    int ABSTRACT = 7;
    int JAVA_NATIVE = 8;
    int CHAR = 9;
    int FOR = 10;
    int INT = 11;
    int VOID = 12;
    int DOUBLE = 13;
    int ELSE = 14;
    int GOTO = 16;
    int IF = 17;
    int HASH = 18;
    int GENERIC = 19;
    int BOOLEAN = 20;
    int KEYWORD = 21;
    int DO = 22;
    int LONG = 23;
    int NEW = 24;
    int FLOAT = 25;
}
