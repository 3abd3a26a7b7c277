/*
 * Checks that NetFileLogManager creates its log in the folder named by iplanet.log.dir and appends
 * each record as one line. Each line is prefixed by the record kind, and the lines come in call
 * order. The constructor must fail when the log cannot be created.
 */
package com.sun.portal.netfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.iplanet.sso.SSOToken;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetFileLogManagerTest {

    @TempDir
    Path dir;

    @Test
    void errorAndLogRecordsReachTheLogFile() throws Exception {
        System.setProperty("iplanet.log.dir", dir.toString());
        NetFileLogManager logMgr = new NetFileLogManager(new SSOToken() {});
        logMgr.doError("disk full");
        logMgr.doLog("user fetched a.txt");
        assertEquals(List.of("srapNetFile:Error - disk full", "srapNetFile:Log - user fetched a.txt"),
                     Files.readAllLines(dir.resolve("srapNetFile")));
    }

    @Test
    void aLogThatCannotBeCreatedMakesTheConstructorThrow() throws Exception {
        // A plain file stands where the log folder should be, so the log file cannot be created
        // under it.
        System.setProperty("iplanet.log.dir", Files.createFile(dir.resolve("plain-file")).toString());
        assertThrows(Exception.class, () -> new NetFileLogManager(new SSOToken() {}));
    }
}
