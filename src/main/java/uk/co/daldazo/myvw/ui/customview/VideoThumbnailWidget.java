/*
 * Shows a video thumbnail with a play button and opens the video in an outside player when the
 * button is pressed. The public bind stores the host activity before anything else, because the
 * image load, the activity launch and the error toast all use it. Pressing play logs an analytics
 * event, then asks for a video/mp4 viewer; if no app can handle it, a short toast is shown
 * instead.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.util.Utils;

public class VideoThumbnailWidget extends RelativeLayout {

    private ImageView videoThumbImage;
    private ImageView mPlayButton;
    private VWActivity mActivity;

    public VideoThumbnailWidget(Context context) {
        this(context, null);
    }

    public VideoThumbnailWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoThumbnailWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Gives the preview a visible height in the layout editor; the layout is still inflated.
        if(isInEditMode()) {
            setMinimumHeight(100);
        }
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.custom_video_thumbnail_widget, this);
        videoThumbImage = (ImageView) findViewById(R.id.video_thumbnail);
        mPlayButton = (ImageView) findViewById(R.id.video_play);

    }

    /**
     * mActivity must be set before the private bind runs, because that method uses it right away
     * for Picasso and later in the click handler.
     */
    public void bind(VWActivity activity, String thumbnailURL, String videoURL) {
        mActivity = activity;
        bind(thumbnailURL, videoURL);
    }

    private void bind(String thumbnailURL, final String videoURL) {
        // A null or empty URL skips the load, so the image from the layout stays in place.
        if (!Utils.isNullOrEmpty(thumbnailURL))
            Picasso.with(mActivity).load(thumbnailURL)
                    .error(R.drawable.sample_video_thumb)
                    .placeholder(R.drawable.sample_video_thumb)
                    .into(videoThumbImage);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsVideoPlayStarted",
                            "service-tracking",
                            "1",
                            videoURL,
                            null,
                            "EVC Summary");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
                    // Sets the data and the MIME type together, because setting only the data
                    // would clear the type and the player lookup would not match on video/mp4.
                    intent.setDataAndType(Uri.parse(videoURL), "video/mp4");
                    mActivity.startActivityForResult(intent, VWRequestCode.VIDEO_ACTION_VIEW.getCode());
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(mActivity, "No video player is found", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
