/*
 * Lists the signed-in user's vehicles from the shared UserSession and lets the user pick one to go
 * on to breakdown type selection, add a new one, or delete one. Deleting has two steps: the
 * confirm handler first removes the vehicle from the session's edit-mode list, then deleteVehicle
 * sends that whole edit-mode list with the user info to the web service. Only on success are the
 * edit-mode changes confirmed, the session saved and the rows rebuilt from getVehicleList. Rows
 * can only be built once onViewCreated has set vehicleListLayout.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.ConsumerVehicles;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.webservice.BreakdownServiceWebService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChooseVehicleFragment extends BaseFragment {
    /**
     * Container that holds one inflated row per vehicle; it is null until onViewCreated assigns
     * it, and showVehicleList needs it set.
     */
    private ViewGroup vehicleListLayout;

    /**
     * vehicleId is used only for tracking and for the failure message; the request carries the
     * session's entire edit-mode list, so the caller must already have removed the vehicle from
     * that list, as the confirm handler does.
     */
    private void deleteVehicle(final String vehicleId) {
        // A tracking failure is only logged; the delete request is still sent.
        try {
            JSONObject data = new JSONObject();
            data.put("VehicleId", vehicleId);
            activity.trackUserEventWithData("Removing car", data);
        } catch (JSONException e) {
            Log.e("ChooseCarFragment", "Unable to add properties to JSONObject", e);
        }
        BreakdownServiceWebService webService = WebServiceUtils.getBreakdownServiceWebService(getContext());
        ConsumerVehicles consumerVehicle = new ConsumerVehicles();
        consumerVehicle.ConsumerInfo = UserSession.getInstance().getUserInfo();
        consumerVehicle.VehicleList = UserSession.getInstance().getEditModeVehicleList();
        // Shown before the call and hidden in both callbacks.
        activity.showProgressBar(true);
        webService.updateVehicles(consumerVehicle, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                // The reply can arrive after the fragment has left the screen; touching views or
                // resources then would fail. The activity's progress bar goes either way.
                activity.showProgressBar(false);
                if (isFragmentActive()) {
                    // Edits are confirmed before saving so that the persisted session holds the
                    // post-delete state, and the list is then rebuilt by reading the session
                    // again.
                    UserSession.getInstance().confirmEditModeVehicles();
                    UserSession.save(activity);
                    showVehicleList();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                activity.showProgressBar(false);
                if (isFragmentActive()) {
                    // The vehicle id is formatted into the message, so the user sees which vehicle
                    // could not be removed.
                    AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(null
                            , String.format(getString(R.string.title_delete_vehicle_unsuccessful), vehicleId));
                    dialogFragment.show(activity.getSupportFragmentManager(), "failedToDeleteCarDialog");
                }
            }
        });
    }

    public static ChooseVehicleFragment newInstance() {
        return new ChooseVehicleFragment();
    }

    /**
     * Rebuilds all rows from scratch; removeAllViews comes first so calling this again after a
     * delete does not duplicate rows, and a null or empty list leaves the container empty.
     */
    private void showVehicleList() {
        ArrayList<Vehicle> vehicles = UserSession.getInstance().getVehicleList();
        vehicleListLayout.removeAllViews();
        if (vehicles != null && !vehicles.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (final Vehicle vehicle : vehicles) {
                // Passing the parent with attachToRoot false gives the row the parent's layout
                // params; the row is added explicitly at the end of the loop.
                View view = inflater.inflate(R.layout.layout_list_item_choose_car, vehicleListLayout, false);
                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                TextView textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
                ImageView imageViewDelete = (ImageView) view.findViewById(R.id.deleteimageview);
                textViewTitle.setText(vehicle.getVehicleId());
                textViewDesc.setText(String.format("%s, %s", vehicle.getBrand(), vehicle.getModel()));
                // Enlarges the small delete icon's touch target by a padding read from resources.
                MiscUtils.expandTouchArea(imageViewDelete, activity.getResources().getDimension(R.dimen.dp_expand_icon_touch_area_padding_2));
                // The id stored here is what the confirm handler reads back from the clicked view.
                imageViewDelete.setTag(vehicle.getVehicleId());
                imageViewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        YesNoDialogFragment dialogFragment = YesNoDialogFragment.newInstance(null
                                , String.format(getString(R.string.title_delete_vehicle), vehicle.getVehicleId())
                                , getString(R.string.btn_text_no)
                                , getString(R.string.btn_text_yes)
                                , new YesNoDialogFragment.YesNoDialogListener() {
                                    @Override
                                    public void onYesClicked(DialogFragment dialog) {
                                        // Any exception from the session update or the request is
                                        // swallowed, and the dialog is dismissed regardless.
                                        try {
                                            UserSession.getInstance().removeVehicleOnEditMode(v.getTag().toString());
                                            deleteVehicle(v.getTag().toString());
                                        } catch (Exception e) {

                                        }
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onNoClicked(DialogFragment dialog) {
                                        dialog.dismiss();
                                    }
                                });
                        dialogFragment.show(activity.getSupportFragmentManager(), "DeleteVehicleDialog");
                    }
                });
                // Tapping the row itself records the choice on the activity before moving on, so
                // the next screen can read the selected vehicle.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("VehicleId", vehicle.getVehicleId());
                            data.put("Brand", vehicle.getBrand());
                            data.put("Model", vehicle.getModel());
                            data.put("Year", vehicle.getYear());
                            activity.trackUserEventWithData("Select car", data);
                        } catch (JSONException e) {
                            Log.e("ChooseCarFragment", "Unable to add properties to JSONObject", e);
                        }
                        activity.setSelectedVehicle(vehicle);
                        replaceFragment(BreakdownTypeFragment.newInstance(), true);
                    }
                });
                vehicleListLayout.addView(view);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_car, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vehicleListLayout = (ViewGroup) view.findViewById(R.id.layoutVehicleList);

        Button btnAddNewCar = (Button) view.findViewById(R.id.btnAddNewCar);
        btnAddNewCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-vehicle screen through the activity, which takes the fragment and
                // a boolean.
                activity.showFragmentIfActive(AddCarFragment.newInstance(true), true);
            }
        });

        // First fill of the list, done after vehicleListLayout has been assigned.
        showVehicleList();

    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean popBackStack() {
        // The base result is returned unchanged; the drawer is closed on every call.
        boolean result = super.popBackStack();
        activity.closeNavigationDrawer();
        return result;
    }
}
