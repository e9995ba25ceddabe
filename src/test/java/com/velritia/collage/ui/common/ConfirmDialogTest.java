/*
 * Checks that ConfirmDialog reports one callback per button press and then removes itself from the
 * fragment manager. It also checks that the no-close variant hides its close button, and that the
 * dialog keeps its message and hidden close button across an activity recreation. The listener
 * appends each callback to pressed, so every test compares the whole sequence.
 */
package com.velritia.collage.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    /**
     * JUnit builds a fresh test instance for each test method, so this list starts empty every
     * time and records callbacks in arrival order.
     */
    private final List<String> pressed = new ArrayList<>();

    private final ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onCancel() {
            pressed.add("cancel");
        }

        @Override
        public void onConfirm() {
            pressed.add("confirm");
        }
    };

    private FragmentManager fragmentManager() {
        // Each call builds and resumes a new bare activity, whose support manager hosts the
        // dialog.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
    }

    /**
     * getDialog() only returns a dialog once the show transaction has run, which is why callers
     * execute pending transactions first. Idling afterwards lets any work the click posts run
     * before the assertions.
     */
    private static View click(ConfirmDialog dialog, int id) {
        View button = dialog.getDialog().findViewById(id);
        button.performClick();
        ShadowLooper.idleMainLooper();
        return button;
    }

    @Test
    public void okReportsConfirmAndCloses() {
        FragmentManager fm = fragmentManager();
        ConfirmDialog dialog = ConfirmDialog.showMessage(fm, "share", "Share the app?", listener);
        fm.executePendingTransactions();

        click(dialog, R.id.btn_ok);

        assertEquals(List.of("confirm"), pressed);
        // An empty fragment list shows that the dialog dismissed itself after reporting.
        assertTrue(fm.getFragments().isEmpty());
    }

    @Test
    public void closeReportsCancelAndCloses() {
        FragmentManager fm = fragmentManager();
        ConfirmDialog dialog = ConfirmDialog.showTitled(fm, "exit", "Exit", "Discard the collage?", listener);
        fm.executePendingTransactions();

        click(dialog, R.id.btn_close);

        assertEquals(List.of("cancel"), pressed);
        assertTrue(fm.getFragments().isEmpty());
    }

    @Test
    public void withoutCloseOnlyOkIsOffered() {
        FragmentManager fm = fragmentManager();
        ConfirmDialog dialog = ConfirmDialog.showWithoutClose(fm, "notice", "Saved", listener);
        fm.executePendingTransactions();

        // The close button is INVISIBLE rather than GONE, so it keeps its place in the layout but
        // cannot be pressed.
        assertEquals(View.INVISIBLE, dialog.getDialog().findViewById(R.id.btn_close).getVisibility());
        click(dialog, R.id.btn_ok);
        assertEquals(List.of("confirm"), pressed);
    }

    @Test
    public void aRecreatedDialogStillShowsItsTextWithoutTheCloseButton() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ConfirmDialog.showWithoutClose(host.get().getSupportFragmentManager(), "notice", "Saved", listener);
        host.get().getSupportFragmentManager().executePendingTransactions();

        // Recreation destroys the dialog along with its activity. The restored instance is looked
        // up by tag on the new manager, because the first reference now belongs to a destroyed
        // fragment.
        host.recreate();
        ConfirmDialog dialog = (ConfirmDialog) host.get().getSupportFragmentManager().findFragmentByTag("notice");

        assertEquals("Saved", ((TextView) dialog.getDialog().findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.getDialog().findViewById(R.id.btn_close).getVisibility());
    }
}
