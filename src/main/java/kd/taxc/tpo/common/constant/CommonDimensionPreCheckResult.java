/*
 * Immutable pair of a pass flag and a message, both fixed at construction; nothing enforces that a
 * failed result carries a message.
 */
package kd.taxc.tpo.common.constant;

/**
 * The outcome of a common dimension's pre-check before members are picked: whether it passed, and
 * the message to show when it did not.
 */
public class CommonDimensionPreCheckResult {
    // 校验不通过时的提示信息
    private final String message;
    // 校验是否通过
    private final boolean success;

    /**
     * The message comes first, then the flag.
     */
    public CommonDimensionPreCheckResult(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
