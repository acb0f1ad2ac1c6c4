package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * Why a user is in the cache, stored by ordinal.
 */
public enum UserKind {
    ACTIVE,
    FRIEND
}
