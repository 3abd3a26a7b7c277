package com.iplanet.am.util;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the identity server's debug service: one instance per name.
 * error() always writes its text and the throwable to standard error;
 * message() writes only while messages are enabled, which the system
 * property "iplanet.debug.message" (true) turns on.
 */
public class Debug {

    private static Map instances = new HashMap();

    private String name;

    private Debug(String name) {
        this.name = name;
    }

    public static synchronized Debug getInstance(String name) {
        Debug debug = (Debug) instances.get(name);
        if (debug == null) {
            debug = new Debug(name);
            instances.put(name, debug);
        }
        return debug;
    }

    public boolean messageEnabled() {
        return Boolean.getBoolean("iplanet.debug.message");
    }

    public void message(String msg) {
        message(msg, null);
    }

    public void message(String msg, Throwable t) {
        if (messageEnabled()) {
            error(msg, t);
        }
    }

    public void error(String msg, Throwable t) {
        System.err.println(name + ": " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
