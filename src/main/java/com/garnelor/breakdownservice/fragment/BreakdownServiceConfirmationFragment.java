/*
 * Runs the last screen before a breakdown job is sent: it shows the chosen service and its price,
 * lets the user pick a date and a half-hour time slot within operating hours, apply either a promo
 * code or a referral voucher, and submit once the terms are ticked. Views are bound in
 * onViewCreated, and onResume calls refreshServiceSummary, which asks the host activity for the
 * service price. The public refreshCostDisplay then recomputes the shown cost from the promo code,
 * discount and charges that the activity holds. The field scheduledCalendar is the one shared
 * schedule, where null means no custom time; the time spinner, the date picker, the confirm check
 * and the stored result all read it. The promo input comes from a ViewStub that is inflated on
 * first use, and while setSubmitting(true) is in force the confirm button and back navigation stay
 * locked.
 */
package com.garnelor.breakdownservice.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.MyApplication;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.AvailableReferralReward;
import com.garnelor.breakdownservice.model.BranchOperatingHours;
import com.garnelor.breakdownservice.model.JobRequestInput;
import com.garnelor.breakdownservice.model.OperatingHours;
import com.garnelor.breakdownservice.model.PromoCodeResponse;
import com.garnelor.breakdownservice.util.AndroidUtilities;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.CompoundTitleAndDescView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BreakdownServiceConfirmationFragment extends BaseFragment
    implements DatePickerDialog.OnDateSetListener {

  /**
   * Formats times as labels such as "9:30 AM" for the spinner and the time text; the spinner
   * handler parses those labels back with the same pattern. The fixed English locale keeps the
   * AM/PM text the same in both directions.
   */
  private final static SimpleDateFormat TIME_FORMAT =
      new SimpleDateFormat("h:mm a", Locale.ENGLISH);
  /**
   * Formats the chosen day, for example "05 Mar 2024", for the date text.
   */
  private final static SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

  private ScrollView scrollView;
  private CompoundTitleAndDescView requestServiceView;
  private TextView scheduleTitleText;
  private ViewSwitcher scheduleSwitcher;
  private TextView nowText;
  private ViewGroup operatingHoursWarningLayout;
  private TextView scheduleTimeWarningText;
  private TextView scheduleDateText;
  private Spinner scheduleTimeSpinner;
  private ArrayAdapter<String> timeAdapter;
  private TextView scheduleTimeText;
  private ViewGroup voucherLayout;
  private TextView voucherAmountText;
  private CheckBox voucherCheckBox;
  private TextView costsText;
  private TextView estimatedCostText;
  private TextView promoCodeText;
  private TextView removePromoCodeText;
  private TextView promoCodeHeaderText;
  private TextView promoCodeCostText;
  private TextView finalEstimatedCostText;
  private TextView paymentRemarkText;
  private CheckBox agreeCheckBox;
  private Button confirmButton;
  private ViewSwitcher costSwitcher;
  private View promoCodeLayout;
  private View promoCodeInputView;
  private EditText promoCodeInput;
  private Button checkPromoButton;
  private TextView invalidCodeText;

  /**
   * The user's custom schedule. It is null while the "now" view of scheduleSwitcher is shown, and
   * null is what saveScheduleAndContinue stores in that case. Most schedule helpers dereference
   * it, so they must only run after it is set.
   */
  private Calendar scheduledCalendar = null;
  /**
   * Set only after a successful reward response, so a failed request is tried again on the next
   * refreshCostDisplay without a promo code or discount.
   */
  private boolean referralRewardLoaded = false;
  /**
   * True while a job request is in flight. It keeps the confirm button disabled and makes
   * popBackStack swallow back presses.
   */
  private boolean submitting = false;

  public static BreakdownServiceConfirmationFragment newInstance() {
    return new BreakdownServiceConfirmationFragment();
  }

  @Override
  protected boolean shouldShowToolbar() {
    return false;
  }

  /**
   * Makes sure the schedule is set and not in the past before a date or time is picked. When the
   * old value is missing or already passed, it becomes the current moment. For example, a stale
   * schedule of yesterday at 14:30 becomes today at 14:30 with seconds zeroed. A null schedule
   * instead keeps the current time of day.
   */
  private void resetScheduleToNow() {
    Date now = Calendar.getInstance().getTime();
    if (scheduledCalendar == null || now.after(scheduledCalendar.getTime())) {
      Calendar previousCal = scheduledCalendar;

      scheduledCalendar = Calendar.getInstance();

      // Keep the previously chosen time of day
      if (previousCal != null) {
        setScheduledTime(previousCal.get(Calendar.HOUR_OF_DAY), previousCal.get(Calendar.MINUTE), 0);
      }
    }
  }

  /**
   * Shows the time part of date as a label and copies its hour and minute, with seconds zeroed,
   * into scheduledCalendar, which must be non-null here. It returns the label so that onDateSet
   * can find the matching spinner entry, and it returns null and changes nothing when date is
   * null.
   */
  private String showScheduledTime(Date date) {
    if (date != null) {
      String result = TIME_FORMAT.format(date);
      scheduleTimeText.setText(result);
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      setScheduledTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
      return result;
    }
    return null;
  }

  @Override public void onResume() {
    super.onResume();
    // Rebuilds the summary each time the screen comes back, for example after the detail or terms
    // fragment is popped.
    refreshServiceSummary();
  }

  @Override public void onStop() {
    super.onStop();
    // Undoes the ADJUST_RESIZE mode set in onCreateView, so later screens pan and hide the
    // keyboard by default.
    activity.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  /**
   * Fills the time spinner for the scheduled day. Position 0 is a prompt that the adapter marks as
   * disabled, and every half hour from opening to closing follows it, both ends included. For
   * example, hours of 08:00 to 10:00 give the prompt plus 8:00, 8:30, 9:00, 9:30 and 10:00 AM. On
   * today's date the list starts at getNextAvailableTime instead, and when that is null only the
   * prompt remains.
   */
  private void populateTimeSlots() {
    timeAdapter.clear();

    OperatingHours operatingHours =
        ((MyApplication) activity.getApplication()).getOperatingHours();
    String startTime = operatingHours.getStartTimeOfDate(scheduledCalendar);
    String endTime = operatingHours.getEndTimeOfDate(scheduledCalendar);

    Date firstSlot = MiscUtils.parseTime(startTime);
    Date lastSlot = MiscUtils.parseTime(endTime);

    final long HALF_HOUR_IN_MILLIS = 1800 * 1000L;

    // Start from the next available slot when today is selected
    if (DateUtils.isToday(scheduledCalendar.getTime().getTime())) firstSlot = getNextAvailableTime();

    timeAdapter.add(getString(R.string.label_preferred_time));

    // The loop is skipped when either bound fails to parse or the next free slot is null. This
    // leaves an empty list rather than an unbounded loop.
    if (firstSlot != null && lastSlot != null) while (!firstSlot.after(lastSlot)) {
      timeAdapter.add(TIME_FORMAT.format(firstSlot));
      firstSlot = new Date(firstSlot.getTime() + HALF_HOUR_IN_MILLIS);
    }
    timeAdapter.notifyDataSetChanged();
  }

  private void refreshServiceSummary() {
    // Writes the value of getBaseFee as a placeholder; refreshCostDisplay later replaces it with
    // the charges held by the activity.
    costsText.setText(String.valueOf(getBaseFee()));
    String breakdownType =
        MiscUtils.getTypeLabel(activity.getSelectedBreakdownType(), getActivity());
    String breakdownService =
        MiscUtils.getServiceLabel(activity.getSelectedBreakdownService(), getActivity());

    // Builds the description from the type and service labels. Battery always shows both, towing
    // and fuel show the type only, and tyres add the service only when its label differs from the
    // type's, ignoring case.
    if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.BATTERY) {
      requestServiceView.setDescription(breakdownType + " - " + breakdownService);
    } else if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.TOWING) {
      requestServiceView.setDescription(breakdownType);
    } else if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.TYRES) {
      if (breakdownType != null && !breakdownType.equalsIgnoreCase(breakdownService)) {
        requestServiceView.setDescription(breakdownType + " - " + breakdownService);
      } else {
        requestServiceView.setDescription(breakdownType);
      }
    } else if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.FUEL) {
      requestServiceView.setDescription(breakdownType);
    }

    // Only a new-battery job passes the selected battery's price to the price lookup; every other
    // job passes null.
    if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.BATTERY
        && activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.NEW_BATTERY)
        && activity.getSelectedBattery() != null) {
      activity.fetchServicePrice(activity.getSelectedBattery().Price);
    } else {
      activity.fetchServicePrice(null);
    }

    // With a custom schedule, shows the date and a time that is still valid. Today's time is moved
    // forward to the next free slot when needed, and when nothing is left in today's operating
    // hours the out-of-service dialog appears instead.
    if (scheduledCalendar != null) {
      scheduleSwitcher.setDisplayedChild(1);
      scheduleDateText.setText(DATE_FORMAT.format(scheduledCalendar.getTime()));

      if (DateUtils.isToday(scheduledCalendar.getTime().getTime())) {
        Date nextAvailableTime = getNextAvailableTime();
        if (nextAvailableTime != null) {
          Date selectedTime =
              MiscUtils.parseTime(scheduledCalendar.get(Calendar.HOUR_OF_DAY)
                  + ":"
                  + scheduledCalendar.get(Calendar.MINUTE)
                  + ":00");
          // On today's date, the schedule takes whichever is later of the chosen time and the next
          // free slot. When they are equal, it takes the next free slot.
          if (selectedTime.after(nextAvailableTime)) {
            scheduleTimeText.setText(TIME_FORMAT.format(scheduledCalendar.getTime()));
          } else {
            showScheduledTime(nextAvailableTime);
          }
        } else {
          showOutOfServiceDialog(
              ((MyApplication) activity.getApplication()).getOperatingHours().List);
        }
      } else {
        scheduleTimeText.setText(TIME_FORMAT.format(scheduledCalendar.getTime()));
      }
    }
  }

  /**
   * Loads the user's referral voucher once per fragment instance. A reply of 200 that carries a
   * model shows the voucher and stores its deduction and reward ids in the activity. Any other
   * reply or a failure hides the voucher and stores zero and an empty id list, so the activity
   * never keeps a stale reward.
   */
  private void fetchReferralReward() {
    if (referralRewardLoaded) return;

    activity.showProgressBar(true);
    WebServiceUtils.getJobWebService(getContext()).getSelectAvailableReferralReward(
        UserSession.getInstance().getCountryCode(),
        UserSession.getInstance().getPhoneNo(), new Callback<AvailableReferralReward>() {

          @Override public void success(AvailableReferralReward responseModel, Response response) {
            // The progress bar is hidden before the activity check, so it is cleared even when the
            // view is already gone.
            activity.showProgressBar(false);
            if (!isFragmentActive()) return;

            referralRewardLoaded = true;
            if (responseModel.getReturnCode() == 200) {
              // set reward amount
              if (responseModel.Model != null) {
                voucherLayout.setVisibility(View.VISIBLE);
                activity.setRewardDeduct(responseModel.Model.RewardDeduct);
                activity.setRewardIdList(responseModel.Model.RewardIDList);
                voucherAmountText.setText("RM " + responseModel.Model.RewardDeduct);
              } else {
                voucherLayout.setVisibility(View.GONE);
                activity.setRewardDeduct(0);
                activity.setRewardIdList(new int[]{});
              }
            } else {
              voucherLayout.setVisibility(View.GONE);
              activity.setRewardDeduct(0);
              activity.setRewardIdList(new int[]{});
            }
          }

          @Override public void failure(RetrofitError error) {
            activity.showProgressBar(false);
            if (!isFragmentActive()) return;

            voucherLayout.setVisibility(View.GONE);
            activity.setRewardDeduct(0);
            activity.setRewardIdList(new int[]{});
          }
        });
  }

  /**
   * The disabled look comes from a separate drawable, so the background has to be swapped along
   * with the enabled state.
   */
  private void setConfirmEnabled(boolean enabled) {
    confirmButton.setEnabled(enabled);
    confirmButton.setBackgroundResource(
        enabled ? R.drawable.apptheme_btn_red : R.drawable.apptheme_btn_red_disabled);
  }

  /**
   * True for the towing type, or for any type whose selected service is I_NEED_TO_TOW_IT. Only
   * then does confirm show the disclaimer dialog first.
   */
  private boolean requiresTowing() {
    return activity.getSelectedBreakdownType() != null
        && ((activity.getSelectedBreakdownService()
        .equals(MainActivity.BreakdownService.I_NEED_TO_TOW_IT))
        || (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.TOWING));
  }

  /**
   * Changes only the time fields, so the scheduled day stays as it was; callers make sure
   * scheduledCalendar is non-null.
   */
  private void setScheduledTime(int hourOfDay, int minute, int seconds) {
    scheduledCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    scheduledCalendar.set(Calendar.MINUTE, minute);
    scheduledCalendar.set(Calendar.SECOND, seconds);
  }

  /**
   * Sends the typed code together with the current job input for checking. The check button stays
   * disabled until a result arrives, so the same code can't be sent twice at once. Replies of 417
   * and unknown codes mark the code invalid, while 503, a null body and network failures show the
   * retry dialog. Each of these paths enables the button again.
   */
  private void verifyPromoCode() {
    activity.showProgressBar(true);
    checkPromoButton.setEnabled(false);
    JobRequestInput model = activity.buildJobRequestInput(true);
    model.PromoCode = promoCodeInput.getText().toString();
    WebServiceUtils.getJobWebService(getContext()).verifyPromoCode(model, new Callback<PromoCodeResponse>() {

      @Override public void success(PromoCodeResponse responseModel, Response response) {
        activity.showProgressBar(false);
        if (!isFragmentActive()) return;

        if (responseModel != null) {
          if (responseModel.getReturnCode() == 200) {
            // On success the activity holds the promo code, its value formatted to two decimals
            // and its type, and refreshCostDisplay reads these back.
            activity.setPromoCode(responseModel.Model.PromotionCode);
            activity.setPromoCodeValue(MiscUtils.formatTwoDecimals(responseModel.Model.Value));
            activity.setPromoCodeType(responseModel.Model.Type);
            setPromoInputBackground(R.drawable.frame_white_border_green);

            // After 700 ms (7/10 of a second) the green border has had time to show. Then the cost
            // view switches, the input closes through refreshCostDisplay and the page scrolls to
            // the top, provided the fragment is still active.
            new Handler().postDelayed(new Runnable() {
              @Override public void run() {
                if (isFragmentActive()) {
                  refreshCostDisplay();
                  scrollView.smoothScrollTo(0, 0);
                }
              }
            }, DateUtils.SECOND_IN_MILLIS * 7 / 10);
          } else if (responseModel.getReturnCode() == 417) {
            checkPromoButton.setEnabled(true);
            showInvalidPromoCode();
          } else if (responseModel.getReturnCode() == 503) {
            checkPromoButton.setEnabled(true);
            showPromoFailureDialog();
          } else {
            checkPromoButton.setEnabled(true);
            showInvalidPromoCode();
          }
        } else {
          checkPromoButton.setEnabled(true);
          showPromoFailureDialog();
        }
      }

      @Override public void failure(RetrofitError error) {
        activity.showProgressBar(false);
        if (!isFragmentActive()) return;

        checkPromoButton.setEnabled(true);
        showPromoFailureDialog();
      }
    });
  }

  private void showPromoFailureDialog() {
    final AlertDialogFragment dialogFragment =
        AlertDialogFragment.newInstance(null, getString(R.string.verify_promo_code_unsuccessful));
    dialogFragment.setOkClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialogFragment.dismiss();
      }
    });
    dialogFragment.show(activity.getSupportFragmentManager(), "verifyPromoCodeListener");
  }

  /**
   * Clears any promo code in the activity so the cost falls back to the plain charge view (child
   * 0), then marks the input red and reopens the keyboard for another try. It touches
   * promoCodeInput and invalidCodeText, so it must run only after the promo input has been
   * inflated.
   */
  private void showInvalidPromoCode() {
    activity.setPromoCode(null);
    activity.setPromoCodeValue(null);
    activity.setPromoCodeType(null);
    costSwitcher.setDisplayedChild(0);
    invalidCodeText.setVisibility(View.VISIBLE);
    setPromoInputBackground(R.drawable.frame_white_border_red);
    AndroidUtilities.showKeyboard(promoCodeInput);
  }

  /**
   * Lists each branch's hours description on its own line under the out-of-service text in a
   * dialog. The same list also goes into the inline warning beside the schedule title. A null or
   * empty list gives the message with no hours.
   */
  private void showOutOfServiceDialog(List<BranchOperatingHours> operatingHoursList) {
    StringBuilder stringBuilder = new StringBuilder();
    if (operatingHoursList != null && !operatingHoursList.isEmpty()) {
      for (BranchOperatingHours operatingHours : operatingHoursList) {
        stringBuilder.append(operatingHours.Desc);
        stringBuilder.append("\n");
      }
    }
    String desc =
        String.format("%s \n %s", getString(R.string.out_of_service_text), stringBuilder.toString());
    final AlertDialogFragment outOfOperatingHours = AlertDialogFragment.newInstance(null, desc);
    outOfOperatingHours.show(activity.getSupportFragmentManager(), "baseResponse");
    updateOperatingHoursWarning(true, stringBuilder.toString());
  }

  /**
   * A null schedule is stored as null, which marks the job as wanted now; the activity then
   * submits the request.
   */
  private void saveScheduleAndContinue() {
    UserSession.getInstance().setScheduledTime(scheduledCalendar == null ? null : scheduledCalendar.getTime());
    activity.submitJobRequest();
  }

  private void setPromoInputBackground(int drawableId) {
    promoCodeInput.setBackgroundResource(drawableId);
  }

  /**
   * Replaces only the date and keeps the chosen time of day. Any operating-hours warning is
   * cleared because the day changed. When today is picked and the kept time is before the next
   * free slot, the schedule moves to that slot and the spinner selects the matching label.
   */
  @Override public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
    scheduledCalendar.set(year, monthOfYear, dayOfMonth);
    scheduleDateText.setText(DATE_FORMAT.format(scheduledCalendar.getTime()));
    updateOperatingHoursWarning(false, null);

    if (DateUtils.isToday(scheduledCalendar.getTime().getTime())) {
      Date nextAvailableTime = getNextAvailableTime();
      if (nextAvailableTime != null) {
        Date selectedTime =
            MiscUtils.parseTime(scheduledCalendar.get(Calendar.HOUR_OF_DAY)
                + ":"
                + scheduledCalendar.get(Calendar.MINUTE)
                + ":00");
        if (selectedTime.before(nextAvailableTime)) {
          String result = showScheduledTime(nextAvailableTime);
          int pos = timeAdapter.getPosition(result);
          scheduleTimeSpinner.setSelection(pos);
        }
      } else {
        showOutOfServiceDialog(
            ((MyApplication) activity.getApplication()).getOperatingHours().List);
      }
    }
  }

  /**
   * Works out the earliest half-hour slot from the current time of day on the scheduled date.
   * Minutes 1 to 29 round to the next hour's :30, minutes above 30 skip to :00 two hours on, and
   * :00 or :30 stay as they are. For example, 10:15 gives 11:30, 10:45 gives 12:00 and 10:30 gives
   * 10:30. It returns null when that slot falls outside operating hours, and an hour of 24 or more
   * is capped at 23:59.
   */
  private Date getNextAvailableTime() {
    OperatingHours operatingHours =
        ((MyApplication) activity.getApplication()).getOperatingHours();

    Calendar cal = Calendar.getInstance();
    // Only the date fields are replaced, so cal keeps the current hour and minute, and those are
    // rounded below.
    cal.set(scheduledCalendar.get(Calendar.YEAR), scheduledCalendar.get(Calendar.MONTH),
        scheduledCalendar.get(Calendar.DAY_OF_MONTH));

    // Returns null early only when the current time in the Asia/Singapore zone and the scheduled
    // time are both outside operating hours.
    if (!operatingHours.contains(Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore")))
        && (scheduledCalendar == null
        || !operatingHours.contains(scheduledCalendar))) return null;

    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);

    if (minute < 30 && minute > 0) {
      hour++;
      minute = 30;
    } else if (minute > 30) {
      hour += 2;
      minute = 0;
    }

    Calendar testTime = Calendar.getInstance();
    testTime.setTime(scheduledCalendar.getTime());
    testTime.set(Calendar.HOUR_OF_DAY, hour);
    testTime.set(Calendar.MINUTE, minute);
    testTime.set(Calendar.SECOND, 0);

    if (!operatingHours.contains(testTime)) return null;

    String time = hour + ":" + minute + ":00";
    return MiscUtils.parseTime(hour >= 24 ? "23:59:00" : time);
  }

  /**
   * Shows or clears the out-of-hours state in one place: an error icon on the schedule title, "-"
   * in place of the now label, and the warning row with the hours text. Hiding restores the
   * icon-free title and the now label.
   */
  private void updateOperatingHoursWarning(boolean visible, String warningText) {
    if (visible) {
      scheduleTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
          R.drawable.img_error, 0);
      nowText.setText("-");
      operatingHoursWarningLayout.setVisibility(View.VISIBLE);
      scheduleTimeWarningText.setText(
          String.format(getString(R.string.label_schedule_time_warning), warningText));
    } else {
      scheduleTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      nowText.setText(R.string.label_text_now);
      operatingHoursWarningLayout.setVisibility(View.GONE);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Resizes the window for the keyboard so the promo input stays visible; onStop restores the
    // default.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    return inflater.inflate(R.layout.fragment_service_confirmation, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    scrollView = (ScrollView) view.findViewById(R.id.scrollViewServiceConfirmation);

    requestServiceView = (CompoundTitleAndDescView) view.findViewById(
        R.id.layoutRequestService);
    requestServiceView.setImageVisible(false);

    TextView detail = (TextView) view.findViewById(R.id.textViewServiceDetails);
    MiscUtils.expandTouchArea(detail, activity.getResources().getDimension(
        R.dimen.dp_expand_icon_touch_area_padding_2));
    detail.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        activity.trackUserAction("Viewing service summary");
        activity.trackEvent("Service Confirmation", "Details");
        replaceFragment(BreakdownServiceDetailFragment.newInstance(), true);
      }
    });

    scheduleTitleText = (TextView) view.findViewById(R.id.titleScheduleDateTime);
    nowText = (TextView) view.findViewById(R.id.textViewNow);
    operatingHoursWarningLayout =
        (ViewGroup) view.findViewById(R.id.layoutOperatingHoursWarningView);
    scheduleTimeWarningText = (TextView) view.findViewById(R.id.textViewScheduleTimeWarning);

    costSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcherEstimatedCost);
    ViewGroup costsLayout = (ViewGroup) view.findViewById(R.id.layoutCosts);
    costsText = (TextView) costsLayout.findViewById(R.id.textViewCosts);

    ViewGroup costsAfterPromoCodeLayout =
        (ViewGroup) view.findViewById(R.id.layoutCostsAfterPromoCode);
    estimatedCostText =
        (TextView) costsAfterPromoCodeLayout.findViewById(R.id.textViewEstimatedCostPC);
    promoCodeText =
        (TextView) costsAfterPromoCodeLayout.findViewById(R.id.textViewPromoCode);
    removePromoCodeText =
        (TextView) costsAfterPromoCodeLayout.findViewById(R.id.textViewPromoCodeRemove);
    // Removing the code clears all three promo values in the activity and recomputes the cost,
    // which also fetches the referral reward when there is no discount either.
    removePromoCodeText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        activity.setPromoCode(null);
        activity.setPromoCodeValue(null);
        activity.setPromoCodeType(null);
        refreshCostDisplay();
      }
    });
    promoCodeHeaderText =
        (TextView) costsAfterPromoCodeLayout.findViewById(R.id.textViewPromoCodeHeader);
    promoCodeCostText =
        (TextView) costsAfterPromoCodeLayout.findViewById(R.id.textViewPromoCodeCost);
    finalEstimatedCostText =
        (TextView) costsAfterPromoCodeLayout.findViewById(R.id.textViewFinalEstimatedCostPC);

    paymentRemarkText = (TextView) view.findViewById(R.id.textViewPaymentRemark);

    promoCodeLayout = view.findViewById(R.id.layoutHavePromoCode);
    TextView haveCodeText = (TextView) view.findViewById(R.id.textViewHavePromoCode);
    haveCodeText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // voucherSelected is true while the voucher box is ticked. In that case the promo
        // input is not offered, because the two are exclusive.
        if (activity.isVoucherSelected()) {
          showPromoOrVoucherDialog();
        } else {
          activity.trackEvent("Service Confirmation", "Have promo code");
          togglePromoCodeInput(true);
        }
      }
    });

    agreeCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
    // Confirm is enabled only while the terms are ticked and no submission is running.
    agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        setConfirmEnabled(isChecked && !submitting);
      }
    });

    TextView iAgreeText = (TextView) view.findViewById(R.id.textViewIAgree);
    iAgreeText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
      }
    });

    TextView tncText = (TextView) view.findViewById(R.id.textViewTNC);
    tncText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        replaceFragment(TermsAndConditionsFragment.newInstance(), true);
      }
    });

    confirmButton = (Button) view.findViewById(R.id.btnConfirmOrder);

    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        activity.trackEvent("Service Confirmation", "Confirm Order");

        OperatingHours operatingHours =
            ((MyApplication) activity.getApplication()).getOperatingHours();

        // Blocks the order when the current Singapore time is outside operating hours and the
        // schedule is missing, outside hours, or set for today at a time not after now. For
        // example, at closing time with no schedule the dialog appears, while during opening hours
        // the order always goes ahead.
        if (!operatingHours.contains(Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore")))
            && (scheduledCalendar == null || !operatingHours.contains(
            scheduledCalendar) || (DateUtils.isToday(scheduledCalendar.getTime().getTime())
            && !(DateUtils.isToday(scheduledCalendar.getTime().getTime())
            && scheduledCalendar.getTime().after(Calendar.getInstance().getTime()))))) {
          showOutOfServiceDialog(operatingHours.List);
        } else {
          // Clears any warning left from an earlier blocked attempt.
          updateOperatingHoursWarning(false, "");

          if (requiresTowing()) {
            // Show the disclaimer before submitting a towing job
            final AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithLayout(null,
                getString(R.string.submit_job_disclaimer),
                R.layout.dialog_alert_with_logo);
            dialog.setOkClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                dialog.getDialog().dismiss();
                saveScheduleAndContinue();
              }
            });
            dialog.show(activity.getSupportFragmentManager(), "baseResponse");
          } else {
            saveScheduleAndContinue();
          }
        }
      }
    });

    // Every new view starts with the terms unticked and confirm disabled.
    agreeCheckBox.setChecked(false);
    setConfirmEnabled(false);

    scheduleSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcherScheduleDateTime);
    ViewGroup asapLayout = (ViewGroup) scheduleSwitcher.findViewById(
        R.id.layoutAsSoonAsPossible);
    TextView asapText = (TextView) asapLayout.findViewById(
        R.id.textViewScheduleDateTimeButton);
    // Switches to the custom schedule view with today's next free slot. When nothing is left
    // today, it moves to tomorrow at that day's opening time.
    asapText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        scheduleSwitcher.setDisplayedChild(1);
        scheduledCalendar = Calendar.getInstance();

        Date nextAvailable = getNextAvailableTime();

        if (nextAvailable != null) {
          scheduleDateText.setText(DATE_FORMAT.format(scheduledCalendar.getTime()));
          showScheduledTime(nextAvailable);
        } else {
          // No slot left today: use the opening time of the next day
          scheduledCalendar.add(Calendar.DATE, 1);
          OperatingHours operatingHours =
              ((MyApplication) activity.getApplication()).getOperatingHours();

          String startTime = operatingHours.getStartTimeOfDate(scheduledCalendar);

          Date firstSlot = MiscUtils.parseTime(startTime);

          setScheduledTime(firstSlot.getHours(), firstSlot.getMinutes(), 0);

          scheduleDateText.setText(DATE_FORMAT.format(scheduledCalendar.getTime()));
          showScheduledTime(scheduledCalendar.getTime());
        }
      }
    });

    ViewGroup customLayout = (ViewGroup) scheduleSwitcher.findViewById(
        R.id.layoutScheduleDateTime);
    ImageButton scheduleClose =
        (ImageButton) customLayout.findViewById(R.id.buttonClose);
    // Closing the custom schedule goes back to the now view and drops the schedule, so confirm
    // stores null.
    scheduleClose.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        scheduleSwitcher.setDisplayedChild(0);
        scheduledCalendar = null;
      }
    });

    scheduleDateText = (TextView) customLayout.findViewById(R.id.textViewScheduleDate);
    scheduleDateText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Makes sure the calendar is set and not in the past before its date seeds the picker,
        // whose minimum date is today.
        resetScheduleToNow();

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
            BreakdownServiceConfirmationFragment.this,
            scheduledCalendar.get(Calendar.YEAR), scheduledCalendar.get(Calendar.MONTH),
            scheduledCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setThemeDark(true);
        datePickerDialog.setMinDate(Calendar.getInstance());
        datePickerDialog.vibrate(false);
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.setFirstDayOfWeek(Calendar.SUNDAY);
        datePickerDialog.setAccentColor(Color.parseColor("#ffcc0000"));
        datePickerDialog.setTitle(getString(R.string.label_preferred_date));
        datePickerDialog.show(activity.getSupportFragmentManager(), "Datepickerdialog");
      }
    });

    scheduleTimeSpinner = (Spinner) customLayout.findViewById(R.id.spinnerScheduleTime);
    // Position 0 holds the prompt from populateTimeSlots; it can't be selected, and the selection
    // handler ignores it.
    timeAdapter =
        new ArrayAdapter<String>(activity, R.layout.layout_car_specs_spinner_item) {
          @Override public boolean isEnabled(int position) {
            return position != 0;
          }
        };

    scheduleTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A real slot is parsed back from its label and applied to the schedule. When parsing
        // fails, date keeps the current time, so that time is used instead.
        if (position != 0) {
          String selection = parent.getItemAtPosition(position).toString();
          resetScheduleToNow();

          Date date = new Date();
          try {
            date = TIME_FORMAT.parse(selection);
          } catch (ParseException ignored) {
          }

          showScheduledTime(date);
        }

        // The spinner is shown only while a time is being picked, and scheduleTimeText shows the
        // result after it hides again.
        scheduleTimeSpinner.setVisibility(View.INVISIBLE);
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
        scheduleTimeSpinner.setVisibility(View.INVISIBLE);
      }
    });

    timeAdapter.setDropDownViewResource(R.layout.layout_car_specs_spinner_dropdown_item);
    scheduleTimeSpinner.setAdapter(timeAdapter);

    scheduleTimeText = (TextView) customLayout.findViewById(R.id.textViewScheduleTime);
    scheduleTimeText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The slots depend on the scheduled date, so the calendar is made valid and the list
        // rebuilt before the drop-down opens.
        resetScheduleToNow();
        populateTimeSlots();
        scheduleTimeSpinner.setVisibility(View.VISIBLE);
        scheduleTimeSpinner.performClick();
      }
    });

    voucherLayout = (ViewGroup) view.findViewById(R.id.layoutAvailableVoucherView);
    voucherCheckBox = (CheckBox) view.findViewById(R.id.checkboxVoucher);
    voucherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (activity.getPromoCode() != null) {
          showPromoOrVoucherDialog();
          // This call runs while the listener is being broadcast, so CompoundButton doesn't call
          // the listener again, and voucherSelected keeps its old value.
          compoundButton.setChecked(!isChecked);
        } else {
          // The voucher state lives in the activity, and the have-code link reads it to keep the
          // promo code and the voucher exclusive.
          activity.setVoucherSelected(isChecked);
        }
      }
    });

    voucherAmountText = (TextView) view.findViewById(R.id.textViewVoucherAmount);
    // The voucher labels and the amount toggle the box, so its listener and the promo check still
    // apply.
    View.OnClickListener selectVoucherCheckedListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
        voucherCheckBox.setChecked(!voucherCheckBox.isChecked());
      }
    };
    ((TextView) view.findViewById(R.id.textViewVoucher)).setOnClickListener(
        selectVoucherCheckedListener);
    voucherAmountText.setOnClickListener(selectVoucherCheckedListener);
    ((TextView) view.findViewById(R.id.textViewVoucher2)).setOnClickListener(
        selectVoucherCheckedListener);

    // A new view has an uninflated stub, so the reference is reset and togglePromoCodeInput
    // inflates it again on first use.
    promoCodeInputView = null;
  }

  private double getBaseFee() {
    return 0;
  }

  /**
   * Returns true to consume the back press. Back does nothing while submitting, and while the
   * promo input is open it only closes the input.
   */
  @Override public boolean popBackStack() {
    if (submitting) return true;

    if (promoCodeInputView != null && promoCodeInputView.getVisibility() == View.VISIBLE) {
      togglePromoCodeInput(false);
      return true;
    } else {
      return super.popBackStack();
    }
  }

  /**
   * With neither a promo code nor a discount, it shows the base charges as the job price and loads
   * the referral reward. Otherwise it parses the promo value, or the discount when no code is set,
   * and lets the activity compute the payable amount. That amount, formatted to two decimals,
   * becomes the job price and the final cost. Promo values are stored already formatted by
   * verifyPromoCode, so parseDouble reads them directly.
   */
  public void refreshCostDisplay() {
    if (activity.getPromoCode() == null && activity.getDiscount() == null) {
      fetchReferralReward();
      costsText.setText(activity.getCharges());
      activity.setJobPrice(activity.getCharges());
      costSwitcher.setDisplayedChild(0);
    } else {
      double promoCodeValue;
      if (activity.getPromoCode() != null) {
        promoCodeValue = Double.parseDouble(activity.getPromoCodeValue());
        promoCodeText.setText(String.format("(%s)", activity.getPromoCode()));
      } else // getDiscount != null
      {
        // A discount has no code to remove, so its label comes from the discount type, and both
        // the have-code link and the remove link are hidden.
        promoCodeValue = Double.parseDouble(activity.getDiscount());
        promoCodeText.setText("");
        promoCodeHeaderText.setText(activity.getDiscountType());
        promoCodeLayout.setVisibility(View.GONE);
        removePromoCodeText.setVisibility(View.GONE);
      }
      promoCodeCostText.setText(MiscUtils.formatTwoDecimals(promoCodeValue));
      double actualValue = activity.calculatePayableAmount(promoCodeValue);
      activity.setJobPrice(MiscUtils.formatTwoDecimals(actualValue));
      estimatedCostText.setText(activity.getCharges());
      finalEstimatedCostText.setText(MiscUtils.formatTwoDecimals(actualValue));
      costSwitcher.setDisplayedChild(1);
      // The promo views may never have been inflated, so they are checked for null before use.
      if (invalidCodeText != null) invalidCodeText.setVisibility(View.INVISIBLE);
      if (promoCodeInputView != null) {
        togglePromoCodeInput(false);
      }
    }

    // Update payment remarks
    if (activity.getPaymentRemarks() != null && !activity.getPaymentRemarks().isEmpty()) {
      paymentRemarkText.setText(activity.getPaymentRemarks());
    }
  }

  /**
   * The confirm button stays disabled until submitting ends, and then only with the terms ticked.
   */
  public void setSubmitting(boolean submitting) {
    this.submitting = submitting;
    setConfirmEnabled(!submitting && agreeCheckBox.isChecked());
  }

  private void showPromoOrVoucherDialog() {
    AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithCancelable(
        getResources().getString(R.string.label_use_promocode_or_voucher_dialog), "",
        R.layout.dialog_alert_with_logo, false);
    dialog.show(activity.getSupportFragmentManager(), "Dialog_Promocode_or_voucher");
  }

  /**
   * The promo input comes from a ViewStub, so the first show inflates it and wires its listeners;
   * later calls only toggle its visibility. Each show starts with a cleared input, focus and the
   * keyboard. A hide before the first inflation does nothing.
   */
  public void togglePromoCodeInput(boolean show) {
    if (promoCodeInputView != null) {
      if (show) {
        promoCodeInputView.setVisibility(View.VISIBLE);
        clearPromoInput();
        promoCodeInput.requestFocus();
        AndroidUtilities.showKeyboard(promoCodeInput);
      } else {
        AndroidUtilities.hideKeyboard(promoCodeInput);
        promoCodeInputView.setVisibility(View.GONE);
      }
    } else if (show) {
      // A ViewStub can be inflated only once, and promoCodeInputView being non-null on later calls
      // keeps this branch from running again.
      ViewStub stub =
          (ViewStub) getView().findViewById(R.id.layoutVerifyPromoCode);
      promoCodeInputView = stub.inflate();

      ImageButton buttonClosePromoCode =
          (ImageButton) promoCodeInputView.findViewById(R.id.buttonClosePromoCode);
      buttonClosePromoCode.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          AndroidUtilities.hideKeyboard(promoCodeInput);
          promoCodeInputView.setVisibility(View.GONE);
        }
      });

      promoCodeInput =
          (EditText) promoCodeInputView.findViewById(R.id.editTextPromoCode);

      promoCodeInput.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Typing enables the check button, and the first edit after an invalid code clears the red
        // border and the error text. An empty field disables the button again.
        @Override public void afterTextChanged(Editable s) {
          if (s.length() > 0) {
            checkPromoButton.setEnabled(true);

            if (invalidCodeText.getVisibility() == View.VISIBLE) {
              invalidCodeText.setVisibility(View.INVISIBLE);
              setPromoInputBackground(R.drawable.frame_white_border_black);
            }
          } else {
            if (checkPromoButton.isEnabled()) checkPromoButton.setEnabled(false);
          }
        }
      });

      // The keyboard Done key checks the code as the button does; with an empty field it only
      // keeps focus. Returning true consumes the action.
      promoCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (promoCodeInput.getText().length() == 0) {
              promoCodeInput.requestFocus();
            } else {
              MiscUtils.hideKeyboard(activity);
              v.clearFocus();
              activity.trackEvent("Service Summary", "Verify Promo-Done Btn");
              verifyPromoCode();
            }
            return true;
          }
          return false;
        }
      });

      invalidCodeText =
          (TextView) promoCodeInputView.findViewById(R.id.textViewInvalidCode);

      checkPromoButton =
          (Button) promoCodeInputView.findViewById(R.id.btnCheckPromoCode);
      checkPromoButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          activity.trackEvent("Service Summary", "Verify Promo-Verify Btn");
          verifyPromoCode();
        }
      });

      clearPromoInput();
      promoCodeInput.requestFocus();
      AndroidUtilities.showKeyboard(promoCodeInput);
    }
  }

  /**
   * Resets the field, its border and the error text. It relies on the inflated promo views, so it
   * is only called from togglePromoCodeInput.
   */
  private void clearPromoInput() {
    promoCodeInput.setText(null);
    setPromoInputBackground(R.drawable.frame_white_border_black);
    invalidCodeText.setVisibility(View.INVISIBLE);
  }
}
