/*
 * Exposes the round launcher icon's mipmap id as a constant set at class load.
 */
package app.resources;

import com.w38s.R;

public abstract class MipmapIds {
    public static final int mipmapId;

    static {
        mipmapId = R.mipmap.ic_launcher_round;
    }
}
