/*
 * Enables the chosen launcher activity alias and disables every other launcher entry of the app,
 * so the home screen shows a single icon.
 */
package tj.formula55.global.icon_changer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Switches the launcher icon: of the app's launcher aliases, only the chosen one stays enabled.
 */
public class IconChanger {

    public static void setIcon(Context context, String alias) {
        PackageManager packageManager = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Disabled aliases are listed too, so one turned off earlier can still be found.
        List<ResolveInfo> aliases = packageManager.queryIntentActivities(launcher, PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ResolveInfo info : aliases) {
            String name = info.activityInfo.name;
            if (!name.equals(alias)) {
                packageManager.setComponentEnabledSetting(new ComponentName(context, name),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
        // Enabled after the loop, so the chosen alias ends up on even if it was not listed.
        // DONT_KILL_APP keeps the running process alive.
        packageManager.setComponentEnabledSetting(new ComponentName(context, alias),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
