package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveFollower;
import co.midalor.sdk.internal.dao.User;

import java.util.List;

/**
 * A follower or followee in one of the current user's lists.
 */
public class RaveFollowerImpl extends RaveUserImpl implements RaveFollower {

    private List<String> sources;

    public RaveFollowerImpl() {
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
