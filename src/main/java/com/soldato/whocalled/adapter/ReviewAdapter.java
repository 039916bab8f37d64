/*
 * Binds a list of reviews to rows showing a title, how long ago the review was created, a type
 * icon and the comment text. The list passed to the constructor is kept as is and read directly on
 * every count and bind. Changes to it therefore show only after the caller notifies the adapter.
 * There is one view type and one holder.
 */
package com.soldato.whocalled.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.Review;
import com.soldato.whocalled.util.TimeAgo;

import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final int TYPE_ITEM = 2;
  /**
   * Must be non-null before the RecyclerView asks for a count.
   */
  private List<Review> reviews = null;

  public ReviewAdapter(List<Review> reviews) {
    this.reviews = reviews;
  }

  @Override
  public int getItemCount() {
    return reviews.size();
  }

  public Object getItem(int position) {
    return reviews.get(position);
  }

  @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int type) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_reported_list_lockscreen, parent, false);
    return new ItemViewHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof ItemViewHolder) {
      ItemViewHolder item = (ItemViewHolder) holder;
      Review review = reviews.get(position);
      // The title falls back from the review title to the name and then to the international
      // number whenever the earlier one is null or empty.
      String title = review.getTitle();
      if (TextUtils.isEmpty(title)) {
        title = review.getName();
      }
      if (TextUtils.isEmpty(title)) {
        title = review.getInternational();
      }
      // timecreate must be a numeric string, since Long.parseLong throws NumberFormatException
      // otherwise; its value goes to TimeAgo as is.
      item.tv_time.setText(TimeAgo.getTimeAgo(Long.parseLong(review.getTimecreate())));
      item.tvTitle.setText(title);
      // Type "1" shows the positive icon, "2" the negative and "0" the neutral; any other value
      // leaves the icon the reused holder last had.
      if (review.getType().equalsIgnoreCase("1")) {
        item.iv_block_type.setImageResource(R.drawable.ic_report_positive);
      } else if (review.getType().equalsIgnoreCase("2")) {
        item.iv_block_type.setImageResource(R.drawable.ic_report_negative);
      } else if (review.getType().equalsIgnoreCase("0")) {
        item.iv_block_type.setImageResource(R.drawable.ic_report_nutral);
      }
      item.tvDesc.setText(review.getComment());
    }
  }

  @Override public int getItemViewType(int position) {
    return TYPE_ITEM;
  }

  /**
   * Caches the time, type icon, title and comment views of one review row.
   */
  public class ItemViewHolder extends RecyclerView.ViewHolder {
    private TextView tv_time;
    private ImageView iv_block_type;
    private TextView tvTitle, tvDesc;

    public ItemViewHolder(View v) {
      super(v);
      tv_time = v.findViewById(R.id.tv_time);
      iv_block_type = v.findViewById(R.id.block_type);
      tvTitle = v.findViewById(R.id.tv_title);
      tvDesc = v.findViewById(R.id.tv_desc);
    }
  }
}
