/*
 * Shows a single image from the URL in the "_imageUrl" extra. Glide loads it into the image view,
 * and a listener reacts to the outcome. On success, a PhotoViewAttacher wraps the view to add
 * pinch-zoom and panning. On failure, the view is hidden and no attacher is kept.
 */
package uk.co.daldazo.myvw.ui.activity.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.VWActivity;

public class EVCMediaImageActivity extends VWActivity {
    private String imageUrl;
    private ImageView evcImageView;
    private PhotoViewAttacher mPhotoAttacher;

    @Override
    public void getExtras(Intent intent) {
        // Null if the extra is missing; Glide then receives a null model.
        imageUrl = intent.getStringExtra("_imageUrl");
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_evc_media;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        evcImageView = (ImageView) findViewById(R.id.evc_media_image_view);
        evcImageView.setVisibility(View.VISIBLE);
        // Both callbacks return false, so Glide still applies the result to the target itself. The
        // listener only adjusts visibility and the zoom attacher.
        Glide.with(this).load(imageUrl).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                evcImageView.setVisibility(View.GONE);
                mPhotoAttacher = null;
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                evcImageView.setVisibility(View.VISIBLE);
                // Created only after the image is ready, so the attacher wraps the drawable that
                // is actually shown.
                mPhotoAttacher = new PhotoViewAttacher(evcImageView);
                return false;
            }
        })
                .into(evcImageView);

    }
}
