// Stand-in for the host's UserServiceHelper: the current user (from host.Session).
package kd.bos.servicehelper.user;

import host.Session;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Session.userId();
    }
}
