// Stand-in for the host's ErrorCode: a code and a message pattern ("%s" places take the
// exception's arguments in order).
package kd.bos.exception;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The message with the arguments put in; without a pattern, the arguments joined. */
    String format(Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        if (message != null && message.contains("%")) {
            return String.format(message, args);
        }
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(arg);
        }
        return sb.toString();
    }
}
