/*
 * A Glide Transition whose transition method always returns false, which leaves Glide to set the
 * resource itself without animating. The factory ignores its data source and start flag and hands
 * out a single shared instance.
 */
package app.matching;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public class NeverMatcher implements Transition {

    static final NeverMatcher instance = new NeverMatcher();
    private static final MatcherFactory factory = new DefaultMatcherFactory();

    public static MatcherFactory factory() {
        return factory;
    }

    public static class DefaultMatcherFactory implements MatcherFactory {
        @Override
        public Transition create(DataSource target, boolean isStartMatcher) {
            return instance;
        }
    }

    @Override
    public boolean transition(Object obj, Transition.ViewAdapter options) {
        return false;
    }
}
