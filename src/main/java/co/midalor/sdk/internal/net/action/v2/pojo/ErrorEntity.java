/*
 * Holds a server error as an Error object with a code and a message, read through getters and
 * setters.
 */
package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Serializable;

/**
 * A server answer {"error":{"code":..,"message":..}}.
 */
public class ErrorEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty Error, so getError returns non-null unless setError is given null.
     */
    private Error error = new Error();

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public static class Error implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * code is 0 and message is null until they are set.
         */
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
