package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.GetCityForPublicParkingLocationsJsonResult;
import com.syderia.model.web.GetCityForPublicParkingLocationsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Calls out to the data services to try to get the city that the location provided is in.  Acts as a singleton.
 */
public class PublicParkingCityManager implements QueryServerAsyncTaskNotificationListener<GetCityForPublicParkingLocationsJsonResult> {

    /**
     * Created on first call to getCurrentInstance; later calls return the same instance.
     */
    private static PublicParkingCityManager _currentInstance;

    public static PublicParkingCityManager getCurrentInstance() {
        if (_currentInstance == null) {
            _currentInstance = new PublicParkingCityManager();
        }

        return _currentInstance;
    }

    private List<PublicParkingCityManagerListener> _listeners;

    /**
     * Duplicate adds are ignored, so each listener is called once per finished request.
     */
    public void addPublicParkingCityManagerListener(PublicParkingCityManagerListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removePublicParkingCityManagerListener(PublicParkingCityManagerListener listener) {
        _listeners.remove(listener);
    }

    private GetCityForPublicParkingLocationsQueryServerAsyncTask _worker;
    private LatLng _location;

    public PublicParkingCityManager() {
        _listeners = new ArrayList<>();
    }

    /**
     * Only drops the reference to the running task, which keeps running. Its result is then
     * treated as a failure in onPostExecute because _worker is null, or ignored if a newer request
     * runs by then.
     */
    public void stop() {
        _worker = null;
    }

    /**
     * At most one request runs at a time. A call made while one is in flight only replaces
     * _location. The in-flight request keeps the old coordinates, but the newer _location is what
     * gets passed to the locations manager on success.
     */
    public void getCity(LatLng location) {
        _location = location;

        if (_worker == null) {
            if (Config.DISPLAY_DEBUG_MESSAGES) {
                Log.d("PublicParkingCityManager.getCity", "tick");
            }

            // Coordinates are formatted to six decimal places, e.g. -36.8484597 becomes
            // -36.848460.
            JsonRequest jr = new JsonRequest(
                String.format("%s/GetCityForPublicParkingLocation", Config.getSyderiaDataServicesUrl()),
                String.format(Locale.US, "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}}",
                    User.getCurrentUser().getAuthorizationResult().getSID(),
                    User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                    _location.latitude, _location.longitude)
            );

            if (Config.DISPLAY_DEBUG_MESSAGES) {
                Log.d("getCityRequest", jr.getJsonBody());
            }

            _worker = (GetCityForPublicParkingLocationsQueryServerAsyncTask) new GetCityForPublicParkingLocationsQueryServerAsyncTask()
                .setQueryServerAsyncTaskListener(this)
                .execute(jr);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetCityForPublicParkingLocationsJsonResult> dataServicesQuery) {
        // A task that stop() dropped while a newer request runs is ignored; the newer one reports.
        if (_worker != null && _worker != dataServicesQuery) {
            return;
        }

        // A null _worker means stop() was called after this task started, so its result is
        // discarded and listeners get the failure notification.
        if (_worker != null) {
            try {
                // Cleared first so the manager accepts a new request even when get() below throws.
                _worker = null;
                GetCityForPublicParkingLocationsJsonResult jr = dataServicesQuery.get();

                if (jr != null) {
                    if (Config.DISPLAY_DEBUG_MESSAGES) {
                        Log.d("getCityResult", jr.getJsonString());
                    }

                    if (jr.getSuccess()) {
                        onSuccessfulResult(jr);
                        return;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Failure uses the same callback as a finished search, so listeners can't tell the two
        // apart from the call alone.
        onFailedResult();
    }

    private void onFailedResult() {
        for (PublicParkingCityManagerListener listener : _listeners) {
            listener.onGetCityFinished(this);
        }
    }

    private void onSuccessfulResult(GetCityForPublicParkingLocationsJsonResult jr) {
        // we either haven't loaded any cities yet, or if we have, we searched a different city -- either way we need to set the paging info to null
        if (PublicParkingLocationsManager.getCurrentInstance().getLastSuccessfullySearchedCity() == null || !PublicParkingLocationsManager.getCurrentInstance().getLastSuccessfullySearchedCity().getId().equalsIgnoreCase(jr.getCity().getId())) {
            PublicParkingLocationsManager.getCurrentInstance().setPagingInfo(null);
        }
        // same city as last time: if there are no more pages, we're done
        else if (PublicParkingLocationsManager.getCurrentInstance().getPagingInfo() != null && !PublicParkingLocationsManager.getCurrentInstance().getPagingInfo().getHasNextPage()) {
            for (PublicParkingCityManagerListener listener : _listeners) {
                listener.onGetCityFinished(this);
            }

            return;
        }
        // same city as last time with more pages left: move on to the next page
        else if (PublicParkingLocationsManager.getCurrentInstance().getPagingInfo() != null) {
            PublicParkingLocationsManager.getCurrentInstance().getPagingInfo().incrementPage();
        }

        // Reached for a new city, for the same city with a next page, and for the same city with
        // no paging info, which requests page 0. Completion is then reported to the locations
        // manager's listeners, not this manager's.
        PublicParkingLocationsManager.getCurrentInstance().updatePublicParkingLocations(jr.getCity().getId(), _location);
    }
}
