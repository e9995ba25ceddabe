/*
 * Shows a full-screen five-star rating dialog, with optional emoji faces and panels for feedback,
 * thanks and store rating, and reports the choice through the nested RateCallback. createDialog
 * inflates the layout and runs bindViews, which binds the star views, attaches every listener and
 * starts playEntryAnimation; the caller still has to show the dialog. Star taps go through onClick
 * into updateStars, which redraws the stars and switches panels, and the submit, later, remind,
 * rate-now and close views then call the callback. In right-to-left languages the star views are
 * bound in reverse and counts are mirrored as 6 minus n.
 */
package com.brivezo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

public class RateImeDialog extends Dialog implements View.OnClickListener {

    private LinearLayout mainLayout;
    private TextView promptText;
    private TextView resultText;
    private LinearLayout ratingLayout;

    private TextView star1;
    private TextView star2;
    private TextView star3;
    private TextView star4;
    private TextView star5;

    private RelativeLayout ratingPanel;
    private RelativeLayout feedbackPanel;
    private TextView notNowButton;
    private TextView submitButton;
    private LinearLayout thanksLayout;
    private TextView remindButton;
    private TextView rateNowButton;
    private ImageView closeImage;
    private ImageView leadImage;
    private ImageView trailImage;
    private ImageView emojiImage1;
    private ImageView emojiImage2;
    private ImageView emojiImage3;
    private ImageView emojiImage4;
    /**
     * Holds the tapped button number, from 0 to 6, not the displayed count; 6 comes from tapping
     * button 5 twice. Code that needs the displayed count applies the same 6 minus n as
     * updateStars under right-to-left.
     */
    private int starsSelected = 0; // 未或者没有选择
    /**
     * Read on every updateStars call, so a change through setShowEmoji affects the next star tap.
     */
    private boolean showEmoji = true;
    private float animationScale;
    private ArrayList<String> supportedLanguages;
    /**
     * May be null; every use checks it first, and updateStars treats a null callback as in-app
     * review not available.
     */
    RateCallback callback;

    public RateImeDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Unlike the RateImeAlertDialog factories, this does not show the dialog; the caller calls
     * show(). The entry animation is already started inside bindViews.
     */
    public static RateImeDialog createDialog(Context context, RateCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final RateImeDialog dialog = new RateImeDialog(context);
        // Must come before setContentView, because Android rejects feature requests once content
        // has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.rate_ime_dialog, null);
        // MATCH_PARENT in both directions makes the content fill the dialog window.
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.callback = callback;
        // 绑定控件
        dialog.bindViews(layout);
        return dialog;
    }

    /**
     * Builds the list on first use and reuses it afterwards. The codes are upper case because
     * isRtlLanguage upper-cases the locale's language before looking it up.
     */
    private ArrayList<String> getSupportedLanguages() {
        if (supportedLanguages == null) {
            supportedLanguages = new ArrayList<>();
            supportedLanguages.add("AR");
            supportedLanguages.add("FA");
            supportedLanguages.add("HE");
            supportedLanguages.add("UR");
            supportedLanguages.add("UG");
        }
        return supportedLanguages;
    }

    private void applyRtlLayout() {
        if (isRtlLanguage()) {
            ratingPanel.setVisibility(View.GONE);
            resultText.setVisibility(View.INVISIBLE);
            promptText.setVisibility(View.VISIBLE);
            feedbackPanel.setVisibility(View.VISIBLE);
            submitButton.setText(getContext().getResources().getString(R.string.rate_ime_dialog_ok));
        } else {
            submitButton.setText(getContext().getResources().getString(R.string.rate_ime_dialog_submit));
        }
    }

    /**
     * Reads the default locale on every call. bindViews, updateStars, playEntryAnimation and the
     * submit listener therefore each use the locale current at that moment. An empty language code
     * counts as left-to-right.
     */
    private boolean isRtlLanguage() {
        String language = Locale.getDefault().getLanguage();
        return !TextUtils.isEmpty(language) && getSupportedLanguages().contains(language.toUpperCase());
    }

