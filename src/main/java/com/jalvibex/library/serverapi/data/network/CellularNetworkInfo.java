/*
 * Network info for a cellular link: the general fields plus carrier, country code and phone type
 * details.
 */
package com.jalvibex.library.serverapi.data.network;

public class CellularNetworkInfo extends GeneralNetworkInfo
{
    public String Status;
    public Boolean IsRoaming;
    public String NetworkOperatorName;
    public String NetworkCountryCode;
    public String SimCountryCode;
    public String MobileCountryCode;
    public String MobileNetworkCode;
    public PhoneType PhoneType;

    /**
     * status goes to the inherited NetworkStatus field; statusText is kept separately as text.
     */
    public CellularNetworkInfo(NetworkStatus status, String statusText)
    {
        super(status);
        this.Status = statusText;
    }
}
