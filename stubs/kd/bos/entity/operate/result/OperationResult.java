// Stand-in for the host's OperationResult: only what the project calls, written from its callers.
// Filled by host.Operations: success, the ids of the objects the operation acted on, and the
// validation errors that stopped it.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<ErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The primary keys of the objects the operation succeeded on (mutable). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The validation errors, in the order the validators added them (mutable). */
    public List<ErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** One validation error: the object's primary key, its level and the message. */
    public static class ErrorInfo {
        public static final String ERROR = "error";
        public static final String FATAL = "fatal";

        private final Object pkValue;
        private final String level;
        private final String message;

        public ErrorInfo(Object pkValue, String level, String message) {
            this.pkValue = pkValue;
            this.level = level;
            this.message = message;
        }

        public Object getPkValue() {
            return pkValue;
        }

        public String getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
