/* Stand-in for the authentication framework's credential: the signed-in user's login and domain. */
package com.adventnet.authentication;

public class Credential {

    private final String loginName;
    private final String domainName;

    public Credential(String loginName, String domainName) {
        this.loginName = loginName;
        this.domainName = domainName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }
}
