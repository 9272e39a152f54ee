// The stand-in host's registry of local replacements for other apps' services (no host API
// name). DispatchServiceHelper.invokeBizService(cloud, app, service, method, args) runs the
// replacement registered under (app, service, method); an unknown one throws. Registered: the tax
// apps' ApiRuleService.saveRule (host.ApiRuleServices) and bdtaxr TemplateService.extractMuldiJson
// (host.TemplateServices).
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BizServices {
    /** One replaced service method. */
    public interface Method {
        Object invoke(Object[] args) throws Exception;
    }

    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    static {
        ApiRuleServices.register();
        TemplateServices.register();
    }

    private BizServices() {
    }

    public static void register(String appId, String serviceName, String methodName, Method method) {
        METHODS.put(key(appId, serviceName, methodName), method);
    }

    public static Object invoke(String appId, String serviceName, String methodName, Object[] args) throws Exception {
        Method method = METHODS.get(key(appId, serviceName, methodName));
        if (method == null) {
            throw new UnsupportedOperationException("No local replacement for service " + appId + "/" + serviceName + "." + methodName);
        }
        return method.invoke(args);
    }

    private static String key(String appId, String serviceName, String methodName) {
        return appId + "/" + serviceName + "/" + methodName;
    }
}
