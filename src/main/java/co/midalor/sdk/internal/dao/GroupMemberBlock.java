/*
 * Block row entity that adds nothing to the shared GroupUser fields.
 */
package co.midalor.sdk.internal.dao;

public class GroupMemberBlock extends GroupUser {
}
