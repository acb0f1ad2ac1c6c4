package co.midalor.sdk.core;

/** The user whose account a connection conflicts with. */
public interface RaveMergeUser extends RaveUser {
    String getSelectedAppDataKey();
}
