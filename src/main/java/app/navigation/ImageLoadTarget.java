package app.navigation;

import app.imaging.ImageTarget;

import app.matching.ImageTransition;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

class ImageLoadTarget extends ImageTarget {

    final WebBridge bridge;
    final SubsamplingScaleImageView view;

    ImageLoadTarget(WebBridge bridge, SubsamplingScaleImageView view) {
        this.bridge = bridge;
        this.view = view;
    }

    @Override
    public void onResourceReady(Object resource, ImageTransition transition) {
        Drawable myImage = (Drawable) resource;
        setBitmapImage(myImage, transition);
    }

    @Override
    public void onLoadCleared(Drawable errorDrawable) {

    }

    public void setBitmapImage(Drawable myImage, ImageTransition transition) {
        BitmapDrawable dr = (BitmapDrawable) myImage;
        Bitmap bitmap = dr.getBitmap();

        view.setImage(ImageSource.bitmap(bitmap));
    }
}
