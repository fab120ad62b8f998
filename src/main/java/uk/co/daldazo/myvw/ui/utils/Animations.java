package uk.co.daldazo.myvw.ui.utils;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import uk.co.daldazo.myvw.R;

/**
 * Animation helpers for the dashboard hero image.
 */
public class Animations {

    /**
     * Centre-crops the image of a MATRIX scaled ImageView to the view's current size, so the hero
     * picture stays centred while the view grows or shrinks.
     */
    public static void setHeaderImageMatrix(ImageView imageView) {
        setHeaderImageMatrix(imageView, false);
    }

    /**
     * Centre-crops the image of a MATRIX scaled ImageView.
     *
     * @param initialPosition true for the intro start position, where the hero fills the screen height
     *                        even if the view has not been resized to it yet
     */
    public static void setHeaderImageMatrix(ImageView imageView, boolean initialPosition) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        float viewWidth = imageView.getWidth();
        float viewHeight = imageView.getHeight();
        if (initialPosition) {
            viewHeight = Math.max(viewHeight, imageView.getResources().getDisplayMetrics().heightPixels);
        }
        if (drawableWidth <= 0 || drawableHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float scale = Math.max(viewWidth / drawableWidth, viewHeight / drawableHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Tablet dashboard intro: narrows the content pane from full screen to its final width and shrinks
     * the hero view to its final height.
     */
    public static class DashboardAnimation extends Animation {

        private final View mContent;
        private final View mHero;
        private final float mStartWidth;
        private final float mEndWidth;
        private final float mStartHeight;
        private final float mEndHeight;

        public DashboardAnimation(View content, View hero, float startWidth, float endWidth, float startHeight, float endHeight) {
            mContent = content;
            mHero = hero;
            mStartWidth = startWidth;
            mEndWidth = endWidth;
            mStartHeight = startHeight;
            mEndHeight = endHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams contentParams = mContent.getLayoutParams();
            contentParams.width = (int) (mStartWidth + (mEndWidth - mStartWidth) * interpolatedTime);
            mContent.requestLayout();

            ViewGroup.LayoutParams heroParams = mHero.getLayoutParams();
            heroParams.height = (int) (mStartHeight + (mEndHeight - mStartHeight) * interpolatedTime);
            mHero.requestLayout();

            View heroImage = mHero.findViewById(R.id.hero_image);
            if (heroImage instanceof ImageView) {
                setHeaderImageMatrix((ImageView) heroImage);
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
