package com.ibm.websphere.security.cred;

import java.util.List;

/**
 * Stand-in for WebSphere's WSCredential: the security name and the group IDs
 * of an authenticated user, put into the subject by the WSLogin stand-in.
 */
public final class WSCredential {

    private final String securityName;
    private final List<String> groupIds;

    public WSCredential(String securityName, List<String> groupIds) {
        this.securityName = securityName;
        this.groupIds = groupIds;
    }

    public String getSecurityName() {
        return securityName;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }
}
