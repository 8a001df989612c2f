// Stand-in for the yyydjk CouponView library, which no registry here serves: a coupon card whose side edges are notched.
package yyydjk.com.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the library, this ignores its XML attributes and cuts just one notch midway down each
 * side edge.
 */
public class CouponView extends FrameLayout {

    private final Path notches = new Path();

    public CouponView(Context context) {
        this(context, null);
    }

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float radius = Math.min(height / 4f, 8 * getResources().getDisplayMetrics().density);
        notches.reset();
        notches.addCircle(0, height / 2f, radius, Path.Direction.CW);
        notches.addCircle(width, height / 2f, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        if (Build.VERSION.SDK_INT >= 26) {
            canvas.clipOutPath(notches);
        } else {
            canvas.clipPath(notches, Region.Op.DIFFERENCE);
        }
        super.draw(canvas);
        canvas.restore();
    }
}
