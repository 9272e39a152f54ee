// Stand-in for the host's UserService: the user service a filter builder is given (it resolves
// "current user" conditions). The project only creates it; the current user is host.Session's.
package kd.bos.servicehelper.user;

public class UserService {
    public UserService() {
    }
}
