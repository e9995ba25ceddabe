/*
 * Shows a full-screen, untitled confirmation dialog with one message and two buttons. showDialog
 * creates the fragment, sets the listener and message on it, and shows it. The message is written
 * to and read back from the instance state bundle, so recreation keeps the text. A click on ok or
 * close calls onConfirm or onCancel on the listener, if one is set, and then dismisses the dialog.
 */
package com.velritia.collage.ui.common;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velritia.collagemaker.R;

public class CommonDialogFragment extends DialogFragment implements View.OnClickListener {

    private String message;

    private FrameLayout closeButton;
    private FrameLayout okButton;
    private TextView messageView;

    /**
     * The message is kept in the saved state. The listener lives only in a field, so a dialog that
     * the system recreates notifies no one.
     */
    public static CommonDialogFragment showDialog(FragmentManager fragmentManager, String tag, final String message, final Listener listener) {
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        dialogFragment.listener = listener;
        dialogFragment.message = message;
        dialogFragment.show(fragmentManager, tag);
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature is requested before the view exists, because a window refuses feature
        // requests once its content is set.
        getDialog().requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
        try {
            // A transparent background and a MATCH_PARENT size let the inflated layout alone
            // define the dialog's look across the whole window; failures here are only logged and
            // the dialog still shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.fragment_dialog_common, null);
        closeButton = rootView.findViewById(R.id.btn_close);
        okButton = rootView.findViewById(R.id.btn_ok);
        messageView = rootView.findViewById(R.id.tv_msg);
        // After recreation this text comes from the bundle read in onCreate.
        messageView.setText(this.message);

        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        return rootView;
    }

    public interface Listener {
        void onCancel();

        void onConfirm();
    }

    private Listener listener;

    @Override
    public void onClick(View v) {
        // The listener is called before dismiss, so it runs while the dialog is still showing;
        // clicks from other view ids are ignored.
        switch (v.getId()) {
            case R.id.btn_ok:
                if (listener != null) {
                    listener.onConfirm();
                }
                this.dismiss();
                break;
            case R.id.btn_close:
                if (listener != null) {
                    listener.onCancel();
                }
                this.dismiss();
                break;
            default:
                break;
        }
    }
}
