/*
 * Exposes three view ids from the generated resource class as constants.
 */
package resourceids;

import com.w38s.R;

public abstract class ResourceIds {

    public static final int firstId = R.id.inner;
    public static final int secondId = R.id.outer;
    public static final int thirdId = R.id.padding_center;

}
