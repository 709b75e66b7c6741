package com.garnelor.breakdownservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.model.BatteryListResponse;
import com.garnelor.breakdownservice.model.JobPriceResponse;
import com.garnelor.breakdownservice.webservice.GoogleMapWebService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebServiceUtils pointed at the stand-in server by Settings.serverUrl: the replies are the server's work. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceUtilsServerTest {

    @Test
    public void batteriesArePickedForTheCar() throws Exception {
        AtomicReference<BatteryListResponse> reply = new AtomicReference<>();
        WebServiceUtils.getFleetWebService(RuntimeEnvironment.getApplication())
                .getBatteryList(9, "Perodua", "Myvi", TestSupport.into(reply));
        BatteryListResponse batteries = TestSupport.await(reply);

        assertEquals(200, batteries.getReturnCode());
        assertEquals(2, batteries.List.size());
        for (Battery battery : batteries.List) {
            assertTrue(battery.Model, battery.Model.startsWith("NS40ZL"));
        }
    }

    @Test
    public void towingIsPricedByDistance() throws Exception {
        AtomicReference<JobPriceResponse> reply = new AtomicReference<>();
        // KLCC to a workshop in Shah Alam: 26.7 km, RM120 for 10 km and RM4 a km after
        WebServiceUtils.getFleetWebService(RuntimeEnvironment.getApplication())
                .getServicePrice(9, "Towing", "Towing", "Perodua", "Myvi", 3.1579, 101.7116, 3.0733, 101.4870,
                        "en", "WAA 1234", "", "", TestSupport.into(reply));
        JobPriceResponse price = TestSupport.await(reply);

        assertEquals(200, price.getReturnCode());
        assertEquals("26.7", price.getDistanceInKM());
        assertEquals(120 + (Double.parseDouble(price.getDistanceInKM()) - 10) * 4, Double.parseDouble(price.getPrice()), 0.3);
    }

    @Test
    public void directionsAreAStraightRoute() throws Exception {
        AtomicReference<GoogleMapWebService.DirectionResponse> reply = new AtomicReference<>();
        WebServiceUtils.getGoogleMapWebService().getDirection("3.139000,101.686900", "3.157900,101.711600", "", TestSupport.into(reply));
        GoogleMapWebService.Leg leg = TestSupport.await(reply).routes.get(0).legs.get(0);

        assertEquals("3.5 km", leg.distance.text);
        assertEquals(4, leg.steps.size());
        assertEquals("5 mins", leg.duration.text);
    }
}
