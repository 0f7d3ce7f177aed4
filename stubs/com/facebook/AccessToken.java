// Stand-in for the Facebook SDK's com.facebook.AccessToken: the current sign-in token. It is only
// made by a login of the test account set with LoginManager.setTestAccount (or by a test's own
// new AccessToken(...)); setting a different current token tells every tracking
// AccessTokenTracker. Nothing is kept across process starts.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            if (old == accessToken) {
                return;
            }
            current = accessToken;
        }
        for (AccessTokenTracker tracker : AccessTokenTracker.TRACKERS) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }
}
