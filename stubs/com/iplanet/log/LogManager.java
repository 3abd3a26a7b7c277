package com.iplanet.log;

import com.iplanet.sso.SSOToken;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the identity server's logging service. create() makes the
 * named log file in the folder that the system property "iplanet.log.dir"
 * names ("logs" otherwise); write() appends one line, the record's name and
 * message, to the file of a log that this manager created.
 */
public class LogManager {

    // the file of each log created, by its name
    private Map created = new HashMap();

    public LogManager(SSOToken token) throws LogException {
        if (token == null) {
            throw new LogException("no session token");
        }
    }

    public synchronized void create(String logName) throws LogException {
        File log = new File(System.getProperty("iplanet.log.dir", "logs"), logName);
        log.getParentFile().mkdirs();
        try {
            if (!log.createNewFile() && !log.isFile()) {
                throw new IOException(log + " is not a file");
            }
        } catch (IOException e) {
            throw new LogException("cannot create log " + logName + ": " + e.getMessage());
        }
        created.put(logName, log);
    }

    public synchronized void write(LogRecord record, String logName) throws LogException {
        File log = (File) created.get(logName);
        if (log == null) {
            throw new LogException("log " + logName + " was never created");
        }
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write(record.name + record.message + System.lineSeparator());
        } catch (IOException e) {
            throw new LogException("cannot write log " + logName + ": " + e.getMessage());
        }
    }
}
