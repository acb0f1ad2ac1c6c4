package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveFriendsManager;
import co.midalor.sdk.internal.dao.User;

import java.util.Date;

/**
 * A friend request: the other user and when the request was made.
 */
public class RaveFriendRequestImpl extends RaveUserImpl implements RaveFriendsManager.RaveFriendRequest {

    private Date date;

    public RaveFriendRequestImpl() {
        super(new User());
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
