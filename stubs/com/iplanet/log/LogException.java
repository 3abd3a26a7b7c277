package com.iplanet.log;

/*
 * Stand-in for the identity server's logging service: a log that can't be
 * created or written.
 */
public class LogException extends Exception {

    public LogException(String msg) {
        super(msg);
    }
}
