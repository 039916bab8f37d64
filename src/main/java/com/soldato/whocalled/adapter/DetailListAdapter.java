/*
 * Shows one caller's call history as a list of header rows and call rows, each call row giving the
 * call's direction icon and label, its time and its duration. Callers fill the shared items list
 * through setItems or addItem. Each String becomes a header and every other entry must be a
 * RecentLog; getItemViewType uses that split to choose which holder onCreateViewHolder inflates,
 * and onBindViewHolder casts on the same basis. Tapping a call row hands the row's position,
 * stored as the view tag, to the item click listener given at construction.
 */
package com.soldato.whocalled.adapter;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.RecentLog;

import java.util.ArrayList;
import java.util.List;

public class DetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Mixed list: String entries are section headers and all other entries are cast to RecentLog
   * when bound, so any other type fails with ClassCastException.
   */
  private List<Object> items = new ArrayList<>();
  private final int TYPE_HEADER = 1, TYPE_ITEM = 2;
  private Context context;
  private OnClickListener onCallListener;
  private OnClickListener onItemClickListener;

  public DetailListAdapter(Context context, OnClickListener onCallListener,
      OnClickListener onItemClickListener) {
    this.context = context;
    this.onCallListener = onCallListener;
    this.onItemClickListener = onItemClickListener;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // The type is decided only by runtime class, so any String, even an empty one, becomes a
    // header.
    if (getItem(position) instanceof String) return TYPE_HEADER;
    return TYPE_ITEM;
  }

  public Object getItem(int position) {
    return items.get(position);
  }

  /**
   * Neither addItem overload nor setItems calls a notify method, so the caller must tell the
   * RecyclerView about the change afterwards.
   */
  public void addItem(Object item, int position) {
    items.add(position, item);
  }

  public void addItem(Object item) {
    items.add(item);
  }

  /**
   * Copies the given entries into the adapter's own list rather than keeping the caller's list;
   * passing null makes addAll throw.
   */
  public void setItems(List<Object> items) {
    this.items.clear();
    this.items.addAll(items);
  }

  @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int type) {
    if (type == TYPE_HEADER) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_detail_list_header, parent, false);
      return new HeaderViewHolder(view);
    }
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_detail_list, parent, false);
    return new ItemViewHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof ItemViewHolder) {
      ItemViewHolder item = (ItemViewHolder) holder;
      RecentLog model = (RecentLog) getItem(position);
      String call_type = "";
      // Only incoming, outgoing, missed and rejected calls set an icon and label; for any other
      // type the label stays empty and the icon is whatever the reused holder last showed.
      switch (model.getType()) {
        case CallLog.Calls.INCOMING_TYPE:
          item.ivCallType.setImageResource(R.drawable.ic_call_received_black_24dp);
          // setImageResource must come first so the tint goes onto the new drawable, not the one a
          // reused holder last displayed.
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
      }
      // The SIM badge is always hidden in this list.
      item.iv_call_sim_type.setVisibility(View.GONE);
      item.tvTitle.setText(call_type);
      String time = model.getTime();
      item.tvDesc.setText(time);
      // The position tag lets the shared click listener tell which row was tapped; it is the
      // position at bind time.
      item.clItem.setTag(position);
      item.clItem.setOnClickListener(onItemClickListener);

      String dur = formatDuration(model.getDuration());
      item.tv_duration.setText(dur);

    } else {
      ((HeaderViewHolder) holder).tvHeader.setText((String) getItem(position));
    }
  }

  /**
   * Formats a count of seconds as two-digit hours, minutes and seconds, with hours shown only when
   * non-zero. For 3725: 3725 % 60 = 5 s, 62 % 60 = 2 m, 62 / 60 = 1 hr, giving "01 hr 02 m 05 s".
   * An input of 59 gives "00 m 59 s" and 0 gives "00 m 00 s".
   */
  public static String formatDuration(long nSec) {
    long lSec, lMin, lHrs;
    lSec = nSec % 60;
    nSec = (nSec / 60);
    lMin = nSec % 60;
    nSec = (nSec / 60);
    lHrs = nSec;
    StringBuilder strDur = new StringBuilder();
    // Hours of 100 or more are printed in full: 360000 seconds gives 6000 minutes, so 0 m and 100
    // hr, and the result is "100 hr 00 m 00 s".
    strDur.append(lHrs == 0 ? "" : (lHrs < 10) ? String.valueOf("0" + lHrs) : String.valueOf(lHrs));
    if (strDur.length() > 0) strDur.append(" hr ");
    strDur.append(lMin == 0 ? "00" : (lMin < 10) ? String.valueOf("0" + lMin) : String.valueOf(lMin));
    strDur.append(" m ");
    strDur.append(lSec == 0 ? "00" : (lSec < 10) ? String.valueOf("0" + lSec) : String.valueOf(lSec));
    // The builder always holds at least the minutes part here, so the seconds unit is always
    // appended.
    if (strDur.length() > 0) strDur.append(" s");
    return strDur.toString();
  }

  /**
   * Caches the views of one call row; the click target is the view with id cl_item_contact.
   */
  public class ItemViewHolder extends RecyclerView.ViewHolder {
    private View clItem;
    private ImageView ivCallType,iv_call_sim_type;
    private TextView tvTitle, tvDesc,tv_duration;

    public ItemViewHolder(View v) {
      super(v);
      tv_duration = v.findViewById(R.id.tv_duration);
      clItem = v.findViewById(R.id.cl_item_contact);
      ivCallType = v.findViewById(R.id.iv_call_type);
      iv_call_sim_type = v.findViewById(R.id.iv_call_sim_type);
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
