/*
 * Robolectric tests of the launch path through TestApp and MainActivity: the first start with its
 * intro pages and seeded diary, the navigation drawer's sections, and the PIN lock on a fresh
 * start and after a restore. Robolectric does not start activities on its own. Each test therefore
 * reads the started intents from the shadow's queue, builds the next screen from the captured
 * intent, and hands that screen's result back with receiveResult. texts collects visible text,
 * both for failure messages here and for FirstScreen.
 */
package com.mivavan.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivavan.diary.activity.IntroActivity;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.activity.PINActivity;
import com.mivavan.diary.activity.SigninActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.fragment.AtlasFragment;
import com.mivavan.diary.fragment.CalendarFragment;
import com.mivavan.diary.fragment.DiaryFragmentV2;
import com.mivavan.diary.fragment.TagFragment;
import com.mivavan.diary.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The launcher path as the host runs it: DiaryApplication, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppStartTest {
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so activities launched from it are
        // recorded before a test reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Texts of the visible TextViews under a view, in layout order. */
    static List<String> texts(View v, List<String> out) {
        // A hidden view (INVISIBLE or GONE) drops its whole subtree, even children that are
        // themselves visible.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped, so blank labels do not pad the list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void firstStartSeedsOpensIntroAndShowsTheEntry() {
        MainActivity main = start();
        // On a fresh install the first activity MainActivity starts must be the intro.
        android.content.Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity pages = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.viewPager);
        // There are four pages. On each one the pager must show that page, and the next button
        // must read start_writing only on the last page (index 3). A click moves to the next page,
        // and the click on the last page must finish the intro.
        for (int page = 0; page < 4; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            TextView next = (TextView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.next);
            assertEquals(page == 3, next.getText().toString().equals(main.getString(R.string.start_writing)));
            next.performClick();
        }
        assertTrue(pages.isFinishing());
        // The first start must seed exactly one diary.
        assertEquals(1, DbHelper.getInstance(main).getCountDiary());
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(f instanceof DiaryFragmentV2);
        RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.grid_view);
        // The list has no real window size here, so it is measured and laid out at 480×800 by
        // hand; without a layout it has no child rows for texts to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The texts found serve as the failure message, so a miss shows what was on screen
        // instead.
        assertTrue(texts(list, new ArrayList<String>()).toString(), texts(list, new ArrayList<String>()).contains(main.getString(R.string.get_started)));
        // The drawer header must name the seeded diary.
        assertEquals(main.getString(R.string.my_diary), ((TextView) main.findViewById(R.id.selected_diary_title)).getText().toString());
    }

    @Test
    public void drawerSectionsOpen() {
        MainActivity main = start();
        // Location is granted up front, before the atlas section is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each row pairs a drawer item with the fragment it must put in content_frame; the
        // timeline comes last and brings back the start screen's fragment.
        Object[][] sections = {{R.id.drawer_calendar, CalendarFragment.class}, {R.id.drawer_atlas, AtlasFragment.class},
                {R.id.drawer_tag, TagFragment.class}, {R.id.drawer_timeline, DiaryFragmentV2.class}};
        for (Object[] s : sections) {
            main.findViewById((Integer) s[0]).performClick();
            // Each click is followed by the drawer-closed callback, called by hand, before the
            // fragment is checked.
            main.onAppDrawerClosed(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(s[1], main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
            // Exactly one item, the one just opened, must have the drawer_selected color; the cast
            // expects every item's background to be a ColorDrawable.
            for (Object[] row : sections)
                assertEquals(row == s, ((ColorDrawable) main.findViewById((Integer) row[0]).getBackground()).getColor() == main.getResources().getColor(R.color.drawer_selected));
        }
        // Takes one earlier start off the queue, so the next read returns what the settings item
        // starts.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.drawer_setting).performClick();
        main.onAppDrawerClosed(null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.drawer_login).performClick();
        main.onAppDrawerClosed(null);
        // Sign-in is started for a result, and the test expects request code 101.
        ShadowActivity.IntentForResult signin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), signin.intent.getComponent().getClassName());
        assertEquals(101, signin.requestCode);
    }

    @Test
    public void lockGateRefusesWrongPinAndAdmitsTheRightOne() {
        // With these security and PIN settings in place before the start, MainActivity must start
        // PINActivity.
        com.mivavan.diary.core.Config.SECURITY.setSecurity(RuntimeEnvironment.getApplication(), "1");
        com.mivavan.diary.core.Config.SECURITY.setPIN(RuntimeEnvironment.getApplication(), "4321");
        // A wrong PIN and then the right one, each on a fresh MainActivity.
        for (String pin : new String[]{"1234", "4321"}) {
            // Clears the state BaseActivity keeps between starts, so each start asks for the PIN
            // again.
            com.mivavan.diary.activity.BaseActivity.resetLastVisible();
            MainActivity main = start();
            ShadowActivity.IntentForResult lock = null;
            // Every start for a result is drained and the last PINActivity one is kept; if none
            // was started, lock stays null and the next line throws.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; )
                if (r.intent.getComponent().getClassName().equals(PINActivity.class.getName())) lock = r;
            assertEquals(102, lock.requestCode);
            PINActivity pinScreen = Robolectric.buildActivity(PINActivity.class, lock.intent).setup().get();
            // Up to three tries, stopping as soon as the screen finishes: the right PIN must
            // finish it, and a wrong one must finish it within three tries.
            for (int tries = 0; tries < 3 && !pinScreen.isFinishing(); tries++) {
                ((EditText) pinScreen.findViewById(R.id.pin_input)).setText(pin);
                pinScreen.findViewById(R.id.pin_ok).performClick();
            }
            assertTrue(pinScreen.isFinishing());
            int result = shadowOf(pinScreen).getResultCode();
            // The PIN screen's result is delivered to MainActivity by hand; a refused PIN must
            // make MainActivity finish, and the right one must not.
            shadowOf(main).receiveResult(lock.intent, result, null);
            assertEquals(pin.equals("4321"), result == Activity.RESULT_OK);
            assertEquals(!pin.equals("4321"), main.isFinishing());
        }
    }

    @Test
    public void mainRestoredInANewProcessAsksForThePinButARotationDoesNot() {
        com.mivavan.diary.core.Config.SECURITY.setSecurity(RuntimeEnvironment.getApplication(), "1");
        com.mivavan.diary.core.Config.SECURITY.setPIN(RuntimeEnvironment.getApplication(), "4321");
        com.mivavan.diary.activity.BaseActivity.resetLastVisible(); // what a new process starts with
        // setup with a Bundle restores the activity from saved state, as after the process was
        // killed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        // The first pass checks the restored activity, which must ask for the PIN. recreate then
        // rebuilds it as a rotation does, and the second pass checks that the rebuilt activity
        // does not ask.
        for (boolean rotated : new boolean[]{false, true}) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean locked = false;
            // The whole queue is drained, so the next pass sees only what the recreated activity
            // started.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(main.get()).getNextStartedActivityForResult()) != null; )
                locked |= r.intent.getComponent().getClassName().equals(PINActivity.class.getName());
            assertEquals(!rotated, locked);
            main.recreate();
        }
    }
}