    /**
     * Turns the tapped number into the displayed count, redraws the stars, emoji and texts, then
     * chooses between the feedback panel and the thanks layout. Example, left-to-right: starNum 2
     * selects star1 and star2, sets emoji 02 and rate_ime_dialog_2, shows the feedback panel and
     * sets the submit text.
     */
    private void updateStars(int starNum) {
        if(isRtlLanguage()) {
            // Mirrors the count because the star fields are bound in reverse. Example: tapping
            // button 2 gives 4 here, which selects star1 to star4, the views with ids
            // rate_ime_star5 down to rate_ime_star2. Button 5 tapped twice passes 6, which becomes
            // 0 and clears all the stars.
            starNum = 6 - starNum;
        }

        if(starNum > 0) {
            resultText.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.GONE);
            // With emoji on, any rating replaces the first face with the second, whose image the
            // switch below sets.
            if(showEmoji){
                emojiImage2.setVisibility(View.VISIBLE);
                emojiImage1.setVisibility(View.INVISIBLE);
            }
        } else {
            promptText.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.INVISIBLE);
            if(showEmoji){
                emojiImage2.setVisibility(View.INVISIBLE);
                emojiImage1.setVisibility(View.VISIBLE);
            }
        }

        switch (starNum) {
            case 1:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_unselected);
                star3.setBackgroundResource(R.drawable.rate_ime_unselected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                emojiImage2.setImageResource(R.drawable.rate_ime_emoji_01);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_1));
                break;
            case 2:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_selected);
                star3.setBackgroundResource(R.drawable.rate_ime_unselected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                emojiImage2.setImageResource(R.drawable.rate_ime_emoji_02);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_2));
                break;
            case 3:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_selected);
                star3.setBackgroundResource(R.drawable.rate_ime_selected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                emojiImage2.setImageResource(R.drawable.rate_ime_emoji_03);
                resultText.setText(getContext().getResources().getText(R.string.rate_ime_dialog_3));
                break;
            case 4:
                star1.setBackgroundResource(R.drawable.rate_ime_selected);
                star2.setBackgroundResource(R.drawable.rate_ime_selected);
                star3.setBackgroundResource(R.drawable.rate_ime_selected);
                star4.setBackgroundResource(R.drawable.rate_ime_selected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                emojiImage2.setImageResource(R.drawable.rate_ime_emoji_04);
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
            // Clears the stars; the texts and emoji were already reset above.
            case 0:
                star1.setBackgroundResource(R.drawable.rate_ime_unselected);
                star2.setBackgroundResource(R.drawable.rate_ime_unselected);
                star3.setBackgroundResource(R.drawable.rate_ime_unselected);
                star4.setBackgroundResource(R.drawable.rate_ime_unselected);
                star5.setBackgroundResource(R.drawable.rate_ime_unselected);
                break;
        }

        // Any rating shows the feedback panel; the five-star branches below may override this.
        feedbackPanel.setVisibility(starNum > 0 ? View.VISIBLE : View.GONE);
        // A null callback counts as in-app review not available. Five stars without in-app review
        // hide the rating section, show the thanks layout and change the submit text to ok.
        if(starNum == 5 && (callback != null ? !callback.isInAppReviewAvailable() : true)) {
            mainLayout.setVisibility(View.GONE);
            if(!showEmoji){
                emojiImage4.setVisibility(View.INVISIBLE);
                emojiImage3.setVisibility(View.VISIBLE);
            }
            thanksLayout.setVisibility(View.VISIBLE);
            submitButton.setText(getContext().getResources().getString(R.string.rate_ime_dialog_ok));

        } else if(starNum == 5) {
            // Reached only at five stars with in-app review available. It hides again the feedback
            // panel made visible above and leaves the layouts and submit text unchanged.
            feedbackPanel.setVisibility(View.GONE);

        } else {
            // Every other count restores the rating section, hides the thanks layout and resets
            // the submit text.
            thanksLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            submitButton.setText(getContext().getResources().getString(R.string.rate_ime_dialog_submit));
        }
    }

    /**
     * Assigns every field that updateStars and the listeners use, so it must run once, after
     * inflation and before any star tap. It ends by starting the entry animation, which needs the
     * star fields it has just assigned.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindViews(View parent) {
        emojiImage1 = parent.findViewById(R.id.rate_ime_emoji_image_1);
        emojiImage2 = parent.findViewById(R.id.rate_ime_emoji_image_2);
        emojiImage3 = parent.findViewById(R.id.rate_ime_emoji_image_3);
        emojiImage4 = parent.findViewById(R.id.rate_ime_emoji_image_4);

        mainLayout = parent.findViewById(R.id.rate_ime_rating_layout);
        promptText = parent.findViewById(R.id.rate_ime_prompt);
        resultText = parent.findViewById(R.id.rate_ime_rating_result);
        ratingLayout = parent.findViewById(R.id.rate_ime_stars_layout);

        // Under right-to-left the star fields are bound in reverse, so star1 gets the view with id
        // rate_ime_star5, and the arrows for that direction are picked. updateStars mirrors counts
        // to match this.
        if(isRtlLanguage()) {
            star1 = parent.findViewById(R.id.rate_ime_star5);
            star2 = parent.findViewById(R.id.rate_ime_star4);
            star3 = parent.findViewById(R.id.rate_ime_star3);
            star4 = parent.findViewById(R.id.rate_ime_star2);
            star5 = parent.findViewById(R.id.rate_ime_star1);
            leadImage = parent.findViewById(R.id.rate_ime_arrow_left);
            trailImage = parent.findViewById(R.id.rate_ime_trail_arrow_rtl);
        } else {
            star1 = parent.findViewById(R.id.rate_ime_star1);
            star2 = parent.findViewById(R.id.rate_ime_star2);
            star3 = parent.findViewById(R.id.rate_ime_star3);
            star4 = parent.findViewById(R.id.rate_ime_star4);
            star5 = parent.findViewById(R.id.rate_ime_star5);
            leadImage = parent.findViewById(R.id.rate_ime_arrow_right);
            trailImage = parent.findViewById(R.id.rate_ime_trail_arrow);
        }
        // Only the arrow pair picked for the current direction is made visible here.
        trailImage.setVisibility(View.VISIBLE);
        leadImage.setVisibility(View.VISIBLE);

        ratingPanel = parent.findViewById(R.id.rate_ime_rating_panel);
        feedbackPanel = parent.findViewById(R.id.rate_ime_feedback_panel);
        notNowButton = parent.findViewById(R.id.rate_ime_not_now_button);
        submitButton = parent.findViewById(R.id.rate_ime_submit_button);
        thanksLayout = parent.findViewById(R.id.rate_ime_thanks_layout);
        remindButton = parent.findViewById(R.id.rate_ime_remind_button);
        rateNowButton = parent.findViewById(R.id.rate_ime_rate_now_button);
        closeImage = parent.findViewById(R.id.rate_ime_close);
        promptText.setText(Html.fromHtml(getContext().getResources().getString(R.string.rate_ime_dialog_prompt)));

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button listener ignores taps while its view is not VISIBLE, so a hidden
                // button cannot reach the callback.
                if (view.getVisibility() != View.VISIBLE) {
                    return;
                }
                // Disabled before the callback runs, so a second quick tap cannot report onLater
                // twice.
                view.setEnabled(false);
                if (callback != null) {
                    callback.onLater();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getVisibility() != View.VISIBLE) {
                    return;
                }
                // Under right-to-left, updateStars shows 6 minus the tapped count, so that count,
                // the one the user sees, is the one acted on.
                int stars = isRtlLanguage() ? 6 - starsSelected : starsSelected;
                // Disabled only when a rating exists, so a submit with no stars reports
                // onSubmitFeedback(0, null) and leaves the button usable. Example: right-to-left
                // with button 2 tapped gives stars 4 and onSubmitFeedback(4, null).
                if (stars > 0) {
                    view.setEnabled(false);
                }
                // Five stars go to onRate instead of feedback. This dialog collects no text, so
                // the message here is always null.
                if (stars == 5) {
                    if (callback != null) {
                        callback.onRate();
                    }
                } else {
                    if (callback != null) {
                        callback.onSubmitFeedback(stars, null);
                    }
                }
            }
        });

        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getVisibility() != View.VISIBLE) {
                    return;
                }
                view.setEnabled(false);
                if (callback != null) {
                    callback.onRemind();
                }
            }
        });

        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getVisibility() != View.VISIBLE) {
                    return;
                }
                // As in submit, the button is disabled only once a star has been tapped.
                if (starsSelected > 0) {
                    view.setEnabled(false);
                }
                if (callback != null) {
                    callback.onRate();
                }
            }
        });

        // These ids are not mirrored, so under right-to-left button n still calls updateStars(n),
        // which does the mirroring.
        parent.findViewById(R.id.rate_ime_star_button1).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button2).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button3).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button4).setOnClickListener(this);
        parent.findViewById(R.id.rate_ime_star_button5).setOnClickListener(this);

        // The close view has no visibility check; it is disabled and then reports onClose.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                if (callback != null) {
                    callback.onClose();
                }
            }
        });
        // Called last, because it reads the star fields and looks up the emoji views in parent.
        playEntryAnimation(getContext(), parent);
    }

    public void setShowEmoji(boolean showEmoji) {
        this.showEmoji = showEmoji;
    }

    /**
     * Only starts animations; each overlay is hidden by its listener when its fade ends. Fresh
     * Animation objects are loaded per star, because each needs its own start offset and listener.
     */
    public void playEntryAnimation(Context context, View parent) {
        try {
            // Stars animate in one after another; the view over each star fades out and is hidden
            Animation starEntryAnimation;
            Animation imageExitAnimation;
            // Star i starts i times 150 ms after the first, which gives offsets of 0, 150, 300,
            // 450 and 600 ms.
            final int animationDelay = 150;
            final int[] emojiIds = {
                    R.id.rate_ime_star_emoji_1,
                    R.id.rate_ime_star_emoji_2,
                    R.id.rate_ime_star_emoji_3,
                    R.id.rate_ime_star_emoji_4,
                    R.id.rate_ime_star_emoji_5
            };
            final View[] stars = new View[]{star1, star2, star3, star4, star5};

            boolean rtl = isRtlLanguage();
            for (int i = 0; i < stars.length; i++) {
                starEntryAnimation = AnimationUtils.loadAnimation(context, R.anim.rate_ime_star_enter);
                imageExitAnimation = AnimationUtils.loadAnimation(context, R.anim.rate_ime_star_emoji_exit);
                starEntryAnimation.setStartOffset(i * animationDelay);
                imageExitAnimation.setStartOffset(i * animationDelay);
                stars[i].startAnimation(starEntryAnimation);
                // Under right-to-left, stars[i] is the view with id rate_ime_star(5 minus i), so
                // the overlay index is mirrored to stay with it; i = 0 uses rate_ime_star_emoji_5.
                final View target = parent.findViewById(emojiIds[rtl ? stars.length - 1 - i : i]);
                target.startAnimation(imageExitAnimation);
                imageExitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE keeps the overlay's space, so the stars don't move when it
                        // disappears.
                        target.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            // Last star keeps its highlight once the other animations are done
            Animation highlightAnimation = AnimationUtils.loadAnimation(context, R.anim.rate_ime_star_highlight);
            highlightAnimation.setFillAfter(true);
            // 600 ms equals the last star's offset, 4 times 150.
            highlightAnimation.setStartOffset(600);
            // star5 is the top-count field in both directions; under right-to-left it is the view
            // with id rate_ime_star1.
            star5.startAnimation(highlightAnimation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the tapped button number, unmirrored, after updateStars. updateStars here does not
     * read starsSelected, so the order has no effect.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rate_ime_star_button1) {
            // Tapping button 1 again clears the rating to 0.
            if (starsSelected == 1) {
                updateStars(0);
                starsSelected = 0;
            } else {
                updateStars(1);
                starsSelected = 1;
            }
        } else if (id == R.id.rate_ime_star_button2) {
            updateStars(2);
            starsSelected = 2;
        } else if (id == R.id.rate_ime_star_button3) {
            updateStars(3);
            starsSelected = 3;
        } else if (id == R.id.rate_ime_star_button4) {
            updateStars(4);
            starsSelected = 4;
        } else if (id == R.id.rate_ime_star_button5) {
            // Tapping button 5 again stores 6. Under right-to-left, updateStars mirrors 6 to 0 and
            // clears the stars.
            if (starsSelected == 5) {
                updateStars(6);
                starsSelected = 6;
            } else {
                updateStars(5);
                starsSelected = 5;
            }
        }
    }

    /**
     * Receives every outcome from both RateImeDialog and RateImeAlertDialog. In onSubmitFeedback,
     * stars is the displayed count, and message is null from RateImeDialog but the typed text from
     * the feedback dialog. isInAppReviewAvailable is asked only when five stars are displayed.
     */
    public interface RateCallback {
        void onSubmitFeedback(int stars, String message);
        void onLater();
        void onRemind();
        void onRate();
        void onClose();
        boolean isInAppReviewAvailable();
    }
}
