package com.sun.portal.netfile;

import com.iplanet.am.util.Debug;
import com.iplanet.log.LogException;
import com.iplanet.log.LogManager;
import com.iplanet.log.LogRecord;
import com.iplanet.sso.SSOToken;

/**
 * This class can be used to obtain logging services.
 */
public class NetFileLogManager {

    // Constants
    public static final String logFile  = "srapNetFile";

    // Instance Variables
    private LogManager logMgr = null;
    public Debug debug=null;

    /**
     * Constructor.
     * @param token
     * @exception Exception
     */
    public NetFileLogManager(SSOToken token) throws Exception {
        // If the log cannot be created the exception reaches the caller and no instance exists.
        createLog(token);
        if(debug == null) {
           debug = Debug.getInstance("srapNetFile");
        }
    }

    /**
     * This method logs errors to the log file.
     * @param msg
     */
    public void doError(String msg) {
        if (logMgr == null) {
            return;
        }
        String suffix=":Error - ";
        // The stored text is the suffix then the message, e.g. ":Error - disk full"; the log name
        // doubles as the record name.
        LogRecord logrec = new LogRecord(logFile ,
                                     (suffix + msg ));
        try {
           logMgr.write(logrec, logFile );
        }
        catch (LogException le) {
           debug.error("FileOption - doError - write log record didn't work: ", le);
        }
    }

    /**
     * This method logs information to the log file.
     * @param msg
     */
    public void doLog(String msg) {
        if (logMgr == null) {
            return;
        }
        // Any failure while logging is swallowed here, so doLog never throws to its caller, unlike
        // doError.
        try {
            String suffix=":Log - ";
            LogRecord logrec = new LogRecord(logFile ,
                                     (suffix + msg ));
            try {
               logMgr.write(logrec, logFile );
            }
            catch (LogException le) {
                 debug.error("FileOption - doLog - write log record didn't work: ", le);
            }
        }
        catch(Exception ex) {

        }
    }

    /**
     * Creates the log file using the given SSOToken.
     * @exception Exception
     */
    synchronized private void createLog(SSOToken ssoToken)
         throws Exception {
       logMgr = new LogManager(ssoToken);
       logMgr.create(logFile);
       return;
    }
}
