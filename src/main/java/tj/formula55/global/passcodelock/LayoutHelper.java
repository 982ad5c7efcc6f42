/*
 * Puts an activity's resources back on the device's stable density whenever the current
 * configuration reports a different one, while keeping the user's font scale.
 */
package tj.formula55.global.passcodelock;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Keeps layouts at their size when the user has enlarged Android's display size.
 */
public class LayoutHelper {

    public static void checkDisplaySize(Activity activity, Configuration configuration) {
        // DENSITY_DEVICE_STABLE exists only from Android N, so older versions keep their
        // configuration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        int stableDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;
        if (configuration.densityDpi != stableDensity) {
            Configuration stable = new Configuration(configuration);
            stable.densityDpi = stableDensity;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            metrics.densityDpi = stableDensity;
            // Density is dpi over 160, so a stable 480 dpi gives 3.0.
            metrics.density = stableDensity / (float) DisplayMetrics.DENSITY_DEFAULT;
            metrics.scaledDensity = metrics.density * configuration.fontScale;
            activity.getResources().updateConfiguration(stable, metrics);
        }
    }
}
