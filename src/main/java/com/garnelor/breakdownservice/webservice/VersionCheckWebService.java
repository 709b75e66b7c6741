/*
 * Fetches a JSON file that holds separate minimum and latest version strings for Android and iOS.
 */
package com.garnelor.breakdownservice.webservice;

import retrofit.Callback;
import retrofit.http.GET;

public interface VersionCheckWebService {
    @GET("/version_consumer.json")
    void getVersion(Callback<VersionResponse> callback);

    class VersionResponse {
        public Version android, ios;
    }

    class Version {
        public String minVersion, latestVersion;
    }
}
