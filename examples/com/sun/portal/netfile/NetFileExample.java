/*
 * Builds a throwaway platform under target/netfile-example and then runs each job of the library
 * against it, printing every result. The setup writes an smb.conf with the workgroup EXAMPLE and
 * one share, docs. It links smbclient beside that file and sets the system properties
 * netfile.platform.conf and iplanet.log.dir. All of this happens before the log manager and
 * WinFile are built, so that they find smbclient and the log folder. The jobs then run in an order
 * that depends on earlier steps: hello.txt is sent before it is listed and fetched, and it is
 * renamed before the search for greeting and the delete of greeting.txt.
 */
package com.sun.portal.netfile;

import com.iplanet.sso.SSOToken;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Runs the library's jobs against the machine localhost, which the stand-in
 * stubs/smbclient serves with one share, docs, a new folder under target/
 * at each run.
 * Run it from the project's folder.
 */
public class NetFileExample {

    public static void main(String[] args) throws Exception {
        // the platform: smbclient beside its smb.conf, and the share's folder
        Path home = Paths.get("target", "netfile-example").toAbsolutePath();
        // tmp holds the local side of the transfers: hello.txt to send, and the copy that
        // getPCFile fetches.
        Path tmp = Files.createDirectories(home.resolve("tmp"));
        // A fresh share folder is made on each run, so files left by an earlier run never show up
        // in the listing or the search.
        Path share = Files.createTempDirectory(home, "share");
        Files.write(home.resolve("smb.conf"),
                    Arrays.asList("[global]", "workgroup = EXAMPLE", "[docs]", "path = " + share));
        Path smbclient = home.resolve("smbclient");
        // createSymbolicLink fails when the link already exists, so the link from an earlier run
        // is removed first.
        Files.deleteIfExists(smbclient);
        Files.createSymbolicLink(smbclient, Paths.get("stubs", "smbclient").toAbsolutePath());
        // smbpath becomes element [0] of grepPlatinfo's result: the folder that holds both
        // smbclient and smb.conf.
        Files.write(home.resolve("platform.conf"), Arrays.asList("smbpath=" + home));
        System.setProperty("netfile.platform.conf", home.resolve("platform.conf").toString());
        System.setProperty("iplanet.log.dir", home.resolve("logs").toString());

        NetFileResource bucket = new NetFileResource(Locale.ENGLISH);
        // SSOToken declares no members, so an empty anonymous class satisfies it.
        SSOToken token = new SSOToken() {};
        NetFileLogManager logMgr = new NetFileLogManager(token);

        NetFileHostDenialProcessor hosts = new NetFileHostDenialProcessor();
        InetAddress[] ia_localhost = InetAddress.getAllByName("localhost");
        // The arguments are the allowed list, the denied list, the name given, the resolved
        // addresses, and whether the given name is the one matched. localhost is on the allowed
        // list and does not fit the denied pattern *.example.com.
        System.out.println("localhost allowed: " + hosts.isHostAllowed(
            Arrays.asList("localhost"), Arrays.asList("*.example.com"), "localhost", ia_localhost, true));
        System.out.println("localhost denied by address: " + hosts.isHostDenied(
            "machine_name=localhost\nmachine_type=WIN\n",
            hosts.getDeniedHostsAddresses(Arrays.asList("127.0.0.2"))));

        WinFile winFile = new WinFile(logMgr, "UTF-8", token);
        // The result pairs the machine's type with its workgroup. The domain given must match the
        // workgroup in smb.conf, or a NetFileException is thrown.
        System.out.println("type and domain: "
                           + Arrays.asList(winFile.getWinType("localhost", "EXAMPLE", bucket)));
        // The empty list of stored hosts means that no hidden $ share is added to the listing.
        System.out.print("shares:\n" + winFile.getShares("guest", "", "localhost", "EXAMPLE",
                                                         bucket, new ArrayList()));
        Path local = tmp.resolve("hello.txt");
        Files.writeString(local, "Hello, share!\n");
        System.out.println("put: " + winFile.putPCFile("guest", "", "localhost", "docs",
                                                       local.toString(), "hello.txt", "", "EXAMPLE", bucket));
        String[] sa_files = winFile.getPCDir("guest", "", "localhost", "docs", "", "EXAMPLE", bucket);
        // getPCDir returns four entries per file (type, name, size, date), so the loop steps by
        // four and prints one file per line.
        for (int i = 0; i < sa_files.length; i += 4) {
            System.out.println("ls: " + String.join("  ", Arrays.copyOfRange(sa_files, i, i + 4)));
        }
        String fetched = winFile.getPCFile("guest", "", "localhost", "docs", "hello.txt", "", "EXAMPLE",
                                           tmp.toString(), bucket, "session");
        System.out.print("get: " + fetched + " holds " + Files.readString(Paths.get(fetched)));
        System.out.println("mkdir: " + winFile.mkdir("localhost", "docs", "guest", "", "EXAMPLE", "",
                                                     "notes", bucket));
        // After the rename only greeting.txt exists in the share's root, so the search and the
        // delete below must use the new name.
        winFile.rename("guest", "", "localhost", "EXAMPLE", "docs", "", "hello.txt", "greeting.txt");
        System.out.println("renamed hello.txt to greeting.txt");
        // 10 caps the number of paths found. The matches come back as backslash paths that start
        // with the share name.
        System.out.println("search for greeting: " + Arrays.asList(winFile.smbDir(
            "guest", "", "localhost", "docs", "greeting", "", "EXAMPLE", 10, bucket)));
        // The file name is passed inside double quotes, as the tests also pass it.
        System.out.println("delete: " + winFile.delPCFile("guest", "", "localhost", "docs",
                                                          "\"greeting.txt\"", "", "EXAMPLE", bucket));

        logMgr.doLog("the example ran");
        // The log sits in the folder named by iplanet.log.dir, under the log's name. Its last line
        // is the record that doLog just appended.
        List lines = Files.readAllLines(home.resolve("logs").resolve(NetFileLogManager.logFile));
        System.out.println("log: " + lines.get(lines.size() - 1));
    }
}
