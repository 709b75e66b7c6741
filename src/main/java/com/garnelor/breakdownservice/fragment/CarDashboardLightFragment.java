/*
 * Runs a full-screen, landscape dashboard screen whose warning lights, speed and mileage texts
 * open an explanation dialog when tapped. On view creation it gathers the views, wires shared
 * click and touch handlers, parks both gauge needles, then starts a timed sequence: needle sweep
 * and label fade, lights shown as "ro", then "dim", then "ro" again, and finally either the help
 * hint or the selectable icons. Each step is posted on a Handler and checks isFragmentActive
 * before touching views; onDetach cancels pending posts and restores the action bar, window flags
 * and container padding. A shared preference records whether any light was opened and decides
 * which end state the sequence reaches.
 */
package com.garnelor.breakdownservice.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.ResourceCenterActivity;
import com.garnelor.breakdownservice.model.ResourceCenter.CarDashboardLightModel;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.view.TouchDelegateComposite;

import java.util.ArrayList;
import java.util.List;

/**
 * The car dashboard light fragment
 */
public class CarDashboardLightFragment extends BaseURIFragment {

  /**
   * Counts finished dim passes; scheduleNormalState reads it to pick its delay and to choose
   * between another dim pass and the reveal, so the lights dim only once.
   */
  private int dimCount;
  private ImageView gearIcon;
  /**
   * Each handler field is replaced by a new Handler on every schedule call; onDetach clears
   * pending posts on the instance held at that moment.
   */
  private Handler colorHandler;
  private ImageView helpIcon;
  /**
   * Set by showHelp and cleared by the icon click listener, which then hides the hint through
   * scheduleReveal.
   */
  private boolean helpMode;
  private Handler dimHandler;
  private TextView helpText;
  private ImageView petrolIndexIcon;
  private ImageView petrolPointer;
  private Handler pointerHandler;
  /**
   * Milliseconds scheduleReveal waits; a click in help mode sets it to 0 so the hint goes away on
   * the next loop turn.
   */
  private int pointerDelay = 1250;
  private Handler normalHandler;
  private View separatorView;
  private ImageView speedHelpIcon;
  private TextView speedText;
  private TextView kmhText;
  private View speedPanel;
  private TextView mileageText;
  private TextView mileageKmText;
  private TextView tripText;
  private TextView scale50Text;
  private TextView scale140Text;
  private TextView scale90Text;
  private TextView celsiusText;
  private TextView hotText;
  private TextView fuelFullText;
  private TextView fuelEmptyText;
  private TextView temperatureText;
  private ImageView temperatureIcon;
  private ImageView temperaturePointer;
  private ImageView mileageHelpIcon;
  /**
   * The fifteen light images; each tag is a format string that applyIconState fills with a state
   * name.
   */
  private List<View> warningIcons;
  /**
   * Loaded from and saved to the "viewedResourceCenterDashboardLightIcon" preference; when true
   * the reveal shows the normal icons instead of the help hint.
   */
  private boolean iconViewed;
  /**
   * Blocks a second dialog while one is open; cleared only by the dialog's dismiss listener.
   */
  private boolean dialogShowing;

