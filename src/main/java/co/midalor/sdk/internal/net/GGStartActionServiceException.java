/*
 * Checked exception whose fixed message reports an intent that has no action.
 */
package co.midalor.sdk.internal.net;

public class GGStartActionServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public GGStartActionServiceException() {
        super("Intent carries no action");
    }
}
