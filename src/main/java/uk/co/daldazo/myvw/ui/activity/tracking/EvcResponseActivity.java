/*
 * Shows a retailer's response to one inspection item: a title, the retailer's notes and a video
 * thumbnail. Header colour, divider colour, subtitle and warning text all come from a
 * ResponseKind. The static startActivity packs the kind as its ordinal together with the strings,
 * and getExtras unpacks them. initViewControllers then binds the values to the views. On tablets
 * the screen opens as a dialog-style window that slides up from the bottom, and finish slides it
 * back down.
 */
package uk.co.daldazo.myvw.ui.activity.tracking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.customview.VideoThumbnailWidget;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class EvcResponseActivity extends VWActivity implements View.OnClickListener {
    /**
     * Extra keys shared by startActivity and getExtras; both sides must use the same constants for
     * values to arrive.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_RETAILER_NOTES = "retailer_notes";
    private static final String KEY_VIDEO_URL = "video_url";
    private static final String KEY_VIDEO_THUMBNAIL = "video_thumbnail";
    private static final String KEY_KIND = "kind";

    private String mTitleText;
    private String mRetailerNotesText;
    private String mVideoUrl;
    private String mVideoThumbnail;
    /**
     * Rebuilt from an int ordinal in getExtras rather than sent as the enum itself.
     */
    private ResponseKind mResponseKind;

    private View mHeaderLayout;
    private TypefaceTextView mTitleView;
    private TypefaceTextView mSubTitleView;
    private TypefaceTextView mWarningMessageView;
    private TypefaceTextView mWhyIsImportantButton;
    private View mDividerTop;
    private View mDividerBottom;
    private TypefaceTextView mRetailerNotes;
    private VideoThumbnailWidget mVideoWidget;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_evc_responce;
    }

    /**
     * responseKind must be non-null because ordinal() is called on it. The string arguments may be
     * null and are set on the views as given.
     */
    public static void startActivity(Activity activity, ResponseKind responseKind, String title, String retailerNotes, String videoUrl, String videoThumbnail) {
        Intent intent = new Intent(activity, EvcResponseActivity.class);
        // The kind is encoded as its ordinal; for example AMBER is sent as 1 and read back as
        // values()[1]. Sender and receiver both go through this class, so the constant order only
        // needs to agree within one build.
        intent.putExtra(KEY_KIND, responseKind.ordinal());
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_RETAILER_NOTES, retailerNotes);
        intent.putExtra(KEY_VIDEO_URL, videoUrl);
        intent.putExtra(KEY_VIDEO_THUMBNAIL, videoThumbnail);
        activity.startActivity(intent);
    }

    @Override
    public void getExtras(Intent intent) {
        mTitleText = intent.getStringExtra(KEY_TITLE);
        mRetailerNotesText = intent.getStringExtra(KEY_RETAILER_NOTES);
        mVideoUrl = intent.getStringExtra(KEY_VIDEO_URL);
        mVideoThumbnail = intent.getStringExtra(KEY_VIDEO_THUMBNAIL);
        // A missing kind extra falls back to 0, which is RED, the first constant. An int outside
        // 0–2 would throw ArrayIndexOutOfBoundsException.
        mResponseKind = ResponseKind.values()[intent.getIntExtra(KEY_KIND, 0)];
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Tablet and phone differ in both window shape and entry animation; finish mirrors each
        // choice.
        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
            overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);
        } else {
            overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);
        }

        mHeaderLayout = findViewById(R.id.evc_response_title_layout);
        mTitleView = (TypefaceTextView) findViewById(R.id.evc_response_title);
        mSubTitleView = (TypefaceTextView) findViewById(R.id.evc_response_subtitle);
        mWarningMessageView = (TypefaceTextView) findViewById(R.id.evc_response_warning_message);
        mWhyIsImportantButton = (TypefaceTextView) findViewById(R.id.evc_response_why_is_important_button);
        mDividerTop = findViewById(R.id.evc_response_divider_top);
        mDividerBottom = findViewById(R.id.evc_response_divider_bottom);
        mRetailerNotes = (TypefaceTextView) findViewById(R.id.evc_response_retailer_notes);
        mVideoWidget = (VideoThumbnailWidget) findViewById(R.id.evc_response_video_widget);

        mTitleView.setText(mTitleText);
        // All four styling resources come from the kind, so RED, AMBER and GREEN need no branching
        // here.
        mHeaderLayout.setBackgroundResource(mResponseKind.backgroundResource);
        mSubTitleView.setText(mResponseKind.subTitleResource);
        mWarningMessageView.setText(mResponseKind.warningCopyResource);
        mDividerTop.setBackgroundResource(mResponseKind.dividerBackgroundResource);
        mDividerBottom.setBackgroundResource(mResponseKind.dividerBackgroundResource);

        mWhyIsImportantButton.setOnClickListener(this);
        mRetailerNotes.setText(mRetailerNotesText);
        // The widget receives this activity along with the thumbnail and video URL.
        mVideoWidget.bind(this, mVideoThumbnail, mVideoUrl);
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.title)).setText(getString(R.string.evc_response));
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        toolbar.findViewById(R.id.back).setOnClickListener(this);
        // This screen offers only back, so the shared toolbar's cancel view is hidden.
        toolbar.findViewById(R.id.cancel).setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        // On tablets there is no incoming animation (0) and the window slides out downward,
        // reversing the bottom slide-in.
        if (DeviceUtils.isTablet()) {
            overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
        } else {
            overridePendingTransition(R.anim.activity_pull_in_left, R.anim.activity_push_out_right);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Routes through onBackPressed rather than finish, so any back handling in the
                // activity chain runs for the toolbar button too.
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Required to show the right UI for each type of response received.
    public enum ResponseKind {
        /**
         * Constructor order is header gradient drawable, divider colour, subtitle string, then
         * warning copy string, matching the fields below.
         */
        RED(R.drawable.evc_response_header_red_gradieng_bg, R.color.evc_response_red_divider, R.string.urgent, R.string.evc_red_item_copy),
        AMBER(R.drawable.evc_response_header_amber_gradieng_bg, R.color.evc_response_amber_divider, R.string.advisory, R.string.evc_amber_item_copy),
        GREEN(R.drawable.evc_response_header_green_gradieng_bg, R.color.evc_response_green_divider, R.string.healthy, R.string.evc_green_item_copy);

        /**
         * Package-private, so initViewControllers reads these ids directly from the constant.
         */
        int backgroundResource;
        int dividerBackgroundResource;
        int subTitleResource;
        int warningCopyResource;

        ResponseKind(int backgroundResource, int dividerBackgroundResource, int subTitleResource, int warningCopyResource) {
            this.backgroundResource = backgroundResource;
            this.dividerBackgroundResource = dividerBackgroundResource;
            this.subTitleResource = subTitleResource;
            this.warningCopyResource = warningCopyResource;
        }
    }

}
