/*
 * Runs a stepwise form where the user picks a car make, then a model, then a year, types a plate
 * number, and sends the user's vehicle list to the server. Brands and years are fetched when the
 * view is created, and choosing a brand fetches that brand's models. Each spinner listener resets
 * the later stages and moves a step counter that replays a blink animation. Loaded lists, selected
 * positions and the plate are saved as JSON in the instance state and re-applied in onResume.
 * After a successful update the fragment either pops itself or restarts the main activity,
 * depending on how it was opened.
 */
package com.garnelor.breakdownservice.fragment;

import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.ConsumerVehicles;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.model.VehicleManufactYearListResponse;
import com.garnelor.breakdownservice.model.VehicleManufacturer;
import com.garnelor.breakdownservice.model.VehicleManufacturerListResponse;
import com.garnelor.breakdownservice.model.VehicleModel;
import com.garnelor.breakdownservice.model.VehicleModelListResponse;
import com.garnelor.breakdownservice.util.AndroidUtilities;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.webservice.BreakdownServiceWebService;
import com.garnelor.breakdownservice.webservice.FleetWebService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddCarFragment extends BaseMenuFragment {
	private Spinner brandSpinner, modelSpinner, yearSpinner;
	private ViewGroup plateLayout;
	private Button doneButton;
	private TextView plateLabel;
	private EditText plateEditText;

	/**
	 * Each adapter keeps a placeholder row at position 0, and isEnabled stops that row from being
	 * picked in the dropdown.
	 */
	private ArrayAdapter<String> brandAdapter, modelAdapter, yearAdapter;
	private List<VehicleManufacturer> brands;
	private List<VehicleModel> models;
	private List<Integer> years;

	private String plateNumber;

	/**
	 * These are adapter positions, not list indices. 0 means the placeholder row, and it is also
	 * the default when restoring.
	 */
	private int selectedBrandIndex, selectedModelIndex, selectedYearIndex;
	/**
	 * Set to step1 when a brand is chosen, step2 for a model, step3 for a year and step4 once a
	 * plate is entered. Changes to it go with a playAnimation call.
	 */
	private int step = 0;
	private final int step1 = 1, step2 = 2, step3 = 3;
	private final int step4 = 4;
	/**
	 * Set in onResume after setSelection so that the listener's next event is consumed instead of
	 * resetting the later spinners.
	 */
	private boolean brandSelected, modelSelected, yearSelected;

	private FleetWebService fleetWebService;

	/**
	 * Set on pause, or from "IsResume" in a saved bundle. It makes onResume refill the adapters
	 * from the cached lists.
	 */
	private boolean needsRestore = false;
	/**
	 * Set only after a 200 response, so loadYears skips later calls once the years are in.
	 */
	private boolean yearsLoaded = false;

	private final String screenTitle = "Add Car";
	/**
	 * fromSignUp stays false unless the three-argument factory put "IsFromSignUp" in the
	 * arguments.
	 */
	private boolean fromBackStack = false, fromSignUp = false;

	private View animGradientView;
	private AnimatorSet animator;

	private View rootView;

	public static AddCarFragment newInstance() {
		return newInstance(false);
	}
	/**
	 * @param inBackStack
	 *            - determine whether the fragment currently exists in the back
	 *            stack or not
	 */
	public static AddCarFragment newInstance(boolean inBackStack) {
		AddCarFragment fragment = new AddCarFragment();
		Bundle args = new Bundle();
		args.putBoolean("InBackStack", inBackStack);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The sign-up variant shows the skip link, tracks the sign-up screen and turns back into a
	 * restart of the main activity.
	 */
	public static AddCarFragment newInstance(boolean inBackStack,
			boolean fromSignUp) {
		AddCarFragment fragment = new AddCarFragment();
		Bundle args = new Bundle();
		args.putBoolean("InBackStack", inBackStack);
		args.putBoolean("IsFromSignUp", fromSignUp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, and every factory sets it.
		fromBackStack = getArguments().getBoolean("InBackStack");

		if (getArguments().containsKey("IsFromSignUp"))
			fromSignUp = getArguments().getBoolean("IsFromSignUp");

		// Also called from onViewStateRestored with the same bundle, so the second call writes the
		// same values again.
		restoreState(savedInstanceState);
		setBackgroundEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_car_specs, container, false);
		// loadBrands, loadModels and loadYears use this service, and all of them run after this
		// assignment.
		fleetWebService = WebServiceUtils
				.getFleetWebService(getContext());
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.needsRestore = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The indices default to 0, so once needsRestore is set each *Selected flag is raised,
		// even when only the placeholder gets reselected.
		if (needsRestore) {
			if (brands != null)
				populateBrands(brands);
			if (selectedBrandIndex >= 0) {
				brandSpinner.setSelection(selectedBrandIndex);
				brandSelected = true;
			}

			if (models != null)
				populateModels(models);
			if (selectedModelIndex >= 0) {
				modelSpinner.setSelection(selectedModelIndex);
				modelSelected = true;
			}

			// populateYears fills in the years only while the year spinner is enabled. Otherwise
			// it leaves just the placeholder.
			if (years != null)
				populateYears(years);
			if (selectedYearIndex >= 0) {
				yearSpinner.setSelection(selectedYearIndex);
				yearSelected = true;
			}

			plateEditText.setText(plateNumber);
		}

		// vehicleAdded is raised on server success. Posting defers completePending until onResume
		// has returned, and the navigation then takes place.
		if(vehicleAdded){
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					completePending();
				}
			});
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (fromSignUp)
			activity.trackScreen("Display add car from sign up");

		rootView = view;
		// Releasing back while an EditText has focus only clears that focus and consumes the key,
		// so the screen is not left.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					if (activity.getCurrentFocus() instanceof EditText) {
						activity.getCurrentFocus().clearFocus();
						return true;
					}
				}

				return false;
			}
		});

		animGradientView = view.findViewById(R.id.viewAnimGradient);

		TextView headerView = (TextView) view.findViewById(R.id.textViewHeader), desc = (TextView) view
				.findViewById(R.id.textViewDesc);

		if (!fromSignUp) {
			headerView.setText(R.string.label_your_car_specs_normal_user);
			desc.setVisibility(View.GONE);
		}

		brandSpinner = (Spinner) view.findViewById(R.id.spinnerCarMake);
		modelSpinner = (Spinner) view.findViewById(R.id.spinnerCarModel);
		yearSpinner = (Spinner) view.findViewById(R.id.spinnerYear);
		plateLayout = (ViewGroup) view.findViewById(R.id.layoutPlateNumber);
		plateLabel = (TextView) view.findViewById(R.id.textViewPlateNumber);
		plateEditText = (EditText) view.findViewById(R.id.editTextPlateNumber);

		// The label stands in for the empty plate field and swaps itself for the edit text when it
		// gains focus.
		plateLabel.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					showEditText(plateLabel, plateEditText, true);
			}
		});

		plateEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// setText fires this watcher again, but by then the text is already uppercase, so it
			// does not loop. The cursor is put back at the end, for example "ab1" becomes "AB1"
			// with the cursor at 3.
			public void afterTextChanged(Editable s) {
				String temp = s.toString();
				if (!temp.equals(temp.toUpperCase())) {
					temp = temp.toUpperCase();
					plateEditText.setText(temp);
					int pos = temp.length();
					plateEditText.setSelection(pos);
				}
			}
		});

		plateEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus stores the trimmed plate. A non-empty plate gives the done button
				// its enabled look and enters step4, animating only the first time. An empty plate
				// swaps back to the label.
				if (!hasFocus) {
					plateNumber = plateEditText.getText().toString().trim();

					if (!plateNumber.isEmpty()) {
						doneButton
								.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);

						if (step != step4) {
							step = step4;
							playAnimation();
						}
					} else {
						doneButton
								.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light_disabled);
						plateLayout
								.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
						plateLabel.setVisibility(View.VISIBLE);
						plateLayout
								.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						plateEditText.setVisibility(View.GONE);
					}
				} else
					AndroidUtilities.showKeyboard(plateEditText);
			}
		});

		plateEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				// Clearing focus here triggers the focus listener above, which stores the plate.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					MiscUtils.hideKeyboard(activity);
					view.clearFocus();

					return true;
				}

				return false;
			}
		});

		// "Loading" fills the placeholder row until loadBrands clears it.
		brandAdapter = new ArrayAdapter<String>(
				activity,
				R.layout.layout_car_specs_spinner_item) {

			@Override
			public boolean isEnabled(int position) {
				return position != 0;
			}
		};
		brandAdapter
				.setDropDownViewResource(R.layout.layout_car_specs_spinner_dropdown_item);
		brandAdapter.add(getString(R.string.label_loading));
		brandSpinner.setAdapter(brandAdapter);

		modelAdapter = new ArrayAdapter<String>(
				activity,
				R.layout.layout_car_specs_spinner_item) {

			@Override
			public boolean isEnabled(int position) {
				return position != 0;
			}
		};
		modelAdapter
				.setDropDownViewResource(R.layout.layout_car_specs_spinner_dropdown_item);
		modelAdapter.add("");
		modelSpinner.setAdapter(modelAdapter);

		yearAdapter = new ArrayAdapter<String>(
				activity,
				R.layout.layout_car_specs_spinner_item) {

			@Override
			public boolean isEnabled(int position) {
				return position != 0;
			}
		};
		yearAdapter
				.setDropDownViewResource(R.layout.layout_car_specs_spinner_dropdown_item);
		yearAdapter.add(getString(R.string.label_year_made));
		yearSpinner.setAdapter(yearAdapter);

		doneButton = (Button) view.findViewById(R.id.btnDone);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.trackEvent(screenTitle, "Done/Next");

				// This local shadows the field and is read fresh, so a plate typed without the
				// field ever losing focus is still submitted.
				String plateNumber = plateEditText.getText().toString().trim();
				if (!validateInputs(plateNumber))
					return;

				// pendingSubmit must be set before the request so that completePending navigates
				// away once it succeeds.
				if (!UserSession.getInstance().containsVehicle(plateNumber)) {
					pendingSubmit = true;
					submitVehicle();
				} else
					Toast.makeText(activity,getString(R.string.label_same_vehicle_added),Toast.LENGTH_SHORT)
							.show();
			}
		});

		TextView skipTextView = (TextView) view.findViewById(R.id.textViewSkip);
		skipTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.trackEvent(screenTitle, "Skip");
				activity.restartMainActivity();
			}
		});

		// The lists are fetched only when restoreState did not supply them. loadYears also returns
		// early if the years are already loaded.
		if (brands == null || years == null) {
			loadBrands();
			loadYears();
		}

		skipTextView.setVisibility(fromSignUp ? View.VISIBLE : View.GONE);
	}

	@Override
	protected boolean shouldShowToolbar() {
		return !isOpenedFromFlow();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Gson gson = new Gson();

		// Marks the bundle so that restoreState turns needsRestore on.
		outState.putBoolean("IsResume", true);

		// A list and its selected position are saved only once that list has loaded. A missing
		// position is restored as 0.
		if (brands != null) {
			String brandListString = gson.toJson(brands);
			outState.putString("BrandList", brandListString);
			outState.putInt("SelectedBrandIndex", selectedBrandIndex);
		}

		if (models != null) {
			String modelListString = gson.toJson(models);
			outState.putString("ModelList", modelListString);
			outState.putInt("SelectedModelIndex", selectedModelIndex);
		}

		if (years != null) {
			String yearListString = gson.toJson(years);
			outState.putString("YearList", yearListString);
			outState.putInt("SelectedYearIndex", selectedYearIndex);
		}

		if (plateNumber != null)
			outState.putString("PlateNumber", plateNumber);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listeners are attached here, after the views exist, and each onStart replaces them.
		brandSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Selection restored in onResume
						if (brandSelected) {
							// Enables the model spinner only if the restored brand is a real one,
							// not the placeholder.
							modelSpinner.setEnabled(selectedBrandIndex > 0);
							brandSelected = false;
							return;
						}

						// Repeated events for the current position are ignored, for example the
						// initial selection of 0 while the index is still 0.
						if (pos == selectedBrandIndex)
							return;

						selectedBrandIndex = pos;

						// Any brand change, even back to the placeholder, clears the model, the
						// year and the plate.
						resetModelSpinner();

						if (pos > 0) {
							// The brand is sent to the server as its displayed title, taken from
							// the adapter rather than the list.
							String brandTitle = brandAdapter.getItem(pos);
							loadModels(brandTitle);

							int previousStep = step;

							step = step1;

							if (previousStep != step1)
								playAnimation();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		modelSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						if (modelSelected) {
							yearSpinner.setEnabled(selectedModelIndex > 0);
							modelSelected = false;
							return;
						}

						if (pos == selectedModelIndex)
							return;

						// resetYearSpinner disables the year spinner. Re-enabling it just below is
						// what lets populateYears add the real years.
						resetYearSpinner();
						selectedModelIndex = pos;

						if (pos > 0) {
							yearSpinner.setEnabled(true);

							if (years != null) {
								populateYears(years);
								yearSpinner.setSelection(0);
							}

							step = step2;
							playAnimation();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		yearSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// For a restored year, the plate field is enabled and shown with focus.
						if (yearSelected) {
							plateEditText.setEnabled(true);
							showEditText(plateLabel, plateEditText, true);
							yearSelected = false;
							return;
						}

						if (pos == selectedYearIndex)
							return;

						// Any change of year disables the plate input but keeps its text.
						disablePlateInput();

						selectedYearIndex = pos;

						if (pos > 0) {
							plateEditText.setEnabled(true);

							// Focus is taken only when the plate is still empty, so changing the
							// year after typing a plate does not pull focus back.
							boolean requestFocus = plateEditText.getText()
									.length() == 0;
							showEditText(plateLabel, plateEditText,
									requestFocus);

							step = step3;
							playAnimation();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	@Override
	public boolean popBackStack() {
		// In the sign-up flow, back restarts the main activity and reports the event as handled
		// instead of popping.
		if (fromSignUp) {
			activity.trackEvent(screenTitle, "Back");
			activity.restartMainActivity();
			return true;
		}

		return super.popBackStack();
	}

	protected void playAnimation() {
		// The animator is built once and restarted on each call.
		if (animator == null)
			animator = MiscUtils.createBlinkAnimator(animGradientView, null);

		animator.start();
	}

	/**
	 * Clearing cascades from model to year to plate, and each stage is left disabled.
	 */
	private void resetModelSpinner() {
		modelSpinner.setEnabled(false);
		modelAdapter.clear();
		modelAdapter.add(getString(R.string.label_car_model));
		modelAdapter.notifyDataSetChanged();

		resetYearSpinner();

		plateEditText.setText("");
	}

	private void resetYearSpinner() {
		yearSpinner.setEnabled(false);
		yearAdapter.clear();
		yearAdapter.add(getString(R.string.label_year_made));
		yearAdapter.notifyDataSetChanged();

		disablePlateInput();
		plateEditText.setText("");
	}

	/**
	 * A null bundle changes nothing. If no real brand was chosen it returns before any list is
	 * read, so brands stays null and onViewCreated fetches the lists again.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;

		needsRestore = savedInstanceState.getBoolean("IsResume", false);

		Gson gson = new Gson();

		selectedBrandIndex = savedInstanceState.getInt("SelectedBrandIndex", 0);
		if (selectedBrandIndex <= 0)
			return;

		/** Restore brand list */
		String brandListString = savedInstanceState.getString("BrandList");
		if (brandListString != null)
			brands = gson.fromJson(brandListString,
					new TypeToken<List<VehicleManufacturer>>() {
					}.getType());

		/** Restore year list */
		selectedYearIndex = savedInstanceState.getInt("SelectedYearIndex", 0);
		String yearListString = savedInstanceState.getString("YearList");
		if (yearListString != null)
			years = gson.fromJson(yearListString, new TypeToken<List<Integer>>() {
			}.getType());

		/** Restore model list */
		selectedModelIndex = savedInstanceState.getInt("SelectedModelIndex", 0);
		String modelListString = savedInstanceState.getString("ModelList");
		if (modelListString != null)
			models = gson.fromJson(modelListString,
					new TypeToken<List<VehicleModel>>() {
					}.getType());

		/** Restore plate number */
		plateNumber = savedInstanceState.getString("PlateNumber");
	}

	/**
	 * Hides the label in favor of the edit text and requests focus only when asked.
	 */
	private void showEditText(View view, EditText editText, boolean focus) {
		view.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);

		if (focus)
			editText.requestFocus();
	}

	/**
	 * A null or empty list gets a blank placeholder instead of the prompt. Brand i of the list
	 * sits at adapter position i+1.
	 */
	private void populateBrands(List<VehicleManufacturer> brandList) {
		brandAdapter.clear();

		if (brandList == null || brandList.isEmpty())
			brandAdapter.add("");
		else
			brandAdapter.add(getString(R.string.label_car_brand));

		if (brandList != null)
			for (VehicleManufacturer brand : brandList)
				brandAdapter.add(brand.ManufacturerTitle);

		brandAdapter.notifyDataSetChanged();
	}

	/**
	 * Enables the model spinner even when the list is empty.
	 */
	private void populateModels(List<VehicleModel> modelList) {
		modelAdapter.clear();

		if (modelList == null || modelList.isEmpty())
			modelAdapter.add("");
		else
			modelAdapter.add(getString(R.string.label_car_model));

		if (modelList != null)
			for (VehicleModel model : modelList)
				modelAdapter.add(model.ModelName);

		modelAdapter.notifyDataSetChanged();
		modelSpinner.setEnabled(true);
	}

	private void populateYears(List<Integer> yearList) {
		yearAdapter.clear();

		if (!yearSpinner.isEnabled()) {
			yearAdapter.add(getString(R.string.label_year_made));
			yearAdapter.notifyDataSetChanged();
			return;
		}

		if (yearList == null || yearList.isEmpty())
			yearAdapter.add("");
		else
			yearAdapter.add(getString(R.string.label_year_made));

		yearAdapter.add(getString(R.string.label_i_dont_know));

		if (yearList != null)
			for (Integer year : yearList)
				yearAdapter.add(year.toString());

		yearAdapter.notifyDataSetChanged();
	}

	/** Set once the user submits a new vehicle */
	private boolean pendingSubmit;
	/**
	 * Cleared only by completePending. It lets onResume run the navigation again if it is still
	 * raised.
	 */
	private boolean vehicleAdded = false;

	private void submitVehicle() {
		String plate = MiscUtils.getTrimmedText(plateEditText);
		final Vehicle vehicle = new Vehicle(
				brandSpinner.getSelectedItem().toString(), modelSpinner
				.getSelectedItem().toString(), yearSpinner
				.getSelectedItem().toString(), plate);

		UserSession.getInstance().addVehicleOnEditMode(vehicle);

		try {
			JSONObject props = new JSONObject();
			// A JSON error here is only logged, and the update request is still sent.
			props.put("Car", new Gson().toJson(vehicle));

            activity.trackUserEventWithData("Add car", props);
		} catch (JSONException e) {
			Log.e("AddCarFragment",
					"Unable to add properties to JSONObject", e);
		}

		activity.showProgressBar(true);
		BreakdownServiceWebService breakdownServiceWebService = WebServiceUtils
				.getBreakdownServiceWebService(getContext());
		ConsumerVehicles vehicles = new ConsumerVehicles();
		vehicles.ConsumerInfo = UserSession.getInstance().getUserInfo();
		vehicles.VehicleList = UserSession.getInstance()
				.getEditModeVehicleList();
		breakdownServiceWebService.updateVehicles(vehicles,
				new Callback<BaseResponse>() {
					@Override
					public void success(BaseResponse result,
							Response response) {
						// A response that arrives once the fragment is inactive is ignored
						// entirely, including hiding the progress bar and confirming the session
						// list.
						if (!isFragmentActive())
							return;

						activity.showProgressBar(false);
						UserSession.getInstance().confirmEditModeVehicles();
						UserSession.save(activity);

						activity.trackScreen("Car added");
						vehicleAdded = true;
						completePending();
					}

					@Override
					public void failure(RetrofitError error) {
						if (!isFragmentActive())
							return;
						activity.showProgressBar(false);
						UserSession.getInstance().clearEditModeVehicles();
						Toast.makeText(activity, getString(R.string.title_server_error), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Navigates only when a submit is pending and the fragment is active. It pops when opened from
	 * the back stack and otherwise restarts the main activity. pendingSubmit stays set.
	 */
	private void completePending(){
		if( pendingSubmit && isFragmentActive() ) {
			if (fromBackStack)
				popBackStack();
			else
				activity.restartMainActivity();

			vehicleAdded = false;
		}
	}

	private boolean validateInputs(String plateNumber){
		if (brandSpinner.getSelectedItemPosition() == 0) {
			Toast.makeText(activity,
					getString(R.string.label_choose_brand),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (modelSpinner.getSelectedItemPosition() == 0) {
			Toast.makeText(activity,
					getString(R.string.label_choose_model),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (yearSpinner.getSelectedItemPosition() == 0) {
			Toast.makeText(activity,
					getString(R.string.label_choose_year),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (plateNumber.trim().isEmpty()) {
			Toast.makeText(activity,
					getString(R.string.label_enter_plate_number),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private void loadBrands(){
		activity.showProgressBar(true);
		// Clears the model and year stages and removes the loading row before the request. The
		// brand list fills only on a 200 return code, so any other code leaves the spinner empty.
		resetModelSpinner();

		brandAdapter.clear();
		brandAdapter.notifyDataSetChanged();

		fleetWebService.getVehicleBrands(9,
				new Callback<VehicleManufacturerListResponse>() {
					@Override
					public void success(VehicleManufacturerListResponse result,
							Response response) {
						if (!isFragmentActive())
							return;

						activity.showProgressBar(false);

						if (result.getReturnCode() == 200) {
							brands = result.List;
							populateBrands(result.List);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						// The failure path hides the progress bar without checking whether the
						// fragment is active.
						activity.showProgressBar(false);
					}
				});
	}

	private void loadModels(String brandTitle){
		activity.showProgressBar(true);
		// The year stage is reset and disabled before the fetch, so populateYears(null) below
		// leaves only the year placeholder until a model is picked.
		resetYearSpinner();
		fleetWebService.getVehicleModels(9, brandTitle,
				new Callback<VehicleModelListResponse>() {
					@Override
					public void success(VehicleModelListResponse result,
							Response response) {
						if (!isFragmentActive())
							return;

						activity.showProgressBar(false);
						if (result.getReturnCode() == 200) {
							models = result.List;
							populateModels(result.List);
							populateYears(null);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						activity.showProgressBar(false);
					}
				});
	}

	private void loadYears(){
		if (yearsLoaded)
			return;
		activity.showProgressBar(true);
		// Empties the year adapter during the fetch. Years are stored and the loaded flag set only
		// on a 200 return code, so other codes allow a later retry.
		yearAdapter.clear();
		fleetWebService
				.getVehicleYears(new Callback<VehicleManufactYearListResponse>() {
					@Override
					public void success(
							VehicleManufactYearListResponse result,
							Response response) {
						if (!isFragmentActive())
							return;

						activity.showProgressBar(false);
						if (result.getReturnCode() == 200) {
							years = result.List;
							populateYears(result.List);

							yearsLoaded = true;
						}
					}

					@Override
					public void failure(RetrofitError error) {
						activity.showProgressBar(false);
					}
				});
	}

	/**
	 * Leaves the plate text in place and only disables editing and greys the done button.
	 */
	private void disablePlateInput(){
		plateEditText.setEnabled(false);
		doneButton
				.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light_disabled);
	}

	/**
	 * True in either the back-stack or the sign-up flow. shouldShowToolbar hides the toolbar in
	 * both cases.
	 */
	public boolean isOpenedFromFlow() {
		return fromBackStack || fromSignUp;
	}
}
