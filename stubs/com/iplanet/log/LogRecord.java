package com.iplanet.log;

/*
 * Stand-in for the identity server's logging service: one record, a name
 * and a message.
 */
public class LogRecord {

    String name;
    String message;

    public LogRecord(String name, String message) {
        this.name = name;
        this.message = message;
    }
}
