/*
 * Checks the self-update path. When updateVersionCode is newer, the activity hides its main layout
 * and offers the update in an alert. On acceptance it downloads the APK and commits a
 * PackageInstaller session, then shows a toast when the installer reports success. With the same
 * version no alert shows, the layout stays visible and location permission is requested. The
 * PendingSession shadow keeps commit from finishing, so the test plays the installer's answer
 * itself.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import tj.formula55.global.updater.UpdaterChecker;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The self-update. */
@Config(shadows = UpdaterTest.PendingSession.class)
public class UpdaterTest extends AppTestBase {

    /** A session whose commit waits for the installer's answer, as on a device. */
    @Implements(PackageInstaller.Session.class)
    public static class PendingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Volatile because the test's waitUntil polls it while commit may run on another thread.
         */
        static volatile IntentSender statusReceiver;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            PendingSession.statusReceiver = statusReceiver;
        }
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // A version code of 2 counts as newer than the installed build and brings the update
        // alert.
        updateVersionCode = 2;
        MainActivity activity = start(null);
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.parent).getVisibility());

        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Доступно обновление", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work on the main looper before the download is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        // The APK is fetched from /app.apk only after the offer is accepted.
        assertNotNull(awaitRequest("/app.apk"));

        waitUntil(() -> PendingSession.statusReceiver != null);
        // Only the app itself reaches the receiver of the installer's status
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction(UpdaterChecker.INSTALL_COMPLETE) && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // The installer answers on the committed session's status receiver
        PendingSession.statusReceiver.sendIntent(activity, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Приложение успешно обновлено.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionShowsThePageAndStartsLocation() {
        MainActivity activity = start(null);
        // The location request shows the start has passed the version check, so the absence of an
        // alert is checked only after it.
        waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);

        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parent).getVisibility());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
