/*
 * Runs a three-step rating flow on AlertDialog, all from one inflated layout whose sections are
 * shown or hidden by dialogMode. The star factory opens mode 0. There, star taps go through
 * onClick and updateStars, which record starsSelected and enable the positive button. That
 * button's nextListener dismisses the dialog and opens the store dialog for five stars, or
 * otherwise the feedback dialog, into which the count is copied. Each factory sets dialogMode and
 * callback before bindViews, and calls bindViews before setButton, because bindViews reads the
 * mode and creates the listeners the buttons are given.
 */
package com.brivezo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * A non-cancelable dialog whose buttons report to a RateCallback; the same class serves all three
 * steps, told apart only by dialogMode.
 */
public class RateImeAlertDialog extends AlertDialog implements View.OnClickListener {

    private LinearLayout ratingLayout;
    private TextView promptText;
    private TextView resultText;
    private LinearLayout starsLayout;
    private TextView star1;
    private TextView star2;
    private TextView star3;
    private TextView star4;
    private TextView star5;
    private LinearLayout feedbackLayout;
    private LinearLayout reasonLayout;
    private EditText feedbackInput;
    /**
     * Ranges from 0 to 5. onClick stores it before calling updateStars, because updateStars reads
     * it to enable the positive button.
     */
    private int starsSelected = 0; // 未或者没有选择
    private int dialogMode = 0; // 0表示星级评分, 1表示反馈, 2表示商店评分
    /**
     * Package-private so the factories can set it. nextListener passes the same instance on to the
     * next dialog, and every listener checks it for null before use.
     */
    RateImeDialog.RateCallback callback;
    /**
     * These three are created in bindViews, so they stay null until it has run; each factory hands
     * one of them to its positive button.
     */
    private OnClickListener submitListener;
    private OnClickListener nextListener;
    private OnClickListener rateListener;

    /**
     * Only applies the style; the factories set the layout, views, buttons and callback.
     */
    public RateImeAlertDialog(@NonNull Context context) {
        super(context, R.style.RateImeAlertDialog);
    }

