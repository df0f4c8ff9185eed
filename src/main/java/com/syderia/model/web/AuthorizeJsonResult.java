/*
 * Parses an authorization response into a session id, an expiry date, a role list, and optional
 * organization, notification and external provider fields. It then answers role and expiry checks
 * from those fields. hasRole and hasExpired both read fields that onParse sets.
 */
package com.syderia.model.web;

import com.syderia.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthorizeJsonResult extends JsonResult<AuthorizeJsonResult>
{
    private String _sid;
    private Date _expiresOn;
    private List<String> _roles;
    private String _organizationId;
    private String _notificationMessage;
    private String _externalProviderKey;

    public String getSID()
    {
        return _sid;
    }

    /**
     * This value is not parsed from the response; it comes straight from Config.
     */
    public String getApplicationDetails()
    {
        return Config.getApplicationDetails();
    }

    public Date getExpiresOn()
    {
        return _expiresOn;
    }

    public String getOrganizationId()
    {
        return _organizationId;
    }

    public boolean hasRole(String role)
    {
        for (String item : _roles)
        {
            // Matching ignores case, so "admin" matches "Admin".
            if (role.compareToIgnoreCase(item) == 0)
                return true;
        }

        return false;
    }

    public boolean hasExpired()
    {
        // Returns true only when the current time is strictly after _expiresOn; at that exact
        // instant it is still false.
        return new Date(System.currentTimeMillis()).after(_expiresOn);
    }

    public String getNotificationMessage()
    {
        return _notificationMessage;
    }

    public String getExternalProviderKey()
    {
        return _externalProviderKey;
    }

    @Override
    protected void onParse()
    {
        super.onParse();

        try
        {
            _sid = getJson().getString("SID");
            // SID, ExpiresOn and UserRoles are required. If one is missing, the thrown exception
            // skips every field after it.
            _expiresOn = fromJsonDate(getJson().getString("ExpiresOn"));

            _roles = new ArrayList<String>();
            JSONArray roleArray = getJson().getJSONArray("UserRoles");
            if (roleArray != null && roleArray.length() > 0)
            {
                for (int roleIndex = 0; roleIndex < roleArray.length(); roleIndex++)
                {
                    _roles.add(roleArray.getString(roleIndex));
                }
            }

            // optString returns an empty string for an absent key, so these three reads never
            // throw.
            _organizationId = fromJsonString(getJson().optString("OrganizationId"));
            _notificationMessage = fromJsonString(getJson().optString("NotificationMessage"));
            _externalProviderKey = fromJsonString(getJson().optString("ExternalProviderKey"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
