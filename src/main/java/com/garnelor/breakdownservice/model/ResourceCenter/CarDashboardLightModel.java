/*
 * A fixed catalogue of dashboard warning lights. Each constant bundles the layout, title, icon,
 * meaning and action resource ids, two display flags and an optional button label. Callers can
 * walk values() in declaration order, or turn a stored constant name back into a constant with
 * fromName, and then read the resource ids through the getters. All constants share the same
 * list-item layout; only the flags and the button label vary from one constant to the next.
 */
package com.garnelor.breakdownservice.model.ResourceCenter;

import com.garnelor.breakdownservice.R;

public enum CarDashboardLightModel {

    /**
     * ABSLight is the only constant whose showABSLight flag is true; every other constant passes
     * false.
     */
    ABSLight(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_abs_light,
            R.drawable.ic_info_abs, R.string.label_abs_light_meaning,R.string.label_abs_light_action,true,false,0),
    /**
     * BrakeSystem is one of four constants with showButton true, each naming its own request
     * button label: towing here, emergency fuel for LowFuelWarning, battery change for
     * BatteryChargingAlert and spare tyre for TyrePressureMonitoringSystem.
     */
    BrakeSystem(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_brake_system,
            R.drawable.ic_info_handbrake,R.string.label_brake_system_meaning,R.string.label_brake_system_action,false,true,R.string.btn_request_towing),
    /**
     * Constants without a button pass 0 as the button label id, so that id only means something
     * when getShowButton is true.
     */
    DoorOpenWarning(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_door_open_warning,
            R.drawable.ic_info_door,R.string.label_door_open_warning_meaning,R.string.label_door_open_warning_action,false,false,0),
    SeatBeltWarning(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_seat_belt_warning,
            R.drawable.ic_info_seatbelt,R.string.label_seat_belt_warning_meaning,R.string.label_seat_belt_warning_action,false,false,0),
    HighBeamIndicatorLight(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_high_beam_indicator_light,
            R.drawable.ic_info_light,R.string.label_high_beam_indicator_light_meaning,R.string.label_high_beam_indicator_light_action,false,false,0),
    CurrentSpeed(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_current_speed,
            R.drawable.ic_info_speed,R.string.label_current_speed_meaning,R.string.label_current_speed_action,false,false,0),
    Mileage(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_mileage,
            R.drawable.ic_info_mileage,R.string.label_mileage_meaning,R.string.label_mileage_action,false,false,0),
    CoolantTempWarning(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_coolant_temp_warning,
            R.drawable.ic_info_temperature,R.string.label_coolant_temp_warning_meaning,R.string.label_coolant_temp_warning_action,false,false,0),
    LowFuelWarning(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_low_fuel_warning,
            R.drawable.ic_info_fuel,R.string.label_low_fuel_warning_meaning,R.string.label_low_fuel_warning_action,false,true,R.string.btn_request_emergency_fuel),
    AirbagFault(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_airbag_fault,
            R.drawable.ic_info_airbag,R.string.label_airbag_fault_meaning,R.string.label_airbag_fault_action,false,false,0),
    CheckEngineLight(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_check_engine_light,
            R.drawable.ic_info_engine,R.string.label_check_engine_light_meaning,R.string.label_check_engine_light_action,false,false,0),
    BatteryChargingAlert(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_battery_charging_alert,
            R.drawable.ic_info_battery,R.string.label_battery_charging_alert_meaning,R.string.label_battery_charging_alert_action,false,true,R.string.btn_request_battery_change),
    OilPressure(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_oil_pressure,
            R.drawable.ic_info_engine_oil,R.string.label_oil_pressure_meaning,R.string.label_oil_pressure_action,false,false,0),
    TyrePressureMonitoringSystem(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_tyre_pressure_monitoring_system,
            R.drawable.ic_info_tyre,R.string.label_tyre_pressure_monitoring_system_meaning,R.string.label_tyre_pressure_monitoring_system_action,false,true,R.string.btn_request_spare_tyre),
    TractionControl(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_traction_control,
            R.drawable.ic_info_traction_control,R.string.label_traction_control_meaning,R.string.label_traction_control_action,false,false,0),
    WasherFluidReminder(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_washer_fluid_reminder,
            R.drawable.ic_info_washer,R.string.label_washer_fluid_reminder_meaning,R.string.label_washer_fluid_reminder_action,false,false,0),
    ServiceVehicleSoon(R.layout.layout_list_item_car_dashboard_light, R.string.label_cap_service_vehicle_soon,
            R.drawable.ic_info_service,R.string.label_service_vehicle_soon_meaning,R.string.label_service_vehicle_soon_action,false,false,0);

    /**
     * Filled once by the constructor, and no setters exist, so each constant's values stay fixed.
     */
    private int mLayoutResId;
    private int mTitleResId;
    private int mIconResId;
    private int mMeaningResId;
    private int mActionResId;
    private boolean mShowABSLight;
    private boolean mShowButton;
    /**
     * Zero when mShowButton is false.
     */
    private int mButtonTextResId;

    /**
     * Arguments follow the order layout, title, icon, meaning, action, ABS flag, button flag,
     * button label. A swap between two same-typed int ids still compiles, so keep each constant's
     * argument list in this order.
     */
    CarDashboardLightModel(int layoutResId, int titleResId, int iconResId, int meaningResId,int actionResId , boolean showABSLight, boolean showButton,int buttonTextResId) {

        this.mLayoutResId = layoutResId;
        this.mTitleResId = titleResId;
        this.mIconResId = iconResId;
        this.mMeaningResId = meaningResId;
        this.mActionResId = actionResId;
        this.mShowABSLight = showABSLight;
        this.mShowButton = showButton;
        this.mButtonTextResId = buttonTextResId;
    }

    /**
     * Scans values() in order for the constant whose exact, case-sensitive name equals key. It
     * returns null when none matches, including when key is null, since name().equals(null) is
     * false. For example, "LowFuelWarning" gives LowFuelWarning, while "lowFuelWarning" gives
     * null, so callers must handle null. Unlike valueOf, this never throws.
     */
    public static CarDashboardLightModel fromName(String key) {
        for (CarDashboardLightModel model : CarDashboardLightModel.values()) {
            if (model.name().equals(key)) {
                return model;
            }
        }
        return null;
    }

    public int getActionResId() {
        return mActionResId;
    }

    /**
     * Returns 0 for constants that show no button.
     */
    public int getButtonTextResId() {
        return mButtonTextResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }

    public int getMeaningResId() {
        return mMeaningResId;
    }

    /**
     * True only for ABSLight.
     */
    public boolean getShowABSLight() {
        return mShowABSLight;
    }

    public boolean getShowButton() {
        return mShowButton;
    }

    public int getTitleResId() {
        return mTitleResId;
    }
}
