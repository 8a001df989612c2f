/*
 * Paints the area a RecyclerView row uncovers while it is swiped sideways: a background band, an
 * optional icon and optional text on the side the row has moved away from. A caller builds one per
 * frame through Builder, passing the canvas, view holder, horizontal offset and action state it
 * received, sets the shared icon and color, then calls draw. The constructor turns a 16dp margin
 * into pixels once. draw reads that margin with the left-side or right-side fields to place each
 * element.
 */
package app.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

/**
 * Holds one frame's drawing inputs plus per-side styling; the left fields serve rightward swipes
 * (dX > 0) and the right fields serve leftward swipes (dX < 0).
 */
public class ActionItemDecoration {
    private Context context;
    private Canvas canvas;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder viewHolder;
    private float dX;
    private float dY;
    private int actionState;
    private boolean isActive;
    
    private String rightText;
    private float rightTextSize = 14;
    private int rightTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int rightTextColor = 0xff444444;
    private Typeface rightTypeface = Typeface.SANS_SERIF;
    
    private String leftText;
    private float leftTextSize = 14;
    private int leftTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int leftTextColor = 0xff444444;
    /**
     * Field initializers run in declaration order, so this copies the already set sans-serif
     * default.
     */
    private Typeface leftTypeface = rightTypeface;
    
    /**
     * Zero acts as "no color" in draw, so fully transparent black can't be chosen as a background.
     */
    private int rightBackgroundColor = 0;
    private int leftBackgroundColor = 0;
    
    /**
     * Zero means no icon; draw skips the icon block and the text takes its icon-less position.
     */
    private int rightIconRes = 0;
    private int leftIconRes = 0;
    /**
     * Horizontal gap in pixels around the icon and text, set from 16dp in the constructor; at
     * density 2.0 it is 32.
     */
    private int iconMargin;
    
    /**
     * Null leaves the drawable's own colors; a value is applied with SRC_IN, which recolors every
     * opaque pixel.
     */
    private Integer rightIconTint = null;
    private Integer leftIconTint = null;

    private ActionItemDecoration() {
    }

