/*
 * Checked exception for parse errors that combines the message, the parser's position description
 * and the nested cause into one message, and keeps line and column as separate fields.
 */
package com.zalrelix.eim.util.position;

/**
 * Parser exception that records the line and column where it occurred,
 * optionally wrapping a nested cause.
 */
public class PositionException extends Exception {

    protected Throwable nested;

    /**
     * These stay -1 when no parser is given.
     */
    protected int line  =-1;
    protected int column=-1;


    public PositionException (String msg) {super(msg); }

    public PositionException (String msg, XmlParser rxp, Throwable nested) {
        // Each null part is skipped, so a message with no parser and no cause gives the message
        // plus a trailing space.
        super( (msg     ==  null ? "" :      msg + " ")
             + (rxp     ==  null ? "" :      "(position:" + rxp.getPositionDescription() + ") ")
             + (nested  ==  null ? "" : "caused by: " + nested));

        if (null != rxp){
            this.line   = rxp.getLineNumber();
            this.column = rxp.getColumnNumber();
        }
        this.nested = nested;
    }


    public                  Throwable   getNested () {return nested;  }
    public      int         getLine   () {return line;      }
    public      int         getColumn () {return column;    }
    @Override
    public void printStackTrace () {
        // With a nested cause, prints the combined message and then the cause's trace under a lock
        // on System.err, so the two outputs stay together.
        if (null==nested)  super.printStackTrace ();
        else {
            synchronized(System.err) {
                System.err.println (super.getMessage() + "; nested exception is:");
                nested.printStackTrace ();
            }
        }
    }

} // class PositionException
