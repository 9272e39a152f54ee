// Stand-in for the host's BosErrorCode: the general error codes of the host.
package kd.bos.exception;

public class BosErrorCode {
    /** The general platform error; its message is the first argument. */
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");

    private BosErrorCode() {
    }
}
