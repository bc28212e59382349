package com.jalvibex.library.serverapi.data.network;

import android.net.ConnectivityManager;

public enum NetworkStatus
{
    NotReachable,
    Wifi,
    Mobile;

    /**
     * Maps ConnectivityManager's network types; any other type gives null.
     */
    public static NetworkStatus get(int networkType)
    {
        switch (networkType)
        {
            case ConnectivityManager.TYPE_WIFI:
                return Wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return Mobile;
            default:
                return null;
        }
    }

    /**
     * Maps a status's name, in any case ("wifi" gives Wifi); anything else gives null.
     */
    public static NetworkStatus get(String name)
    {
        for (NetworkStatus status : values())
        {
            if (status.name().equalsIgnoreCase(name)) { return status; }
        }

        return null;
    }

    public boolean isMobile()
    {
        return this == Mobile;
    }
}
