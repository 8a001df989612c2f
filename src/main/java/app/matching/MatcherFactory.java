package app.matching;

import app.loading.Target;

/**
 * Interface for creating ImageTransition for matching target.
 */
public interface MatcherFactory {
    /**
     * Builds the transition used to match the given target; the flag marks whether it is the start
     * matcher.
     */
    public ImageTransition create(Target target, boolean isStartMatcher);
}
