/*
 * Shows a horizontal, swipeable list of `size` pages above a row of dots, with the current page's
 * dot in white. The setters only store options, and `show()` reads them to build the adapter, the
 * dots and the centring padding, so call the setters first. The item decoration reads `size` and
 * `spacing` at layout time. The scroll listener rescales pages while they move and, once scrolling
 * stops, marks the page it lands on. `markPage` keeps `current`, which auto-play steps forward
 * through a main-thread handler. Auto-play runs only while the view is attached to a window.
 */
package com.w38s.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.indicator.animation.Anchor;
import app.indicator.animation.AnimationType;

/**
 * The app's carousel: a horizontal list of {@code size} pages inflated from one layout and bound
 * by the listener, with optional snapping, auto-play and scaling on scroll, over a row of dots
 * that marks the current page.
 */
public class CarouselView extends FrameLayout {

    /**
     * Called from `onBindViewHolder` for every bind, with the page inflated from `resource` and
     * its adapter position. A recycled page comes back with the state a previous position gave it,
     * so each call should set everything it shows.
     */
    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    /**
     * Milliseconds between one auto-play step and the next.
     */
    private static final long AUTO_PLAY_DELAY = 4000;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearLayout indicator;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that `removeCallbacks` can find and cancel the step that is
     * pending; a fresh lambda on each post would never match it.
     */
    private final Runnable autoPlayStep = this::showNextPage;
    private CarouselViewListener listener;
    private AnimationType animationType = AnimationType.NONE;
    private Anchor offset = Anchor.CENTER;
    /**
     * `current` is the index of the marked page. It starts at 0 and is kept across calls to
     * `show()`.
     */
    private int size, resource, spacing, current;
    /**
     * ARGB with alpha 0x80, which is white at about half opacity.
     */
    private int unselectedColor = 0x80FFFFFF;
    private boolean autoPlay, snapping, scaleOnScroll;

