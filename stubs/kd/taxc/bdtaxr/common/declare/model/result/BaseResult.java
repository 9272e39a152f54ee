// Stand-in for the base module's BaseResult: only what the project calls, written from its callers.
// A service answer: a code (OK or FAIL), a message and the data.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {
    // The project only sets these codes, never compares their text; each code is its own name.
    public static final String OK = "OK";
    public static final String FAIL = "FAIL";

    private String code;
    private String message;
    private Object data;

    public BaseResult() {
    }

    public static BaseResult ok() {
        BaseResult result = new BaseResult();
        result.setCode(OK);
        return result;
    }

    public static BaseResult ok(Object data) {
        BaseResult result = ok();
        result.setData(data);
        return result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
