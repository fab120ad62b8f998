/*
 * Draws a vertical list of navigation rows that follows a VerticalViewPager of background pages.
 * The pager reports its scrolling through onPageScrolled, which shifts the list container by the
 * fractional page index times the row height, enlarges the heading of the current row and the row
 * after it, and fades headings by their position on screen. bindScrollerItems builds the rows
 * behind a Space spacer that is inserted as child 0 when the container is empty, so row i lives at
 * child i+1 and is reached through getItemAt. Touches on rows are passed to the pager, and taps
 * either report the centred row to the OnNavigationItemClick listener or scroll the pager to the
 * tapped row. setBackgroundImagePager has to be called before binding, scrolling or updating
 * items, because those paths read the pager's adapter.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.NavItem;
import uk.co.daldazo.myvw.ui.adapter.NavigationFragmentPagerAdapter;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.ui.widget.ContentListLinearLayout;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.ui.widget.VerticalViewPager;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Font sizes are in pixels and come from dimension resources; selectedFontSize and maxFontSize
 * start equal, and calculateMaxFontSize lowers both so the longest name fits the row width.
 */
public class ScrollerListWidget extends FrameLayout
{
  /**
   * Screen size in pixels from the default display; y is taken as the height of one pager page
   * and, with the row height, sizes the top spacer.
   */
  private Point                                mDisplay;

  /**
   * Row height in pixels; the list moves by this much for each full page the pager scrolls.
   */
  private int                                  mNavigationItemHeight;

  /**
   * Must be set through setBackgroundImagePager before any path that scrolls the pager or reads
   * its adapter.
   */
  private VerticalViewPager                    backgroundImagePager;

  private Context                              mContext;

  /**
   * Items in row order, kept parallel to the container so that list index i matches child i+1.
   */
  private List<NavItem>                        mNavigationItemsList   = new ArrayList<NavItem>();

  /**
   * Scroll speed in density-independent units, scaled by screen density in scrollToIndex.
   */
  private float                                DEFAULT_VELOCITY       = 300.0f;

  /**
   * Index of the row after the current one, set while the pager offset grows.
   */
  private int                                  previous;

  /**
   * Index of the row after the current one, set while the pager offset shrinks.
   */
  private int                                  next;

  private ContentListLinearLayout              scrollerListContainer;

  /**
   * Pager position plus offset, e.g. 2.25 when page 2 is a quarter of the way to page 3; its
   * integer part is the current row and its fraction drives the font blend.
   */
  private float                                currentIndexDelta      = 0.f;

  private float                                currentListY           = 0.f;

  /**
   * Pager pixel offset from the previous callback, compared with topY to tell the scroll
   * direction.
   */
  private int                                  oldY;

  private int                                  topY;

  /**
   * Row treated as centred; onPageScrolled updates it, scrollToIndex sets it ahead of time, and
   * taps are compared against it.
   */
  private int                                  selectedIndex;

  private OnNavigationItemClick                itemClickListener;

  /**
   * Largest heading size allowed; it caps selected rows and is the upper end of the hint fade.
   */
  private float                                maxFontSize;

  private float                                defaultFontSize;

  /**
   * Lower bound for the width-fitted size computed in calculateMaxFontSize.
   */
  private float                                selectedMinFontSizeCap;

  private float                                selectedFontSize;

  /**
   * Empty view kept as the container's first child; its height centres the first row on screen.
   */
  private Space                                mTopSpacer;

  private OnTouchListener                      backgroundTouchEventDispatcher = new OnTouchListener()
                                                                              {

                                                                                @Override
                                                                                public boolean onTouch(View v, MotionEvent event)
                                                                                {

                                                                                  // Hands each row touch to the pager, so dragging on
                                                                                  // the list pages the background.
                                                                                  backgroundImagePager.dispatchTouchEvent(event);

                                                                                  // Returning false leaves the event unconsumed, so
                                                                                  // the row's click listener still receives it.
                                                                                  return false;
                                                                                }
                                                                              };

