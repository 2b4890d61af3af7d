/*
 * Asks the PackageManager about another installed app, either reporting whether it exists or
 * returning its icon; both methods treat NameNotFoundException as the package being absent.
 */
package raltetia.minimob.com.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class RetentionUtils {
    public static boolean isPackageExisted(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            // The loaded icon is discarded; only whether an exception is thrown decides the
            // result.
            info.applicationInfo.loadIcon(pm);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Get launcher icon for package
     */
    public static Drawable getPacageLauncherDrawable(Context context, String targetPackage) {
        // Stays null when the package is not installed, so callers must handle a null Drawable.
        Drawable drawable = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            drawable = info.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return drawable;
    }
}
