/*
 * Builds one temporary platform shared by every test. It holds a docs share and a hidden C$ share,
 * each on its own folder, and an smb.conf naming the workgroup TESTDOM. smbclient is linked beside
 * smb.conf, and platform.conf points smbpath at that folder. Each test makes a fresh WinFile and
 * checks one job against the real files: workgroup, shares, listing, sending and fetching bytes,
 * folder changes, search, refusing unsafe names, how the password reaches smbclient, and parsing
 * listing lines. Tests that swap netfile.platform.conf restore it in finally, because the other
 * tests rely on the shared setting.
 */
package com.sun.portal.netfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOToken;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// WinFile's jobs through the stand-in stubs/smbclient, which serves the share
// docs from a temporary folder.
class WinFileTest {

    /**
     * Static, so the folder lives across all tests of the class. Each test works in its own
     * subfolder of docs so that files do not leak between tests.
     */
    @TempDir
    static Path dir;

    static Path docs;
    static NetFileLogManager logMgr;
    /**
     * An English bucket, so the asserted messages are the English texts.
     */
    static final NetFileResource bucket = new NetFileResource(Locale.ENGLISH);

    @BeforeAll
    static void platform() throws Exception {
        docs = Files.createDirectories(dir.resolve("docs"));
        Files.createDirectories(dir.resolve("c"));
        Files.write(dir.resolve("smb.conf"), List.of("[global]", "workgroup = TESTDOM",
            "[docs]", "path = " + docs, "[C$]", "path = " + dir.resolve("c")));
        // The link must sit in the smbpath folder beside smb.conf, since grepPlatinfo returns that
        // one folder for both.
        Files.createSymbolicLink(dir.resolve("smbclient"), Paths.get("stubs", "smbclient").toAbsolutePath());
        Files.write(dir.resolve("platform.conf"), List.of("smbpath=" + dir));
        System.setProperty("netfile.platform.conf", dir.resolve("platform.conf").toString());
        System.setProperty("iplanet.log.dir", dir.resolve("logs").toString());
        // Built once, after iplanet.log.dir is set. The logs folder is where the fetch test later
        // looks for the logged error.
        logMgr = new NetFileLogManager(new SSOToken() {});
    }

    static WinFile winFile() throws Exception {
        return new WinFile(logMgr, "UTF-8", new SSOToken() {});
    }

    @Test
    void winTypeGivesTheWorkgroupOfTheMachine() throws Exception {
        WinFile winFile = winFile();
        // The domain is trimmed and matched against TESTDOM regardless of case, and the workgroup
        // comes back as smb.conf spells it. An empty domain gives an empty workgroup, and a
        // different one throws.
        assertArrayEquals(new String[] {"?NT", "TESTDOM"}, winFile.getWinType("localhost", " testdom ", bucket));
        assertArrayEquals(new String[] {"?NT", ""}, winFile.getWinType("localhost", "", bucket));
        assertThrows(NetFileException.class, () -> winFile.getWinType("localhost", "OTHER", bucket));
    }

    @Test
    void hiddenSharesAreListedOnlyWhenStored() throws Exception {
        WinFile winFile = winFile();
        // Only the stored entry whose machine_name is fs adds its share_name, so C$ is listed
        // along with docs, and C$ comes first.
        assertEquals("C$\ndocs\n", winFile.getShares("guest", "", "fs", "TESTDOM", bucket,
            List.of("machine_name=other\nmachine_type=WIN\n", "machine_name=fs\nmachine_type=WIN\nshare_name=C$\n")));
        // D$ is stored for fs, but smb.conf has no such share, and it is not listed.
        assertEquals("docs\n", winFile.getShares("guest", "pw", "fs", "", bucket,
            List.of("machine_name=fs\nmachine_type=WIN\nshare_name=D$\n")));
    }

