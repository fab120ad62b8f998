/*
 * Draws a stroked ring whose arc grows clockwise from the top to a percentage, with a title
 * centred in the ring and an optional subtitle under it. Callers set the percentage, title and
 * subtitle, then call startAnimation. Its ValueAnimator writes mAnimatedPercentage on each frame,
 * and onDraw reads that value. The arc only reaches a newly set percentage after startAnimation
 * runs, because onDraw draws mAnimatedPercentage and not mProgressPercentage. The paints are built
 * once in init and reused on every draw.
 */
package uk.co.daldazo.myvw.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;

/**
 * Ring-shaped progress indicator (service plan / finance agreement usage) with a title in the middle
 * and a subtitle under it. {@link #startAnimation()} fills the ring from 0 up to the set percentage.
 */
public class VWCircularProgressBar extends View {

    /**
     * Time in milliseconds for the ring to fill from 0 to the target.
     */
    private static final long ANIMATION_DURATION = 1000L;
    /**
     * Size for both sides when the parent does not fix one; resolveSize in onMeasure caps it at
     * the parent's limit.
     */
    private static final int DEFAULT_SIZE_DP = 180;

    private Paint mTrackPaint;
    private Paint mProgressPaint;
    private Paint mTitlePaint;
    private Paint mSubTitlePaint;
    private final RectF mOval = new RectF();
    /**
     * mProgressPercentage is the target and is always clamped to 0-100. mAnimatedPercentage is the
     * value actually drawn, and it stays 0 until startAnimation runs.
     */
    private int mProgressPercentage;
    private float mAnimatedPercentage;
    private String mTitle;
    private String mSubTitle;
    private ValueAnimator mAnimator;

    public VWCircularProgressBar(Context context) {
        super(context);
        init();
    }

    public VWCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VWCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Both ring paints share this width, so the arc lies exactly over the track; onDraw insets
        // the oval by half of it so the stroke stays inside the view.
        float strokeWidth = dp(8);

        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(getResources().getColor(R.color.divider));

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        // Round caps stretch each end of the arc by half the stroke width, so even a small sweep
        // shows as a dot.
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(getResources().getColor(R.color.blue_selector));

        mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setColor(getResources().getColor(R.color.h1_color));
        mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics()));
        mTitlePaint.setTypeface(TypeFaceStore.getInstance().getCustomTypeFace(getContext(), TypeFaceStore.HEAD_BOLD));

        mSubTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSubTitlePaint.setTextAlign(Paint.Align.CENTER);
        mSubTitlePaint.setColor(getResources().getColor(R.color.form_label_color));
        mSubTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mSubTitlePaint.setTypeface(TypeFaceStore.getInstance().getCustomTypeFace(getContext(), TypeFaceStore.TEXT_REGULAR));
    }

    /**
     * Sets the percentage (0-100) the ring is filled to once animated.
     */
    public void setProgressPercentage(int percentage) {
        // Values outside the range are clamped, for example 120 becomes 100 and -5 becomes 0.
        mProgressPercentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    /**
     * Sets the text in the middle of the ring.
     */
    public void setTitle(String title) {
        mTitle = title;
        invalidate();
    }

    /**
     * Sets the text under the title.
     */
    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
        invalidate();
    }

    /**
     * Animates the ring from 0 to the progress percentage.
     */
    public void startAnimation() {
        // Cancelling the previous animator stops two animators from writing mAnimatedPercentage at
        // the same time.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Every call restarts from 0, so replaying the animation empties the ring first.
        mAnimator = ValueAnimator.ofFloat(0f, mProgressPercentage);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatedPercentage = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops frame updates, and the invalidate calls they make, once the view has left the
        // window.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact spec resolveSize returns the spec size, with AT_MOST the smaller of the
        // default and the limit, and with UNSPECIFIED the default.
        int defaultSize = (int) dp(DEFAULT_SIZE_DP);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring uses the smaller side of the padded area so it stays a circle. For example, at
        // 300x200 with no padding, size is 200, cx is 150 and cy is 100.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float half = mTrackPaint.getStrokeWidth() / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Continuing the example with a 16px stroke, half is 8 and the oval spans 58..242 across
        // and 8..192 down.
        mOval.set(cx - size / 2f + half, cy - size / 2f + half, cx + size / 2f - half, cy + size / 2f - half);

        canvas.drawOval(mOval, mTrackPaint);
        // At 0 no arc is drawn, leaving only the track. A sweep of 360 * 25 / 100 = 90 degrees
        // starting at -90 fills the first quarter from the top.
        if (mAnimatedPercentage > 0) {
            canvas.drawArc(mOval, -90f, 360f * mAnimatedPercentage / 100f, false, mProgressPaint);
        }

        // ascent is negative, so subtracting the mean of descent and ascent gives the baseline
        // that centres the title's glyphs on cy.
        float titleY = cy - (mTitlePaint.descent() + mTitlePaint.ascent()) / 2f;
        if (!TextUtils.isEmpty(mSubTitle)) {
            // With a subtitle, the title moves up by half the subtitle size. The subtitle baseline
            // goes one subtitle size below the title's descent, so the pair stays roughly centred.
            titleY -= mSubTitlePaint.getTextSize() / 2f;
            canvas.drawText(mSubTitle, cx, titleY + mTitlePaint.descent() + mSubTitlePaint.getTextSize(), mSubTitlePaint);
        }
        // A null or empty title is skipped, so the subtitle can be drawn alone.
        if (!TextUtils.isEmpty(mTitle)) {
            canvas.drawText(mTitle, cx, titleY, mTitlePaint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
