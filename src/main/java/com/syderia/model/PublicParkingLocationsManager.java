/*
 * Keeps the app-wide list of parking locations and fills it from the data service one page of 25
 * at a time. updatePublicParkingLocations sends a request for the stored city and position,
 * onPostExecute checks that the callback belongs to the current request, and onSuccessfulResult
 * merges the page, then either asks for the next page or notifies listeners once the chain ends.
 * Paging info is shared state: the city manager resets it to null for a new city or advances it
 * for the same one before calling in here. Listeners get the same callback on success and on
 * failure.
 */
package com.syderia.model;

import android.location.Location;
import android.util.Log;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.model.web.GetPublicParkingLocationsJsonResult;
import com.syderia.model.web.GetPublicParkingLocationsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.PagingInfo;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Calls out to the data services to try to get information about the public parking locations.  Acts as a singleton.
 */
public class PublicParkingLocationsManager implements QueryServerAsyncTaskNotificationListener<GetPublicParkingLocationsJsonResult> {
    private static final String TAG = "PublicParkingLocationsManager";
    private static PublicParkingLocationsManager _currentInstance;

    public static PublicParkingLocationsManager getCurrentInstance() {
        if (_currentInstance == null) {
            _currentInstance = new PublicParkingLocationsManager();
        }

        return _currentInstance;
    }

    private List<PublicParkingLocationManagerListener> _listeners;
    private City _lastSuccessfullySearchedCity;
    /**
     * Grows across pages and requests; results are only appended here, and only
     * clearPublicParkingLocations empties it.
     */
    private List<PublicParkingLocation> _publicParkingLocations;
    private PagingInfo _pagingInfo;

