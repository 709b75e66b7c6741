/*
 * Supplies place suggestions for an autocomplete text field by querying the Places SDK. The
 * constructor initializes Places with the key and creates the client. The Filter from getFilter
 * sends each non-empty typed query through findPredictions and blocks its worker until the
 * request's complete listener fills a local list and signals waitLock. publishResults stores that
 * list in predictions, which getCount, getItem and getView read, and convertResultToString turns a
 * chosen prediction into its full text. Every request reuses the session token passed to the
 * constructor.
 */
package com.garnelor.breakdownservice.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.garnelor.breakdownservice.R;

import java.util.ArrayList;
import java.util.List;

public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> {

    private PlacesClient placesClient;
    /**
     * Null until the first non-empty result is published, so getCount reports 0 before then; it is
     * only ever replaced as a whole, never changed in place.
     */
    private ArrayList<AutocompletePrediction> predictions;
    private RectangularBounds locationBounds;
    private final Object predictionsLock = new Object();
    private final Object waitLock = new Object();
    /**
     * Reset at the start of each filtering pass and set to true on completion or interrupt; the
     * wait loop reads it while holding waitLock.
     */
    private boolean resultsReady = false;
    private AutocompleteSessionToken sessionToken;

    public PlaceAutocompleteAdapter(Context context, RectangularBounds locationBounds, String apiKey, AutocompleteSessionToken sessionToken) {
        super(context, R.layout.placeautocomplete_list_item, android.R.id.text1);

        this.locationBounds = locationBounds;

        Places.initialize(context, apiKey);
        placesClient = Places.createClient(context);
        this.sessionToken = sessionToken;
    }

    private Task<FindAutocompletePredictionsResponse> findPredictions(String constraint, AutocompleteSessionToken sessionToken) {

        // Biases predictions toward locationBounds and limits them to the fixed country code; the
        // query text arrives here already lower-cased.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(locationBounds)
                .setCountry("MY")
                .setSessionToken(sessionToken)
                .setQuery(constraint)
                .build();

        return placesClient.findAutocompletePredictions(request);
    }

    @Override
    public int getCount() {
        return predictions == null ? 0 : predictions.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Choosing a suggestion puts its full text, without styling, into the text field;
                // other objects fall back to the default conversion.
                if(resultValue instanceof AutocompletePrediction)
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                return super.convertResultToString(resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // Cleared before the request is sent, so the loop below waits for this query's
                // completion and does not see the previous query's flag.
                resultsReady = false;

                final List<AutocompletePrediction> results = new ArrayList<>();

                if (!(constraint == null || constraint.length() == 0)) {
                    Task<FindAutocompletePredictionsResponse> predictionsTask;
                    predictionsTask = findPredictions(constraint.toString().toLowerCase(), sessionToken).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                        @Override
                        public void onSuccess(FindAutocompletePredictionsResponse findAutocompletePredictionsResponse) {

                        }
                    });

                    // Runs on the thread that completes the task, not posted to the main thread,
                    // so the wait below ends even where filtering runs on the main thread. On
                    // failure the result list stays empty.
                    predictionsTask.addOnCompleteListener(Runnable::run, new OnCompleteListener<FindAutocompletePredictionsResponse>() {
                        @Override
                        public void onComplete(Task<FindAutocompletePredictionsResponse> task) {
                            if(task.isSuccessful()){
                                FindAutocompletePredictionsResponse predictionsResponse = task.getResult();
                                if(predictionsResponse != null){
                                    results.addAll(predictionsResponse.getAutocompletePredictions());
                                }
                            }else{
                                Log.d("PlaceAutocomplete", "Auto complete prediction unsuccessful");
                            }

                            // The flag is set under the lock that the wait loop checks it under, so
                            // a notify that comes before the worker starts waiting is not lost.
                            synchronized (waitLock){
                                resultsReady = true;
                                waitLock.notifyAll();
                            }
                        }
                    });

                    // Block the filter thread until the prediction request completes
                    synchronized (waitLock){
                        while(!resultsReady){
                            try {
                                waitLock.wait();
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait by marking results ready, so the
                                // method returns whatever the list holds at that moment, possibly
                                // nothing.
                                resultsReady = true;
                            }
                        }
                    }

                    // The completing thread fills results before notifyAll under waitLock, so the
                    // list is complete once the loop exits normally.
                    filterResults.values = results;
                    filterResults.count = results.size();
                }else{
                    // An empty or null query returns an empty list without contacting the service.
                    synchronized (predictionsLock){
                        filterResults.values = new ArrayList<AutocompletePrediction>();
                        filterResults.count = 0;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A count of zero, from an empty query, a failed request or no matches, leaves the
                // previous predictions in place and calls notifyDataSetInvalidated instead of
                // replacing them.
                if(results != null && results.count > 0){
                    predictions = ((ArrayList<AutocompletePrediction>)results.values);
                    notifyDataSetChanged();
                }else{
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row layout; its text1 content is then overwritten
        // below.
        View view = super.getView(position, convertView, parent);

        AutocompletePrediction prediction = getItem(position);

        // Primary text is drawn black and secondary text grey, so for example a street name is
        // followed by its area in lighter text.
        String html = "<font color=#000000>"+prediction.getPrimaryText(null)+"</font> <font color=#888888>"+prediction.getSecondaryText(null)+"</font>";
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(Html.fromHtml(html));

        return view;
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // Valid only for positions below getCount; before the first published result predictions
        // is null and getCount returns 0.
        return predictions.get(position);
    }
}
