/*
 * Shows the signed-in user's name, email, phone and vehicles from UserSession, lets the user edit
 * them, and sends the changes to the web service. Each onResume rebuilds the view-mode display.
 * The edit icon inflates the edit fields from a ViewStub and switches the ViewSwitcher to child 1.
 * Two flags, isEditingUserInfo and isEditingVehicles, track pending changes: they enable OK,
 * trigger the discard prompt in popBackStack, and survive pause and instance-state saving along
 * with the typed text. Vehicle deletions go into the session's edit-mode list, which a successful
 * submit confirms and clearVehicleEdit clears.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.ConsumerVehicles;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.CompoundTitleAndDescView;
import com.garnelor.breakdownservice.webservice.BreakdownServiceWebService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditProfileFragment extends BaseFragment {
	TextView titleView;
	CompoundTitleAndDescView nameView;
	CompoundTitleAndDescView emailView;
	CompoundTitleAndDescView phoneView;
	ImageView editIcon;
	
	TextView vehicleHeader;
	LinearLayout vehicleListLayout;
	
	Button cancelButton;
	Button okButton;
	
	// Edit mode
	private View personalInfoView;
	EditText fullNameEdit;
	EditText emailEdit;
	EditText phoneEdit;
	
	ViewSwitcher viewSwitcher;
	ImageView addCarIcon;
	TextView unregisterView;

	/**
	 * The list currently rendered and later submitted: the session's saved list while
	 * isEditingVehicles is false, otherwise the session's edit-mode list.
	 */
	private ArrayList<Vehicle> vehicles;
	/**
	 * Set by a vehicle deletion or by returning cancelled from the add-car screen. Cleared by a
	 * successful submit, the discard dialog, or refreshVehicleList finding no edit-mode list.
	 */
	private boolean isEditingVehicles = false;
	/**
	 * Set only by onInputChanged, when the name or email text differs from the session values, and
	 * by restored instance state.
	 */
	private boolean isEditingUserInfo = false;

	/**
	 * Snapshot of the edit fields taken in onPause while user info is being edited. onResume
	 * writes it back and onSaveInstanceState stores it.
	 */
	private String savedName;
	private String savedPhone;
	private String savedEmail;

	private final String screenName = "Edit Profile";
	
	@Override
	protected boolean shouldShowToolbar() {
		return false;
	}

	/**
	 * Resets only the flag. The edit fields keep their text until enterEditMode refills them from
	 * the session.
	 */
	private void clearUserInfoEdit() {
		isEditingUserInfo = false;
	}

	/**
	 * Drops the session's edit-mode vehicle list, so the next refreshVehicleList starts again from
	 * the saved vehicles.
	 */
	private void clearVehicleEdit() {
		isEditingVehicles = false;
		UserSession.getInstance().clearEditModeVehicles();
	}

	/**
	 * A ViewStub can be inflated only once and is then removed from the hierarchy. The null checks
	 * therefore inflate and wire the fields a single time per view. Every call refills the fields
	 * from the session, so any unsaved text is overwritten.
	 */
	private void enterEditMode() {
		UserSession session = UserSession.getInstance();
		titleView.setText(R.string.label_title_edit_your_profile);
		
		if (personalInfoView == null && isFragmentActive()) {
			ViewStub layoutEdit = (ViewStub) getView().findViewById(R.id.layoutEditPersonalInfo);
			
			if (layoutEdit != null) {
				personalInfoView = layoutEdit.inflate();
				
				fullNameEdit = (EditText) personalInfoView.findViewById(R.id.editTextFullName);
				emailEdit = (EditText) personalInfoView.findViewById(R.id.editTextEmailAddress);
				phoneEdit = (EditText) personalInfoView.findViewById(R.id.editTextPhoneNumber);
				
				emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done on the email keyboard hides the keyboard and drops focus. Returning
						// false still lets the default editor action run.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							MiscUtils.hideKeyboard(activity);
							v.clearFocus();
						}
						return false;
					}
				});
				
				// The phone field gets no watcher because it is made non-focusable below and
				// cannot change.
				fullNameEdit.addTextChangedListener(textWatcher);
				emailEdit.addTextChangedListener(textWatcher);
			}
		}
		
		if (personalInfoView != null) {
			fullNameEdit.setText(session.getName());
			emailEdit.setText(session.getEmailAddress());
			phoneEdit.setClickable(false);
			phoneEdit.setFocusable(false);
			
			phoneEdit.setText(MiscUtils.getFormattedUserPhone());
		}
		
	}

	private boolean hasPendingEdits() {
		return isEditingUserInfo || isEditingVehicles;
	}
	
	/**
	 * Clearing the session's edit-mode vehicles here means a new screen starts from the saved
	 * vehicle list, not from deletions left by an earlier instance.
	 */
	public static EditProfileFragment newInstance() {
		EditProfileFragment fragment = new EditProfileFragment();
		fragment.clearVehicleEdit();
		fragment.setArguments(new Bundle());
		return fragment;
	}
	
	private final TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			onInputChanged();
		}
	};
	
	/**
	 * Compares the raw, untrimmed text with the session values. Typing a trailing space after the
	 * name therefore counts as an edit and enables OK. OK is disabled again only when the text
	 * matches and no vehicle edits are pending.
	 */
	private void onInputChanged() {
		if (fullNameEdit.getText().toString().equals(UserSession.getInstance().getName())
				&& emailEdit.getText().toString().equals(UserSession.getInstance().getEmailAddress())) {
			isEditingUserInfo = false;
			if (!isEditingVehicles) {
				okButton.setEnabled(false);
			}
		} else {
			isEditingUserInfo = true;
			okButton.setEnabled(true);
		}
	}
	
	/**
	 * Sends one request with the consumer info and the whole current vehicle list. Name and email
	 * come from the trimmed fields only when user info was edited. Phone, country code and
	 * verification state are copied unchanged from the session.
	 */
	private void submitProfile() {
		
		activity.showProgressBar(true);
		activity.trackScreen("Submitting profile updates");

		BreakdownServiceWebService service = WebServiceUtils.getBreakdownServiceWebService(getContext());
		ConsumerVehicles consumerVehicles = new ConsumerVehicles();
		
		String name = isEditingUserInfo ? MiscUtils.getTrimmedText(fullNameEdit) : UserSession.getInstance().getName();
		String email = isEditingUserInfo ? MiscUtils.getTrimmedText(emailEdit) : UserSession.getInstance().getEmailAddress();
		
		UserInfo userInfo = UserSession.getInstance().getUserInfo();
		consumerVehicles.ConsumerInfo = new UserInfo(
				UserSession.getInstance().getUserID(),
				name, userInfo.getPhoneNumber(), userInfo.getCountryCode(), email, userInfo.getPhoneVerified());

		consumerVehicles.VehicleList = vehicles;
		
		// While this is true, the popBackStack called from success skips the discard prompt, even
		// though the flags are already cleared there.
		isSubmitting = true;

		service.updateConsumerInfoAndVehicles(consumerVehicles, new Callback<BaseResponse>() {
			
			@Override
			public void success(BaseResponse result, Response response) {
				// The callback can arrive after the fragment has left the screen. Returning here
				// means the session is neither updated nor confirmed in that case.
				if (!isFragmentActive()) {
					return;
				}
				
				UserSession.getInstance().getUserInfo().setUserName(name);
				UserSession.getInstance().getUserInfo().setEmail(email);
				
				activity.updateDrawerUserInfo();
				// Makes the edit-mode vehicle list the saved one before the session is persisted.
				UserSession.getInstance().confirmEditModeVehicles();
				UserSession.save(activity);
				
				// Both flags are cleared before popBackStack so hasPendingEdits is false and the
				// screen closes without a prompt.
				isEditingUserInfo = false;
				isEditingVehicles = false;

				activity.showProgressBar(false);
				activity.trackScreen("Profile updates submitted");
				
				Toast.makeText(activity, getString(R.string.toast_profile_saved), Toast.LENGTH_SHORT).show();
				isSubmitting = false;
				
				popBackStack();
			}
			
			@Override
			public void failure(RetrofitError error) {
				// Reset before the active check, so a later back press shows the discard prompt
				// again even if the view is gone.
				isSubmitting = false;
				
				if (!isFragmentActive()) {
					return;
				}
				
				activity.showProgressBar(false);
				// OK was disabled when the submit started; enabling it lets the user retry with
				// the same edits.
				okButton.setEnabled(true);
				
				AlertDialogFragment.newInstance(null,
						getString(R.string.title_update_profile_unsuccessful))
						.show(getFragmentManager(), "UpdateProfileFailureDialog");
			}
		});
	}
	
	/**
	 * Runs on every onResume. OK stays enabled when edits are still pending, for example vehicle
	 * deletions made before opening the add-car screen.
	 */
	private void showViewMode() {
		
		populateProfileDisplay();
		refreshVehicleList();
		
		editIcon.setVisibility(View.VISIBLE);
		viewSwitcher.setDisplayedChild(0);
		
		if (!isEditing()) {
			okButton.setEnabled(false);
		}
	}
	
	private void populateProfileDisplay() {
		UserSession session = UserSession.getInstance();
		titleView.setText(R.string.label_title_your_profile);
		
		nameView.setDescription(session.getName());
		emailView.setDescription(session.getEmailAddress());
		phoneView.setDescription(MiscUtils.getFormattedUserPhone());
	}
	
	/**
	 * Chooses the list source, then rebuilds every row. Example: if the session has no edit-mode
	 * list yet, one is initialised and the flag is reset. With the flag false, the saved list is
	 * shown, or an empty list when the session has none.
	 */
	private void refreshVehicleList() {
		final UserSession session = UserSession.getInstance();
		
		if (session.getEditModeVehicleList() == null) {
			isEditingVehicles = false;
			session.initEditModeVehicleList();
		}
		
		if (!isEditingVehicles) {
			if (session.getVehicleList() == null) {
				vehicles = new ArrayList<>();
			} else {
				vehicles = session.getVehicleList();
			}
		} else {
			vehicles = session.getEditModeVehicleList();
		}
		
		// Rows are rebuilt from scratch on each call, so rows for removed vehicles disappear.
		vehicleListLayout.removeAllViewsInLayout();
		
		if (vehicles != null && !vehicles.isEmpty()) {
			vehicleHeader.setVisibility(View.VISIBLE);
			
			for (final Vehicle vehicle : vehicles) {
				final View itemView = View.inflate(activity, R.layout.layout_list_item_vehicle, null);
				TextView titleView = (TextView) itemView.findViewById(R.id.textViewTitle);
				TextView descView = (TextView) itemView.findViewById(R.id.textViewDesc);
				
				titleView.setText(vehicle.getVehicleId());
				descView.setText(vehicle.getBrand() + ", " + vehicle.getModel());
				
				ImageView deleteImageView = (ImageView) itemView.findViewById(R.id.deleteimageview);
				MiscUtils.expandTouchArea(deleteImageView, activity.getResources().getDimension(R.dimen.dp_expand_icon_touch_area_padding_2));
				
				// The vehicle id is kept on the delete icon and read back from the clicked view
				// inside the dialog callback.
				deleteImageView.setTag(vehicle.getVehicleId());
				deleteImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						YesNoDialogFragment removeCarDialog = YesNoDialogFragment.newInstance(null,
								String.format(getString(R.string.title_delete_vehicle), vehicle.getVehicleId()),
								getString(R.string.btn_text_no), getString(R.string.btn_text_yes),
								new YesNoDialogFragment.YesNoDialogListener() {
							
							@Override
							public void onYesClicked(DialogFragment dialog) {
								try {
									JSONObject properties = new JSONObject();
									properties.put("VehicleId", view.getTag().toString());
									activity.trackUserEventWithData("Removing car", properties);
								} catch (JSONException e) {
									Log.e("ChooseCarFragment", "Unable to add properties to JSONObject", e);
								}
								// Hides the row at once. In the already-editing branch below the
								// list is not re-rendered, so this hidden row is all the user sees
								// change.
								itemView.setVisibility(View.GONE);
								
								try {
									// On the first deletion, isEditingVehicles is false. Iteration
									// 0 removes the id from the edit-mode list, sets the flag and
									// re-renders, which points vehicles at the edit-mode list.
									// Later iterations take the else branch and remove again only
									// on an id match. Any exception inside the loop is caught and
									// ignored, and the dialog is still dismissed.
									for (int inx = 0; inx < vehicles.size(); inx++) {
										if (!isEditingVehicles) {
											session.removeVehicleOnEditMode(view.getTag().toString());
											isEditingVehicles = true;
											okButton.setEnabled(true);
											
											refreshVehicleList();
										} else {
											Vehicle tempCar = vehicles.get(inx);
											if (tempCar.getVehicleId().equals(view.getTag().toString())) {
												session.removeVehicleOnEditMode(view.getTag().toString());
											}
										}
									}
								} catch(Exception e) {
									
								}
								dialog.dismiss();
							}
	
							@Override
							public void onNoClicked(DialogFragment dialog) {
								dialog.dismiss();
							}
						});
						removeCarDialog.show(activity.getSupportFragmentManager(), "DeleteVehicleDialog");
					}
				});
				
				vehicleListLayout.addView(itemView);
			}
		}
	}
	
	/**
	 * Shows the shared Yes/No dialog. The caller's listener decides what Yes does.
	 */
	private void showDiscardDialog(YesNoDialogFragment.YesNoDialogListener listener) {
		YesNoDialogFragment discardDialog = YesNoDialogFragment.newInstance(null,
				getString(R.string.title_discard_changes), getString(R.string.btn_text_no), getString(R.string.btn_text_yes),
				listener);
		
		discardDialog.show(getFragmentManager(), "CancelProfileChangeDialog");
	}
	
	/**
	 * Returns on the first failure, focusing that field and showing a toast. Example: a name of "
	 * " trims to length 0 and fails before the email is checked. A null email field skips the
	 * email checks; otherwise the email must be non-empty and pass MiscUtils.isValidEmail.
	 */
	private boolean validateInputs(EditText nameEdit, EditText emailEdit) {
		String name = MiscUtils.getTrimmedText(nameEdit);
		
		if (name.length() == 0) {
			focusInvalidField(nameEdit);
			Toast.makeText(activity, getString(R.string.toast_input_name), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (emailEdit != null) {
			String email = MiscUtils.getTrimmedText(emailEdit);
			
			if (email.length() == 0) {
				focusInvalidField(emailEdit);
				Toast.makeText(activity, getString(R.string.toast_input_email), Toast.LENGTH_SHORT).show();
				return false;
			} else if (!MiscUtils.isValidEmail(email)) {
				focusInvalidField(emailEdit);
				Toast.makeText(activity, getString(R.string.toast_invalid_email), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}
	
	public boolean isEditing() {
		return isEditingUserInfo || isEditingVehicles;
	}

	/**
	 * Shows the keyboard for the given field.
	 */
	protected void focusInvalidField(EditText field) {
		MiscUtils.showKeyboard(activity, field);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the add car screen marks the vehicle list as edited
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			// Any other request or result code leaves the flag unchanged.
			isEditingVehicles = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without attaching to the container. All view lookups and listeners are set up
		// in onViewCreated.
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Tells the next onResume that this is a return to the screen rather than its first
		// display.
		paused = true;
		
		// The field reads here depend on the edit views existing whenever isEditingUserInfo is
		// true. The flag is set by their watcher, or by restored state followed by enterEditMode
		// in onResume.
		if (isEditingUserInfo) {
			savedName = fullNameEdit.getText().toString();
			savedPhone = phoneEdit.getText().toString();
			savedEmail = emailEdit.getText().toString();
		}
	}
	
	@Override
	public void onResume() {
		// Always resets to view mode first. The block below then switches back to edit mode if
		// user-info edits were pending.
		showViewMode();
		
		if (paused) {
			if (isEditingUserInfo) {
				// A new view has no edit fields yet; the saved text below then replaces the
				// session values they start with.
				if (personalInfoView == null) {
					enterEditMode();
				}
				fullNameEdit.setText(savedName);
				phoneEdit.setText(savedPhone);
				emailEdit.setText(savedEmail);
				phoneEdit.setClickable(false);
				phoneEdit.setFocusable(false);
				// Child 1 is the edit layout, the same child the edit icon shows.
				viewSwitcher.setDisplayedChild(1);
			}
			
			if (isEditingVehicles) {
				refreshVehicleList();
			}
		}
		
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key "isResumed" actually stores the paused flag, and onViewStateRestored reads it
		// back under that key.
		outState.putBoolean("isResumed", paused);
		outState.putBoolean("isEditingUserInfo", isEditingUserInfo);
		outState.putBoolean("isEditingVehicleList", isEditingVehicles);
		
		// Stores the text captured by the last onPause, not the live field contents.
		if (isEditingUserInfo) {
			outState.putString("Name", savedName);
			outState.putString("Phone", savedPhone);
			outState.putString("Email", savedEmail);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Persists the session on every stop, including any edit-mode vehicle changes held there.
		UserSession.save(activity);
	}
	
	@Override
	public void onViewCreated(View container, Bundle savedInstanceState) {
		super.onViewCreated(container, savedInstanceState);
		
		// The back key on the root view goes through this class's popBackStack, so pending edits
		// prompt before leaving.
		container.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popBackStack();
					return true;
				}
				
				return false;
			}
		});
		
		titleView = (TextView) container.findViewById(R.id.textViewTitle);
		
		nameView = (CompoundTitleAndDescView) container.findViewById(R.id.layoutName);
		emailView = (CompoundTitleAndDescView) container.findViewById(R.id.layoutEmail);
		phoneView = (CompoundTitleAndDescView) container.findViewById(R.id.layoutPhone);
		editIcon = (ImageView) container.findViewById(R.id.imageViewEditIcon);
		vehicleHeader = (TextView) container.findViewById(R.id.textViewVehicleHeader);
		vehicleListLayout = (LinearLayout) container.findViewById(R.id.layoutVechilelist);
		
		cancelButton = (Button) container.findViewById(R.id.btnCancel);
		okButton = (Button) container.findViewById(R.id.btnOK);
		addCarIcon = (ImageView) container.findViewById(R.id.iconAddCar);
		unregisterView = (TextView) container.findViewById(R.id.textViewUnregister);
		viewSwitcher = (ViewSwitcher) container.findViewById(R.id.viewSwitcher);
		
		editIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.trackEvent("Edit Profile", "Edit profile");

				titleView.setText(R.string.label_title_edit_your_profile);
				editIcon.setVisibility(View.GONE);
				enterEditMode();
				viewSwitcher.setDisplayedChild(1);
			}
		});
		
		addCarIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.trackEvent("Edit Profile", "Add New Car");

				Fragment addCarFragment = AddCarFragment.newInstance(true, false);
				// Request code 1 is the value onActivityResult checks when the add-car screen
				// returns.
				addCarFragment.setTargetFragment(EditProfileFragment.this, 1);
				
				replaceFragment(addCarFragment, true);
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.trackEvent("Edit Profile", "OK");
				// Vehicle-only edits submit without validating the name and email fields; edited ones
				// must pass, with or without vehicle changes.
				if ((isEditingUserInfo || isEditingVehicles) && (!isEditingUserInfo || validateInputs(fullNameEdit, emailEdit))) {
					// Disabled so a second tap cannot submit again while the request is in flight.
					// Failure re-enables it.
					okButton.setEnabled(false);
					submitProfile();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.trackEvent("Edit Profile", "Cancel");
				// Cancel goes through popBackStack, so pending edits still ask for confirmation.
				popBackStack();
			}
		});
		
		unregisterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.trackEvent("Edit Profile", "Unregister");
				activity.confirmSignOut();
			}
		});
		
		// A new view hierarchy contains a fresh ViewStub. Clearing the reference makes
		// enterEditMode inflate and wire the new one instead of using views from the old
		// hierarchy.
		personalInfoView = null;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Runs after onViewCreated and before onResume. The flags and text restored here are what
		// onResume uses to reopen edit mode.
		super.onViewStateRestored(savedInstanceState);
		
		if (savedInstanceState == null) {
			return;
		}
		
		paused = savedInstanceState.getBoolean("isResumed");
		isEditingUserInfo = savedInstanceState.getBoolean("isEditingUserInfo");
		isEditingVehicles = savedInstanceState.getBoolean("isEditingVehicleList");
		
		if (isEditingUserInfo) {
			savedName = savedInstanceState.getString("Name");
			savedPhone = savedInstanceState.getString("Phone");
			savedEmail = savedInstanceState.getString("Email");
		}
	}

	/**
	 * True only while a submit request is in flight; both callbacks reset it.
	 */
	private boolean isSubmitting = false;
	/**
	 * With pending edits and no submit in flight, shows the discard dialog and returns true
	 * without leaving. Yes clears both flags and calls this method again, which then passes
	 * through to super. No keeps all edits. Otherwise the fragment pops and the navigation drawer
	 * is closed.
	 */
	@Override
	public boolean popBackStack() {
		
		if (hasPendingEdits() && !isSubmitting) {
			showDiscardDialog(new YesNoDialogFragment.YesNoDialogListener() {
				
				@Override
				public void onYesClicked(DialogFragment dialog) {
					clearUserInfoEdit();
					clearVehicleEdit();
					popBackStack();
				}
				
				@Override
				public void onNoClicked(DialogFragment dialog) {}
			});
			
			return true;
		}
		
		boolean result = super.popBackStack();
		activity.closeNavigationDrawer();
		
		return result;
	}
	
}
