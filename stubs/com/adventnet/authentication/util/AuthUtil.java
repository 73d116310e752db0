/* Stand-in for the authentication framework's AuthUtil: the signed-in user of the current thread, set by the host. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }
}
