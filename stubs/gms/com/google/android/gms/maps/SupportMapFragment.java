package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * Shows a plain light view where the map would be; its one GoogleMap keeps what the app puts on
 * the map.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap _map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain coloured FrameLayout here, while the real fragment's view draws the map.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(232, 229, 220));
        return view;
    }

    /**
     * Hands this fragment's map to the callback, later on the main looper (as on a phone, never
     * from inside this call).
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (_map == null)
            _map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(_map);
            }
        });
    }
}
