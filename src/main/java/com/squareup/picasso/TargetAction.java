/*
 * Delivers the result of a Picasso load to a Target callback instead of a view. complete passes
 * the bitmap on and error passes the failure with an error drawable. Both do nothing when
 * getTarget returns null.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

final class TargetAction extends Action {

    TargetAction(Picasso picasso, Target target, Request request, int memoryPolicy, int networkPolicy, Drawable errorDrawable, String key, Object tag, int errorResId) {
        super(picasso, target, request, memoryPolicy, networkPolicy, errorResId, errorDrawable, key, tag, false);
    }

    @Override
    void complete(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (bitmap == null) {
            throw new AssertionError(String.format("Attempted to complete action with no result!\n%s", this));
        }

        Target target = (Target) getTarget();
        if (target != null) {
            target.onBitmapLoaded(bitmap, from);
            // This is checked after the callback, so a Target that recycles the bitmap it was
            // handed fails at once with an exception.
            if (bitmap.isRecycled()) {
                throw new IllegalStateException("Target callback must not recycle bitmap!");
            }
        }
    }

    @Override
    void error(Exception e) {
        Target target = (Target) getTarget();
        if (target != null) {
            // A non-zero errorResId takes priority over errorDrawable, and the resource is only
            // resolved when the failure happens.
            if (errorResId != 0) {
                target.onBitmapFailed(e, picasso.context.getResources().getDrawable(errorResId));
            } else {
                target.onBitmapFailed(e, errorDrawable);
            }
        }
    }
}
