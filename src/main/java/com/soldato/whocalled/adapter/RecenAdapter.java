/*
 * Shows recent calls under String headers; a tap opens a call's details or, while RecentFragment's
 * action mode runs, toggles its selection. Each call row shows a name or number, call type and
 * time with a repeat count, a photo or status icon and a SIM badge. Selection state is shared in
 * two places. The selectedCallLogs map, keyed by log id, drives how onBindViewHolder draws checked
 * rows. recentFragment.mMode decides what a click does. A long press starts the action mode if
 * none runs, and finishActionMode is called once the last selection is removed.
 */
package com.soldato.whocalled.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.ui.activity.DetailActivity;
import com.soldato.whocalled.ui.fragment.RecentFragment;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Constants;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Public so other code can read and change the rows directly; entries are String headers or
   * RecentLog calls, and nothing here notifies the RecyclerView when they change.
   */
  public List<Object> items = new ArrayList<>();
  /**
   * Calls selected in action mode, keyed by log id so a call stays checked when its row is
   * rebound; each stored log also carries its row position, reset to -1 when deselected.
   */
  public HashMap<Long, RecentLog> selectedCallLogs = new HashMap<>();
  private final int TYPE_HEADER = 1, TYPE_ITEM = 2;
  private final FragmentActivity context;
  private final OnClickListener onCallListener;
  private final RecentFragment recentFragment;

  public RecenAdapter(FragmentActivity context, OnClickListener onCallListener,
      RecentFragment recentFragment) {
    this.context = context;
    this.onCallListener = onCallListener;
    this.recentFragment = recentFragment;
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

  public void setItems(List<Object> items) {
    this.items.clear();
    this.items.addAll(items);
  }

  @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int type) {
    if (type == TYPE_HEADER) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_recent_header, parent, false);
      return new HeaderViewHolder(view);
    }
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_recent, parent, false);
    return new ItemViewHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof ItemViewHolder) {
      ItemViewHolder item = (ItemViewHolder) holder;
      RecentLog model = (RecentLog) getItem(position);
      String title = model.getName();
      // A null, empty or whitespace-only name falls back to the number, and this same title seeds
      // the placeholder below.
      if (title == null || title.trim().isEmpty()) {
        title = model.getNumber();
      }
      item.tvTitle.setText(title);
      // Both branches set the typeface so a reused holder does not keep bold text from an earlier
      // row.
      if (model.isNeedToBold()) {
        item.tvTitle.setTypeface(null, Typeface.BOLD);
      } else {
        item.tvTitle.setTypeface(null, Typeface.NORMAL);
      }

      // Custom call types: 550 is a masked call, 551 a voicemail
      String call_type = "";
      switch (model.getType()) {
        case CallLog.Calls.INCOMING_TYPE:
          item.ivCallType.setImageResource(R.drawable.ic_call_received_black_24dp);
          DrawableCompat.setTint(DrawableCompat.wrap(item.ivCallType.getDrawable()),
              ContextCompat.getColor(context, R.color.call_incoming));
          call_type = "Incoming";
          break;
        case CallLog.Calls.OUTGOING_TYPE:
          item.ivCallType.setImageResource(R.drawable.ic_call_made_black_24dp);
          DrawableCompat.setTint(DrawableCompat.wrap(item.ivCallType.getDrawable()),
              ContextCompat.getColor(context, R.color.call_outgoing));
          call_type = "Outgoing";
          break;
        case CallLog.Calls.MISSED_TYPE:
        case CallLog.Calls.REJECTED_TYPE:
          item.ivCallType.setImageResource(R.drawable.ic_call_missed_black_24dp);
          DrawableCompat.setTint(DrawableCompat.wrap(item.ivCallType.getDrawable()),
              ContextCompat.getColor(context, R.color.call_outgoing));
          call_type = "Missed";
          break;
        // Type 550 sets only the label and falls through. It, 551 and any unlisted type clear the
        // type icon that a reused holder may still show. Type 551 and any unlisted type get an
        // empty label, so the line starts with " at ".
        case 550:
          call_type = "Incoming";
        default:
          item.ivCallType.setImageDrawable(null);
      }
      // For example, an outgoing call with time string T and count 3 reads "Outgoing at T (3)"; a
      // count of 1 or less adds nothing.
      String time = " at " + model.getTime();
      String callName = call_type + time;

      if (model.getCount() > 1) {
        callName = callName + " (" + model.getCount() +")";
      }
      item.tvDesc.setText(callName);
      // Without a photo, a selected row shows the check drawable on a dimmed background. Otherwise
      // the icon is chosen in order: type 550, type 551, then a positive, negative or neutral
      // rating, and only if none match, the generated placeholder.
      if (model.getPhoto() == null) {
        item.ivPhoto.setVisibility(View.VISIBLE);
        item.ivPhotoPlaceHolder.setVisibility(View.GONE);
        if (selectedCallLogs.containsKey(model.getId())) {
          item.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.recent_call_check_bg));
          item.clItem.setBackgroundColor(context.getColor(R.color.white_50));
        } else {
          item.clItem.setBackgroundColor(context.getColor(R.color.white));

          if (model.getType() == 550) {
            item.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_masked_call));
          }
          else if (model.getType() == 551) {
            item.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_voicemail));
          }
          else if(model.getRatingType() == Constants.RATING_POSITIVE) item.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_positive_tag_icon));
          else if(model.getRatingType() == Constants.RATING_NEGATIVE) item.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_spam_tag_icon));
          else if(model.getRatingType() == Constants.RATING_NEUTRAL) item.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.ic_nuetral_tag_icon));
          else {
            item.ivPhotoPlaceHolder.setVisibility(View.VISIBLE);
            item.ivPhoto.setVisibility(View.GONE);
            // The placeholder seed is the contact id when positive. Otherwise it is the number
            // with special characters stripped and parsed as a long, so that stripped number must
            // be all digits or parseLong throws NumberFormatException.
            long contactId =
                model.getContactId() > 0 ? model.getContactId() : Long.parseLong(CommonFunctions.replaceSpecialCharacterFromNumber(model.getNumber()));
            item.ivPhotoPlaceHolder.setImageDrawable(
                CommonFunctions.getPlaceHolderConfig(context, title, contactId));
          }
        }
      } else {
        // With a photo, selection swaps the photo for the check drawable, and the photo is loaded
        // from its URI only when the row is not selected.
        item.ivPhoto.setVisibility(View.VISIBLE);
        item.ivPhotoPlaceHolder.setVisibility(View.GONE);
        if (selectedCallLogs.containsKey(model.getId())) {
          item.ivPhoto.setImageDrawable(context.getDrawable(R.drawable.recent_call_check_bg));
          item.clItem.setBackgroundColor(context.getColor(R.color.white_50));
        } else {
          item.ivPhoto.setImageURI(Uri.parse(model.getPhoto()));
          item.clItem.setBackgroundColor(context.getColor(R.color.white));
        }
      }
      // The call button is hidden for type 550 and shown for every other type; its tag carries the
      // number for the call listener.
      item.ivCall.setVisibility(model.getType() == 550 ? View.GONE : View.VISIBLE);
      item.ivCall.setTag(model.getNumber());
      item.ivCall.setOnClickListener(onCallListener);
      item.clItem.setTag(position);
      // The listener captures this bind's model and position, so it acts on the row as it was when
      // last bound.
      item.clItem.setOnClickListener(v -> {
        // With no action mode running, a tap opens DetailActivity with the whole log under the
        // extra "details". During action mode it toggles selection, writes the model back into
        // items and redraws the row.
        if (recentFragment.mMode == null) {
          Intent intent = new Intent(context, DetailActivity.class);
          intent.putExtra("details", model);
          context.startActivity(intent);
        } else {
          if (selectedCallLogs.containsKey(model.getId())) {
            model.setPosition(-1);
            selectedCallLogs .remove(model.getId());
          } else {
            model.setPosition(position);
            selectedCallLogs.put(model.getId(), model);
          }
          items.set(position,model);
          notifyItemChanged(position);
          // Removing the last selection ends action mode through the fragment.
          if (selectedCallLogs.isEmpty()) {
            recentFragment.finishActionMode();
          }
        }
      });
      // A long press always toggles selection first. It starts action mode only if none is
      // running; when one already is, it consumes the event, so no click toggles the row back,
      // and ends the mode once nothing is selected.
      item.clItem.setOnLongClickListener(v -> {
        if (selectedCallLogs.containsKey(model.getId())) {
          model.setPosition(-1);
          selectedCallLogs .remove(model.getId());
        } else {
          model.setPosition(position);
          selectedCallLogs.put(model.getId(), model);
        }
        notifyItemChanged(position);
        if (recentFragment.mMode != null) {
          if (selectedCallLogs.isEmpty()) {
            recentFragment.finishActionMode();
          }
          return true;
        }
        // Storing the new mode on the fragment is what switches later taps into selection; the
        // fragment must be attached so getActivity is non-null.
        recentFragment.mMode = recentFragment.getActivity().startActionMode(recentFragment.mCallback);
        return true;
      });
      // Index 0 shows the first SIM badge, 1 the second, and any other index hides the badge so a
      // reused holder does not keep an old one.
      if (Utilities.getSimIndexBySRNo(model.getSimSRNo()) == 0) {
        item.iv_call_sim_type.setImageDrawable(context.getResources().getDrawable(R.drawable.sim1));
        item.iv_call_sim_type.setVisibility(View.VISIBLE);
      } else if (Utilities.getSimIndexBySRNo(model.getSimSRNo()) == 1) {
        item.iv_call_sim_type.setImageDrawable(context.getResources().getDrawable(R.drawable.sim2));
        item.iv_call_sim_type.setVisibility(View.VISIBLE);
      } else {
        item.iv_call_sim_type.setVisibility(View.GONE);
      }

    } else {
      ((HeaderViewHolder) holder).tvHeader.setText((String) getItem(position));
    }
  }

  /**
   * Caches the views of one recent-call row, including the call button and the SIM badge.
   */
  public class ItemViewHolder extends RecyclerView.ViewHolder {
    private ConstraintLayout clItem;
    private ImageView ivPhoto, ivPhotoPlaceHolder, ivCall, ivCallType;
    private ImageView iv_call_sim_type;
    private TextView tvTitle, tvDesc;

    public ItemViewHolder(View v) {
      super(v);
      clItem = v.findViewById(R.id.cl_item_contact);
      ivPhoto = v.findViewById(R.id.iv_photo);
      ivPhotoPlaceHolder = v.findViewById(R.id.iv_photo_placeholder);
      ivCall = v.findViewById(R.id.iv_call);
      ivCallType = v.findViewById(R.id.iv_call_type);
      tvTitle = v.findViewById(R.id.tv_title);
      tvDesc = v.findViewById(R.id.tv_desc);
      iv_call_sim_type = v.findViewById(R.id.iv_call_sim_type);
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
