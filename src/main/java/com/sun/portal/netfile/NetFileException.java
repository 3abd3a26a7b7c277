package com.sun.portal.netfile;

/**
 * The exception of the NetFile service. Its message is made of parts: a part
 * that starts with KEY_IDENTIFIER_PREFIX is the key of a text in the user's
 * bucket, the others stand as they are.
 */
public class NetFileException extends Exception {

    public static final String KEY_IDENTIFIER_PREFIX = "KEY:";

    private String[] sa_message_parts;

    public NetFileException(String s_message) {
        // A single part that starts with the prefix is still looked up as a key.
        this(new String[] {s_message});
    }

    // getMessage() gives the parts as they are, joined
    public NetFileException(String[] sa_message_parts) {
        // Key parts stay raw here: the parts {"KEY:k", " x"} give "KEY:k x".
        super(String.join("", sa_message_parts));
        this.sa_message_parts = sa_message_parts;
    }

    // Gives the user's text: each key part is looked up in the bucket.
    public String getMessage(NetFileResource nfr_user_locale_i18n_bucket) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sa_message_parts.length; i++) {
            if (sa_message_parts[i].startsWith(KEY_IDENTIFIER_PREFIX)) {
                sb.append(nfr_user_locale_i18n_bucket.getString(
                    sa_message_parts[i].substring(KEY_IDENTIFIER_PREFIX.length())));
            } else {
                sb.append(sa_message_parts[i]);
            }
        }
        return sb.toString();
    }
}
