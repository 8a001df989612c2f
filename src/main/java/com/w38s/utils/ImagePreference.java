/*
 * Preference row that shows a title, a summary and an optional bitmap in the widget frame.
 * onBindViewHolder keeps the latest view holder and rebuilds its views from the stored image and
 * summary. setImage and setSpannableSummary store new values; when forceNotify is set and the row
 * has already been bound, they also update the cached views at once instead of waiting for the
 * next bind.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.w38s.R;

public class ImagePreference extends Preference {

    Bitmap image;
    /**
     * Set only by onBindViewHolder and null until the first bind, so before then forceNotify
     * changes no views.
     */
    PreferenceViewHolder holder;

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    public void setImage(Bitmap image, boolean forceNotify) {
        this.image = image;
        if (forceNotify && holder != null) {
            LinearLayout layout = (LinearLayout) holder.findViewById(android.R.id.widget_frame);
            // A null image only hides the frame; its children are removed at the next bind.
            if (image == null) layout.setVisibility(View.GONE);
            else {
                layout.removeAllViews();
                ImageView imageView = (ImageView) View.inflate(getContext(), R.layout.dynamic_image, null);
                imageView.setImageBitmap(image);
                layout.addView(imageView);
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSpannableSummary(SpannableString spannableSummary, boolean forceNotify) {
        super.setSummary(spannableSummary);
        if (forceNotify && holder != null) {
            TextView summary = (TextView) holder.findViewById(android.R.id.summary);
            summary.setText(getSummary());
        }
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.holder = holder;
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setText(getTitle());
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setText(getSummary());
        LinearLayout layout = (LinearLayout) holder.findViewById(android.R.id.widget_frame);
        // Cleared first so that repeated binds never stack more than one image in the frame.
        layout.removeAllViews();
        if (image != null) {
            ImageView imageView = (ImageView) View.inflate(getContext(), R.layout.dynamic_image, null);
            imageView.setImageBitmap(image);
            layout.addView(imageView);
            layout.setVisibility(View.VISIBLE);
        } else layout.setVisibility(View.GONE);
    }

    protected ImagePreference(Context context) {
        super(context);
    }
}
