// Stand-in for the host's TimeService: the clock a filter builder is given (it resolves date
// conditions such as "today"). The project only creates it.
package kd.bos.service;

public class TimeService {
    public TimeService() {
    }
}
