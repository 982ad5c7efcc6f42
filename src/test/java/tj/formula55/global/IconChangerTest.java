/*
 * Opens the icon sheet from a VIEW intent, taps one icon, and checks through the PackageManager
 * that only that icon's launcher alias ends up enabled and that the sheet closes.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import tj.formula55.global.icon_changer.bottom_sheet.IconAdapter;

/** The icon changer, opened by a VIEW intent with the openIconChanger extra. */
public class IconChangerTest extends AppTestBase {

    @Test
    public void tapEnablesThatAliasOnlyAndClosesTheSheet() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW).putExtra("openIconChanger", true));
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        RecyclerView icons = sheet.getView().findViewById(R.id.recycler_view);
        RecyclerView.Adapter<?> adapter = icons.getAdapter();
        // The sheet lists 19 rows, with a header at position 0 and an item at 18, so any change to
        // the icon set moves these numbers and the position tapped below.
        assertEquals(19, adapter.getItemCount());
        assertEquals(IconAdapter.TYPE_HEADER, adapter.getItemViewType(0));
        assertEquals(IconAdapter.TYPE_ITEM, adapter.getItemViewType(18));

        // Until the RecyclerView is measured and laid out it binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        icons.measure(0, 0);
        icons.layout(0, 0, 1080, 1920);
        // Position 5 is the icon labelled "4"
        icons.findViewHolderForAdapterPosition(5).itemView.performClick();
        // The sheet does not close within the click itself, so the test waits for its dialog to go
        // before reading component states.
        waitUntil(() -> sheet.getDialog() == null);

        PackageManager packageManager = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(
                new ComponentName(activity, "tj.formula55.global.MainActivityAlias4")));
        // These aliases are a sample of those that must be disabled; the others are not checked.
        for (String alias : new String[]{"A", "1", "17"}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(
                    new ComponentName(activity, "tj.formula55.global.MainActivityAlias" + alias)));
        }
        assertFalse(sheet.isAdded());
    }
}
