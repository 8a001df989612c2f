/*
 * Shows a Glide-loaded image inside a zoomable SubsamplingScaleImageView. Glide hands the finished
 * resource to onResourceReady, which treats it as a drawable, takes its backing bitmap and sets
 * that as the view's image source. No placeholder or error image is shown while loading.
 */
package app.navigation;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

class ImageLoadTarget extends CustomTarget {

    final WebBridge bridge;
    final SubsamplingScaleImageView view;

    ImageLoadTarget(WebBridge bridge, SubsamplingScaleImageView view) {
        this.bridge = bridge;
        this.view = view;
    }

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        Drawable myImage = (Drawable) resource;
        setBitmapImage(myImage, transition);
    }

    @Override
    public void onLoadCleared(Drawable errorDrawable) {

    }

    /**
     * The transition argument is ignored, so the bitmap replaces the view's image at once with no
     * animation.
     */
    public void setBitmapImage(Drawable myImage, Transition transition) {
        BitmapDrawable dr = (BitmapDrawable) myImage;
        Bitmap bitmap = dr.getBitmap();

        view.setImage(ImageSource.bitmap(bitmap));
    }
}
