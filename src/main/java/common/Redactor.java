/*
 * Overwrites the identifying names in a network info with one fixed marker, changing the object
 * passed in rather than returning a copy. A Wi-Fi info loses its Ssid and Bssid, and a cellular
 * one its operator name. Any other subtype keeps all its fields.
 */
package common;

import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;

/**
 * Blanks the names in a network info in place; null is left alone.
 */
public class Redactor
{
    private static final String REDACTED = "<redacted>";

    public static void redact(GeneralNetworkInfo info)
    {
        if (info instanceof WifiNetworkInfo)
        {
            ((WifiNetworkInfo) info).Ssid = REDACTED;
            ((WifiNetworkInfo) info).Bssid = REDACTED;
        }
        else if (info instanceof CellularNetworkInfo)
        {
            ((CellularNetworkInfo) info).NetworkOperatorName = REDACTED;
        }
    }
}
