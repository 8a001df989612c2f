/*
 * Shows blog posts (CategoryGroup) as feed cards with category labels, title, cover image, author,
 * date and comment count, and opens BlogSinglePostActivity when a card is tapped. setCategories
 * builds two parallel lists, string ids and their Tally objects, that bindItem uses to turn each
 * post's category ids into a comma-separated label text; it must be called before any post with
 * categories is bound. The cover comes from getSubtitle, which holds either a web URL loaded by
 * Picasso or base64 image data decoded in place. Posts are appended through addItem.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CategoryGroup;
import app.config.Tally;

import com.squareup.picasso.Picasso;
import com.w38s.BlogSinglePostActivity;
import com.w38s.R;

import java.util.ArrayList;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parallel to categories: index i in both lists refers to the same Tally, and the id is that
     * Tally's getCount as a String.
     */
    private ArrayList<String> categoryIds;
    private ArrayList<Tally> categories;
    private final ArrayList<CategoryGroup> items = new ArrayList<>();

    public void addItem(CategoryGroup item) {
        items.add(item);

        notifyItemInserted(items.size() - 1);
    }

    /**
     * Returns the same list passed to setCategories, or null before it is called.
     */
    public ArrayList<Tally> getCategories() {
        return categories;
    }

    public void bindItem(PostHolder holder, int position) {
        Context c = holder.itemView.getContext();

        CategoryGroup post = items.get(position);

        if (post.getItems().size() == 0)
            holder.categoryText.setText(c.getString(R.string.category_none));
        else {
            StringBuilder categories = new StringBuilder();

            for (int i = 0; i < post.getItems().size(); i++) {
                // indexOf compares with String.equals; ids not in categoryIds are skipped without
                // any text.
                int index = this.categoryIds.indexOf(post.getItems().get(i));

                if (index >= 0) {
                    // The separator goes in only before the second and later found labels, so ids
                    // "3","9" with only "3" known give just that one label.
                    if (categories.length() != 0)
                        categories.append(", ");

                    categories.append(this.categories.get(index).getLabel());
                }
            }

            holder.categoryText.setText(String.valueOf(categories));
        }

        holder.title.setText(post.getTitle());

        // The image is either a web URL or an inline base64 data URI
        if (post.getSubtitle().isEmpty()) {
            // An empty image string hides the cover and shows the placeholder layout instead.
            holder.image.setVisibility(View.GONE);

            holder.placeholder.setVisibility(View.VISIBLE);
        } else {
            // The pattern must match the whole string, not just a part of it.
            if (android.util.Patterns.WEB_URL.matcher(post.getSubtitle()).matches())
                Picasso.get()
                        .load(post.getSubtitle())
                        .placeholder(R.drawable.image_not_available)
                        .error(R.drawable.not_found)
                        .into(holder.image);
            else {
                // Only the png and jpeg data-URI prefixes are removed; any other text stays in the
                // string handed to Base64.decode.
                String base64 = post.getSubtitle().replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");

                byte[] decodeString = Base64.decode(base64, Base64.DEFAULT);

                // decodeByteArray returns null when the bytes are not a decodable image, and
                // setImageBitmap(null) leaves the cover empty.
                Bitmap decodeByte = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);

                holder.image.setImageBitmap(decodeByte);
            }
        }

        holder.author.setText(post.getLabel());
        holder.date.setText(post.getCode());
        // The {COUNT} token in the string resource is replaced, so a count of 4 with "{COUNT}
        // comments" shows "4 comments".
        holder.count.setText(c.getString(R.string.title_x_comments).replace("{COUNT}", String.valueOf(post.getCount())));

        // The post is captured at bind time; the activity is started from the row's own context
        // with the same values the card shows.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(c, BlogSinglePostActivity.class);

            intent.putExtra("id", post.getId());
            intent.putExtra("title", post.getTitle());
            intent.putExtra("author", post.getLabel());
            intent.putExtra("date", post.getCode());

            c.startActivity(intent);
        });
    }

    @NonNull
    @Override
    public PostHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.media_feed_blog, parent, false);

        return new PostHolder(view);
    }

    public void setCategories(ArrayList<Tally> categories) {
        // Each call rebuilds the id list from scratch, replacing the previous one.
        this.categoryIds = new ArrayList<>();

        for (int i = 0; i < categories.size(); i++) {
            // A Tally with count 12 is stored as "12", so it matches string ids from
            // post.getItems().
            this.categoryIds.add(String.valueOf(categories.get(i).getCount()));
        }

        // The caller's list itself is kept and its order must stay aligned with categoryIds.
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns PostHolder.
        bindItem((PostHolder) holder, position);
    }

    static class PostHolder extends RecyclerView.ViewHolder {

        TextView categoryText, title, author, date, count;
        ImageView image;
        RelativeLayout placeholder;

        PostHolder(@NonNull View itemView) {
            super(itemView);

            categoryText = itemView.findViewById(R.id.category_text);
            placeholder = itemView.findViewById(R.id.placeholder_layout);
            title = itemView.findViewById(R.id.placeholder_title);
            image = itemView.findViewById(R.id.cover);
            author = itemView.findViewById(R.id.author);
            date = itemView.findViewById(R.id.detail);
            count = itemView.findViewById(R.id.count);
        }
    }
}
