/*
 * Shows three coloured dots with counts for red, amber and green service items, laid out in a
 * horizontal row. The constructor inflates the layout and tints one circle drawable per dot, and
 * bind formats the three counts into the labels. Each dot tint also calls bind with fixed counts,
 * so those counts appear until a caller binds its own.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;

public class ServiceInspectionsWidget extends LinearLayout
{

  private Context  mContext;

  private View     redView;

  private View  amberView;

  private View     greenView;

  private TextView redTextView;

  private TextView amberTextView;

  private TextView greenTextView;

  public ServiceInspectionsWidget(Context context)
  {
    this(context, null, 0);
  }

  public ServiceInspectionsWidget(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public ServiceInspectionsWidget(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setOrientation(HORIZONTAL);
    // Gives the layout editor preview a visible height.
    if (isInEditMode())
    {
      setMinimumHeight(100);
    }
    init(context);
  }

  private void init(Context context)
  {
    mContext = context;
    inflate(context, R.layout.custom_service_inspection_widget, this);
    redView = findViewById(R.id.circle1);
    amberView = findViewById(R.id.circle2);
    greenView = findViewById(R.id.circle3);
    redTextView = (TextView) findViewById(R.id.red_text);
    amberTextView = (TextView) findViewById(R.id.amber_text);
    greenTextView = (TextView) findViewById(R.id.green_text);
    setDotsColor(redView, R.color.health_red);
    setDotsColor(greenView, R.color.health_green);
    setDotsColor(amberView, R.color.health_amber);
  }

  @SuppressWarnings("deprecation")
  private void setDotsColor(View redDot2, int colorId)
  {
    // A fresh drawable per dot, tinted with SRC_ATOP so the colour fills the circle's shape.
    Drawable circle = getResources().getDrawable(R.drawable.bg_circle_complete);
    circle.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
    // setBackground exists from API 16 onward; older versions use the deprecated call.
    if (Build.VERSION.SDK_INT >= 16)
    {
      redDot2.setBackground(circle);
    }
    else
    {
      redDot2.setBackgroundDrawable(circle);
    }

    // Runs for each of the three dots in init, each time writing the counts 3, 6 and 25 into the
    // labels.
    bind(3, 6, 25);

  }
  
  public void bind(int red, int amber, int green){
    // Each string resource is a format pattern that takes one integer count.
    String redText = String.format(getResources().getString(R.string.red), red);
    String amberText = String.format(getResources().getString(R.string.amber), amber);
    String greenText = String.format(getResources().getString(R.string.green), green);
    redTextView.setText(redText);
    amberTextView.setText(amberText);
    greenTextView.setText(greenText);
}

}
