package com.iplanet.sso;

/*
 * Stand-in for the identity server's single sign-on token. The sign-in
 * service is not rebuilt: the caller hands one in, and no member of it is
 * called.
 */
public interface SSOToken {
}
