/*
 * Lists favourite contacts under String section headers, showing each contact's name, number and
 * either its photo or a generated placeholder. Entries reach the shared list through setItems or
 * addItem. getItemViewType treats each String as a header and anything else as a Contact, and
 * onCreateViewHolder and onBindViewHolder follow that split. Tapping a contact row passes the
 * contact's id, stored as the view tag, to the listener given at construction.
 */
package com.soldato.whocalled.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.util.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

public class FavouriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Holds String headers and Contact entries; any other non-String entry fails the cast in
   * onBindViewHolder.
   */
  private List<Object> items = new ArrayList<>();
  private final int TYPE_HEADER = 1, TYPE_ITEM = 2;
  private Context context;
  private OnClickListener onContactListener;

  public FavouriteAdapter(Context context, OnClickListener onContactListener) {
    this.context = context;
    this.onContactListener = onContactListener;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    if (getItem(position) instanceof String) return TYPE_HEADER;
    return TYPE_ITEM;
  }

  public Object getItem(int position) {
    return items.get(position);
  }

  public void addItem(Object item, int position) {
    items.add(position, item);
  }

  public void addItem(Object item) {
    items.add(item);
  }

  /**
   * A null or empty list is ignored and the current entries stay, so this cannot clear the list.
   * No mutator here notifies the RecyclerView, so the caller must.
   */
  public void setItems(List<Object> items) {
    if (items != null && items.size() > 0) {
      this.items.clear();
      this.items.addAll(items);
    }
  }

  @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int type) {
    if (type == TYPE_HEADER) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_contact_header, parent, false);
      return new HeaderViewHolder(v);
    }
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_favourite, parent, false);
    return new ItemViewHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof ItemViewHolder) {
      ItemViewHolder item = (ItemViewHolder) holder;
      Contact model = (Contact) getItem(position);
      item.tvTitle.setText(model.getName());
      item.tvDesc.setText(model.getNumber());
      // Exactly one of the photo and placeholder views is made visible on each bind, so a reused
      // holder never shows both.
      if (model.getPhotoUri() == null) {
        item.ivPhoto.setVisibility(View.GONE);
        item.ivPhotoPlaceHolder.setVisibility(View.VISIBLE);
        item.ivPhotoPlaceHolder.setImageDrawable(
            CommonFunctions.getPlaceHolderConfig(context, model.getName(), model.getId()));
      } else {
        item.ivPhoto.setVisibility(View.VISIBLE);
        item.ivPhotoPlaceHolder.setVisibility(View.GONE);
        // The stored photo string is parsed as a URI and loaded straight into the view.
        item.ivPhoto.setImageURI(Uri.parse(model.getPhotoUri()));
      }
      // Unlike the recent and detail lists, the tag here is the contact id, not the row position.
      item.clItem.setTag(model.getId());
      item.clItem.setOnClickListener(onContactListener);
    } else {
      ((HeaderViewHolder) holder).tvHeader.setText((String) getItem(position));
    }
  }

  /**
   * Caches the views of one contact row; cl_item_contact is the tappable container.
   */
  public class ItemViewHolder extends RecyclerView.ViewHolder {
    private ConstraintLayout clItem;
    private ImageView ivPhoto, ivPhotoPlaceHolder;
    private TextView tvTitle, tvDesc;

    public ItemViewHolder(View v) {
      super(v);
      clItem = v.findViewById(R.id.cl_item_contact);
      ivPhoto = v.findViewById(R.id.iv_photo);
      ivPhotoPlaceHolder = v.findViewById(R.id.iv_photo_placeholder);
      tvTitle = v.findViewById(R.id.tv_title);
      tvDesc = v.findViewById(R.id.tv_desc);
    }
  }

  public class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView tvHeader;

    public HeaderViewHolder(@NonNull View v) {
      super(v);
      tvHeader = v.findViewById(R.id.tv_header);
    }
  }
}
