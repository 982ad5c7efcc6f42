/*
 * A RecyclerView adapter that turns grouped icons into one flat list of header strings and
 * IconHolder entries, and picks each position's view type by checking whether the element is a
 * String. onCreateViewHolder inflates a header or icon layout for that type, and onBindViewHolder
 * fills it from the same element. Icon cells report taps through an OnItemClickListener. The
 * listener can be set after construction because it is only read when a tap happens.
 */
package tj.formula55.global.icon_changer.bottom_sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tj.formula55.global.R;
import tj.formula55.global.icon_changer.bottom_sheet.icons.IconChangeHolder;
import tj.formula55.global.icon_changer.bottom_sheet.icons.IconHolder;

public class IconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private Context context;
    /**
     * Holds only String headers and IconHolder entries. The casts in onBindViewHolder and in the
     * click handler rely on that.
     */
    private List<Object> itemList;

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public IconAdapter(Context context, List<IconChangeHolder> iconChangeHolderList) {
        this.context = context;
        // Example: groups of 18 and 5 icons give 25 elements, with headers at positions 0 and 19.
        itemList = new ArrayList<>();

        // Flatten groups: a header string followed by its icons
        for (IconChangeHolder iconChangeHolder : iconChangeHolderList) {
            itemList.add(iconChangeHolder.getName());
            itemList.addAll(iconChangeHolder.getPictures());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (itemList.get(position) instanceof String) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_iconchange_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_iconchange_item, parent, false);
            return new PictureViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the view type the holder was created with, which matches getItemViewType for the
        // element at this position.
        if (holder.getItemViewType() == TYPE_HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            String header = (String) itemList.get(position);
            headerViewHolder.headerTextView.setText(header);
        } else {
            PictureViewHolder pictureViewHolder = (PictureViewHolder) holder;
            IconHolder iconHolder = (IconHolder) itemList.get(position);

            pictureViewHolder.imageView.setImageResource(iconHolder.getImageResId());
            pictureViewHolder.imageText.setText(iconHolder.getLabel());
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Header cells get no click listener, so tapping a header reports nothing.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.header_text);
        }
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView imageText;

        PictureViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            imageText = itemView.findViewById(R.id.image_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while no listener is set. NO_POSITION is returned when the
                    // item has been removed or its position is not yet known, and indexing the
                    // list with it would throw.
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick((IconHolder) itemList.get(position));
                        }
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(IconHolder iconHolder);
    }
}
