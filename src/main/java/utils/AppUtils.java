package utils;

import android.content.Context;
import android.os.UserManager;

public class AppUtils
{
    /**
     * True while the user's storage is still locked (direct boot).
     */
    public static boolean isLimitedAccess(Context context)
    {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager != null && !userManager.isUserUnlocked();
    }

    public static boolean isInstantApp(Context context)
    {
        return context.getPackageManager().isInstantApp();
    }
}
