package co.midalor.sdk;

/**
 * An errorCode of -1 means no code. The message of the code-based constructors is built by
 * createErrorString.
 */
public class RaveException extends Exception {

    private static final long serialVersionUID = -7590690704264576376L;
    public static final int ERROR_CODE_NO_NETWORK = 3;

    private String argument;
    private final int errorCode;

    /**
     * Creates a RaveException.
     *
     * @param errorCode Error code.
     * @param message   Describes why the exception occurred in a developer-friendly manner.
     */
    public RaveException(final int errorCode, final String message) {
        this(errorCode, message, null);
    }

    /**
     * Creates a RaveException.
     *
     * @param errorCode Error code.
     * @param message   Describes why the exception occurred in a developer-friendly manner.
     * @param argument  the area or function that failed.
     */
    public RaveException(final int errorCode, final String message, final String argument) {
        super(createErrorString(errorCode, message, argument));
        this.errorCode = errorCode;
        this.argument = argument;
    }

    /**
     * Creates a RaveException.
     *
     * @param message message   Describes why the exception occurred in a developer-friendly manner.
     */
    public RaveException(final String message) {
        // Delegates to the (String, Throwable) constructor, so errorCode is -1, the message is
        // kept as given (including null), and argument stays null.
        this(message, null);
    }

    /**
     * Creates a RaveException based on an existing Throwable.
     *
     * @param throwable Throwable object. Cannot be null.
     */
    public RaveException(final Throwable throwable) {
        // The cause's toString() becomes the message, and errorCode is -1.
        this(throwable.toString(), throwable);
    }

    /**
     * Creates a RaveException based on a message and an existing Throwable.
     *
     * @param message   Describes why the error occurred in a developer-friendly manner.
     * @param throwable Throwable object that is related to the exception being created.
     */
    public RaveException(final String message, final Throwable throwable) {
        super(message, throwable);
        errorCode = -1;
    }

    /**
     * Creates an RaveException.
     *
     * @param errorCode Error code.
     * @param message   Describes why the exception occurred in a developer-friendly manner.
     * @return RaveException.
     */
    public static RaveException exception(int errorCode, String message) {
        return new RaveException(errorCode, message);
    }

    /**
     * Creates an RaveException.
     *
     * @param message Describes why the exception occurred in a developer-friendly manner.
     * @return RaveException.
     */
    public static RaveException exception(String message) {
        // Passes through createErrorString with -1, so a null message becomes "Unknown error". The
        // RaveException(String) constructor, by contrast, keeps null.
        return new RaveException(-1, message);
    }

    /**
     * Creates an RaveException.
     *
     * @param errorCode Error code.
     * @param message   Describes why the exception occurred in a developer-friendly manner.
     * @param argument  the area or function that failed.
     * @return RaveException
     */
    public static RaveException exception(int errorCode, String message, String argument) {
        return new RaveException(errorCode, message, argument);
    }

    /**
     * For example, (3, "timeout", "login") gives "Code: 3 | Message: timeout | Argument: login".
     * Null or empty parts are omitted. With -1 the argument is ignored and only the message, or
     * "Unknown error", is returned.
     */
    public static String createErrorString(int errorCode, String message, String argument) {
        if (errorCode == -1) {
            return (message != null) ? message : "Unknown error";
        }
        String result = "Code: " + errorCode;
        if (message != null && !message.isEmpty()) {
            result += " | Message: " + message;
        }
        if (argument != null && !argument.isEmpty()) {
            result += " | Argument: " + argument;
        }
        return result;
    }

    /**
     * When an RaveException occurs, you can request the specific argument where the error occurred.
     *
     * @return the area or function name where error occurred.
     */
    public String getArgument() {
        return argument;
    }

    /**
     * Returns the error code associated with the exception.
     *
     * @return Error code.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

}
