// Stand-in for the base module's TaxResult: only what the project calls, written from its callers.
// A service answer: a success flag, the data and, on failure, a message.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {
    private boolean success;
    private T data;
    private String message;

    public TaxResult() {
    }

    public TaxResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<T>(true, data, null);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<T>(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
