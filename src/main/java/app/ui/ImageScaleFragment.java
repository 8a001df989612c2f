/*
 * Shows an image view whose scale type is chosen by the "scaleType" fragment argument. onCreate
 * reads the arguments and requires them to exist. onCreateView inflates fragment_scale, whose root
 * is used directly as the ImageView. onViewCreated maps the argument string onto an
 * ImageView.ScaleType.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.media.session.b_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.config.AppManager;

import com.w38s.R;

public class ImageScaleFragment extends Fragment {
    private AppManager session;
    /**
     * Stays null when the argument is missing, which leads to CENTER_CROP.
     */
    private String scaleType = null;

    public ImageScaleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create API Session object
        session = AppManager.getInstance(getContext());

        // Get fragment state params
        Bundle state = getArguments();

        if(state == null) {
            // A fragment created without arguments fails here, before any view is built.
            throw new RuntimeException("Arguments must not be null");
        }

        // Get image scale type
        scaleType = state.getString("scaleType");

        b_2.a(state.getSerializable("item"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scale, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The inflated root itself must be an ImageView, or this cast fails.
        ImageView image = (ImageView) view;

        // A null, empty or unknown name gives CENTER_CROP. Names must match exactly, for example
        // "fitXY" works but "fitxy" falls to the default.
        if(scaleType != null && ! scaleType.isEmpty()) {
            switch (scaleType) {
                case "center":
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    break;

                case "centerInside":
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;

                case "fitCenter":
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;

                case "fitEnd":
                    image.setScaleType(ImageView.ScaleType.FIT_END);
                    break;

                case "fitStart":
                    image.setScaleType(ImageView.ScaleType.FIT_START);
                    break;

                case "fitXY":
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;

                case "matrix":
                    image.setScaleType(ImageView.ScaleType.MATRIX);
                    break;

                default:
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
            }
        }
        else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        com.bumptech.glide.b_2.t(requireContext());
        throw null;
    }
}
