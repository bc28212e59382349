/*
 * Network info that adds Rssi, Ssid and Bssid to the status held by the base class; Redactor
 * overwrites the last two.
 */
package com.jalvibex.library.serverapi.data.network;

public class WifiNetworkInfo extends GeneralNetworkInfo
{
    public Integer Rssi;
    public String Ssid;
    public String Bssid;

    public WifiNetworkInfo(NetworkStatus status)
    {
        super(status);
    }
}
