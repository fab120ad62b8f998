/*
 * A dashboard card that shows either car health or the progress of a booked service, depending on
 * which bind method the caller uses. bindCarHealth shows the health widget and the book-service
 * button. bindService shows retailer and collection details for an upcoming booking, or a
 * three-step dot tracker for one in progress, and hides the card when no title can be built. Both
 * bind methods set isExistAtLeastOneItem, which onClick reads to decide whether a tap on the card
 * body reaches the OnWidgetClickListener.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
import uk.co.daldazo.myvw.enums.ServiceStatus;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * A compound Layout class that renders the Car Health or service status widget.
 */
public class OwnedCarDashboardWidget extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private TextView widgetTitle, widgetDescription;
    private LinearLayout serviceTrackingWidget;
    private TextView step1TextView;
    private TextView step2TextView;
    private TextView step3TextView;
    private LinearLayout stepsContainer;
    private CarHealthWidget carHealthWidget;
    /**
     * Starts true, so body taps reach the listener until bindCarHealth finds nothing to show;
     * bindService sets it back to true.
     */
    private boolean isExistAtLeastOneItem = true;

    /**
     * Callback for taps: true means the book-service button, false means the card body.
     */
    public interface OnWidgetClickListener {
        void onWidgetClick(boolean isBookService);
    }

    private TextView bookServiceButton;
    private TextView mCarHasBeenSoldHeader;

    private OnWidgetClickListener widgetListener;

    public OwnedCarDashboardWidget(Context context) {
        this(context, null);
    }

    public OwnedCarDashboardWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OwnedCarDashboardWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);

        // Gives the layout preview some height, since no data is bound there.
        if (isInEditMode()) {
            setMinimumHeight(100);
        }
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Every optional section is hidden after inflating; each bind method turns on only the
        // ones it needs.
        inflate(mContext, R.layout.custom_service_status_widget, this);

        serviceTrackingWidget = (LinearLayout) findViewById(R.id.service_tracking_widget);
        stepsContainer = (LinearLayout) findViewById(R.id.service_steps_container);
        stepsContainer.setVisibility(GONE);
        step1TextView = (TextView) findViewById(R.id.step1);
        step2TextView = (TextView) findViewById(R.id.step2);
        step3TextView = (TextView) findViewById(R.id.step3);

        widgetTitle = (TextView) findViewById(R.id.widget_title);
        widgetDescription = (TextView) findViewById(R.id.widget_description);

        carHealthWidget = (CarHealthWidget) findViewById(R.id.car_health_widget);
        carHealthWidget.setVisibility(GONE);

        bookServiceButton = (TextView) findViewById(R.id.book_service);
        bookServiceButton.setVisibility(GONE);

        mCarHasBeenSoldHeader = (TextView) findViewById(R.id.car_dashboard_dbg_error_title);
        mCarHasBeenSoldHeader.setVisibility(GONE);

        // The card handles its own taps; bindService can remove this listener and sets it again on
        // each call.
        setOnClickListener(this);
    }

    /**
     * Shows car health in place of the service tracker; the card body only opens further detail
     * when there are polks or deferred inspection items.
     */
    public void bindCarHealth(List<AfterSalesPolk> polks, EVCReport evcReport) {
        widgetDescription.setVisibility(GONE);
        stepsContainer.setVisibility(GONE);
        carHealthWidget.setVisibility(VISIBLE);
        carHealthWidget.bindCarHealthPolk(polks, evcReport);

        // Without any car health items the title shows no arrow and clicks are ignored
        List<InspectionItem> items = null;
        if (evcReport != null && evcReport.getInspectionItems() != null) {
            // Only items whose outcome status matches DEFERRED, ignoring case, count toward the
            // arrow and the body tap.
            items = (List<InspectionItem>) Utils.filter(evcReport.getInspectionItems(), new Utils.IPredicate<InspectionItem>() {
                @Override
                public boolean apply(InspectionItem obj) {
                    return InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(obj.getOutcomeStatus());
                }
            });
        }
        // && binds tighter than ||, so this is true when polks is non-empty or at least one
        // deferred item exists; null lists count as empty.
        boolean hasInspectionItems = (polks != null && !polks.isEmpty() || (items != null && !items.isEmpty()));
        if (hasInspectionItems) {
            widgetTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_light, 0);
            isExistAtLeastOneItem = true;
        } else {
            widgetTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            isExistAtLeastOneItem = false;
        }
        widgetTitle.setText(mContext.getString(R.string.car_health));

        bookServiceButton.setVisibility(View.VISIBLE);
        bookServiceButton.setOnClickListener(this);
    }

    /**
     * Registering again first undoes the listener removal done by the EVC_SUBMITTED branch of an
     * earlier bind.
     */
    public void bindService(BookedService bookedService) {
        setOnClickListener(this);
        Pair<String, String> serviceInfo = ServiceTrackingHelper.getWorkTitle(bookedService, mContext);
        // With no title there is nothing to show, so the whole card is hidden and nothing else is
        // changed.
        if (serviceInfo == null) {
            setVisibility(View.GONE);
            return;
        }

        widgetTitle.setText(serviceInfo.first);
        widgetTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_light, 0);
        isExistAtLeastOneItem = true;
        // valueOf throws IllegalArgumentException when the booking status text matches no
        // ServiceStatus constant, and NullPointerException when it is null.
        ServiceStatus status = ServiceStatus.valueOf(bookedService.getBookingStatus());
        if (ServiceTrackingHelper.isServiceUpcoming(status)) {
            widgetDescription.setVisibility(VISIBLE);
            stepsContainer.setVisibility(GONE);
            bookServiceButton.setVisibility(GONE);
            carHealthWidget.setVisibility(GONE);
            Date collectionDate = DateUtils.getStringToDate(bookedService.getCollectionDate(), "yyyy-MM-dd");
            String timeFormat = "kk";
            // The slot pattern follows the stored time text: a time such as 9.30 is read with
            // kk.mm and a whole hour such as 14 with kk. In both cases the yyyy-MM-dd date part
            // comes first, joined by a space.
            if (bookedService.getCollectionTime().contains(".")) {
                timeFormat = "kk.mm";
            }
            timeFormat = "yyyy-MM-dd " + timeFormat;
            String formattedTime = AppUtils.getFormattedSlot(bookedService.getCollectionDate() + " " + bookedService.getCollectionTime(), timeFormat);
            // Retailer, date and time each go on their own line, with a newline added only before
            // a part that follows another, so missing parts leave no blank lines.
            StringBuilder descriptionBuilder = new StringBuilder();
            if (!Utils.isNullOrEmpty(bookedService.getRetailerName())) {
                descriptionBuilder.append(bookedService.getRetailerName());
            }
            if (collectionDate != null) {
                if (descriptionBuilder.length() > 0) {
                    descriptionBuilder.append("\n");
                }
                descriptionBuilder.append(DateUtils.getFormattedDate(collectionDate, "dd/MM/yy"));
            }
            if (!Utils.isNullOrEmpty(formattedTime)) {
                if (descriptionBuilder.length() > 0) {
                    descriptionBuilder.append("\n");
                }
                descriptionBuilder.append(formattedTime);
            }

            widgetDescription.setText(descriptionBuilder);
            widgetDescription.setLineSpacing(DeviceUtils.dpToPx(mContext, 12), 1.0f);
        } else if (ServiceTrackingHelper.isServiceInProgress(status)) {
            widgetDescription.setVisibility(VISIBLE);
            stepsContainer.setVisibility(VISIBLE);
            bookServiceButton.setVisibility(GONE);
            carHealthWidget.setVisibility(GONE);
            widgetDescription.setText(serviceInfo.second);

            // Left padding for step dots that show a tick instead of their number.
            int padding = DeviceUtils.dpToPx(mContext, 12);

            // Step 1 is current while the car is checked in, being inspected or being serviced;
            // the later steps keep the default style.
            if (status == ServiceStatus.CHECKED_IN ||
                status == ServiceStatus.EVC_IN_PROGRESS ||
                status == ServiceStatus.SERVICE_IN_PROGRESS) {
                setFillDots(step1TextView, false);
                setFillDotsToDefault(step2TextView);
                setFillDotsToDefault(step3TextView);
            } else if (status == ServiceStatus.EVC_SUBMITTED) {

                // Once the inspection is submitted, step 1 is ticked, and the title arrow and body
                // tap are removed, so the card cannot be opened in this state.
                setFillDots(step1TextView, true);
                setFillDotsToDefault(step2TextView);
                setFillDotsToDefault(step3TextView);

                step1TextView.setText(""); // Hide current value of the step indicator 1
                step1TextView.setPadding(padding, 0, 0, 0);
                step1TextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);

                widgetTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                setOnClickListener(null);
            } else if (status == ServiceStatus.AWAITING_AUTHORITY) {

                setFillDots(step1TextView, true);
                setFillDotsToDefault(step2TextView);
                setFillDotsToDefault(step3TextView);

                step1TextView.setText(""); // Hide current value of the step indicator 1
                step1TextView.setPadding(padding, 0, 0, 0);
                step1TextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);

                // The description set from serviceInfo.second is used here as a format string,
                // with the respond-by time from getLastUpdated filling its placeholder.
                String sumbittedOn = ServiceTrackingHelper.getRespondByTime(bookedService.getLastUpdated());
                widgetDescription.setText(String.format(widgetDescription.getText().toString(), sumbittedOn));
            } else if (status == ServiceStatus.AUTHORITY_CONFIRMED ||
                       status == ServiceStatus.NO_WORK_FOUND) {

                // When authority is confirmed or no work is found, step 1 is ticked and step 2
                // becomes current.
                setFillDots(step1TextView, true);
                setFillDots(step2TextView, false);
                setFillDotsToDefault(step3TextView);

                step1TextView.setText(""); // Hide current value of the step indicator 1
                step1TextView.setPadding(padding, 0, 0, 0);
                step1TextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);
            } else if (status == ServiceStatus.COMPLETE) {
                // When the service is complete, steps 1 and 2 are ticked and step 3 is current.
                setFillDots(step1TextView, true);
                setFillDots(step2TextView, true);
                setFillDots(step3TextView, false);

                step1TextView.setText(""); // Hide current value of the step indicator 1
                step1TextView.setPadding(padding, 0, 0, 0);
                step1TextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);

                step2TextView.setText(""); // Hide current value of the step indicator 2
                step2TextView.setPadding(padding, 0, 0, 0);
                step2TextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);

                if (!bookedService.getCourtesyLift() || !bookedService.getRequiresDelivery()) {
                    widgetDescription.setText(serviceInfo.second);
                }
            }
        }
    }

    /**
     * Colours a step dot: false marks the current step white and true marks a finished step grey,
     * with black text in both cases. ShapeDrawable, GradientDrawable and ColorDrawable backgrounds
     * are recoloured; any other kind only gets the text colour.
     */
    private void setFillDots(TextView textView, boolean status) {
        Drawable view = textView.getBackground();
        // mutate gives this view its own drawable state, so the colour change does not reach other
        // views built from the same drawable resource.
        view.mutate();
        if (view instanceof ShapeDrawable) {
            ShapeDrawable ovalShapeDrawable = (ShapeDrawable)view;
            if (!status) {
                ovalShapeDrawable.getPaint().setColor(getResources().getColor(R.color.white));
            } else {
                ovalShapeDrawable.getPaint().setColor(getResources().getColor(R.color.text_hint_gray));
            }

        } else if (view instanceof GradientDrawable) {
            GradientDrawable ovalDrawable = (GradientDrawable)view;
            // A GradientDrawable also gets a 1dp stroke in the fill colour so its outline matches
            // the fill.
            if (!status) {
                ovalDrawable.setColor(getResources().getColor(R.color.white));
                ovalDrawable.setStroke(DeviceUtils.dpToPx(getContext(), 1), getResources().getColor(R.color.white));
            } else {
                ovalDrawable.setColor(getResources().getColor(R.color.text_hint_gray));
                ovalDrawable.setStroke(DeviceUtils.dpToPx(getContext(), 1), getResources().getColor(R.color.text_hint_gray));
            }
        } else if (view instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable)view;
            if (!status) {
                colorDrawable.setColor(getResources().getColor(R.color.white));
            } else {
                colorDrawable.setColor(getResources().getColor(R.color.text_hint_gray));
            }
        }
        textView.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Puts a dot in the not-yet-reached style: grey fill, a faint white outline on a
     * GradientDrawable, and white text.
     */
    private void setFillDotsToDefault(TextView textView) {
        Drawable view = textView.getBackground();
        view.mutate();
        if (view instanceof ShapeDrawable) {
            ShapeDrawable ovalShapeDrawable = (ShapeDrawable)view;
            ovalShapeDrawable.getPaint().setColor(getResources().getColor(R.color.window_status_grey));
        } else if (view instanceof GradientDrawable) {
            GradientDrawable ovalDrawable = (GradientDrawable)view;
            ovalDrawable.setColor(getResources().getColor(R.color.window_status_grey));
            ovalDrawable.setStroke(DeviceUtils.dpToPx(getContext(), 1), getResources().getColor(R.color.twenty_percent_transparent_white));
        } else if (view instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable)view;
            colorDrawable.setColor(getResources().getColor(R.color.window_status_grey));
        }
        textView.setTextColor(getResources().getColor(R.color.white));
    }

    public void setWidgetListener(OnWidgetClickListener widgetListener) {
        this.widgetListener = widgetListener;
    }

    public OnWidgetClickListener getWidgetListener() {
        return widgetListener;
    }

    @Override
    public void onClick(View v) {
        // The book-service button reports true even when the card has nothing to open; body taps
        // report false only while isExistAtLeastOneItem is true.
        if (v.getId() == R.id.book_service) {
            if (widgetListener != null) {
                widgetListener.onWidgetClick(true);
            }
        } else {
            if (widgetListener != null && isExistAtLeastOneItem) {
                widgetListener.onWidgetClick(false);
            }
        }
    }
}
