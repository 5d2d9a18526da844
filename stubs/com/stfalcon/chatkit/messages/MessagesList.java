// Stand-in for chatkit's message list: a RecyclerView stacked from the bottom, for a
// MessagesListAdapter.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MessagesList extends RecyclerView {

    public MessagesList(@NonNull Context context) {
        this(context, null);
    }

    public MessagesList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Chatkit builds a reversed layout manager in setAdapter; this stub stacks from the end
        // here instead.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, VERTICAL, false);
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);
    }
}
