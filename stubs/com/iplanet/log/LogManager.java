package com.iplanet.log;

import com.iplanet.sso.SSOToken;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/*
 * Stand-in for the identity server's logging service. create() makes the
 * named log file in the folder that the system property "iplanet.log.dir"
 * names ("logs" otherwise); write() appends one line, the record's name and
 * message, to a log that this manager created.
 */
public class LogManager {

    private Set created = new HashSet();

    public LogManager(SSOToken token) throws LogException {
        if (token == null) {
            throw new LogException("no session token");
        }
    }

    public synchronized void create(String logName) throws LogException {
        File log = getFile(logName);
        log.getParentFile().mkdirs();
        try {
            if (!log.createNewFile() && !log.isFile()) {
                throw new IOException(log + " is not a file");
            }
        } catch (IOException e) {
            throw new LogException("cannot create log " + logName + ": " + e.getMessage());
        }
        created.add(logName);
    }

    public synchronized void write(LogRecord record, String logName) throws LogException {
        if (!created.contains(logName)) {
            throw new LogException("log " + logName + " was never created");
        }
        try (FileWriter writer = new FileWriter(getFile(logName), true)) {
            writer.write(record.name + record.message + System.lineSeparator());
        } catch (IOException e) {
            throw new LogException("cannot write log " + logName + ": " + e.getMessage());
        }
    }

    private File getFile(String logName) {
        return new File(System.getProperty("iplanet.log.dir", "logs"), logName);
    }
}
