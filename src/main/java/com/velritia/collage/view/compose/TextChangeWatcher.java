package com.velritia.collage.view.compose;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that hands every text change of an EditText to a listener, with the field and its
 * new text; ClearableEditText uses it to show or hide its clear icon.
 */
public class TextChangeWatcher implements TextWatcher {

    public interface TextChangeListener {
        void onTextChanged(EditText v, String text);
    }

    private final EditText editText;
    private final TextChangeListener listener;

    public TextChangeWatcher(EditText editText, TextChangeListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (listener != null) {
            listener.onTextChanged(editText, s == null ? "" : s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
