package common;

import android.content.Context;

import utils.AppUtils;

public class Guard
{
    /**
     * No context, or the user's storage still locked, blocks access.
     */
    public static boolean isBlocked(Context context)
    {
        return context == null || AppUtils.isLimitedAccess(context);
    }
}
