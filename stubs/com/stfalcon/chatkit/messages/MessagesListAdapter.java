// Stand-in for chatkit's message list adapter, rows built in code: each row shows the text and
// the time (HH:mm); the sender's own messages sit on the right, the other user's on the left after
// an avatar loaded through the ImageLoader. Oldest messages are at the top, newest at the bottom.
package com.stfalcon.chatkit.messages;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessagesListAdapter.Row> {

    private static final int INCOMING = 0;
    private static final int OUTGOING = 1;

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> messages = new ArrayList<>();
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    /** Adds a new message at the bottom, scrolling to it if asked. */
    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
        if (scroll && recyclerView != null)
            recyclerView.scrollToPosition(messages.size() - 1);
    }

    /** Adds older messages above the rest; the list is newest first, or oldest first if reverse. */
    public void addToEnd(List<MESSAGE> older, boolean reverse) {
        List<MESSAGE> oldestFirst = new ArrayList<>(older);
        if (!reverse)
            Collections.reverse(oldestFirst);
        messages.addAll(0, oldestFirst);
        notifyItemRangeInserted(0, oldestFirst.size());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        String userId = messages.get(position).getUser().getId();
        return userId != null && userId.equals(senderId) ? OUTGOING : INCOMING;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(new LinearLayout(parent.getContext()), viewType == OUTGOING);
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        MESSAGE message = messages.get(position);
        row.text.setText(message.getText());
        row.time.setText(message.getCreatedAt() == null ? ""
                : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        if (row.avatar != null)
            imageLoader.loadImage(row.avatar, message.getUser().getAvatar(), null);
    }

    /** A row: [avatar] then a bubble holding the text above the time. */
    public static class Row extends RecyclerView.ViewHolder {

        final ImageView avatar;
        final TextView text;
        final TextView time;

        Row(LinearLayout row, boolean outgoing) {
            super(row);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setGravity(outgoing ? Gravity.END : Gravity.START);
            int padding = (int) (8 * row.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            if (outgoing) {
                avatar = null;
            } else {
                int size = (int) (32 * row.getResources().getDisplayMetrics().density);
                avatar = new ImageView(row.getContext());
                row.addView(avatar, new LinearLayout.LayoutParams(size, size));
            }
            LinearLayout bubble = new LinearLayout(row.getContext());
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setGravity(outgoing ? Gravity.END : Gravity.START);
            bubble.setPadding(padding, 0, padding, 0);
            text = new TextView(row.getContext());
            time = new TextView(row.getContext());
            bubble.addView(text);
            bubble.addView(time);
            row.addView(bubble);
        }
    }
}
