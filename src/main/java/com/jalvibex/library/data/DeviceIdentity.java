/*
 * Plain holder for three device identifier strings; all fields are public and start null.
 */
package com.jalvibex.library.data;

public class DeviceIdentity
{
    public String AndroidId;
    public String DeviceModel;
    public String DeviceSerial;
}
