/*
 * Exposes the image fragment and detail item layout ids as constants set at class load.
 */
package app.resources;

import com.w38s.R;

public abstract class LayoutIds {
    public static final int layoutId;
    public static final int itemLayoutId;

    static {
        layoutId = R.layout.fragment_image;
        itemLayoutId = R.layout.item_list_detail;
    }
}
