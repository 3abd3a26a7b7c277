package com.sun.portal.netfile;

import com.iplanet.am.util.Debug;
import com.iplanet.sso.SSOToken;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The platform's settings of the NetFile service. The settings file holds
 * key=value lines; the system property netfile.platform.conf names it, else
 * the platform.conf shipped with the classes is read.
 */
class FileOption {

    private static Debug debug = Debug.getInstance("srapNetFile");

    private NetFileLogManager logMgr = null;

    FileOption(NetFileLogManager log_Mgr,
               String s_machine_encoding,
               SSOToken token)
    {
        logMgr = log_Mgr;
    }

    // Returns the platform's paths: [0] is the folder that holds smbclient
    // and its smb.conf.
    String[] grepPlatinfo() {
        Properties p_platform = new Properties();
        String s_platform_conf = System.getProperty("netfile.platform.conf");
        // The property is read at each call, so a new value takes effect on the next call.
        try (InputStream is = (s_platform_conf == null)
                 ? FileOption.class.getResourceAsStream("/platform.conf")
                 : new FileInputStream(s_platform_conf)) {
            // A missing resource gives a null stream, so load throws; that is caught too, and
            // smbpath then comes back as "".
            p_platform.load(is);
        } catch (Exception e) {
            debug.error("FileOption - grepPlatinfo - cannot read the platform settings", e);
        }
        return new String[] {p_platform.getProperty("smbpath", "")};
    }

    // Returns the text for the key in the server's own locale.
    String getPlatformLocalisedString(String key) {
        // This uses the server's default locale, not the user's; a key that is not in the bundle
        // throws MissingResourceException.
        return new NetFileResource(Locale.getDefault()).getString(key);
    }

    void doError(String msg) {
        logMgr.doError(msg);
    }
}
