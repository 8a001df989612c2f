package app.matching;

import app.loading.Target;

/**
 * Matcher that rejects every object, so a transition built from it never applies.
 */
public class NeverMatcher implements ImageTransition {

    static final NeverMatcher instance = new NeverMatcher();
    private static final MatcherFactory factory = new DefaultMatcherFactory();

    public static MatcherFactory factory() {
        return factory;
    }

    /**
     * Ignores the target and the start flag and always hands back the one shared instance.
     */
    public static class DefaultMatcherFactory implements MatcherFactory {
        @Override
        public ImageTransition create(Target target, boolean isStartMatcher) {
            return instance;
        }
    }

    @Override
    public boolean matches(Object obj, ImageTransition.Options options) {
        return false;
    }
}