    /**
     * Draws nothing unless the state is a swipe and dX is nonzero, and the sign of dX picks the
     * side. Any exception during drawing is printed and swallowed, so a failing frame simply lacks
     * the remaining pieces.
     */
    public void draw() {
        try {
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                return;
            }
            
            if (dX > 0) {
                if (leftBackgroundColor != 0) {
                    ColorDrawable colorDrawable = new ColorDrawable(leftBackgroundColor);
                    // The band runs from the row's left edge to the distance dragged, so it grows
                    // with the swipe.
                    colorDrawable.setBounds(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + (int) dX, viewHolder.itemView.getBottom());
                    colorDrawable.draw(canvas);
                }
                
                int iconOffset = 0;
                
                // The icon appears only once the row has moved past the margin, so it doesn't show
                // in a band narrower than that gap.
                if (leftIconRes != 0 && dX > iconMargin) {
                    Drawable mDrawable = ContextCompat.getDrawable(context, leftIconRes);
                    int padding = mDrawable.getIntrinsicHeight() / 2;
                    // Centers the icon vertically as row top plus half the row height minus half
                    // the icon height; a row spanning 100..200 with a 48px icon gives top 126.
                    int top = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - padding);
                    int left = iconMargin;
                    int right = iconMargin + mDrawable.getIntrinsicWidth();
                    int bottom = top + mDrawable.getIntrinsicHeight();
                    mDrawable.setBounds(left, top, right, bottom);
                    
                    if (leftIconTint != null) {
                        mDrawable.setColorFilter(leftIconTint, PorterDuff.Mode.SRC_IN);
                    }
                    
                    mDrawable.draw(canvas);
                    // The text is pushed right by the icon's intrinsic height, used here as its
                    // width, plus half a margin when an icon was drawn.
                    iconOffset = mDrawable.getIntrinsicHeight();
                }
                
                if (leftText != null && leftText.length() > 0) {
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(TypedValue.applyDimension(leftTextSizeUnit, leftTextSize, context.getResources().getDisplayMetrics()));
                    textPaint.setColor(leftTextColor);
                    textPaint.setTypeface(leftTypeface);
                    
                    // Baseline at the row middle plus half the text size; for a row spanning
                    // 100..200 and 28px text this gives 164, which roughly centers capital
                    // letters.
                    int textTop = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 + textPaint.getTextSize() / 2);
                    
                    canvas.drawText(leftText, iconMargin + iconOffset + (iconOffset > 0 ? iconMargin / 2 : 0), textTop, textPaint);
                }
            } else if (dX < 0) {
                if (rightBackgroundColor != 0) {
                    ColorDrawable colorDrawable = new ColorDrawable(rightBackgroundColor);
                    colorDrawable.setBounds(viewHolder.itemView.getRight() + (int) dX, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
                    colorDrawable.draw(canvas);
                }
                
                // Starts at the row's right edge; if the icon is drawn it becomes the icon's left
                // edge, and the text placement checks which case happened.
                int left = viewHolder.itemView.getRight();
                
                if (rightIconRes != 0 && dX < viewHolder.itemView.getRight() - iconMargin) {
                    Drawable mDrawable = ContextCompat.getDrawable(context, rightIconRes);
                    int padding = mDrawable.getIntrinsicHeight() / 2;
                    int top = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - padding);
                    // The icon box is square, twice half the intrinsic height on each side, and
                    // ends one margin in from the right edge.
                    left = viewHolder.itemView.getRight() - iconMargin - 2 * padding;
                    int right = viewHolder.itemView.getRight() - iconMargin;
                    int bottom = top + mDrawable.getIntrinsicHeight();
                    mDrawable.setBounds(left, top, right, bottom);
                    
                    if (rightIconTint != null) {
                        mDrawable.setColorFilter(rightIconTint, PorterDuff.Mode.SRC_IN);
                    }
                    
                    mDrawable.draw(canvas);
                }
                
                if (rightText != null && rightText.length() > 0) {
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(TypedValue.applyDimension(rightTextSizeUnit, rightTextSize, context.getResources().getDisplayMetrics()));
                    textPaint.setColor(rightTextColor);
                    textPaint.setTypeface(rightTypeface);
                    
                    float textWidth = textPaint.measureText(rightText);
                    int textTop = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 + textPaint.getTextSize() / 2);
                    
                    // Right-aligns the text before the icon. With right 1080, margin 32, a 48px
                    // icon and 100px text, left is 1000 and x = 1000 - 100 - 16 = 884. Without an
                    // icon, x = 1080 - 100 - 32 = 948.
                    canvas.drawText(rightText, left - textWidth - (left == viewHolder.itemView.getRight() ? iconMargin : iconMargin / 2), textTop, textPaint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Applies one icon to both swipe directions.
     */
    public void setIconRes(int res) {
        this.rightIconRes = res;
        this.leftIconRes = res;
    }
    
    public void setBackgroundColor(int color) {
        this.rightBackgroundColor = color;
        this.leftBackgroundColor = color;
    }

    /**
     * Calls the private constructor first, so the field initializers have run before the frame
     * values and the pixel margin are assigned.
     */
    public ActionItemDecoration(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isActive) {
        this();
        this.context = context;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dX = dX;
        this.dY = dY;
        this.actionState = actionState;
        this.isActive = isActive;
        iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
    }

    /**
     * Creates the decoration up front and lets the setters change it; build returns that same
     * instance, so calling build twice yields one shared object.
     */
    public static class Builder {
        private final ActionItemDecoration decoration;

        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isActive) {
            decoration = new ActionItemDecoration(context, canvas, recyclerView, viewHolder, dX, dY, actionState, isActive);
        }

        public Builder setIconRes(int res) {
            decoration.setIconRes(res);
            return this;
        }
        
        public Builder setBackgroundColor(int color) {
            decoration.setBackgroundColor(color);
            return this;
        }

        public ActionItemDecoration build() {
            return decoration;
        }
    }
}