    public void addPublicParkingLocationManagerListener(PublicParkingLocationManagerListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removePublicParkingLocationManagerListener(PublicParkingLocationManagerListener listener) {
        _listeners.remove(listener);
    }

    private GetPublicParkingLocationsQueryServerAsyncTask _worker;
    private String _cityId;
    private LatLng _location;

    public PublicParkingLocationsManager() {
        _publicParkingLocations = new ArrayList<>();
        _listeners = new ArrayList<>();
    }

    /**
     * Drops the running task reference without cancelling it. Its late result is treated as a
     * failure, which ends any pending page chain, or ignored if a newer request runs by then.
     */
    public void stop() {
        _worker = null;
    }

    public City getLastSuccessfullySearchedCity() {
        return _lastSuccessfullySearchedCity;
    }

    public void clearPublicParkingLocations() {
        _publicParkingLocations.clear();
    }

    public List<PublicParkingLocation> getPublicParkingLocations() {
        // Returns the live list itself, so changes made by callers change this manager's state.
        return _publicParkingLocations;
    }

    public PagingInfo getPagingInfo() {
        return _pagingInfo;
    }

    public void setPagingInfo(PagingInfo info) {
        _pagingInfo = info;
    }

    public void updatePublicParkingLocations(String cityId, LatLng location) {
        _cityId = cityId;
        _location = location;

        // While a request is running this call only replaces _cityId and _location; no second
        // request starts, but the next page request of the running chain uses the new values.
        if (_worker == null) {
            String cityIdData = "";

            // A null or empty city id leaves out the CityId field entirely; when present it
            // carries its own trailing comma and space to fit the template.
            if (cityId != null && !cityId.isEmpty()) {
                cityIdData = String.format("\"CityId\":\"%s\", ", _cityId);
            }

            String pagingData = "";

            // Without paging info the first page, 0, is requested; the page size is 25 either way.
            if (_pagingInfo != null) {
                pagingData = String.format(", \"Page\":%d, \"PageSize\":25", _pagingInfo.getPage());
            } else {
                pagingData = ", \"Page\":0, \"PageSize\":25";
            }

            String orgData = "";

            if (Constants.getOrganizationId() != null && !Constants.getOrganizationId().isEmpty()) {
                orgData = String.format(", \"OrganizationId\":\"%s\"", Constants.getOrganizationId());
            }

            // Locale.US keeps a period as the decimal separator and %1.6f gives six decimals, e.g.
            // latitude 51.5 becomes 51.500000; with no city, organization or paging info the body
            // ends in Location, then Page 0, PageSize 25 and IncludeLevels true.
            JsonRequest jr = new JsonRequest(
                    String.format("%s/GetPublicParkingLocations", Config.getSyderiaDataServicesUrl()),
                    String.format(Locale.US, "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\",%s \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}%s%s, \"IncludeLevels\":true}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                            cityIdData,
                            _location.latitude, _location.longitude,
                            orgData,
                            pagingData)
            );

            if (Config.DISPLAY_DEBUG_MESSAGES) {
                Log.d(TAG, jr.getJsonBody());
            }

            // Keeping the task in _worker both blocks overlapping requests and lets onPostExecute
            // tell this task's result from a dropped one.
            _worker = (GetPublicParkingLocationsQueryServerAsyncTask) new GetPublicParkingLocationsQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jr);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetPublicParkingLocationsJsonResult> dataServicesQuery) {
        // A task that stop() dropped while a newer request runs is ignored; the newer one reports.
        if (_worker != null && _worker != dataServicesQuery) {
            return;
        }

        // A null _worker here means stop() dropped the task and nothing new started, so its result
        // is reported as a failure.
        if (_worker != null) {
            // Clearing _worker first lets onSuccessfulResult start the next page request.
            _worker = null;
            GetPublicParkingLocationsJsonResult jr = null;

            try {
                jr = dataServicesQuery.get();
            } catch (CancellationException | ExecutionException | InterruptedException e) {
                Log.e(TAG, "Exception while waiting on async query task.", e);
            }

            if (jr != null) {
                Log.d("GetPublicParkingLocationsJsonResult", jr.getJsonString());

                if (jr.getSuccess()) {
                    onSuccessfulResult(jr);
                    return;
                }
            }
        }

        onFailedResult();
    }

    private void onFailedResult() {
        for (PublicParkingLocationManagerListener listener : _listeners) {
            listener.onGetParkingLocationsFinished(this);
        }
    }

    private void onSuccessfulResult(GetPublicParkingLocationsJsonResult jr) {
        // The server's paging info replaces the current one, so each follow-up request is built
        // from the page number the response reported, advanced by incrementPage.
        _lastSuccessfullySearchedCity = jr.getCity();
        _pagingInfo = jr.getPagingInfo();

        for (PublicParkingLocation pl : jr.getPublicParkingLocations()) {
            // contains uses PublicParkingLocation.equals, so a location whose id already appears,
            // ignoring case, is skipped rather than added twice.
            if (!_publicParkingLocations.contains(pl)) {
                _publicParkingLocations.add(pl);
            }
        }

        // A response without paging info counts as the last page; listeners are notified only once
        // the chain ends, not after each page.
        if (_pagingInfo == null || !_pagingInfo.getHasNextPage()) {
            // no more pages to load, so notify the listeners
            for (PublicParkingLocationManagerListener listener : _listeners) {
                listener.onGetParkingLocationsFinished(this);
            }

            return;
        } else {
            _pagingInfo.incrementPage();
        }

        // _worker is null again at this point, so this call sends the next page request with the
        // stored city and position.
        updatePublicParkingLocations(_cityId, _location);
    }

    public PublicParkingLocation findLocationByName(String locationName) {
        if (hasPublicParkingLocations()) {
            for (PublicParkingLocation location : _publicParkingLocations) {
                // Returns the first name match ignoring case, or null when none matches or the
                // list is empty.
                if (location.getName().equalsIgnoreCase(locationName)) {
                    return location;
                }
            }
        }

        return null;
    }

    public boolean hasPublicParkingLocations() {
        return _publicParkingLocations != null && !_publicParkingLocations.isEmpty();
    }

    /**
     * Returns the nearest location within 20 km of searchLocation, or null if none is that close.
     * On equal distances the earlier location in the list is kept.
     */
    public PublicParkingLocation findClosestLocation(LatLng searchLocation) {
        PublicParkingLocation closestLocation = null;

        // open up two location objects for comparison
        Location searchPoint = new Location("");
        searchPoint.setLatitude(searchLocation.latitude);
        searchPoint.setLongitude(searchLocation.longitude);
        // Starting from Float.MAX_VALUE lets the first location under 20000 meters win, e.g.
        // distances of 25000, 8000 and 3000 meters return the third.
        float closestLocationDistanceMeters = Float.MAX_VALUE;
        float maximumAllowedSearchResultMeters = 20000.0f;

        if (hasPublicParkingLocations()) {
            for (PublicParkingLocation location : _publicParkingLocations) {
                Location otherLocation = new Location("");
                otherLocation.setLatitude(location.getLocation().latitude);
                otherLocation.setLongitude(location.getLocation().longitude);
                float distanceMeters = searchPoint.distanceTo(otherLocation);

                if (distanceMeters < closestLocationDistanceMeters && distanceMeters < maximumAllowedSearchResultMeters) {
                    closestLocationDistanceMeters = searchPoint.distanceTo(otherLocation);
                    closestLocation = location;
                }
            }
        }

        return closestLocation;
    }

}
