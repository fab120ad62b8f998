/*
 * Shows a network-loaded car photo over a coloured background layer and two overlay images, all
 * inflated from one layout into this frame. After the first layout pass, the top overlay is scaled
 * to the view's width through an image matrix. The photo gets its own matrix once it loads, so
 * that the left 70% of the image fills the view's width. setBackgroundColor is redirected to the
 * background child. An ImageView draws through setImageMatrix only while its scale type is MATRIX.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.rest.NetworkManager;
import uk.co.daldazo.myvw.util.Log;

public class ConfiguredCarImageView extends FrameLayout {

    private View mBackground;
    private ImageView mBackOverlay;
    private ImageView mTopOverlay;
    private NetworkImageView mPhoto;

    public ConfiguredCarImageView(Context context) {
        super(context);
        init();
    }

    public ConfiguredCarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfiguredCarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflation has to come first, because the child views looked up below exist only after the
     * layout is attached to this frame.
     */
    private void init() {
        inflate(getContext(), R.layout.widget_configured_car_image_view, this);

        mBackground = findViewById(R.id.configuredCarImageView_background);
        mBackOverlay = (ImageView) findViewById(R.id.configuredCarImageView_backOverlay);
        mTopOverlay = (ImageView) findViewById(R.id.configuredCarImageView_topOverlay);
        mPhoto = (NetworkImageView) findViewById(R.id.configuredCarImageView_photo);

        // After the first layout, scale the top overlay image to the view's width, keeping its aspect ratio
        mTopOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // onGlobalLayout fires on every layout pass, so the listener removes itself at
                // once and the scaling runs a single time. Releases before Jelly Bean only offer
                // the older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mTopOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mTopOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Matrix matrix = new Matrix();

                Drawable drawable = mTopOverlay.getDrawable();

                // This expects the overlay to already hold a drawable with a nonzero intrinsic
                // width. For example, a 1080 px wide view and a 540x200 drawable give ratio 2.0
                // and height 400, so the whole image maps onto 1080x400.
                float ratio = ((float) mTopOverlay.getWidth() / drawable.getIntrinsicWidth());
                float height = ratio * drawable.getIntrinsicHeight();

                matrix.setRectToRect(
                        new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                        new RectF(0, 0, mTopOverlay.getWidth(), height),
                        Matrix.ScaleToFit.FILL);

                mTopOverlay.setImageMatrix(matrix);
            }
        });
    }

    /**
     * The colour goes to the background child rather than to the frame, so it shows behind the
     * overlays and the photo.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackground.setBackgroundColor(backgroundColor);
    }

    public NetworkImageView getPhotoImageView() {
        return mPhoto;
    }

    /**
     * The image is fetched through the shared ImageLoader from NetworkManager, and on success it
     * is repositioned for navigation.
     */
    public void loadNavigationImage(String url) {
        mPhoto.setImageUrl(
                url,
                NetworkManager.getInstance().getImageLoader(),
                new NetworkImageView.Callback() {
                    @Override
                    public void onSuccess() {
                        // A success callback can come while no drawable is set yet, and there is
                        // then nothing to scale.
                        if (mPhoto.getDrawable() == null) {
                            return;
                        }
                        positionImageForNavigation();
                    }

                    @Override
                    public void onError() {
                        // A failure is only logged, and the photo keeps whatever it was showing
                        // before.
                        Log.e("Error while setting configured car navigation image");
                    }
                });
    }

    public void positionImageForNavigation() {
        Matrix matrix = new Matrix();

        Drawable drawable = mPhoto.getDrawable();

        if (drawable == null) {
            return;
        }
        // Only the left 70% of the intrinsic width is stretched across the view. For example, a
        // 1000x500 image in a 1400 px view gives width 700, ratio 2.0 and height 1000, so image
        // pixels 0–700 fill the view and the right 30% falls outside it.
        float widthRatio = 0.7f;
        float width = widthRatio * drawable.getIntrinsicWidth();

        float ratio = ((float) mPhoto.getWidth() / width);
        float height = ratio * drawable.getIntrinsicHeight();

        matrix.setRectToRect(
                new RectF(0, 0, width, drawable.getIntrinsicHeight()),
                new RectF(0, 0, mPhoto.getWidth(), height),
                Matrix.ScaleToFit.FILL);

        mPhoto.setImageMatrix(matrix);
    }

}
