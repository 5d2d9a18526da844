// Stand-in for chatkit's message input, built in code: a text field and a send button; sending
// gives the typed text to the listener and clears the field when the listener returns true.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MessageInput extends LinearLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    private final EditText inputEditText;
    private final Button button;
    private InputListener inputListener;

    public MessageInput(@NonNull Context context) {
        this(context, null);
    }

    public MessageInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inputEditText = new EditText(context);
        addView(inputEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        button = new Button(context);
        button.setText("Envia");
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(view -> {
            if (inputListener != null && inputListener.onSubmit(inputEditText.getText().toString()))
                inputEditText.setText("");
        });
    }

    public void setInputListener(@Nullable InputListener inputListener) {
        this.inputListener = inputListener;
    }

    @NonNull
    public EditText getInputEditText() {
        return inputEditText;
    }

    @NonNull
    public Button getButton() {
        return button;
    }
}
