package com.garnelor.breakdownservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garnelor.breakdownservice.Settings;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.model.BatteryListResponse;
import com.garnelor.breakdownservice.model.JobPriceResponse;
import com.garnelor.breakdownservice.webservice.GoogleMapWebService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.server.StubServer;

/** WebServiceUtils pointed at the stand-in server by Settings.serverUrl: the replies are the server's work. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceUtilsServerTest {

    /** Idles the main looper, where Retrofit posts its callbacks, until the reply is in (at most 10 s). */
    private static <T> T await(AtomicReference<T> reply) throws InterruptedException {
        for (int i = 0; i < 200 && reply.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no reply from the stand-in server", reply.get());
        return reply.get();
    }

    private static <T> Callback<T> into(AtomicReference<T> reply) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                reply.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error.getUrl(), error);
            }
        };
    }

    @Test
    public void batteriesArePickedForTheCar() throws Exception {
        AtomicReference<BatteryListResponse> reply = new AtomicReference<>();
        WebServiceUtils.getFleetWebService(RuntimeEnvironment.getApplication())
                .getBatteryList(9, "Perodua", "Myvi", into(reply));
        BatteryListResponse batteries = await(reply);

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
                        "en", "WAA 1234", "", "", into(reply));
        JobPriceResponse price = await(reply);

        assertEquals(200, price.getReturnCode());
        assertEquals("26.7", price.getDistanceInKM());
        assertEquals(120 + (Double.parseDouble(price.getDistanceInKM()) - 10) * 4, Double.parseDouble(price.getPrice()), 0.3);
    }

    @Test
    public void directionsAreAStraightRoute() throws Exception {
        AtomicReference<GoogleMapWebService.DirectionResponse> reply = new AtomicReference<>();
        WebServiceUtils.getGoogleMapWebService().getDirection("3.139000,101.686900", "3.157900,101.711600", "", into(reply));
        GoogleMapWebService.Leg leg = await(reply).routes.get(0).legs.get(0);

        assertEquals("3.5 km", leg.distance.text);
        assertEquals(4, leg.steps.size());
        assertEquals("5 mins", leg.duration.text);
    }
}