  private OnClickListener                      navigationClickListener        = new OnClickListener()
                                                                              {

                                                                                @Override
                                                                                public void onClick(View v)
                                                                                {

                                                                                  // Rows carry their NavItem as tag, which
                                                                                  // bindScrollerItems sets only when a click listener
                                                                                  // is registered.
                                                                                  NavItem root = (NavItem) v.getTag();
                                                                                  int currentIndex = mNavigationItemsList.indexOf(root);
                                                                                  // A tap on the centred row reports it; a tap on any
                                                                                  // other row, or on the centred row with no listener,
                                                                                  // goes to scrollToIndex, which ignores the current
                                                                                  // index.
                                                                                  if (currentIndex == selectedIndex && itemClickListener != null)
                                                                                  {
                                                                                    itemClickListener.onNavigationItemClick(root);
                                                                                  }
                                                                                  else
                                                                                  {
                                                                                    scrollToIndex(currentIndex);
                                                                                  }
                                                                                }
                                                                              };

  public ScrollerListWidget(Context context)
  {
    this(context, null);
  }

  public ScrollerListWidget(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public ScrollerListWidget(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context)
  {
    mContext = context;
    // Inflates the widget layout into this frame; its container receives the spacer and the rows.
    inflate(context, R.layout.scroller_list_widget, this);
    // Needs mContext set first, because it reads the window service from it.
    initializeConstant();

    mTopSpacer = new Space(context);
    scrollerListContainer = (ContentListLinearLayout) findViewById(R.id.scroller_list_container);
  }

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {

    // Absolute pager offset with each page one display height tall; e.g. position 2 with a 150 px
    // offset on a 1000 px screen gives 2150.
    topY = mDisplay.y * position + positionOffsetPixels;
    currentIndexDelta = (position) + positionOffset;

    // Moves the list up one row height per page, so with 100 px rows and a delta of 2.25 the
    // container sits at -225.
    currentListY = -(currentIndexDelta * mNavigationItemHeight);
    scrollerListContainer.setY(currentListY);
    // The direction comes from comparing with the previous offset, so oldY is updated only after
    // this call.
    invalidateNavigationItems(topY, oldY);
    updateItemsAlpha();
    oldY = topY;
  }

  private void invalidateNavigationItems(int top, int oldTop)
  {
    int currentIndex = (int) currentIndexDelta;
    float diff = currentIndexDelta - currentIndex;
    // Blends the sizes: with selected 40, default 20 and fraction 0.25 the current row gets 35 and
    // the next row 25, and the two always sum to selected plus default.
    float currentFontSize = selectedFontSize - (selectedFontSize - defaultFontSize) * diff;
    float nextFontSize = selectedFontSize + defaultFontSize - currentFontSize;

    // At an exact page the current row gets the full selected size and the next row goes back to
    // default.
    if (diff == 0)
    {
      currentFontSize = selectedFontSize;
      nextFontSize = defaultFontSize;
    }

    // Both directions resize the current row and the one after it, then reset every other row to
    // the default size with hints hidden; an unchanged offset resizes nothing.
    if (top > oldTop) // scrolling down
    {
      int current = currentIndex;
      previous = currentIndex + 1;
      animateNavigation((LinearLayout) getItemAt(current), currentFontSize, true);
      animateNavigation((LinearLayout) getItemAt(previous), nextFontSize, true);
      for (int index = 0; index < mNavigationItemsList.size(); index++)
      {
        if (index != current && index != previous)
        {
          animateNavigation((LinearLayout) getItemAt(index), defaultFontSize, false);
        }
      }
    }
    else if (top < oldTop) // scrolling up
    {
      int current = currentIndex;
      next = currentIndex + 1;
      animateNavigation((LinearLayout) getItemAt(current), currentFontSize, true);
      animateNavigation((LinearLayout) getItemAt(next), nextFontSize, true);
      for (int index = 0; index < mNavigationItemsList.size(); index++)
      {
        if (index != current && index != next)
        {
          animateNavigation((LinearLayout) getItemAt(index), defaultFontSize, false);
        }
      }
    }

    // Recorded whatever the direction, so taps compare against the row the pager is currently on.
    selectedIndex = currentIndex;
  }

  public void updateItemsAlpha()
  {
    int[] itemPosition = new int[2];
    float screenHeight = DeviceUtils.getScreenDimensions(getContext())[1];
    // A 20 dp band at the top and at the bottom counts as off screen.
    float statusBarHeight = DeviceUtils.dpToPx(getContext(), 20f);
    float screenTop = statusBarHeight;
    float screenBottom = screenHeight - statusBarHeight;
    float alpha;
    // Fade peak at the spacer height plus half the largest heading size, which is the centred
    // heading's line.
    int middle = (int) (mTopSpacer.getHeight() + maxFontSize / 2);

    // Starts at 1 to skip the spacer, which has no heading.
    for (int currIndex = 1; currIndex < scrollerListContainer.getChildCount(); currIndex++)
    {
      View item = scrollerListContainer.getChildAt(currIndex).findViewById(R.id.menuHeading);

      item.getLocationOnScreen(itemPosition);
      if (itemPosition[1] < screenTop)
      {
        alpha = 0;
      }
      else if (itemPosition[1] > screenBottom)
      {
        alpha = 0;
      }
      else
      {
        // Linear ramp: above the peak, alpha rises from 0 at screenTop to 1 at middle; below it,
        // alpha falls back to 0 at screenBottom. E.g. screenTop 60, middle 560 and a heading at
        // 310 give 0.5.
        if (middle >= itemPosition[1])
        {
          alpha = (itemPosition[1] - screenTop) / (middle - screenTop);
        }
        else
        {
          alpha = 1.0f - (itemPosition[1] - middle) / (screenBottom - middle);
        }
      }
      item.setAlpha(alpha);
    }
  }

  public View getItemAt(int index)
  {
    // The index is offset by one for the spacer; a missing child or a non-LinearLayout child
    // yields null, which animateNavigation and invalidateNavItem skip.
    View view = scrollerListContainer.getChildAt(index + 1);
    if (view instanceof LinearLayout)
    {
      return (LinearLayout) view;
    }
    return null;
  }

  /**
   * This method will check the max font size for the given navigation list
   * 
   * @param parentWidth
   * @param selectedFontSize
   * @param minSize
   * @return fontSize
   */
  public float calculateFontWidth(int parentWidth, float selectedFontSize, float minSize)
  {
    float fontSize;
    Typeface font = TypeFaceStore.getInstance().getCustomTypeFace(getContext(), "fonts/VWHead-Bold.otf");
    Paint p = new Paint();
    Rect bounds = new Rect();
    p.setTypeface(font);
    p.setAntiAlias(true);
    p.setTextSize(selectedFontSize);

    // The size only shrinks and carries over from one name to the next; e.g. starting at 40 with a
    // width of 300, a name 330 wide shrinks the size until it fits, and later names start from
    // that smaller size.
    for (NavItem navItem : mNavigationItemsList)
    {
      String strMenuName = navItem.getDisplayName();
      if (!Utils.isNullOrEmpty(strMenuName))
      {
        p.getTextBounds(strMenuName, 0, strMenuName.length(), bounds);
        // Each pass lowers the size by one pixel and measures again.
        while (bounds.width() > parentWidth)
        {
          fontSize = --selectedFontSize;
          p.setTextSize(fontSize);
          p.getTextBounds(strMenuName, 0, strMenuName.length(), bounds);
        }
      }
    }
    // Never returns less than minSize, even if a name still overflows at that size; an empty list
    // returns the starting size.
    return Math.max(selectedFontSize, minSize);
  }

  private void initializeConstant()
  {
    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    mDisplay = new Point();
    display.getSize(mDisplay);
    // Dimension values arrive already converted to pixels.
    mNavigationItemHeight = (int) getResources().getDimension(R.dimen.nav_default_height);

    defaultFontSize = getResources().getDimension(R.dimen.text_size_nav_default);
    selectedFontSize = getResources().getDimension(R.dimen.text_size_nav_selected);

    selectedMinFontSizeCap = getResources().getDimension(R.dimen.text_size_nav_min_cap);
    maxFontSize = getResources().getDimension(R.dimen.text_size_nav_selected);
    // Ends equal to the selected size; onLayout calls this again on each bounds change, which
    // restores both sizes from resources and so replaces any width-fitted value.
    maxFontSize = selectedFontSize;
  }

  public void updateNavItem(final NavItem navItem, final boolean isImageRefresh)
  {
    // Posted to the UI thread queue; rows are matched by NavItem.equals, so the new item replaces
    // the row holding an equal one.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        // Starts at 0, but the spacer has no tag, so the null check skips it.
        for (int index = 0; index < scrollerListContainer.getChildCount(); index++)
        {
          View view = scrollerListContainer.getChildAt(index);
          NavItem nav = view != null ? (NavItem) view.getTag() : null;
          if (nav != null && nav.equals(navItem))
          {
            view.setTag(navItem);
            // indexOf finds the slot because the old and new items are equal.
            mNavigationItemsList.set(mNavigationItemsList.indexOf(nav), navItem);
            invalidateNavItem(view, navItem.getDisplayName(), navItem.getHint(), navItem.isConfigurationInvalid());
            if (isImageRefresh)
            {
              // The same list index addresses the pager page, so the list and the pages must stay
              // in the same order.
              NavigationFragmentPagerAdapter adapter = (NavigationFragmentPagerAdapter) backgroundImagePager.getAdapter();
              adapter.setItem(mNavigationItemsList.indexOf(nav), navItem);
              adapter.notifyDataSetChanged();
            }
            // Only the first matching row is updated.
            break;
          }
        }
      }
    });
  }

  private boolean scrollerNeedsReload(List<NavItem> items)
  {
    // A different count, or any item not already in the list, forces a full rebind.
    if (mNavigationItemsList != null && mNavigationItemsList.size() == items.size())
    {
      for (NavItem navItem : items)
      {
        if (mNavigationItemsList.contains(navItem))
        {
          int index = mNavigationItemsList.indexOf(navItem);
          NavItem origNavItem = mNavigationItemsList.get(index);
          // True when the images differ; one null and one non-null image count as different, and
          // two null images count as unchanged.
          if ((origNavItem.getImage() != null || navItem.getImage() != null)
              && !((origNavItem.getImage() == null || origNavItem.getImage().equals(navItem.getImage()))
                  && (navItem.getImage() == null || navItem.getImage().equals(origNavItem.getImage()))))
          {
            return true;
          }
          // A changed display name is patched in place without a rebind, so this check can change
          // both the list and the row.
          if (!Utils.isNullOrEmpty(origNavItem.getDisplayName()) && !origNavItem.getDisplayName().equals(navItem.getDisplayName()))
          {
            // item exists but display name changed, so invalidate
            mNavigationItemsList.set(index, navItem);
            invalidateNavItem(index);
          }
        }
        else
        {
          return true;
        }
      }
      // If control reaches here, nothing new needs to be added
      return false;
    }
    return true;
  }

  public boolean bindScrollerItems(List<NavItem> items)
  {
    // Null or empty input leaves the list and the rows as they are and reports no rebuild.
    if (items == null || items.isEmpty())
    {
      return false;
    }

    // no need to reload navigation list if items are same
    if (!scrollerNeedsReload(items))
    {
      // Without a rebuild, the stored list still takes a copy of the new items so that later
      // lookups use the newest objects; row tags are not refreshed.
      mNavigationItemsList = new ArrayList<>(items);
      return false;
    }

    if (scrollerListContainer.getChildCount() == 0)
    {
      // The spacer goes in only once, as child 0.
      scrollerListContainer.addView(mTopSpacer, 0);
    }

    ViewGroup.LayoutParams lp = mTopSpacer.getLayoutParams();
    // Half of the space left after one row, so the first row sits in the vertical centre; e.g. a
    // 1000 px display and 100 px rows give 450.
    lp.height = (mDisplay.y - mNavigationItemHeight) / 2;
    lp.width = mDisplay.x;
    mTopSpacer.setLayoutParams(lp);

    // Clear any existing nav items which are no longer in the list
    List<View> viewsToRemove = new ArrayList<View>();
    // Views are collected first and removed afterwards, because removing inside the loop would
    // shift child indices; untagged children such as the spacer are kept.
    for (int index = 0; index < scrollerListContainer.getChildCount(); index++)
    {
      NavItem tag = (NavItem) scrollerListContainer.getChildAt(index).getTag();
      if (tag != null && !items.contains(tag))
      {
        viewsToRemove.add(scrollerListContainer.getChildAt(index));
        mNavigationItemsList.remove(tag);
      }
    }

    for (View removableView : viewsToRemove)
    {
      scrollerListContainer.removeView(removableView);
    }

    final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (int index = 0; index < items.size(); index++)
    {
      NavItem item = items.get(index);
      // Existing rows keep their view and only take the new object as tag at the matching child.
      if (mNavigationItemsList.contains(item))
      {
        int existingIndex = mNavigationItemsList.indexOf(item);
        mNavigationItemsList.set(existingIndex, item);
        scrollerListContainer.getChildAt(existingIndex + 1).setTag(item);
      }
      else
      {
        // New items are inserted at their input position; a null item takes a list slot but gets
        // no row.
        mNavigationItemsList.add(index, item);
        if (item != null)
        {
          final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.navigation_menu_default, null);
          v.setOnTouchListener(backgroundTouchEventDispatcher);
          // Index 0 makes the first row start at the large selected size.
          addNavigationItems(item, v, index == 0, index);
          // Rows are tagged and clickable only when a listener is already registered; removal here
          // and updateNavItem both ignore untagged rows.
          if (itemClickListener != null)
          {
            v.setTag(item);
            v.setOnClickListener(navigationClickListener);
          }
          // The +1 keeps the spacer ahead of every row.
          scrollerListContainer.addView(v, index + 1);
        }
      }
    }

    // Posted so the rows are attached before the pre-draw listener is placed; findViewById returns
    // the first heading in the container.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        TypefaceTextView maxHeadingFontView = (TypefaceTextView) scrollerListContainer.findViewById(R.id.menuHeading);
        calculateMaxFontSize(maxHeadingFontView);
      }
    });

    // The pager receives the same list object, so the page order follows the row order.
    NavigationFragmentPagerAdapter adapter = (NavigationFragmentPagerAdapter) backgroundImagePager.getAdapter();
    adapter.setNavItems(mNavigationItemsList);
    adapter.notifyDataSetChanged();

    return true;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Re-reads the display size and dimensions whenever this view's bounds change, for example
    // after rotation.
    if (changed)
    {
      initializeConstant();
    }
  }

  public void setBackgroundImagePager(VerticalViewPager backgroundView)
  {
    backgroundImagePager = backgroundView;
  }

  public void invalidateNavItem(int index)
  {
    View view = getItemAt(index);

    // A null item in the list has no row, so nothing is redrawn.
    NavItem item = mNavigationItemsList.get(index);
    if (item == null)
    {
      return;
    }
    invalidateNavItem(view, item.getDisplayName(), item.getHint(), item.isConfigurationInvalid());
  }

  public void invalidateNavItem(View view, String title, String hint, boolean configurationInvalid)
  {
    if (view == null)
    {
      return;
    }

    ((TypefaceTextView) view.findViewById(R.id.menuHeading)).setText(title);
    TypefaceTextView hintView = (TypefaceTextView) view.findViewById(R.id.menuHint);
    // An invalid configuration shows a warning icon left of the hint with 8 dp spacing; otherwise
    // the icon is cleared, since the same row view is updated repeatedly.
    if (configurationInvalid)
    {
      hintView.setCompoundDrawablePadding(DeviceUtils.dpToPx(getContext(), 8));
      hintView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_navigation, 0, 0, 0);
    }
    else
    {
      hintView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    hintView.setText(hint);
  }

  public void setNavigationItemClickListener(OnNavigationItemClick listener)
  {
    itemClickListener = listener;
  }

  public void scrollToIndex(int index)
  {
    // The already selected index is ignored, so a repeated tap does not restart the scroll.
    if (selectedIndex == index)
    {
      return;
    }

    float density = getContext().getResources().getDisplayMetrics().density;
    // E.g. density 2 gives 600.
    int velocity = (int) (DEFAULT_VELOCITY * density);
    backgroundImagePager.scrollToItemWithPrepouplate(index, true, velocity, true);

    // Set right away, before the pager's scroll callbacks arrive, so taps during the scroll
    // compare against the target.
    selectedIndex = index;
  }

  public void animateNavigation(final LinearLayout navigationItemLayout, final float size, final boolean isSelected)
  {
    if (navigationItemLayout == null)
    {
      return;
    }
    final TypefaceTextView menuHeaderText = (TypefaceTextView) navigationItemLayout.findViewById(R.id.menuHeading);
    final TypefaceTextView menuHintText = (TypefaceTextView) navigationItemLayout.findViewById(R.id.menuHint);
    final TypefaceTextView carTypeText = (TypefaceTextView) navigationItemLayout.findViewById(R.id.carTypeLabel);

    // Posted to run after the current layout work; the views are looked up beforehand.
    post(new Runnable()
    {

      @Override
      public void run()
      {
        menuHintText.setVisibility(View.VISIBLE);
        carTypeText.setVisibility(View.VISIBLE);

        if (isSelected)
        {

          // Selected rows are capped at maxFontSize, which can be below the blended size once
          // calculateMaxFontSize has lowered it.
          menuHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(size, maxFontSize));

          // Hint and car type fade with how far the heading has grown: default 20, max 40 and size
          // 35 give 0.75, while size 25 gives 0.25, which is under 0.3 and hides them.
          float alpha = (size - defaultFontSize) / (maxFontSize - defaultFontSize);
          // hide hint and car type until the item is mostly enlarged
          alpha = alpha < .3 ? 0 : alpha;
          menuHintText.setAlpha(alpha);
          carTypeText.setAlpha(alpha);
        }
        else
        {
          // Rows that are not selected take the given size without a cap and hide hint and car
          // type.
          menuHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
          menuHintText.setAlpha(0);
          carTypeText.setAlpha(0);
        }
      }
    });
  }

  private boolean isUpdated(List<NavItem> existingNavItems, List<NavItem> navitems)
  {
    // Returns true when the lists differ; a null new list, differing MD5 digests of the items'
    // concatenated toString text, or a digest error all count as changed.
    if (navitems == null)
    {
      return true;
    }

    boolean updated = false;
    StringBuilder existData = new StringBuilder();
    for (NavItem item : existingNavItems)
    {
      existData.append(item.toString());
    }
    StringBuilder currentData = new StringBuilder();
    for (NavItem item : navitems)
    {
      currentData.append(item.toString());
    }

    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance("MD5");
      // digest() resets the MessageDigest, so the same instance hashes the second string on its
      // own.
      byte[] thedigest = md.digest(existData.toString().getBytes("UTF-8"));
      byte[] thedigest2 = md.digest(currentData.toString().getBytes("UTF-8"));
      updated = Arrays.equals(thedigest2, thedigest);
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      return true;
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
      return true;
    }

    return !updated;

  }

  public void addNavigationItems(final NavItem navItem, final LinearLayout navigationItemLayout, final boolean isSelected, int index)
  {
    final TypefaceTextView menuHeaderText = (TypefaceTextView) navigationItemLayout.findViewById(R.id.menuHeading);
    final TypefaceTextView menuHintText = (TypefaceTextView) navigationItemLayout.findViewById(R.id.menuHint);
    final TypefaceTextView carTypeText = (TypefaceTextView) navigationItemLayout.findViewById(R.id.carTypeLabel);

    menuHeaderText.setText(navItem.getDisplayName());
    menuHintText.setText(navItem.getHint());
    carTypeText.setText(navItem.getCarType());

    // The warning icon beside the hint follows the same rule as invalidateNavItem.
    if (navItem.isConfigurationInvalid())
    {
      menuHintText.setCompoundDrawablePadding(DeviceUtils.dpToPx(getContext(), 8));
      menuHintText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_navigation, 0, 0, 0);
    }
    else
    {
      menuHintText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    // Sizing is posted; the first row starts at the largest size with its hint shown, and the
    // others at the default size with the hint transparent. Car type alpha is not set here.
    post(new Runnable()
    {

      @Override
      public void run()
      {
        if (isSelected)
        {
          menuHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
          menuHeaderText.setTypeface("fonts/VWHead-Bold.otf");
          menuHeaderText.setVisibility(View.VISIBLE);
          menuHintText.setVisibility(View.VISIBLE);
          menuHintText.setAlpha(1.f);
        }
        else
        {
          menuHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
          menuHeaderText.setTypeface("fonts/VWHead-Bold.otf");
          menuHeaderText.setVisibility(View.VISIBLE);
          menuHintText.setVisibility(View.VISIBLE);
          menuHintText.setAlpha(0);
        }
      }
    });
  }

  private void calculateMaxFontSize(final TypefaceTextView maxHeadingFontView)
  {

    // Waits for the next draw pass, when the heading has a measured width.
    final ViewTreeObserver viewTreeObserver = maxHeadingFontView.getViewTreeObserver();
    viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
    {

      @Override
      public boolean onPreDraw()
      {
        // Width available to the text, with padding excluded.
        int width = maxHeadingFontView.getWidth() - maxHeadingFontView.getPaddingRight() - maxHeadingFontView.getPaddingLeft();
        maxFontSize = calculateFontWidth(width, selectedFontSize, selectedMinFontSizeCap);

        // Both sizes take the fitted value, so later blends in onPageScrolled use it as the
        // selected size.
        selectedFontSize = maxFontSize;
        maxHeadingFontView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxFontSize);
        // measure only once
        viewTreeObserver.removeOnPreDrawListener(this);
        // Returning false cancels this draw pass so the next one uses the new size; the listener
        // removes itself, so the measurement runs once per bind.
        return false;
      }
    });
  }

  /**
   * Receives the NavItem of the centred row when that row is tapped.
   */
  public static interface OnNavigationItemClick
  {
    public void onNavigationItemClick(NavItem item);
  }
}
