/*
 * Robolectric tests of MainActivity as TestApp starts it. They cover the initial layout, playing
 * after recreation, the privacy policy dialog, the rating prompt's schedule, and the share and
 * about menu items. Several tests depend on state kept in the PreferenceStore, such as the session
 * count that each activity creation raises by one.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellelor.radiokenya.g.PreferenceStore;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nodemtech.radiobrasil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: MainActivity from the launcher intent with MusicService bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarTabsAndStations() {
        MainActivity activity = TestApp.start();
        assertNotNull(activity.getSupportActionBar());
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertEquals(4, nav.getMenu().size());
        assertEquals(R.id.nav_explore, nav.getMenu().getItem(0).getItemId());
        assertEquals(R.id.nav_reminders, nav.getMenu().getItem(3).getItemId());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertTrue(TestApp.stationList(activity).getAdapter().getItemCount() > 0);
        // The player stays hidden until a station is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
    }

    @Test
    public void aRecreatedActivityPlaysATappedStation() {
        // recreate() returns the controller, so get() gives the new instance, which must still
        // reach the service when a station is tapped.
        MainActivity activity = TestApp.start(true, null).recreate().get();
        TestApp.idle();
        TestApp.tapStation(activity, "Radio 05");
        assertEquals("Radio 05", ((TextView) activity.findViewById(R.id.txtStationName)).getText().toString());
        assertEquals("st05", TestApp.service.getStation().stationId);
    }

    private static AlertDialog policy() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still on screen counts, so a dismissed policy reads as absent.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void privacyPolicyShowsUntilAcceptedAndRejectExits() {
        MainActivity first = TestApp.start(false, null).get();
        assertEquals(first.getString(R.string.privacy_policy), shadowOf(policy()).getMessage().toString());
        policy().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        // Rejecting the policy finishes the activity.
        assertTrue(first.isFinishing());

        // A fresh start shows the policy again; accepting it there is what clears the stored flag.
        TestApp.start(false, null);
        policy().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertFalse(new PreferenceStore(TestApp.app()).shouldShowPrivacyPolicy());
    }

    @Test
    public void ratingDialogShowsOnEveryFifthLaunchUntilRated() {
        PreferenceStore prefs = new PreferenceStore(TestApp.app());
        // Four sessions plus the one this start adds make 5, the first launch on which the prompt
        // appears.
        for (int i = 0; i < 4; i++) {
            prefs.incrementSessionCount();
        }
        TestApp.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
        dialog.dismiss();

        // Starts 6 to 9 must not prompt; the latest dialog is still the dismissed one, so it is
        // not showing.
        for (int i = 0; i < 4; i++) {
            TestApp.start();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Start 10 would be the next fifth launch, but marking the app rated stops the prompt.
        prefs.markRated();
        TestApp.start();
        assertEquals(10, prefs.getSessionCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuSharesTheAppAndOpensAbout() {
        MainActivity activity = TestApp.start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must name the app and carry its store id; if the check fails, the text
        // is printed in the failure message.
        assertTrue(text, text.contains(activity.getString(R.string.app_name)) && text.contains("id=com.nodemtech.radiobrasil"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The about item starts exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
