// Stand-in for the host's DispatchServiceHelper: calls a service of another app. Here it runs the
// local replacement host.BizServices holds for (app, service, method); an unknown service throws.
package kd.bos.servicehelper;

import host.BizServices;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        try {
            // cloudId shows up here only in the error message, and the call always runs in this
            // process through host.BizServices. The real helper sends the call to the named cloud
            // and app, so nothing goes over the network in this stub.
            return BizServices.invoke(appId, serviceName, methodName, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, cloudId + "/" + appId + "/" + serviceName + "." + methodName + ": " + e.getMessage());
        }
    }
}
