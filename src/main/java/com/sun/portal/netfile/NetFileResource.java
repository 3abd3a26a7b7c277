package com.sun.portal.netfile;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The bucket of the NetFile service's messages in the user's locale.
 */
public class NetFileResource {

    private ResourceBundle rb_messages;

    public NetFileResource(Locale locale) {
        // Throws MissingResourceException when no srapNetFile bundle is found.
        rb_messages = ResourceBundle.getBundle("srapNetFile", locale);
    }

    public String getString(String key) {
        return rb_messages.getString(key);
    }
}
