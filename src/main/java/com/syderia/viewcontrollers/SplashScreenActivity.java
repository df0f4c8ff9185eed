/*
 * Startup screen that asks a remote endpoint whether the installed version must be upgraded. It
 * then either shows a blocking update dialog or moves on to SyderiaActivity. The check runs in
 * onStart, so it repeats each time the screen becomes visible again, for instance after returning
 * from the store. The request goes through the shared Volley queue, whose callbacks arrive on the
 * main thread. A failure while building the body, on the network, or in reading the reply falls
 * through to goToActivity, so only an explicit upgrade answer stops startup.
 */
package com.syderia.viewcontrollers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syderia.SyderiaActivity;
import com.syderia.R;
import com.syderia.VolleyManager;
import com.syderia.model.ApplicationSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // Portrait is locked on every API level except 26 (Android 8.0); on that level no
        // orientation is requested here.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        checkUpgrade();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void checkUpgrade() {

        String version = null;
        PackageInfo pInfo;

        try {
            // The server compares against the version name of this package; flag 0 asks for no
            // extra package details.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        VolleyManager volleyManager = VolleyManager.getInstance(this);

        if (version != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("PhonePlatform", "Android");
                params.put("AppPlatform",  "com.syderia.palmerston-north");
                params.put("VersionNumber", version);

                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.POST, "https://upgrade-check.example/api/CheckUpgrade?code=YOUR_FUNCTION_KEY", params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // The value is converted to text and parsed, so only a
                                            // case-insensitive "true" shows the dialog. A missing
                                            // Upgrade key throws JSONException, and startup
                                            // continues.
                                            if (Boolean.parseBoolean(response.get("Upgrade").toString())) {
                                                requiresUpgrade();
                                            } else {
                                                goToActivity();
                                            }
                                        } catch (JSONException e) {
                                            goToActivity();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        goToActivity();
                                    }
                                });

                volleyManager.getRequestQueue().add(jsObjRequest);
            } catch (JSONException e) {
                goToActivity();
            }
        }
    }

    public void goToActivity() {
        // A check repeated by onStart may answer after an earlier one has moved on.
        if (isFinishing()) {
            return;
        }

        // Settings are loaded only when nothing has filled the static instance yet, so an earlier
        // load is not repeated.
        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(this);
        }

        Intent intent = new Intent(this, SyderiaActivity.class);

        // finish comes before startActivity so the splash leaves the back stack, and the fade
        // transition replaces the default animation for this switch.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        startActivity(intent);
    }

    public void requiresUpgrade() {
        // create dialog and show it
        String message = "Looks like you are on an older version of this app and an update is available.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setTitle("Update found")
                .setMessage(message)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openOnAppStore();
                    }
                });

        // The dialog is not cancelable and has no negative button, so the Update button is the
        // only way out. Until it is pressed, the dialog stays up and startup does not continue.
        builder.setCancelable(false);
        Dialog d = builder.create();

        d.show();
    }

    public void openOnAppStore() {
        try {
            // Tries the store app's URI first and falls back to the store web page when no
            // activity can handle that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syderia")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.syderia")));
        }
    }
}
