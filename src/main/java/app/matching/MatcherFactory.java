package app.matching;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * Interface for creating Transition for matching target.
 */
public interface MatcherFactory {
    /**
     * Builds the transition used to match the given target; the flag marks whether it is the start
     * matcher.
     */
    public Transition create(DataSource target, boolean isStartMatcher);
}
