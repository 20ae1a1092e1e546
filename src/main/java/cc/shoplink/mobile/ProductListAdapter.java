/*
 * Binds each product map to a card inflated from landing_product_item. The text is set directly,
 * the thumbnail is loaded by Glide, and a click listener opens the link through AppUtils.openUrl.
 * clearItems notifies the view at once, but addItem does not, so appended items appear only after
 * a later change notification.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Product grid of the landing page. Items are maps with "title", "price", "link" and "thum" (the
 * thumbnail URL); pages are appended in arrival order. A tap opens the item's link.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    private String logTag = "*>ProductListAdapter";
    private Context context;
    /**
     * The maps are stored as passed in, so later changes to them show up on the next bind.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    public ProductListAdapter(Context context) {
        this.context = context;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * index is the item's position within its response page; items are kept in the order added.
     */
    public void addItem(HashMap<String, String> map, int index) {
        Log.d(logTag, "addItem " + index + ":" + map.get("title"));
        items.add(map);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.landing_product_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener captures this position's item; a recycled holder gets a
        // fresh listener on every bind.
        final HashMap<String, String> item = items.get(position);

        // A missing key gives null, which TextView shows as empty text.
        holder.title.setText(item.get("title"));
        holder.price.setText(item.get("price"));

        // Loading with the application context ties the request to the app rather than to an
        // activity's lifecycle.
        Glide.with(context.getApplicationContext())
                .load(item.get("thum"))
                .into(holder.thumb);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(item.get("link"), "", true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the card's three views, looked up once when the view is created instead of on every
     * bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView price;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.productThumb);
            title = (TextView) itemView.findViewById(R.id.productTitle);
            price = (TextView) itemView.findViewById(R.id.productPrice);
        }
    }
}
