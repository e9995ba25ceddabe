/*
 * Static helpers for Android views: margins and sizes through layout params, visibility, toasts
 * and dialogs, inflation, window geometry, backgrounds and click timing. Margin setters go through
 * getMarginLayoutParams and do nothing when a view's params are not margin params. Inflated views
 * pass through prepareView, which calls init on ViewLifecycle views, while releaseViewTree calls
 * release on them. The one piece of state is lastClickTime, shared by isClickWithin, isDoubleClick
 * and each DebouncedClickListener.
 */
package com.velritia.collage.util.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class ViewUtils {
    /**
     * Milliseconds of the last accepted click; it starts at 0, so a first call counts as a new
     * click.
     */
    private static long lastClickTime;

    /**
     * Posts the change to the view's message queue so it is applied later on the UI thread rather
     * than during the caller's current work; non-margin params make it a no-op.
     */
    public static void postLeftMargin(final View view, final int leftMarginPx) {
        view.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(view);
                if (lp != null) {
                    lp.leftMargin = leftMarginPx;
                    // setLayoutParams is what requests a new layout; changing the field alone
                    // would not take effect on screen.
                    view.setLayoutParams(lp);
                }
            }
        });
    }

    public static void setRightMargin(View view, int rightMarginPx) {
        ViewGroup.MarginLayoutParams lp = ViewUtils.getMarginLayoutParams(view);

        if (lp != null) {
            lp.rightMargin = rightMarginPx;
            view.setLayoutParams(lp);
        }
    }

    public static void setTopMargin(View view, int topMarginPx) {
        ViewGroup.MarginLayoutParams lp = ViewUtils.getMarginLayoutParams(view);

        if (lp != null) {
            lp.topMargin = topMarginPx;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Writes the rect as size plus top-left margins: Rect(10, 20, 110, 70) gives width 100, height
     * 50, leftMargin 10 and topMargin 20. getMarginRect reads the same four values back.
     */
    public static void setLayoutBounds(View view, Rect rect) {
        if (view==null || rect==null) return;
        
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(view);
        if (lp == null) return;
        
        lp.width = rect.width();
        lp.height = rect.height();
        lp.leftMargin = rect.left;
        lp.topMargin = rect.top;
        view.setLayoutParams(lp);
    }

    /**
     * Works on any layout params, so MATCH_PARENT and WRAP_CONTENT constants are accepted as well
     * as pixel widths.
     */
    public static void setLayoutWidth(View view, int width) {
        if (view == null) return;
        
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        
        lp.width = width;
        view.setLayoutParams(lp);
    }

    /**
     * GONE frees the view's layout space, unlike setVisibleOrInvisible, which uses INVISIBLE and
     * keeps it.
     */
    public static void setVisible(View view, boolean visible) {
        if (view == null) return;
        
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setVisibleOrInvisible(View view, boolean visible) {
        if (view == null) return;
        
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Depth-first: a view's own release runs before its children's, and a ViewGroup that is also a
     * ViewLifecycle has both itself and its children released.
     */
    public static void releaseViewTree(View v) {
        if (v == null) return;

        if (v instanceof ViewLifecycle) {
            ((ViewLifecycle) v).release();
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i ++) {
                View childView = vg.getChildAt(i);
                releaseViewTree(childView);
            }
        }
    }

    public abstract static class ConfirmDialogCallback {
        public abstract void onConfirm(AlertDialog dialog);

        public void onCancel(AlertDialog dialog) {
        }
    }

    public interface InputDialogListener {
        void onInput(AlertDialog dialog, String text);
    }

    @TargetApi(16)
    private static void removeGlobalLayoutListenerApi16(ViewTreeObserver vto,
                                                       ViewTreeObserver.OnGlobalLayoutListener listener) {
        vto.removeOnGlobalLayoutListener(listener);
    }

    /**
     * The close button's listener is empty because AlertDialog dismisses itself after a button
     * click; a null title or message is simply not set.
     */
    public static void showAlertDialog(Context context, String title, String msg, String closeText) {
        AlertDialog ad = new AlertDialog.Builder(context).create();
        if (title != null) ad.setTitle(title);
        if (msg != null) ad.setMessage(msg);
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, closeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.show();
    }


    /**
     * Resolves each id to a string, turning 0 into null, then delegates; a null context returns
     * before any lookup.
     */
    public static void showConfirmDialogWithRes(final ConfirmDialogCallback callback, final Context context,
                                                final int titleResId, final int messageResId, final int cancelResId, final int confirmResId) {
        if (context == null) return;

        String title = titleResId==0?null:context.getResources().getString(titleResId);
        String msg = messageResId==0?null:context.getResources().getString(messageResId);
        String cancel = cancelResId==0?null:context.getResources().getString(cancelResId);
        String confirm = confirmResId==0?null:context.getResources().getString(confirmResId);

        showConfirmDialog(callback, context, title, msg, cancel, confirm);
    }

    public static void showConfirmDialog(final ConfirmDialogCallback callback, final Context context,
                                         final String title, final String msg, final String cancel, final String confirm) {
        final AlertDialog ad = new AlertDialog.Builder(context).create();
        // Back presses and outside touches cannot dismiss the dialog, so onCancel runs only from
        // the negative button.
        ad.setCancelable(false);
        if (title != null) ad.setTitle(title);
        if (msg != null) ad.setMessage(msg);

        // One listener serves both buttons and branches on which; with a null callback the buttons
        // still close the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback == null) {
                    return;
                }
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onConfirm(ad);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        callback.onCancel(ad);
                        break;
                }
            }
        };
        ad.setButton(DialogInterface.BUTTON_POSITIVE, confirm, listener);
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, listener);
        ad.show();
    }

    /**
     * Returns new params; flags is assigned rather than OR-ed, so FLAG_KEEP_SCREEN_ON is the only
     * flag set.
     */
    public static WindowManager.LayoutParams createFullScreenLayoutParams(String windowTitle) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // fill the whole window
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        // keep the screen on
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // center the window
        params.gravity = Gravity.CENTER;
        // translucent pixel format
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.setTitle(windowTitle);
        return params;
    }

	public static <T extends View> T inflateView(Context context, int resId) {
		return inflateViewInto(context, resId, null);
	}

	/**
	 * Uses the root's context when there is one, so its theme applies. Root only supplies layout
	 * params because attachToRoot is false; a null root drops the XML root's layout_ attributes.
	 * Id 0 returns null, and the result goes through prepareView.
	 */
	public static <T extends View> T inflateViewInto(Context context, int resId, ViewGroup root) {
		if (resId == 0) return null;

		Context ctx = root != null && root.getContext() != null ? root.getContext() : context;

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(resId, root, false);
		return prepareView(view);
	}

    /**
     * Fills the part of the window not covered by system decoration such as the status bar or a
     * shown soft keyboard.
     */
    public static Rect getVisibleDisplayFrame(Activity activity) {
        Rect outRect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        return outRect;
    }
    /**
     * Null for a null view, missing params, or params that are not MarginLayoutParams; every
     * margin setter here relies on that.
     */
    public static ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
		if (view == null) return null;

		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp==null || !(lp instanceof ViewGroup.MarginLayoutParams)) {
			return null;
		}
		
		return (ViewGroup.MarginLayoutParams) lp;
	}

	public static String getTextString(TextView tv) {
		if (tv==null || tv.getText()==null) {
			return null;
		}
		return tv.getText().toString();
	}

	/**
	 * Pairs with setLayoutBounds and is only meaningful when width and height hold pixel sizes,
	 * since MATCH_PARENT (-1) or WRAP_CONTENT (-2) is added to the margin: leftMargin 10 with
	 * MATCH_PARENT gives right 9.
	 */
	public static Rect getMarginRect(View view) {
		if (view == null) return null;

		ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(view);
		if (lp == null) return null;
		
		return new Rect(lp.leftMargin, lp.topMargin, 
				lp.leftMargin + lp.width, lp.topMargin + lp.height);
	}
    /**
     * A second click within 500 ms of the last accepted one counts as a double click.
     */
    public static boolean isDoubleClick() {
        return isClickWithin(500);
    }
    /**
     * Trace with lastClickTime 1000 and ti 300: a call at 1200 returns true and leaves the
     * timestamp at 1000, so the window stays anchored to the last accepted click; a call at 1400
     * returns false and moves it to 1400.
     */
    public static boolean isClickWithin(long ti) {

        long thisTime = System.currentTimeMillis();

        if (thisTime - lastClickTime < ti
		) {
			// A negative gap, from the wall clock moving backwards, is treated as a new click so
			// the timestamp resets.
			if (thisTime - lastClickTime >= 0) {
            	return true;
			}
        }
        lastClickTime = thisTime;

        return false;
    }
    
	/**
	 * Calls init on ViewLifecycle views and returns the view cast to the caller's type; a wrong
	 * type fails at the call site.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T prepareView(View view) {
		if (view == null) return null;
		
		if (view instanceof ViewLifecycle) {
			((ViewLifecycle)view).init();
		}
		
        return (T)view;
	}

	/**
	 * Coordinates are relative to the window, not the screen; width and height are 0 until the
	 * view has been laid out.
	 */
	public static Rect getLocationRectInWindow(View view) {
		if (view == null) return null;
		
		int[] tiles = new int[2];
		view.getLocationInWindow(tiles);
		return new Rect(tiles[0], tiles[1], 
				tiles[0] + view.getWidth(), tiles[1] + view.getHeight());
	}

	public static int getViewX(View view) {
		Rect rect = ViewUtils.getLocationRectInWindow(view);
		return rect==null? 0: rect.left;
	}

	public static int getViewY(View view) {
		Rect rect = ViewUtils.getLocationRectInWindow(view);
		return rect==null? 0: rect.top;
	}
    /**
     * Uses the deprecated removeGlobalOnLayoutListener below API 16 and
     * removeOnGlobalLayoutListener otherwise; null arguments are ignored.
     */
    public static void removeGlobalLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (vto == null || listener == null) {
			return;
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            vto.removeGlobalOnLayoutListener(listener);

        } else {
            removeGlobalLayoutListenerApi16(vto, listener);
        }
    }
	@TargetApi(16)
	public static void setBackgroundCompat(View view, Drawable background) {
		if (view == null) return;
		
		if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(background);

        } else {
            view.setBackground(background);
        }
	}
    
	/**
	 * Reuses an existing GradientDrawable so its other settings stay, otherwise creates one; a
	 * ColorDrawable's color carries over, while any other background, such as a bitmap, is
	 * replaced by a shape with no color set.
	 */
	public static void setCornerRadiusPx(View view, int cornerRadiusPx) {
		if (view == null) return;

		Drawable drawable = view.getBackground();
		GradientDrawable gd;
		if (drawable != null && (drawable instanceof GradientDrawable)) {
			gd = (GradientDrawable) drawable;
		} else {
			gd = new GradientDrawable();
		}
		gd.setCornerRadius(cornerRadiusPx);
		if (drawable != null && (drawable instanceof ColorDrawable)) {
			ColorDrawable cd = (ColorDrawable) drawable;
			int color = cd.getColor();
			gd.setColor(color);
		}
		ViewUtils.setBackgroundCompat(view, gd);
	}

    /**
     * cornerRadius is in dp: 8 at density 2.0 gives 16.5, cast to 16 px.
     */
    public static void setCornerRadius(View view, int cornerRadius) {
		if (view == null) return;
		
    	Context ctx = view.getContext();
    	int cornerRadiusPx = ContextUtils.dpToPx(ctx, cornerRadius);
    	setCornerRadiusPx(view, cornerRadiusPx);
    }

	public static void setTextSafe(TextView tv, String text) {
		if (tv == null) return;
		
		tv.setText(text==null?"":text);
	}

	public static void setHeight(View view, int height) {
		if (view == null) return;
		
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        lp.height = height;
		view.setLayoutParams(lp);
	}

	/**
	 * Sets the height to the view's current width.
	 */
	public static void setHeightToWidth(View view) {
		// getWidth is 0 until the view has been laid out, so calling this earlier sets the height
		// to 0.
		if (view == null) return;
		
        setHeight(view, view.getWidth());
	}
	public static void setMarginsAll(View rootView, int left, int top, int right, int bottom) {
		ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(rootView);
		if (lp == null) return;
		
		lp.setMargins(left, top, right, bottom);
		rootView.setLayoutParams(lp);
		
	}

	public static void setBottomMargin(View view, int bottomMarginPx) {
		ViewGroup.MarginLayoutParams lp = ViewUtils.getMarginLayoutParams(view);

		if (lp != null) {
			lp.bottomMargin = bottomMarginPx;
			view.setLayoutParams(lp);
		}
	}
}