    @Test
    void folderListingLeavesOutDotsAndHiddenNames() throws Exception {
        Path folder = Files.createDirectories(docs.resolve("listing"));
        Files.writeString(folder.resolve("a.txt"), "12345");
        Files.writeString(folder.resolve(".secret"), "x");
        Files.createDirectory(folder.resolve("sub"));
        WinFile winFile = winFile();
        // The folder is given with a leading backslash, relative to the share root.
        String[] sa_files = winFile.getPCDir("guest", "", "fs", "docs", "\\listing", "TESTDOM", bucket);
        // Two files at four entries each (type, name, size, date) make 8, so the dot entries and
        // .secret are left out.
        assertEquals(8, sa_files.length);
        assertEquals(List.of("-", "a.txt", "5", "D", "sub", "0"),
            List.of(sa_files[0], sa_files[1], sa_files[2], sa_files[4], sa_files[5], sa_files[6]));
        // The date keeps smbclient's form, for example Sat Dec 12 14:36:00 2026.
        assertTrue(sa_files[3].matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\d{4}"));
        NetFileException e = assertThrows(NetFileException.class,
            () -> winFile.getPCDir("guest", "", "fs", "docs", "\\missing", "TESTDOM", bucket));
        // The failure message holds a key, which getMessage resolves through the bucket.
        assertEquals("The folder could not be listed.", e.getMessage(bucket));
    }

    @Test
    void aSentFileComesBackWithTheSameBytes() throws Exception {
        Path tmp = Files.createDirectories(dir.resolve("tmp"));
        // Zero, 0xff and a newline would change under any text conversion, so an exact round trip
        // shows the file moved as raw bytes.
        byte[] bytes = {0, 1, 2, (byte) 0xff, '\n', 'x'};
        Files.write(tmp.resolve("upload.bin"), bytes);
        WinFile winFile = winFile();
        assertEquals("The file was sent.", winFile.putPCFile("guest", "", "fs", "docs",
            tmp.resolve("upload.bin").toString(), "sent.bin", "", "TESTDOM", bucket));
        assertArrayEquals(bytes, Files.readAllBytes(docs.resolve("sent.bin")));
        String local = winFile.getPCFile("guest", "", "fs", "docs", "sent.bin", "", "TESTDOM",
            tmp.toString(), bucket, "session");
        // The local copy is named by the upper-case user followed by the remote name, so guest and
        // sent.bin give GUESTsent.bin in tmp.
        assertTrue(local.startsWith(tmp + "/") && local.endsWith("GUESTsent.bin"), local);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(local)));
        // A missing remote file yields a string prefixed with ERROR: instead of an exception, and
        // the same text is written to the log as an error.
        assertEquals("ERROR:The Windows machine could not be reached.", winFile.getPCFile("guest", "", "fs",
            "docs", "missing.bin", "", "TESTDOM", tmp.toString(), bucket, "session"));
        assertTrue(Files.readString(dir.resolve("logs").resolve("srapNetFile"))
            .contains(":Error - The Windows machine could not be reached."));
    }

    @Test
    void mkdirRenameAndDeleteChangeTheShare() throws Exception {
        Path folder = Files.createDirectories(docs.resolve("changes"));
        Files.writeString(folder.resolve("old.txt"), "text");
        WinFile winFile = winFile();
        // mkdir takes the machine and share first, then the user, password, domain, folder and the
        // new name; the other jobs start with the user.
        assertEquals("The folder was created.",
            winFile.mkdir("fs", "docs", "guest", "", "TESTDOM", "\\changes", "made", bucket));
        assertTrue(Files.isDirectory(folder.resolve("made")));
        winFile.rename("guest", "", "fs", "TESTDOM", "docs", "\\changes", "old.txt", "new.txt");
        assertTrue(Files.exists(folder.resolve("new.txt")) && !Files.exists(folder.resolve("old.txt")));
        assertEquals("The file was deleted.",
            winFile.delPCFile("guest", "", "fs", "docs", "\"new.txt\"", "\\changes", "TESTDOM", bucket));
        assertFalse(Files.exists(folder.resolve("new.txt")));
        // A second delete of the same file fails, and the failure comes back as an ERROR: string.
        assertEquals("ERROR:There was an error in the connection to the server.",
            winFile.delPCFile("guest", "", "fs", "docs", "\"new.txt\"", "\\changes", "TESTDOM", bucket));
    }

    @Test
    void searchFindsNamesBelowTheFolderUpToMaxsrchdir() throws Exception {
        Path folder = Files.createDirectories(docs.resolve("search").resolve("inner"));
        Files.writeString(folder.resolve("report-old.txt"), "old");
        Files.writeString(folder.resolve("other.txt"), "other");
        Files.writeString(folder.getParent().resolve("early-report.txt"), "new");
        // The search descends into subfolders and returns backslash paths from the share name.
        // other.txt does not contain report and is left out.
        assertArrayEquals(new String[] {"\\docs\\search\\early-report.txt", "\\docs\\search\\inner\\report-old.txt"},
            winFile().smbDir("guest", "", "fs", "docs", "report", "\\search", "TESTDOM", 10, bucket));
        // With a maximum of 1, only early-report.txt, the first result of the previous search, is
        // kept.
        assertArrayEquals(new String[] {"\\docs\\search\\early-report.txt"},
            winFile().smbDir("guest", "", "fs", "docs", "report", "\\search", "TESTDOM", 1, bucket));
        // No match gives a single entry of eight spaces, not an empty array.
        assertArrayEquals(new String[] {"        "},
            winFile().smbDir("guest", "", "fs", "docs", "nothing", "\\search\\inner", "TESTDOM", 10, bucket));
    }

    @Test
    void aNameWithASemicolonIsRefused() throws Exception {
        WinFile winFile = winFile();
        NetFileException e = assertThrows(NetFileException.class,
            () -> winFile.mkdir("fs", "docs", "guest", "", "TESTDOM", "", "x\"; rm \"y", bucket));
        assertEquals("The folder could not be created.", e.getMessage(bucket));
        assertFalse(Files.exists(docs.resolve("x")));
    }

    @Test
    void thePasswordStaysOutOfTheArgumentList() throws Exception {
        Path calls = dir.resolve("recording").resolve("calls");
        Files.createDirectories(calls.getParent());
        // The recording script takes smbclient's place. It appends its arguments and the PASSWD
        // environment variable to calls, one line per run.
        Files.writeString(calls.resolveSibling("smbclient"), "#!/bin/sh\necho \"$* PASSWD=$PASSWD\" >> " + calls + "\n");
        calls.resolveSibling("smbclient").toFile().setExecutable(true);
        Files.write(dir.resolve("recording.conf"), List.of("smbpath=" + calls.getParent()));
        System.setProperty("netfile.platform.conf", dir.resolve("recording.conf").toString());
        try {
            WinFile winFile = winFile();
            // The first call passes no domain, and the second passes no user.
            winFile.delPCFile("guest", "s3cret", "fs", "docs", "\"a.txt\"", "", "", bucket);
            winFile.delPCFile("", "s3cret", "fs", "docs", "\"a.txt\"", "", "TESTDOM", bucket);
            // The script prints no share listing, so getShares throws, but its run is still
            // recorded.
            assertThrows(NetFileException.class, () -> winFile.getShares("guest", "s3cret", "fs", "", bucket, List.of()));
        } finally {
            System.setProperty("netfile.platform.conf", dir.resolve("platform.conf").toString());
        }
        List<String> lines = Files.readAllLines(calls);
        // One recorded line for each of the three calls.
        assertEquals(3, lines.size());
        for (String line : lines) {
            // The first s3cret sits at length minus 6, the last six characters, so the password
            // appears only as the PASSWD value and never among the arguments.
            assertEquals(line.length() - 6, line.indexOf("s3cret"), line);
        }
    }

    @Test
    void aPlatformWithoutSmbclientIsRefused() throws Exception {
        // The c folder holds no smbclient, so building a WinFile on this platform must throw.
        Files.write(dir.resolve("empty.conf"), List.of("smbpath=" + dir.resolve("c")));
        System.setProperty("netfile.platform.conf", dir.resolve("empty.conf").toString());
        try {
            NetFileException e = assertThrows(NetFileException.class, WinFileTest::winFile);
            assertEquals("smbclient was not found.", e.getMessage(bucket));
        } finally {
            System.setProperty("netfile.platform.conf", dir.resolve("platform.conf").toString());
        }
    }

    @Test
    void listingLinesFollowTheAttributeRule() throws Exception {
        WinFile winFile = winFile();
        // The time part that ends every listing line in these cases.
        String time = "  Sat Dec 12 14:36:00 2026";
        String[][] cases = {
            {"  notes.txt                                12" + time, "-", "notes.txt"},
            {"  my notes.txt                             12" + time, "-", "my notes.txt"},
            {"  archive                             DR   12" + time, "D", "archive"},
        };
        for (String[] c : cases) {
            // Each line gives type, name, size and date. A name with a space stays whole, and a D
            // in the attributes makes the type D.
            String[] sa_file = winFile.extractFileInformation(c[0], 0, c[0].length(), true);
            assertArrayEquals(new String[] {c[1], c[2], "12", "Sat Dec 12 14:36:00 2026"}, sa_file, c[0]);
        }
        String hidden = "  profile                              AH   12" + time;
        // An H in the attributes marks the entry hidden, and null leaves it out of the listing.
        assertNull(winFile.extractFileInformation(hidden, 0, hidden.length(), true));
        String header = "Domain=[TESTDOM] OS=[Windows 5.0] Server=[Windows 2000 LAN Manager]";
        // With false as the last argument, a line that is not a file entry gives null. With true,
        // it throws, naming the word found where the size should be.
        assertNull(winFile.extractFileInformation(header, 0, header.length(), false));
        NetFileException e = assertThrows(NetFileException.class,
            () -> winFile.extractFileInformation(header, 0, header.length(), true));
        assertEquals("The listing of smbclient could not be read, illegal size: OS=[Windows", e.getMessage(bucket));
    }
}
