/*
 * Shows recent call entries as a RecyclerView list. Each row has a title, a tinted call-direction
 * dot, and either the contact photo, a rating icon or a generated placeholder. Items come in
 * through setItems, which drops the String section headers a mixed list may carry, or through
 * addItem; binding then reads each item as a RecentLog. Every row uses one layout and one holder
 * type. The row's position is stored as the tag of its root view so the click listeners can read
 * it.
 */
package com.soldato.whocalled.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class TopRecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_ITEM = 2;
    private Context context;
    private List<Object> items = new ArrayList<>();
    private View.OnClickListener onCallListener,onItemClickListener;

    public TopRecentAdapter(Context context, View.OnClickListener onCallListener, View.OnClickListener onItemClickListener) {
        this.context = context;
        this.onCallListener = onCallListener;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Object getItem(int position){
        return items.get(position);
    }

    /**
     * Inserts without notifying the adapter, so the caller must call a notify method for the list
     * to redraw.
     */
    public void addItem(Object item, int position){
        items.add(position,item);
    }
    public void addItem(Object item){
        items.add(item);
    }

    /**
     * Any String element is treated as a header and left out, so positions here differ from
     * positions in itemList. For example, ["A", log1, "B", log2] becomes [log1, log2]. Like
     * addItem, this does not notify the adapter.
     */
    public void setItems(List<Object> itemList){
        items.clear();
        for (int i = 0;i<itemList.size();i++) {
            if (itemList.get(i) instanceof String) {
                //ignore header
            }else {
                items.add(itemList.get(i));
            }
        }
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_recent_contact_top, parent, false);
        // viewType is not consulted: getItemViewType returns TYPE_ITEM for every row, so every
        // holder is an ItemViewHolder.
        return new TopRecentAdapter.ItemViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof TopRecentAdapter.ItemViewHolder) {
            TopRecentAdapter.ItemViewHolder itemHolder  = (TopRecentAdapter.ItemViewHolder) holder;
            // The cast requires every stored item to be a RecentLog, including items added through
            // addItem.
            RecentLog item = (RecentLog) getItem(position);
            final int type = item.getType();
            String title = "";
            // A null or blank name falls back to the number, so callers without a saved name show
            // their number.
            if (item.getName() == null || item.getName().trim().isEmpty()) {
                title = item.getNumber();
            } else {
                title = item.getName();
            }
            itemHolder.tvTitle.setText(title);
            // Incoming calls get the incoming colour. Outgoing, missed and rejected calls all
            // share the outgoing colour.
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    itemHolder.img_status.setImageResource(R.drawable.ic_dot_recents);

                    // The wrapped drawable is the one just set on this view, so the tint applies
                    // to this row's dot.
                    Drawable dincoming = DrawableCompat.wrap(itemHolder.img_status.getDrawable());
                    DrawableCompat.setTint(
                            dincoming,
                            ContextCompat.getColor(context, R.color.call_incoming)
                    );
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                case CallLog.Calls.MISSED_TYPE:
                case CallLog.Calls.REJECTED_TYPE:
                    itemHolder.img_status.setImageResource(R.drawable.ic_dot_recents);

                    Drawable doutgoing = DrawableCompat.wrap(itemHolder.img_status.getDrawable());
                    DrawableCompat.setTint(
                            doutgoing,
                            ContextCompat.getColor(context, R.color.call_outgoing)
                    );
                    break;
            }
            // Without a photo URI, the rating decides the image: positive, negative and neutral
            // ratings each show their tag icon, and any other rating switches to the letter
            // placeholder.
            if (item.getPhoto() == null) {
                itemHolder.ivPhotoPlaceHolder.setVisibility(View.GONE);
                itemHolder.ivPhoto.setVisibility(View.VISIBLE);
                if (item.getRatingType() == Constants.RATING_POSITIVE) {
                    itemHolder.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_positive_tag_icon));
                }else if (item.getRatingType() == Constants.RATING_NEGATIVE) {
                    itemHolder.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_spam_tag_icon));
                }else if (item.getRatingType() == Constants.RATING_NEUTRAL) {
                    itemHolder.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_nuetral_tag_icon));
                }else{
                    itemHolder.ivPhotoPlaceHolder.setVisibility(View.VISIBLE);
                    itemHolder.ivPhoto.setVisibility(View.GONE);
                    // The placeholder is seeded with the contact id. For an entry with no saved
                    // contact (id zero or less), it uses the number passed through
                    // CommonFunctions.replaceSpecialCharacterFromNumber and parsed as a long.
                    long id = item.getContactId();
                    if (item.getContactId() <= 0){
                        id = Long.parseLong(CommonFunctions.replaceSpecialCharacterFromNumber(item.getNumber()));
                    }
                    itemHolder.ivPhotoPlaceHolder.setImageDrawable(CommonFunctions.getPlaceHolderConfig(context, title, id));
                }
            } else {
                itemHolder.ivPhoto.setVisibility(View.VISIBLE);
                itemHolder.ivPhotoPlaceHolder.setVisibility(View.GONE);
                itemHolder.ivPhoto.setImageURI(Uri.parse(item.getPhoto()));
            }

            // Listeners find the clicked row through this tag, which holds the adapter position at
            // bind time.
            itemHolder.parent.setTag(position);
            itemHolder.parent.setOnClickListener(onCallListener);
            itemHolder.parent.setOnClickListener(onItemClickListener);

        }
    }

    @Override
    public int getItemViewType(int position) {

        return TYPE_ITEM;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivPhoto,ivPhotoPlaceHolder,img_status;
        private final TextView tvTitle;
        private final LinearLayout parent;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            img_status = itemView.findViewById(R.id.img_status);
            tvTitle = itemView.findViewById(R.id.txt_name);
            parent = itemView.findViewById(R.id.parent);
            ivPhotoPlaceHolder = itemView.findViewById(R.id.iv_photo_placeholder);
        }
    }
}
