/*
 * Phone radio types mapped from TelephonyManager's integer phone type constants.
 */
package com.jalvibex.library.serverapi.data.network;

import android.telephony.TelephonyManager;

public enum PhoneType
{
    None,
    Gsm,
    Cdma,
    Sip;

    /**
     * Maps TelephonyManager's phone types; any other value gives null.
     */
    public static PhoneType get(int phoneType)
    {
        // Each of the four TelephonyManager constants maps to the constant of the same kind, so
        // PHONE_TYPE_GSM gives Gsm. Any other code gives null, which callers must allow for.
        switch (phoneType)
        {
            case TelephonyManager.PHONE_TYPE_NONE:
                return None;
            case TelephonyManager.PHONE_TYPE_GSM:
                return Gsm;
            case TelephonyManager.PHONE_TYPE_CDMA:
                return Cdma;
            case TelephonyManager.PHONE_TYPE_SIP:
                return Sip;
            default:
                return null;
        }
    }
}