    /**
     * Opens the mode-0 dialog with the stars showing and returns it already shown. Cancel reports
     * onClose, and the positive button goes to nextListener.
     */
    public static RateImeAlertDialog createStarDialog(Context context, final RateImeDialog.RateCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final RateImeAlertDialog dialog = new RateImeAlertDialog(context);
        // Must come before setView and show, because window features can only be requested before
        // the content is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.rate_ime_alert_dialog, null);
        dialog.setView(layout);
        // The back key and outside taps do nothing, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Set before bindViews, which reads it to choose the visible sections.
        dialog.dialogMode = 0;
        dialog.callback = callback;
        // Must run before setButton, since it creates nextListener; passing the field any earlier
        // would hand the button null.
        dialog.bindViews(layout);
        dialog.setButton(BUTTON_POSITIVE, context.getText(R.string.rate_ime_dialog_ok), dialog.nextListener);
        dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onClose();
                }
            }
        });
        dialog.show();
        // AlertDialog creates its buttons when first shown, so the positive button can only be
        // disabled after show(). It stays disabled until a star is picked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        return dialog;
    }

    /**
     * Mode 1 hides the rating section and shows the reason section with its text box. Submit
     * passes the text and starsSelected to onSubmitFeedback, and Cancel reports onLater.
     * starsSelected starts at 0, so the caller sets it after creation, as nextListener does.
     */
    public static RateImeAlertDialog createFeedbackDialog(Context context, final RateImeDialog.RateCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final RateImeAlertDialog dialog = new RateImeAlertDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.rate_ime_alert_dialog, null);
        dialog.setView(layout);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.dialogMode = 1;
        dialog.callback = callback;
        dialog.bindViews(layout);
        dialog.setButton(BUTTON_POSITIVE, context.getText(R.string.rate_ime_dialog_submit), dialog.submitListener);
        dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onLater();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Mode 2 shows the section with id rate_ime_thanks_layout in place of the stars. The positive
     * button reports onRate and Cancel reports onRemind.
     */
    public static RateImeAlertDialog createStoreDialog(Context context, final RateImeDialog.RateCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final RateImeAlertDialog dialog = new RateImeAlertDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.rate_ime_alert_dialog, null);
        dialog.setView(layout);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.callback = callback;
        dialog.dialogMode = 2;
        dialog.bindViews(layout);
        dialog.setButton(BUTTON_POSITIVE, context.getText(R.string.rate_ime_dialog_rate), dialog.rateListener);
        dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onRemind();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Paints the first starNum stars with the selected drawable and the rest unselected, swaps the
     * prompt for the matching result text, and in mode 0 ties the positive button to the
     * selection. Example: starNum 3 selects star1 to star3, leaves star4 and star5 unselected and
     * shows rate_ime_dialog_3.
     */
    private void updateStars(int starNum) {
        // INVISIBLE rather than GONE, so both texts keep their space in the layout.
        if(starNum > 0) {
            resultText.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.INVISIBLE);
        } else {
            promptText.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.INVISIBLE);
        }
        switch (starNum) {
            case 1:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_unselected);
                star3.setBackgroundResource(R.drawable.rate_ime_unselected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_1));
                break;
            case 2:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_selected);
                star3.setBackgroundResource(R.drawable.rate_ime_unselected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_2));
                break;
            case 3:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_selected);
                star3.setBackgroundResource(R.drawable.rate_ime_selected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_3));
                break;
            case 4:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_selected);
                star3.setBackgroundResource(R.drawable.rate_ime_selected);
                star4.setBackgroundResource(R.drawable.rate_ime_selected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_4));
                break;
            case 5:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_selected);
                star3.setBackgroundResource(R.drawable.rate_ime_selected);
                star4.setBackgroundResource(R.drawable.rate_ime_selected);
                star5.setBackgroundResource(R.drawable.rate_ime_selected);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_5));
                break;
            // 0 clears all stars but sets no result text; resultText was already hidden above.
            case 0:
                star1.setBackgroundResource(R.drawable.rate_ime_unselected);
                star2.setBackgroundResource(R.drawable.rate_ime_unselected);
                star3.setBackgroundResource(R.drawable.rate_ime_unselected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                break;
        }

        // Only the star dialog has a button that depends on the stars. getButton can return null
        // before the dialog has been shown, hence the check.
        if(dialogMode == 0) {
            Button button = getButton(BUTTON_POSITIVE);
            if (button != null) {
                // Reads the field, not starNum, so callers must store starsSelected before calling
                // this method.
                button.setEnabled(starsSelected > 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the five star buttons; any other id does nothing.
        int id = v.getId();
        if (id == R.id.rate_ime_star_button1) {
            // Tapping star 1 again while it is the only star selected clears the rating to 0,
            // which disables the positive button. The other stars always set their own count.
            if (starsSelected == 1) {
                starsSelected = 0;
                updateStars(0);
            } else {
                starsSelected = 1;
                updateStars(1);
            }
        } else if (id == R.id.rate_ime_star_button2) {
            starsSelected = 2;
            updateStars(2);
        } else if (id == R.id.rate_ime_star_button3) {
            starsSelected = 3;
            updateStars(3);
        } else if (id == R.id.rate_ime_star_button4) {
            starsSelected = 4;
            updateStars(4);
        } else if (id == R.id.rate_ime_star_button5) {
            starsSelected = 5;
            updateStars(5);
        }
    }

    /**
     * Looks up the views, creates the three button listeners, wires the star buttons to onClick
     * and shows the sections for dialogMode. It must run after dialogMode is set and before any
     * listener field is used.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindViews(View parent) {
        ratingLayout = parent.findViewById(R.id.rate_ime_rating_layout);

        promptText = parent.findViewById(R.id.rate_ime_prompt);
        resultText = parent.findViewById(R.id.rate_ime_rating_result);

        starsLayout = parent.findViewById(R.id.rate_ime_stars_layout);
        star1 = parent.findViewById(R.id.rate_ime_star1);
        star2 = parent.findViewById(R.id.rate_ime_star2);
        star3 = parent.findViewById(R.id.rate_ime_star3);
        star4 = parent.findViewById(R.id.rate_ime_star4);
        star5 = parent.findViewById(R.id.rate_ime_star5);

        feedbackLayout = parent.findViewById(R.id.rate_ime_thanks_layout);
        // The prompt string is rendered as HTML, so markup in the resource shows as styled text.
        promptText.setText(Html.fromHtml(getContext().getResources().getString(R.string.rate_ime_dialog_prompt)));

        reasonLayout = parent.findViewById(R.id.rate_ime_reason_layout);
        feedbackInput = parent.findViewById(R.id.rate_ime_feedback_edit_box_inner);

        // Reads the box and the count at click time, so both reflect the user's latest input.
        submitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    String val = feedbackInput.getText().toString();
                    callback.onSubmitFeedback(starsSelected, val);
                }
            }
        };

        // Five stars lead to the store dialog, and any other count leads to the feedback dialog;
        // the button is disabled at 0, so in practice that means 1 to 4. Both new dialogs receive
        // the same callback.
        nextListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
                if (starsSelected == 5) {
                    RateImeAlertDialog.createStoreDialog(getContext(), callback).show();
                } else {
                    RateImeAlertDialog feedbackDialog = RateImeAlertDialog.createFeedbackDialog(getContext(), callback);
                    // Copied so the feedback dialog's submitListener reports the count chosen
                    // here; for example, choosing 3 stars ends in onSubmitFeedback(3, text).
                    feedbackDialog.starsSelected = RateImeAlertDialog.this.starsSelected;
                    feedbackDialog.show();
                }
            }
        };

        rateListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onRate();
                }
            }
        };

        // The tap targets are the button views, which are separate from the star views whose
        // drawables updateStars changes.
        parent.findViewById(R.id.rate_ime_star_button1).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button2).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button3).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button4).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button5).setOnClickListener(this);

        if (dialogMode == 1) {
            ratingLayout.setVisibility(View.GONE);
            reasonLayout.setVisibility(View.VISIBLE);
        } else if(dialogMode == 2) {
            feedbackLayout.setVisibility(View.VISIBLE);
            ratingLayout.setVisibility(View.GONE);
        } else {
            ratingLayout.setVisibility(View.VISIBLE);
            feedbackLayout.setVisibility(View.GONE);
            reasonLayout.setVisibility(View.GONE);
        }
    }
}
