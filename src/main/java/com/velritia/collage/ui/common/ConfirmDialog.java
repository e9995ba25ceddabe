/*
 * Shows a full-screen dialog with a message, an optional title and an optional close button, and
 * reports which button was pressed to a ConfirmListener. The static show methods create the
 * dialog, fill its fields and show it. onCreateView then copies those fields into the inflated
 * views, and onCreate reads them back from the saved state after recreation. Each button calls the
 * listener, when one is set, and then dismisses.
 */
package com.velritia.collage.ui.common;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velritia.collagemaker.R;

public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    private ConfirmListener listener;

    private String message;

    private TextView msgView;

    private TextView titleView;

    private String title;

    private FrameLayout closeButton;

    private FrameLayout okButton;

    private boolean showClose = true;

    /**
     * The text and the close button are kept in the saved state. The listener lives only in a
     * field, so a dialog recreated from saved state has none and its buttons only close it.
     */
    public static ConfirmDialog showMessage(FragmentManager fm, String tag, String message, ConfirmListener delegate) {
        ConfirmDialog cd = new ConfirmDialog();
        cd.listener = delegate;
        cd.message = message;
        cd.show(fm, tag);
        return cd;
    }

    /**
     * Unlike the other helpers, this one applies setCancelable(false), so back and outside touches
     * do not close the dialog.
     */
    public static ConfirmDialog showTitled(FragmentManager fm, String tag, String title, String message, ConfirmListener delegate) {
        ConfirmDialog cd = new ConfirmDialog();
        cd.listener = delegate;
        cd.message = message;
        cd.title = title;
        cd.show(fm, tag);
        cd.setCancelable(false);
        return cd;
    }

    /**
     * Builds on showMessage and then clears showClose, which onCreateView reads when it builds the
     * view.
     */
    public static ConfirmDialog showWithoutClose(FragmentManager fm, String tag, String message, ConfirmListener delegate) {
        ConfirmDialog cd = showMessage(fm, tag, message, delegate);
        cd.showClose = false;
        return cd;
    }

    @Override
    public void onClick(View view) {
        // The listener is called before dismiss, so it runs while the dialog is still attached.
        switch (view.getId()) {
            case R.id.btn_close:
                if (this.listener != null) {
                    this.listener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_ok:
                if (this.listener != null) {
                    this.listener.onConfirm();
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
            title = savedInstanceState.getString("title");
            // Defaults to true when the key is missing, matching the field's initial value.
            showClose = savedInstanceState.getBoolean("showClose", true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
        outState.putString("title", title);
        outState.putBoolean("showClose", showClose);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 去掉title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // A transparent background and MATCH_PARENT (-1) in both directions let the layout
            // fill the whole screen. A failure here is logged and the view is still built.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getDialog().getWindow().setLayout(-1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View root = inflater.inflate(R.layout.fragment_dialog_common, null);
        closeButton = root.findViewById(R.id.btn_close);
        okButton = root.findViewById(R.id.btn_ok);
        msgView = root.findViewById(R.id.tv_msg);
        msgView.setText(message);
        titleView = root.findViewById(R.id.tv_title);
        titleView.setText(title);
        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // INVISIBLE rather than GONE, so the hidden close button keeps its space in the layout.
        closeButton.setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);
        return root;
    }

    public interface ConfirmListener {

        void onCancel();

        void onConfirm();
    }
}
