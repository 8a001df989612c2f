/*
 * Shared crop result that stands for a cancelled crop, built with null and zero values and a
 * Cancellation exception.
 */
package app.resources;

import com.canhub.cropper.CropException;
import com.canhub.cropper.CropImageView;

final public class DefaultCropOptions extends CropImageView.CropResult {
    public static final DefaultCropOptions DEFAULT = new DefaultCropOptions();

    private DefaultCropOptions() {
        super(null, null, null, null, new CropException.Cancellation(), new float[0], null, null, 0, 0);
    }
}