    public CarouselView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        // Pages can be drawn inside the side padding that the CENTER offset adds in `show()`, so
        // neighbouring pages peek in at the edges.
        recyclerView.setClipToPadding(false);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Adds the gap only after pages that have a successor. For example, with size 3
                // and spacing 16, pages 0 and 1 get 16 px on the right and page 2 gets 0, so the
                // last page stays flush with the end.
                outRect.right = parent.getChildAdapterPosition(view) < size - 1 ? spacing : 0;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Runs on every scroll delta, so page scales follow the finger and not just the
                // final position.
                scalePages();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // With snapping on, the page the snap helper would settle on counts as
                    // current. Without it, the first fully visible page counts. That can be
                    // NO_POSITION when no page fits whole, and then the dots stay as they were.
                    View page = snapping ? snapHelper.findSnapView(layoutManager) : null;
                    int position = page != null ? layoutManager.getPosition(page) : layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        markPage(position);
                    }
                }
            }
        });
        // The list takes its height from its pages. The indicator is added second, so it draws
        // over the list, bottom-centred with 8 dp margins.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicator = new LinearLayout(context);
        int margin = dp(8);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.setMargins(margin, margin, margin, margin);
        addView(indicator, indicatorParams);
    }

    public void setSize(int size) {
        // `getItemCount` reads this live, but the dots are built only in `show()`, so a later
        // change needs another `show()` to match them.
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /**
     * NONE changes only the dots' colours; any other type also grows the current dot.
     */
    public void setIndicatorAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    /**
     * START lays the pages out from the left edge; CENTER pads the list so a page narrower than the
     * carousel sits in the middle.
     */
    public void setCarouselOffset(Anchor offset) {
        this.offset = offset;
    }

    public void setIndicatorUnselectedColor(int color) {
        unselectedColor = color;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Takes effect only at the next `show()` or window attach, because `scheduleAutoPlay` runs
        // only from there and from the steps themselves.
        this.autoPlay = autoPlay;
    }

    public void hideIndicator(boolean hide) {
        indicator.setVisibility(hide ? GONE : VISIBLE);
    }

    public void enableSnapping(boolean snapping) {
        this.snapping = snapping;
        // Passing null detaches the snap helper, so turning snapping off restores free scrolling.
        snapHelper.attachToRecyclerView(snapping ? recyclerView : null);
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    /**
     * Builds the pages and the dots from the settings made so far.
     */
    public void show() {
        // Each call installs a new adapter. Because of that, repeating `show()` rebinds every page
        // with the current `resource`, `listener` and `size`.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflates with the parent so the layout's params apply, without attaching it;
                // RecyclerView adds the view itself. ViewHolder is abstract, so an empty subclass
                // is made.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(resource, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (listener != null) {
                    listener.onBindView(holder.itemView, position);
                }
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        // Clears the old dots first, so repeated `show()` calls don't stack extra dots.
        indicator.removeAllViews();
        for (int i = 0; i < size; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            // Each dot is 8 dp square with 3 dp on each side. That is 14 dp per dot, so five dots
            // take 70 dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.setMargins(dp(3), 0, dp(3), 0);
            indicator.addView(dot, params);
        }
        // Colours the new dots for the page kept in `current`.
        markPage(current);
        // Posted so it runs after layout, when the widths are known. Only page 0 is measured. For
        // a 1080 px list and an 800 px page the padding is (1080 − 800) / 2 = 140 px per side. A
        // page wider than the list gives 0.
        recyclerView.post(() -> {
            View first = layoutManager.findViewByPosition(0);
            if (offset == Anchor.CENTER && first != null) {
                int padding = Math.max(0, (recyclerView.getWidth() - first.getWidth()) / 2);
                recyclerView.setPadding(padding, 0, padding, 0);
            }
            scalePages();
        });
        // Starts or restarts the auto-play timer, so each `show()` waits a full delay before the
        // first step.
        scheduleAutoPlay();
    }

    public void setCurrentItem(int position) {
        // Out-of-range positions are ignored.
        if (position >= 0 && position < size) {
            // Jumps without animation. The auto-play timer is not reset, so a step already pending
            // still fires at its old time.
            recyclerView.scrollToPosition(position);
            markPage(position);
        }
    }

    private void markPage(int position) {
        // `onScrollStateChanged`, `setCurrentItem`, `showNextPage` and `show()` all route through
        // here, so `current` and the dots are always updated together.
        current = position;
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View dot = indicator.getChildAt(i);
            ((GradientDrawable) dot.getBackground()).setColor(i == position ? Color.WHITE : unselectedColor);
            // Only the current dot grows, to 1.4×, and only when an animation type other than NONE
            // is set. Every other dot animates back to 1× over 150 ms.
            float scale = i == position && animationType != AnimationType.NONE ? 1.4f : 1f;
            dot.animate().scaleX(scale).scaleY(scale).setDuration(150);
        }
    }

    private void scalePages() {
        if (!scaleOnScroll) {
            return;
        }
        // Each page shrinks linearly with its centre's distance from the list's centre, down to
        // 0.85. With a 1000 px list, the centre is 500. A page centred at 750 is 250 away, giving
        // 1 − 0.15 × 0.5 = 0.925; a page 500 or more away gets 0.85.
        float center = recyclerView.getWidth() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View page = recyclerView.getChildAt(i);
            float distance = Math.abs((page.getLeft() + page.getRight()) / 2f - center);
            // `Math.max(1f, center)` keeps the division finite when the list has no width yet.
            float scale = 1f - 0.15f * Math.min(1f, distance / Math.max(1f, center));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }

    private void scheduleAutoPlay() {
        // Any pending step is removed first, so at most one step is ever queued.
        handler.removeCallbacks(autoPlayStep);
        // Needs at least two pages, which also keeps `showNextPage` from taking a modulo by zero.
        // Without a window nothing is posted, and `onAttachedToWindow` schedules it later.
        if (autoPlay && size > 1 && isAttachedToWindow()) {
            handler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
        }
    }

    private void showNextPage() {
        // Wraps to the first page after the last. With size 5, current 4 gives (4 + 1) % 5 = 0.
        int next = (current + 1) % size;
        recyclerView.smoothScrollToPosition(next);
        // Marks the target straight away, without waiting for the scroll to end. The idle callback
        // marks it again once the scroll settles.
        markPage(next);
        scheduleAutoPlay();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded. At density 2.75, 8 dp gives 22 px and 3 dp gives 8 px
        // (8.25 rounded).
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending step so the handler doesn't keep scrolling a detached view.
        handler.removeCallbacks(autoPlayStep);
        super.onDetachedFromWindow();
    }
}