  /**
   * Colors the whole mileage group (mileage, km and trip texts) red while any of them is pressed
   * and back to white on release or cancel. performClick on ACTION_DOWN fires the click listener
   * at press time; returning false leaves the event to the view's own touch handling.
   */
  private View.OnTouchListener createMileageTouchListener() {
    return new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            mileageText.setTextColor(getResources().getColor(R.color.resource_center_red));
            mileageKmText.setTextColor(getResources().getColor(R.color.resource_center_red));
            tripText.setTextColor(getResources().getColor(R.color.resource_center_red));
            v.performClick();
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            mileageText.setTextColor(getResources().getColor(R.color.theme_color_white));
            mileageKmText.setTextColor(getResources().getColor(R.color.theme_color_white));
            tripText.setTextColor(getResources().getColor(R.color.theme_color_white));
            break;
          default:
            break;
        }
        return false;
      }
    };
  }

  /**
   * The same press highlight for the speed and km/h pair; either view recolors both.
   */
  private View.OnTouchListener createSpeedTouchListener() {
    return new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            kmhText.setTextColor(getResources().getColor(R.color.resource_center_red));
            speedText.setTextColor(getResources().getColor(R.color.resource_center_red));
            v.performClick();
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            kmhText.setTextColor(getResources().getColor(R.color.theme_color_white));
            speedText.setTextColor(getResources().getColor(R.color.theme_color_white));
            break;
          default:
            break;
        }
        return false;
      }
    };
  }

  /**
   * Linear rotation pivoting at 82% of the view's width and 90% of its height, used for the
   * temperature needle. fillAfter keeps the final angle, so a zero duration with equal from and to
   * angles simply places the needle.
   */
  private RotateAnimation buildSwingLeft(long duration, int fromDegree, int toDegree) {
    RotateAnimation rotationAnimation =
        new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.82f,
            Animation.RELATIVE_TO_SELF, 0.9f);
    rotationAnimation.setInterpolator(new LinearInterpolator());
    rotationAnimation.setDuration(duration);
    rotationAnimation.setFillAfter(true);
    return rotationAnimation;
  }

  /**
   * Like buildSwingLeft but pivoting at 16% of the width, used for the fuel needle.
   */
  private RotateAnimation buildSwingRight(long duration, int fromDegree, int toDegree) {
    RotateAnimation rotationAnimation =
        new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.16f,
            Animation.RELATIVE_TO_SELF, 0.9f);
    rotationAnimation.setInterpolator(new LinearInterpolator());
    rotationAnimation.setDuration(duration);
    rotationAnimation.setFillAfter(true);
    return rotationAnimation;
  }

  /**
   * Shared click handler: the view's content description is looked up by name in
   * CarDashboardLightModel and the match's ordinal is passed to the dialog. A missing description
   * or an unknown name does nothing.
   */
  private View.OnClickListener createIconClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dialogShowing) {
          return;
        }
        CharSequence contentDescription = v.getContentDescription();
        if (contentDescription == null) {
          return;
        }
        CarDashboardLightModel dashboardLight =
            CarDashboardLightModel.fromName(contentDescription.toString());
        if (dashboardLight == null) {
          return;
        }
        CarDashboardLightDialogFragment dialogFragment =
            CarDashboardLightDialogFragment.newInstance(dashboardLight.ordinal());
        dialogFragment
            .setOnDismissListener(new CarDashboardLightDialogFragment.OnDismissListener() {
              @Override
              public void onDismiss() {
                dialogShowing = false;
              }
            });
        // dialogShowing is raised after the dialog is requested and lowered only by the dismiss
        // listener above.
        showDialogOnce(dialogFragment, "CarDashboardLightDialog");
        dialogShowing = true;
        // The first opened light is stored so later visits skip the help hint.
        if (!iconViewed) {
          iconViewed = true;
          PreferenceManager.getDefaultSharedPreferences(activity).edit()
              .putBoolean("viewedResourceCenterDashboardLightIcon", iconViewed).apply();
        }
        // With pointerDelay at 0 and iconViewed now true, the posted reveal calls hideHelp right
        // away, switching the lights to their "selector" images.
        if (helpMode) {
          pointerDelay = 0;
          scheduleReveal();
          helpMode = false;
        }
      }
    };
  }

  public static CarDashboardLightFragment newInstance() {
    return new CarDashboardLightFragment();
  }

  /**
   * After 200 ms the lights switch to "dim" and scheduleNormalState is queued again. dimCount is
   * raised after that call, so the queued pass computes its delay with dimCount 0 (200 ms) but
   * runs with dimCount 1 and moves on to scheduleReveal.
   */
  private void scheduleDim() {
    dimHandler = new Handler();
    dimHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!CarDashboardLightFragment.this.isFragmentActive()) {
          return;
        }
        applyIconState("dim");
        scheduleNormalState();
        dimCount++;
      }
    }, 200);
  }

  /**
   * Shows the hint and the lights' "help" images; reached from the reveal when no light was opened
   * yet, or from the help icon.
   */
  private void showHelp() {
    helpMode = true;
    applyIconState("help");
    helpText.setVisibility(View.VISIBLE);
    speedHelpIcon.setVisibility(View.VISIBLE);
    mileageHelpIcon.setVisibility(View.VISIBLE);
  }

  /**
   * For each ImageView with a tag, the tag is used as a String.format pattern with the state name
   * as argument and the result goes to ImageUtils.setIconImage; for example a tag "x_%s" with
   * state "dim" gives "x_dim". Non-ImageViews and untagged views are skipped.
   */
  private void applyIconState(final String iconState) {
    for (View warningIcon : warningIcons) {
      if (!(warningIcon instanceof ImageView)) {
        continue;
      }
      Object tag = warningIcon.getTag();
      if (tag == null) {
        continue;
      }
      ImageUtils.setIconImage((ImageView) warningIcon, String.format(tag.toString(), iconState));
    }
  }

  /**
   * Last step of the sequence, after pointerDelay (1250 ms unless a click set it to 0): shows the
   * help icon, then the normal "selector" lights or the help hint depending on iconViewed.
   */
  private void scheduleReveal() {
    pointerHandler = new Handler();
    pointerHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!CarDashboardLightFragment.this.isFragmentActive()) {
          return;
        }
        helpIcon.setVisibility(View.VISIBLE);
        if (iconViewed) {
          hideHelp();
        } else {
          showHelp();
        }
      }
    }, pointerDelay);
  }

  private void hideHelp() {
    applyIconState("selector");
    helpText.setVisibility(View.INVISIBLE);
    speedHelpIcon.setVisibility(View.INVISIBLE);
    mileageHelpIcon.setVisibility(View.INVISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_car_dashboard_light, container, false);
  }

  /**
   * Hides the action bar and goes full screen; onDetach undoes each change.
   */
  @Override
  protected void setupActionBar() {
    actionBar.hide();
    Window window = activity.getWindow();
    if (window != null) {
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    ((ResourceCenterActivity) activity).resetContainerPadding();
  }

  /**
   * Zero-length fill-after rotations put the needles at -62 and 62 degrees at once, the same
   * angles the sweep starts from.
   */
  private void startInitialNeedleAnimation() {
    temperaturePointer.startAnimation(buildSwingLeft(0, -62, -62));
    temperaturePointer.refreshDrawableState();
    petrolPointer.startAnimation(buildSwingRight(0, 62, 62));
    petrolPointer.refreshDrawableState();
  }

  /**
   * After 100 ms starts the needle sweep, switches gauges, gear icon, speed panel border and
   * separator to their normal look, and fades the thirteen labels from dim white to white over
   * 1500 ms.
   */
  private void scheduleColorAnimation() {
    colorHandler = new Handler();
    colorHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!CarDashboardLightFragment.this.isFragmentActive()) {
          return;
        }
        startSweepAnimation();
        ImageUtils.setImageResource(temperatureIcon, R.drawable.ic_normal_indicator);
        ImageUtils.setImageResource(temperaturePointer, R.drawable.ic_normal_pointer);
        ImageUtils.setImageResource(petrolIndexIcon, R.drawable.ic_normal_indicator_2);
        ImageUtils.setImageResource(petrolPointer, R.drawable.ic_normal_pointer_2);
        ImageUtils.setImageResource(gearIcon, R.drawable.ic_normal_parking);
        speedPanel.setBackgroundResource(R.drawable.frame_border_white_dark);
        separatorView.setBackgroundColor(getResources().getColor(R.color.divider_color_white_grey));

        int colorFrom = getResources().getColor(R.color.dim_white);
        int colorTo = getResources().getColor(R.color.theme_color_white);
        // ArgbEvaluator blends each color channel separately, so the fade passes through real
        // in-between colors rather than interpolated raw ints.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

          @Override
          public void onAnimationUpdate(ValueAnimator animator) {
            int color = (Integer) animator.getAnimatedValue();
            speedText.setTextColor(color);
            kmhText.setTextColor(color);
            temperatureText.setTextColor(color);
            mileageText.setTextColor(color);
            mileageKmText.setTextColor(color);
            tripText.setTextColor(color);
            scale50Text.setTextColor(color);
            scale140Text.setTextColor(color);
            scale90Text.setTextColor(color);
            celsiusText.setTextColor(color);
            hotText.setTextColor(color);
            fuelFullText.setTextColor(color);
            fuelEmptyText.setTextColor(color);
          }

        });
        valueAnimator.start();
      }
    }, 100);
  }

  /**
   * Shows the lights as "ro" and the gauges in normal look, then the first pass (dimCount 0) goes
   * to scheduleDim and later ones to scheduleReveal. With default values: 100 ms wait, 1500 ms
   * sweep, 200 ms to "ro", 200 ms to "dim", 200 ms to "ro", then 1250 ms to the reveal.
   */
  private void scheduleNormalState() {
    normalHandler = new Handler();
    long delay = dimCount < 1 ? 200 : pointerDelay;
    normalHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!CarDashboardLightFragment.this.isFragmentActive()) {
          return;
        }
        applyIconState("ro");
        ImageUtils.setImageResource(temperatureIcon, R.drawable.ic_normal_indicator);
        ImageUtils.setImageResource(temperaturePointer, R.drawable.ic_normal_pointer);
        ImageUtils.setImageResource(petrolIndexIcon, R.drawable.ic_normal_indicator_2);
        ImageUtils.setImageResource(petrolPointer, R.drawable.ic_normal_pointer_2);
        ImageUtils.setImageResource(gearIcon, R.drawable.ic_normal_parking);
        speedPanel.setBackgroundResource(R.drawable.frame_border_white_dark);
        separatorView
            .setBackgroundColor(getResources().getColor(R.color.divider_color_white_grey));
        if (dimCount == 0) {
          scheduleDim();
        } else {
          scheduleReveal();
        }
      }
    }, delay);
  }

  /**
   * Swings the temperature needle from -62 to 2 degrees over 1500 ms and the fuel needle from 62
   * to 0 over 750 ms; the end of the longer temperature swing starts the next step.
   */
  private void startSweepAnimation() {
    Animation rotationAnimation = buildSwingLeft(1500, -62, 2);
    temperaturePointer.startAnimation(rotationAnimation);
    temperaturePointer.refreshDrawableState();
    rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationEnd(Animation animation) {
        scheduleNormalState();
      }
    });
    petrolPointer.startAnimation(buildSwingRight(750, 62, 0));
    petrolPointer.refreshDrawableState();
  }

  /**
   * Gives each view the same click listener and enlarges its touch area inside parent by the given
   * padding.
   */
  private void bindClicksAndTouchArea(List<View> children, final View parent,
      float touchablePadding, final View.OnClickListener listener) {
    for (final View child : children) {
      child.setOnClickListener(listener);
      TouchDelegateComposite.expandTouchArea(child, parent, touchablePadding);
    }
  }

  /**
   * Restores the action bar, clears full screen and sets the container's top padding to the
   * theme's actionBarSize in pixels, then cancels pending posts so no step runs after detach.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    actionBar.show();
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    TypedValue toolbarSize = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.actionBarSize, toolbarSize, true);
    activity.findViewById(R.id.container).setPadding(0, TypedValue.complexToDimensionPixelSize(toolbarSize.data, activity.getResources().getDisplayMetrics()), 0, 0);
    if (normalHandler != null) {
      normalHandler.removeCallbacksAndMessages(null);
    }
    if (pointerHandler != null) {
      pointerHandler.removeCallbacksAndMessages(null);
    }
    if (dimHandler != null) {
      dimHandler.removeCallbacksAndMessages(null);
    }
    if (colorHandler != null) {
      colorHandler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Background and landscape orientation are set before super.onViewCreated; then views are looked
   * up, listeners and touch areas wired, and the sequence started.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    setShowBackground(false);
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    super.onViewCreated(view, savedInstanceState);

    // clickableIcons holds only the speed and mileage texts; warningIcons holds the lights and is
    // reused by applyIconState for every state change.
    List<View> clickableIcons = new ArrayList<View>();
    View.OnClickListener iconClickListener = createIconClickListener();

    warningIcons = new ArrayList<View>();
    ImageView imageViewABSLight = (ImageView) view.findViewById(R.id.imageViewABSLight);
    warningIcons.add(imageViewABSLight);
    ImageView imageViewBrakeSystem = (ImageView) view.findViewById(R.id.imageViewBrakeSystem);
    warningIcons.add(imageViewBrakeSystem);
    ImageView imageViewDoorOpenWarning = (ImageView) view.findViewById(R.id.imageViewDoorOpenWarning);
    warningIcons.add(imageViewDoorOpenWarning);
    ImageView imageViewSeatBeltWarning = (ImageView) view.findViewById(R.id.imageViewSeatBeltWarning);
    warningIcons.add(imageViewSeatBeltWarning);
    ImageView imageViewHighBeamIndicatorLight = (ImageView) view.findViewById(R.id.imageViewHighBeamIndicatorLight);
    warningIcons.add(imageViewHighBeamIndicatorLight);
    temperatureIcon = (ImageView) view.findViewById(R.id.imageViewTemperature);
    temperaturePointer = (ImageView) view.findViewById(R.id.imageViewTemperaturePointer);
    petrolIndexIcon = (ImageView) view.findViewById(R.id.imageViewPetrolIndex);
    petrolPointer = (ImageView) view.findViewById(R.id.imageViewPetrolPointer);
    gearIcon = (ImageView) view.findViewById(R.id.imageViewGear);

    // Each text gets its own listener instance, but each listener recolors its whole group.
    speedText = (TextView) view.findViewById(R.id.textViewSpeed);
    clickableIcons.add(speedText);
    speedText.setOnTouchListener(createSpeedTouchListener());
    kmhText = (TextView) view.findViewById(R.id.textViewKMH);
    clickableIcons.add(kmhText);
    kmhText.setOnTouchListener(createSpeedTouchListener());
    mileageText = (TextView) view.findViewById(R.id.textViewMileage);
    clickableIcons.add(mileageText);
    mileageText.setOnTouchListener(createMileageTouchListener());
    mileageKmText = (TextView) view.findViewById(R.id.textViewMileageKM);
    clickableIcons.add(mileageKmText);
    mileageKmText.setOnTouchListener(createMileageTouchListener());
    tripText = (TextView) view.findViewById(R.id.textViewTrip);
    clickableIcons.add(tripText);
    tripText.setOnTouchListener(createMileageTouchListener());

    speedPanel = view.findViewById(R.id.layoutSpeedPanel);
    temperatureText = (TextView) view.findViewById(R.id.textViewTemperature);
    separatorView = view.findViewById(R.id.viewSeparator);
    scale50Text = (TextView) view.findViewById(R.id.textView50);
    scale140Text = (TextView) view.findViewById(R.id.textView140);
    scale90Text = (TextView) view.findViewById(R.id.textView90);
    celsiusText = (TextView) view.findViewById(R.id.textViewC);
    hotText = (TextView) view.findViewById(R.id.textViewH);
    fuelFullText = (TextView) view.findViewById(R.id.textViewF);
    fuelEmptyText = (TextView) view.findViewById(R.id.textViewE);

    ImageView imageViewCoolantTempWarning = (ImageView) view.findViewById(R.id.imageViewCoolantTempWarning);
    warningIcons.add(imageViewCoolantTempWarning);
    ImageView imageViewLowFuelWarning = (ImageView) view.findViewById(R.id.imageViewLowFuelWarning);
    warningIcons.add(imageViewLowFuelWarning);
    ImageView imageViewAirbagFault = (ImageView) view.findViewById(R.id.imageViewAirbagFault);
    warningIcons.add(imageViewAirbagFault);
    ImageView imageViewCheckEngineLight = (ImageView) view.findViewById(R.id.imageViewCheckEngineLight);
    warningIcons.add(imageViewCheckEngineLight);
    ImageView imageViewBatteryChargingAlert = (ImageView) view.findViewById(R.id.imageViewBatteryChargingAlert);
    warningIcons.add(imageViewBatteryChargingAlert);
    ImageView imageViewOilPressure = (ImageView) view.findViewById(R.id.imageViewOilPressure);
    warningIcons.add(imageViewOilPressure);
    ImageView imageViewTyrePressureMonitoringSystem = (ImageView) view.findViewById(R.id.imageViewTyrePressureMonitoringSystem);
    warningIcons.add(imageViewTyrePressureMonitoringSystem);
    ImageView imageViewTractionControl = (ImageView) view.findViewById(R.id.imageViewTractionControl);
    warningIcons.add(imageViewTractionControl);
    ImageView imageViewWasherFluidReminder = (ImageView) view.findViewById(R.id.imageViewWasherFluidReminder);
    warningIcons.add(imageViewWasherFluidReminder);
    ImageView imageViewServiceVehicleSoon = (ImageView) view.findViewById(R.id.imageViewServiceVehicleSoon);
    warningIcons.add(imageViewServiceVehicleSoon);

    View textViewClose = view.findViewById(R.id.textViewClose);
    textViewClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popBackStackIfNeeded();
      }
    });

    helpIcon = (ImageView) view.findViewById(R.id.imageViewHelp);
    helpIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showHelp();
      }
    });

    helpText = (TextView) view.findViewById(R.id.textViewHelp);
    speedHelpIcon = (ImageView) view.findViewById(R.id.imageViewSpeedHelp);
    mileageHelpIcon = (ImageView) view.findViewById(R.id.imageViewMileageHelp);

    // One padding for every enlarged touch area, including the close and help controls, which keep
    // their own click listeners.
    float touchablePadding =
        getResources().getDimension(R.dimen.dp_expand_icon_touch_area_padding_3);
    bindClicksAndTouchArea(clickableIcons, view, touchablePadding, iconClickListener);
    bindClicksAndTouchArea(warningIcons, view, touchablePadding, iconClickListener);
    TouchDelegateComposite.expandTouchArea(textViewClose, view, touchablePadding);
    TouchDelegateComposite.expandTouchArea(helpIcon, view, touchablePadding);

    startInitialNeedleAnimation();
    scheduleColorAnimation();

    // Read after the sequence is posted; the reveal that uses it runs only after the timed steps
    // above, on the same thread, so the value is in place by then.
    iconViewed = PreferenceManager.getDefaultSharedPreferences(activity)
        .getBoolean("viewedResourceCenterDashboardLightIcon", false);
  }

}
