package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveFriend;
import co.midalor.sdk.internal.dao.User;

import java.util.List;

/**
 * A friend in one of the current user's friends lists.
 */
public class RaveFriendImpl extends RaveUserImpl implements RaveFriend {

    private List<String> sources;

    public RaveFriendImpl() {
        super(new User());
    }

    /**
     * @param sources where the relationship comes from ("facebook", "google", ..)
     */
    public void setSources(List<String> sources) {
        this.sources = sources;
    }

    public List<String> getSources() {
        return sources;
    }
}
