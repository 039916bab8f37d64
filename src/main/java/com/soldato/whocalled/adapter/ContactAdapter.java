/*
 * Shows one mixed RecyclerView list made of String section headers, contacts, recent call-log
 * entries and a "-1" String marker row that offers actions on the typed query. getItemViewType
 * picks a view type from each item's runtime class, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills it, highlighting the current search text. Callers
 * load rows with setItems or addItem and set the query with setSearch, then must notify the
 * adapter themselves, because none of these methods do. The context must be a FragmentActivity,
 * since the call buttons cast it to reach a fragment manager.
 */
package com.soldato.whocalled.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.ui.activity.DetailActivity;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type values only need to differ from one another; onCreateViewHolder branches on
     * them and getItemViewType returns them.
     */
    private final int TYPE_HEADER = 1;
    private final int TYPE_ITEM = 2;
    private final int TYPE_ITEM_RECENT = 3;
    private final int TYPE_ITEM_POSSIBLE_ACTION = 4;
    private Context context;
    /**
     * Holds objects of mixed classes: a String becomes a header or the action row, a RecentLog
     * becomes a recent row, and anything else gets TYPE_ITEM but is filled in only if it is a
     * Contact.
     */
    private List<Object> items = new ArrayList<>();
    private View.OnClickListener onContactListener;
    /**
     * Read when a row is bound, and also when an action-row holder is created, so a new query
     * shows only after rows are rebound.
     */
    private String search;

    public ContactAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.onContactListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, the String "-1" yields the action row, "A" yields a header titled "A", a
        // RecentLog yields a recent row and a Contact falls through to TYPE_ITEM.
        if (getItem(position) instanceof String) {
            if (((String) getItem(position)).equalsIgnoreCase("-1")) {
                return TYPE_ITEM_POSSIBLE_ACTION;
            } else {
                return TYPE_HEADER;
            }
        } else if (getItem(position) instanceof RecentLog) {
            return TYPE_ITEM_RECENT;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Inserting shifts every later item down by one; the caller must notify the adapter of the
     * insert.
     */
    public void addItem(Object contact, int position) {
        items.add(position, contact);
    }

    public void addItem(Object contact) {
        items.add(contact);
    }

    /**
     * A null list leaves the current items untouched; otherwise the old items are cleared and the
     * new references copied in, so later changes to the passed list do not reach the adapter.
     */
    public void setItems(List<Object> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    public void setSearch(String search) {
        this.search = search;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false because RecyclerView attaches item views
        // itself.
        if (viewType == TYPE_HEADER) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_contact_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM_RECENT) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_recent, parent, false);
            return new ItemViewHolderRecent(view);
        } else if (viewType == TYPE_ITEM_POSSIBLE_ACTION) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_item_possible_action, parent, false);
            return new ItemViewHolderPossibleAction(view);
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_contact_new, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An ItemViewHolder whose item is not a Contact is left as it was last bound.
        if (holder instanceof ItemViewHolder) {
            if (getItem(position) instanceof Contact) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                final Contact contact = (Contact) getItem(position);
                // A query counts as numeric when it parses as a long after "+" and spaces are
                // removed. For example, "+1 234" becomes "1234" and is numeric, and so is a full
                // number such as "9876543210". A null search throws inside the try and also leaves
                // this false.
                boolean isNumericQuery = false;
                try {
                    Long.parseLong(search.replaceAll("\\+", "").replaceAll(" ", ""));
                    isNumericQuery = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A numeric query is highlighted in the number line and passes true as colorized's
                // fourth argument; a text query is highlighted in the name. The last argument
                // tells colorized whether the number literally contains the query.
                if (isNumericQuery) {
                    if (!TextUtils.isEmpty(search)) {
                        Spannable result = Utilities.colorized(contact.getNumber(), search, Color.RED, true, contact.getNumber().contains(search));
                        itemHolder.tvDesc.setText(result);
                    } else {
                        itemHolder.tvDesc.setText(contact.getNumber());
                    }
                    itemHolder.tvTitle.setText(contact.getName());

                } else {
                    if (!TextUtils.isEmpty(search)) {
                        Spannable result = Utilities.colorized(contact.getName(), search, Color.RED, false, contact.getNumber().contains(search));
                        itemHolder.tvTitle.setText(result);
                    } else {
                        itemHolder.tvTitle.setText(contact.getName());
                    }
                    itemHolder.tvDesc.setText(contact.getNumber());
                }

                // With no photo URI, a generated placeholder built from the name and contact id
                // stands in for the photo; the two image views are toggled so only one shows.
                if (contact.getPhotoUri() == null) {
                    itemHolder.ivPhoto.setVisibility(View.GONE);
                    itemHolder.ivPhotoPlaceHolder.setVisibility(View.VISIBLE);
                    itemHolder.ivPhotoPlaceHolder.setImageDrawable(CommonFunctions.getPlaceHolderConfig(context, contact.getName(), contact.getId()));
                } else {
                    itemHolder.ivPhoto.setVisibility(View.VISIBLE);
                    itemHolder.ivPhotoPlaceHolder.setVisibility(View.GONE);
                    itemHolder.ivPhoto.setImageURI(Uri.parse(contact.getPhotoUri()));
                }


                // The tag carries the contact id so the shared click listener passed to the
                // constructor can tell which contact was tapped.
                itemHolder.clItem.setTag(contact.getId());
                itemHolder.clItem.setOnClickListener(onContactListener);

                // Opens the SIM choice dialog for this contact's number; the cast fails unless the
                // context is a FragmentActivity.
                itemHolder.ivCall.setOnClickListener(view -> CommonFunctions.openSimSelectionDialog(context, contact.getNumber(), ((FragmentActivity) context).getSupportFragmentManager(),null));
            }
        } else if (holder instanceof ItemViewHolderRecent) {
            ItemViewHolderRecent itemHolder = (ItemViewHolderRecent) holder;
            boolean isNumericQuery = false;
            final RecentLog recentLog = (RecentLog) getItem(position);
            // Unlike contact rows, the query is parsed as typed, so "+1 234" fails here and is
            // treated as text, while "1234" counts as numeric.
            try {
                Long.parseLong(search);
                isNumericQuery = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The title shows the name when there is one, highlighted only for text queries;
            // otherwise it shows the number, highlighted only for numeric queries. When both are
            // empty the title is not set and keeps any recycled text.
            if (!TextUtils.isEmpty(recentLog.getName())) {
                if (isNumericQuery) {
                    itemHolder.tvTitle.setText(recentLog.getName());
                } else {
                    if (!TextUtils.isEmpty(search)) {
                        Spannable result = Utilities.colorized(recentLog.getName(), search, Color.RED, true, recentLog.getNumber().contains(search));
                        itemHolder.tvTitle.setText(result);
                    } else {
                        itemHolder.tvTitle.setText(recentLog.getName());
                    }
                }
            } else if (!TextUtils.isEmpty(recentLog.getNumber())) {
                if (isNumericQuery) {
                    if (!TextUtils.isEmpty(search)) {
                        Spannable result = Utilities.colorized(recentLog.getNumber(), search, Color.RED, false, recentLog.getNumber().contains(search));
                        itemHolder.tvTitle.setText(result);
                    } else {
                        itemHolder.tvTitle.setText(recentLog.getNumber());
                    }
                } else {
                    itemHolder.tvTitle.setText(recentLog.getNumber());
                }
            }

            String description = "";
            // Incoming, outgoing, missed and rejected calls each set a label, an icon and a tint,
            // with rejected calls sharing the "Missed" label and icon. Any other type leaves the
            // label empty and the icon as last bound.
            switch (recentLog.getType()) {
                case CallLog.Calls.INCOMING_TYPE:
                    description = "Incoming";
                    itemHolder.ivCallType.setImageResource(R.drawable.ic_call_received_black_24dp);
                    DrawableCompat.setTint(
                            DrawableCompat.wrap(itemHolder.ivCallType.getDrawable()),
                            ContextCompat.getColor(context, R.color.call_incoming)
                    );
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    description = "Outgoing";
                    itemHolder.ivCallType.setImageResource(R.drawable.ic_call_made_black_24dp);
                    DrawableCompat.setTint(
                            DrawableCompat.wrap(itemHolder.ivCallType.getDrawable()),
                            ContextCompat.getColor(context, R.color.call_outgoing)
                    );
                    break;
                case CallLog.Calls.MISSED_TYPE:
                case CallLog.Calls.REJECTED_TYPE:
                    description = "Missed";
                    itemHolder.ivCallType.setImageResource(R.drawable.ic_call_missed_black_24dp);
                    DrawableCompat.setTint(
                            DrawableCompat.wrap(itemHolder.ivCallType.getDrawable()),
                            ContextCompat.getColor(context, R.color.call_outgoing)
                    );
            }
            // For example, an outgoing call whose getTime returns "10:30" with a count of 3 reads
            // "Outgoing at 10:30 (3)"; a count of 1 adds no suffix.
            description += " at " + recentLog.getTime();
            if (recentLog.getCount() > 1) {
                description += " (" + recentLog.getCount() + ")";
            }
            itemHolder.tvDesc.setText(description);

            if (recentLog.getPhoto() == null) {
                itemHolder.ivPhoto.setVisibility(View.GONE);
                itemHolder.ivPhotoPlaceHolder.setVisibility(View.VISIBLE);
                // Without a positive contact id, the number, with special characters removed,
                // serves as the placeholder's id. The leading "0" gives a hidden caller's empty
                // number the id 0.
                if (recentLog.getContactId() > 0) {
                    itemHolder.ivPhotoPlaceHolder.setImageDrawable(CommonFunctions.getPlaceHolderConfig(context, recentLog.getName(), recentLog.getContactId()));
                } else {
                    itemHolder.ivPhotoPlaceHolder.setImageDrawable(CommonFunctions.getPlaceHolderConfig(context, recentLog.getName(), Long.parseLong("0" + CommonFunctions.replaceSpecialCharacterFromNumber(recentLog.getNumber()))));
                }
            } else {
                itemHolder.ivPhoto.setVisibility(View.VISIBLE);
                itemHolder.ivPhotoPlaceHolder.setVisibility(View.GONE);
                itemHolder.ivPhoto.setImageURI(Uri.parse(recentLog.getPhoto()));
            }

            itemHolder.ivCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.openSimSelectionDialog(context, recentLog.getNumber(), ((FragmentActivity) context).getSupportFragmentManager(), null);
                }
            });

            // The tag is the adapter position, but the click handler below uses the captured
            // RecentLog instead.
            itemHolder.clItem.setTag(position);
            itemHolder.clItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen with this RecentLog under the "details" extra, which
                    // putExtra accepts only because RecentLog is Parcelable or Serializable.
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("details",recentLog);
                    context.startActivity(intent);
                }
            });
        } else if (holder instanceof ItemViewHolderPossibleAction) {
            ItemViewHolderPossibleAction itemHolder = (ItemViewHolderPossibleAction) holder;
            // The title is the raw query text, which is also what the action buttons below act on.
            itemHolder.tv_title.setText(search);
            itemHolder.ivCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When CALL_PHONE is missing a permission request is started, but the SIM
                    // dialog still opens right away without waiting for the user's answer.
                    if(!Utilities.checkPermissionsGranted(context,android.Manifest.permission.CALL_PHONE)){
                        Utilities.askForPermission((FragmentActivity) context,android.Manifest.permission.CALL_PHONE);
                    }
                    // The empty-string concatenation always passes a String; a null search would
                    // become the text "null".
                    CommonFunctions.openSimSelectionDialog(context, search + "", ((FragmentActivity)context).getSupportFragmentManager(),null);
                }
            });

            itemHolder.ll_new_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_INSERT with the raw-contact content type opens the system contact
                    // editor with the query filled in as the name.
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, search);
                    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                    context.startActivity(intent);
                }
            });

            itemHolder.cl_item_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a RecentLog for the typed query, with the query as its first two
                    // arguments and zero or empty values for the rest, so the detail screen can
                    // open for a number that has no call-log entry.
                    RecentLog recentLog = new RecentLog(search,search,0,0L,0L,0,"",0);
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("details",recentLog);
                    context.startActivity(intent);
                }
            });
        } else {
            // The only holder type left is the header, whose item is always a String label.
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            String name = (String) getItem(position);
            headerViewHolder.tvHeader.setText(name);
        }
    }

    /**
     * Hides the divider view in the header layout; tvHeader is filled in onBindViewHolder.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvHeader;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tv_header);
            itemView.findViewById(R.id.view_divier).setVisibility(View.GONE);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout clItem;
        private ImageView ivPhoto;
        private ImageView ivCall;
        private ImageView ivPhotoPlaceHolder;
        private TextView tvTitle;
        private TextView tvDesc;

        public ItemViewHolder(View view) {
            super(view);
            clItem = view.findViewById(R.id.cl_item_contact);
            ivPhoto = view.findViewById(R.id.iv_photo);
            ivCall = view.findViewById(R.id.iv_call);
            ivPhotoPlaceHolder = view.findViewById(R.id.iv_photo_placeholder);
            tvTitle = view.findViewById(R.id.tv_title);
            tvDesc = view.findViewById(R.id.tv_desc);
        }
    }

    /**
     * Non-static like the other holders, so it can reach the adapter's context; the constructor
     * gives every recent row the same background color.
     */
    public class ItemViewHolderRecent extends RecyclerView.ViewHolder {

        private ConstraintLayout clItem;
        private ImageView ivPhoto;
        private ImageView ivPhotoPlaceHolder;
        private ImageView ivCall;
        private ImageView ivCallType;
        private TextView tvTitle;
        private TextView tvDesc;

        public ItemViewHolderRecent(View view) {
            super(view);
            clItem = view.findViewById(R.id.cl_item_contact);
            ivPhoto = view.findViewById(R.id.iv_photo);
            ivPhotoPlaceHolder = view.findViewById(R.id.iv_photo_placeholder);
            ivCall = view.findViewById(R.id.iv_call);
            ivCallType = view.findViewById(R.id.iv_call_type);
            tvTitle = view.findViewById(R.id.tv_title);
            tvDesc = view.findViewById(R.id.tv_desc);
            clItem.setBackgroundColor(context.getResources().getColor(R.color.app_bar_res));
        }
    }

    /**
     * Its tv_title gets the current query at creation, and onBindViewHolder sets it again so a
     * recycled row shows the newer query.
     */
    public class ItemViewHolderPossibleAction extends RecyclerView.ViewHolder {

        private LinearLayout cl_item_contact;
        private ImageView ivCall;
        private LinearLayout ll_new_contact;
        private TextView tv_title;

        public ItemViewHolderPossibleAction(View view) {
            super(view);
            ivCall = view.findViewById(R.id.iv_call);
            ll_new_contact = view.findViewById(R.id.ll_new_contact);
            cl_item_contact = view.findViewById(R.id.cl_item_contact);
            tv_title = view.findViewById(R.id.tv_title);
            tv_title.setText(search);
        }
    }
}
