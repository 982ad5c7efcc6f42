/*
 * A bottom sheet dialog that lets the user pick the launcher icon from a grid. getIcons builds one
 * titled group of eighteen IconHolder entries. IconAdapter flattens that group into a header row
 * plus icon cells, and a four-column GridLayoutManager lays them out with the header spanning the
 * full width. A tap maps the chosen entry's mipmap resource id to an alias name, passes it to
 * IconChanger.setIcon with the view's context, and then closes the sheet.
 */
package tj.formula55.global.icon_changer.bottom_sheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import tj.formula55.global.R;
import tj.formula55.global.icon_changer.IconChanger;
import tj.formula55.global.icon_changer.bottom_sheet.icons.IconChangeHolder;
import tj.formula55.global.icon_changer.bottom_sheet.icons.IconHolder;

public class BottomSheetIcon extends BottomSheetDialogFragment {

    /**
     * Builds the only group shown: the round launcher icon first, then ic_launcher1 through
     * ic_launcher17 in array order. getString needs the fragment attached to a context, which
     * holds when onCreateView calls this.
     */
    private List<IconChangeHolder> getIcons() {
        List<IconChangeHolder> iconChangeHolderList = new ArrayList<>();

        List<IconHolder> iconHolderList = new ArrayList<>();

        iconHolderList.add(new IconHolder(R.mipmap.ic_launcher_round, "Основная"));

        int[] iconResIds = new int[]{R.mipmap.ic_launcher1, R.mipmap.ic_launcher2, R.mipmap.ic_launcher3, R.mipmap.ic_launcher4, R.mipmap.ic_launcher5, R.mipmap.ic_launcher6,
                R.mipmap.ic_launcher7, R.mipmap.ic_launcher8, R.mipmap.ic_launcher9, R.mipmap.ic_launcher10, R.mipmap.ic_launcher11,
                R.mipmap.ic_launcher12, R.mipmap.ic_launcher13, R.mipmap.ic_launcher14, R.mipmap.ic_launcher15, R.mipmap.ic_launcher16,
                R.mipmap.ic_launcher17};

        // Labels come from the index plus one, so iconResIds[0] (ic_launcher1) is labeled "1" and
        // iconResIds[16] (ic_launcher17) is labeled "17". Each label matches the number in the
        // resource name and in the alias chosen on click.
        for (int i = 0; i < iconResIds.length; i++) {
            iconHolderList.add(new IconHolder(iconResIds[i], String.valueOf(i + 1)));
        }

        iconChangeHolderList.add(new IconChangeHolder(getString(R.string.icon_app), iconHolderList));

        return iconChangeHolderList;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_iconchange, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);

        List<IconChangeHolder> iconChangeHolderList = getIcons();
        // The adapter flattens the single group into 19 positions: the header string at 0 and the
        // 18 icons at 1 to 18.
        IconAdapter adapter = new IconAdapter(getContext(), iconChangeHolderList);
        adapter.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(IconHolder iconHolder) {
                // The resource id is the key here, and every id added in getIcons has its own
                // case. An icon added there without a case here would change nothing but would
                // still close the sheet. Case labels need the R values to be compile-time
                // constants.
                switch (iconHolder.getImageResId()) {
                    case R.mipmap.ic_launcher_round: {
                        // The round default icon maps to the alias ending in A rather than to a
                        // numbered one.
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAliasA");
                        break;
                    }
                    case R.mipmap.ic_launcher1: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias1");
                        break;
                    }
                    case R.mipmap.ic_launcher2: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias2");
                        break;
                    }
                    case R.mipmap.ic_launcher3: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias3");
                        break;
                    }
                    case R.mipmap.ic_launcher4: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias4");
                        break;
                    }
                    case R.mipmap.ic_launcher5: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias5");
                        break;
                    }
                    case R.mipmap.ic_launcher6: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias6");
                        break;
                    }
                    case R.mipmap.ic_launcher7: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias7");
                        break;
                    }
                    case R.mipmap.ic_launcher8: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias8");
                        break;
                    }
                    case R.mipmap.ic_launcher9: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias9");
                        break;
                    }
                    case R.mipmap.ic_launcher10: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias10");
                        break;
                    }
                    case R.mipmap.ic_launcher11: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias11");
                        break;
                    }
                    case R.mipmap.ic_launcher12: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias12");
                        break;
                    }
                    case R.mipmap.ic_launcher13: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias13");
                        break;
                    }
                    case R.mipmap.ic_launcher14: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias14");
                        break;
                    }
                    case R.mipmap.ic_launcher15: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias15");
                        break;
                    }
                    case R.mipmap.ic_launcher16: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias16");
                        break;
                    }
                    case R.mipmap.ic_launcher17: {
                        IconChanger.setIcon(v.getContext(), "tj.formula55.global.MainActivityAlias17");
                        break;
                    }
                }
                // Runs after any case, including when no case matches, so every icon tap closes
                // the sheet.
                dismiss();
            }
        });

        // With four columns, 18 icons under one header give a full-width header row, four rows of
        // four icons, and a last row of two.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        // Headers take the whole row, icons one cell each
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the same flattened list the adapter binds from, so the span chosen for a
                // position agrees with the view type drawn there.
                int itemType = adapter.getItemViewType(position);
                return itemType == IconAdapter.TYPE_HEADER ? 4 : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return v;
    }
}
