/*
 * Network info for any link: NetworkStatus comes from the constructor, and the other fields stay
 * null until set.
 */
package com.jalvibex.library.serverapi.data.network;

public class GeneralNetworkInfo
{
    public NetworkStatus NetworkStatus;
    public String Subtype;
    public String DetailedState;
    public Integer LinkUpstreamBandwidthKbps;
    public Integer LinkDownstreamBandwidthKbps;

    public GeneralNetworkInfo(NetworkStatus status)
    {
        this.NetworkStatus = status;
    }
}
