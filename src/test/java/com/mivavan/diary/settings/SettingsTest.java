/*
 * Drives each page of the settings screen under Robolectric, with every test starting from a fresh
 * SettingsActivity and following the intents each click starts into the next screen. Helpers open
 * that next screen, run the PIN or lock-pattern screens with typed entries, and hand their results
 * back to the requesting activity. Other helpers press preferences by calling their listeners
 * directly. Font and theme downloads are served by a local ThemeServer, which is found through the
 * diary.fonts or diary.themes system property. Those properties are cleared and the server stopped
 * once the test is done. Main-looper work runs only when a helper idles the looper.
 */
package com.mivavan.diary.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.PaidForTest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.mivavan.diary.R;
import com.mivavan.diary.TestApp;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.activity.FontPicker;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.activity.PINActivity;
import com.mivavan.diary.activity.PremiumActivity;
import com.mivavan.diary.activity.WrapperActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.model.ThemeInfo;
import com.mivavan.diary.theme.ApkThemeActivity;
import com.mivavan.diary.theme.ApkThemeModel;
import com.mivavan.diary.theme.ThemeActivity;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.util.ThemeUtil;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import themes.ThemeServer;

/** The settings screen's jobs, each started from SettingsActivity as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TestApp.class)
public class SettingsTest {
    /**
     * Taken from Robolectric for this test run; used to read stored Config values and system
     * services.
     */
    Application app;
    /**
     * Rebuilt before every test, so each test clicks on a settings screen that no earlier test has
     * touched.
     */
    SettingsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so its views exist before a
        // test clicks them.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Resets the paid state and the cached theme info so later tests don't inherit the premium
     * state or font scale that some tests set.
     */
    @After
    public void tearDown() {
        PaidForTest.set();
        ThemeInfo.reset();
    }

    /**
     * Runs everything queued on the main looper; Robolectric runs posted work only when the looper
     * is idled.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the condition holds, idling the main looper between checks so posted results can
     * arrive. It fails with "timed out" after 10 seconds and sleeps 20 ms per round to let
     * background threads progress.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Copies the stream into memory in 8 KB chunks, stopping when read returns a count of zero or
     * less (end of stream gives -1).
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Builds the screen the intent names, after first asserting that the intent targets that
     * class, so a wrong screen fails with both class names in the message.
     */
    static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // Drains work the new screen posted while starting, for example loading it kicked off.
        idle();
        return a;
    }

    /** Taps a settings item and returns the fragment of the page it opens. */
    @SuppressWarnings("unchecked")
    <T extends PreferenceFragment> T page(int item) {
        // Each settings item starts a WrapperActivity that hosts the page's fragment in
        // R.id.content. The cast is unchecked, so the caller's declared fragment type must match
        // that page.
        settings.findViewById(item).performClick();
        WrapperActivity w = open(shadowOf(settings).getNextStartedActivity(), WrapperActivity.class);
        return (T) w.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Preference keys are string resources, so the key is resolved through the fragment before the
     * lookup.
     */
    static Preference pref(PreferenceFragment f, int key) {
        return f.findPreference(f.getString(key));
    }

    /**
     * Calls the click listener directly instead of going through the preference list's views; it
     * throws if the preference has no listener.
     */
    static void click(PreferenceFragment f, int key) {
        pref(f, key).getOnPreferenceClickListener().onPreferenceClick(pref(f, key));
    }

    /**
     * The listener is called directly, so the Preference itself is not updated. Any value stored
     * or refused comes from the listener's own code, and its boolean answer is ignored here.
     */
    static void choose(PreferenceFragment f, int key, Object value) {
        pref(f, key).getOnPreferenceChangeListener().onPreferenceChange(pref(f, key), value);
    }

    static void hand(Activity host, IntentForResult request, Activity child) {
        // Delivers the child's result code and intent to the host as if the system returned them
        // for this request, then idles so the host's reaction runs.
        shadowOf(host).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Runs the PIN screen the host asked for with these entries, then hands its answer back. */
    static void pin(Activity host, String... entries) {
        // Takes the request the host made last; the PIN screen must be the next activity started
        // for a result.
        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        PINActivity p = open(request.intent, PINActivity.class);
        // Each entry is typed and confirmed in turn. Creating a PIN takes the same value twice,
        // e.g. "2468", "2468".
        for (String entry : entries) {
            ((EditText) p.findViewById(R.id.pin_input)).setText(entry);
            p.findViewById(R.id.pin_ok).performClick();
        }
        // If the entries did not bring the screen to an end, such as a run of wrong PINs, backing
        // out turns it into a cancelled result.
        if (!p.isFinishing()) p.onBackPressed();
        hand(host, request, p);
    }

    /** Runs the lock-pattern screen the host asked for: each entry is a pattern of dots 1-9. */
    static void pattern(Activity host, String... entries) {
        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // Assumes the pattern screen's layout: child 1 to 3 of the root are the rows of dots and
        // child 4 holds the buttons.
        LockPatternActivity p = open(request.intent, LockPatternActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        for (String entry : entries) {
            for (char c : entry.toCharArray()) {
                // Dot c maps to a 0-based cell. For '5', cell is 4, so the row is child 1 + 4/3 =
                // 2 and the column is 4 % 3 = 1, the middle dot.
                int cell = c - '1';
                ((ViewGroup) root.getChildAt(1 + cell / 3)).getChildAt(cell % 3).performClick();
            }
            ((ViewGroup) root.getChildAt(4)).getChildAt(1).performClick();
        }
        // Back-press and hand-off work as in pin: wrong patterns end as a cancel.
        if (!p.isFinishing()) p.onBackPressed();
        hand(host, request, p);
    }

    /**
     * Takes started intents off the queue until one targets MainActivity and ignores any others
     * before it. Fails if the queue runs out first.
     */
    void assertRelaunched(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("relaunched", next != null);
    }

    String security() {
        // The stored security mode; the tests use "0" for none, "1" for a PIN and "2" for a
        // pattern.
        return Config.SECURITY.getSecurity(app);
    }

    /**
     * Sets the font size on the look-and-feel page and expects MainActivity to be restarted. The
     * scale is read back after a reset, so ThemeInfo.get builds it from the stored value.
     */
    @Test
    public void fontSizeIsStoredAndRelaunches() {
        LookFeelFragment f = page(R.id.pref_look_feel);
        ((ListPreference) pref(f, R.string.key_font_size)).setValue("1.2");
        assertRelaunched(f.getActivity());
        ThemeInfo.reset();
        assertEquals(1.2f, ThemeInfo.get(app).fontScale, 0.001f);
    }

    @Test
    public void fontPickedOnTheListPageIsDownloadedAndApplied() throws Exception {
        // The font download needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Copies two real font files into a temporary folder that the local ThemeServer then
        // serves.
        File folder = java.nio.file.Files.createTempDirectory("fonts").toFile();
        for (String font : new String[]{"Arvo-Regular", "Lato-Regular"}) { // fonts on the test class path (Robolectric's)
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/" + font + ".ttf")) {
                java.nio.file.Files.write(new File(folder, font + ".ttf").toPath(), readAll(in));
            }
        }
        // Port 0 here; the port actually in use is read back with getPort for the URL.
        ThemeServer host = new ThemeServer(0);
        host.putFonts(folder);
        // The app takes its font list address from this property while it is set.
        System.setProperty("diary.fonts", "http://127.0.0.1:" + host.getPort() + "/fonts/");
        try {
            LookFeelFragment f = page(R.id.pref_look_feel);
            click(f, R.string.key_font_name);
            IntentForResult request = shadowOf(f.getActivity()).getNextStartedActivityForResult();
            FontPicker picker = open(request.intent, FontPicker.class);
            WebView web = (WebView) picker.findViewById(R.id.webview);
            String list;
            // Robolectric's WebView renders nothing, so the page it was told to load is fetched
            // directly and searched as text.
            try (InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
                list = new String(readAll(in), "UTF-8");
            }
            assertTrue(list, list.contains(">Arvo-Regular<") && list.contains(">Lato-Regular<"));
            // Pulls the two further arguments that the page's App.onApply call passes for
            // Lato-Regular, so the bridge gets exactly what a tap would send.
            java.util.regex.Matcher tap = java.util.regex.Pattern.compile("App.onApply\\('Lato-Regular', '([^']+)', '(\\d)'\\)").matcher(list);
            assertTrue(list, tap.find());
            // The object the picker registered for the page under the name "App"; onApply is
            // called by reflection as the page would.
            Object bridge = shadowOf(web).getJavascriptInterface("App");
            java.lang.reflect.Method apply = bridge.getClass().getMethod("onApply", String.class, String.class, String.class);
            apply.setAccessible(true);
            apply.invoke(bridge, "Lato-Regular", tap.group(1), tap.group(2));
            // The download runs in the background; the picker finishes only after it has stored
            // the font.
            waitFor(picker::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertEquals("Lato-Regular", Config.get(app).getFont().name);
            // The cached font file must exist with content, not just the font name.
            assertTrue(new File(Config.get(app).getFont().cache).length() > 0);
            // Returning the result to the look-and-feel page is what triggers the relaunch and the
            // new editor template.
            hand(f.getActivity(), request, picker);
            assertRelaunched(f.getActivity());
            assertTrue(ThemeManager.get().genEditorTemplate().contains("font-family: 'Lato-Regular'"));
        } finally {
            System.clearProperty("diary.fonts");
            host.stop();
        }
    }

    /**
     * A catalogue of three themes where autumn is installed, winter has one usable flavour out of
     * two and spring has none. Expects the gallery to show only the built-in entry plus winter,
     * and applying winter to ask the market for it.
     */
    @Test
    public void galleryListsServerThemesNotInstalledAndDownloadOpensTheMarket() throws Exception {
        ThemeServer host = new ThemeServer(0);
        System.setProperty("diary.themes", "http://127.0.0.1:" + host.getPort() + "/diary/themes.json");
        String flavor = "{\"prototypeUri\":\"http://127.0.0.1/p.png\",\"color\":\"#FF5722\",\"set\":\"%s\"}";
        host.put("/diary/themes.json", ("{\"themes\":["
                + "{\"package_name\":\"com.example.theme.autumn\",\"prototypeUri\":\"http://127.0.0.1/a.png\",\"flavors\":[" + String.format(flavor, "leaf") + "]},"
                + "{\"package_name\":\"com.example.theme.winter\",\"prototypeUri\":\"http://127.0.0.1/w.png\",\"flavors\":[" + String.format(flavor, "snow") + "," + String.format(flavor, "") + "]},"
                + "{\"package_name\":\"com.example.theme.spring\",\"prototypeUri\":\"http://127.0.0.1/s.png\",\"flavors\":[" + String.format(flavor, "") + "]}]}").getBytes("UTF-8"));
        // Registers an activity in the autumn package with the intent filter the gallery looks
        // for, which makes autumn count as installed.
        ComponentName installed = new ComponentName("com.example.theme.autumn", "com.example.theme.autumn.Theme");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installed);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installed, new IntentFilter("com.mivavan.diary.theme"));
        try {
            LookFeelFragment f = page(R.id.pref_look_feel);
            click(f, R.string.key_theme_selector);
            ApkThemeActivity gallery = open(shadowOf(f.getActivity()).getNextStartedActivity(), ApkThemeActivity.class);
            GridView grid = (GridView) gallery.findViewById(R.id.gridApkThemeActivityApkTheme);
            // Two rows: item 0 is the built-in set (the next test opens it) and item 1 is winter.
            // Autumn is left out as installed, and spring is left out because its only flavour has
            // an empty set.
            waitFor(() -> grid.getAdapter().getCount() == 2);
            ApkThemeModel winter = (ApkThemeModel) grid.getAdapter().getItem(1);
            assertEquals("com.example.theme.winter", winter.mPackgeName);
            // Winter's flavour with an empty set is dropped, leaving 1 of its 2.
            assertEquals(1, winter.mArrayTheme.size());

            // Opens winter's detail screen; since it isn't installed, applying it goes to the
            // market instead.
            grid.performItemClick(null, 1, 1);
            ThemeActivity theme = open(shadowOf(gallery).getNextStartedActivity(), ThemeActivity.class);
            theme.findViewById(R.id.btnApplyFragmentTheme).performClick();
            IntentForResult market = shadowOf(theme).getNextStartedActivityForResult();
            assertEquals("market://details?id=com.example.theme.winter", market.intent.getDataString());
            assertEquals(111, market.requestCode);
        } finally {
            System.clearProperty("diary.themes");
            host.stop();
        }
    }

    @Test
    public void builtInSchemeAppliedRestylesScreensAndEditor() throws Exception {
        // The catalogue is empty, so grid item 0 is the built-in set alone.
        ThemeServer host = new ThemeServer(0); // the gallery also asks the themes host: an empty catalogue here
        host.put("/diary/themes.json", "{\"themes\":[]}".getBytes("UTF-8"));
        System.setProperty("diary.themes", "http://127.0.0.1:" + host.getPort() + "/diary/themes.json");
        LookFeelFragment f = page(R.id.pref_look_feel);
        click(f, R.string.key_theme_selector);
        ApkThemeActivity gallery = open(shadowOf(f.getActivity()).getNextStartedActivity(), ApkThemeActivity.class);
        ((GridView) gallery.findViewById(R.id.gridApkThemeActivityApkTheme)).performItemClick(null, 0, 0);
        ThemeActivity theme = open(shadowOf(gallery).getNextStartedActivity(), ThemeActivity.class);
        ((GridView) theme.findViewById(R.id.gridColor)).performItemClick(null, 3, 3);
        theme.findViewById(R.id.btnApplyFragmentTheme).performClick();
        assertRelaunched(theme);
        assertEquals(R.style.Diary_Indigo_Editor, ThemeManager.get().getEditorThemeStyle());
        // A fresh screen, so the colour attribute is read from the theme applied after the change.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(0xFF3F51B5, ThemeUtil.getColor(again, R.attr.diaryColorMain));
        host.stop();
        System.clearProperty("diary.themes");
    }

    /**
     * Trace: PIN 2468 is created, and the change asks for the old PIN, refuses 1111, accepts 2468,
     * then takes 1357 twice. Turning off with 2468, 0000 and 1111 fails, because 2468 is no longer
     * current, and the mode stays "1". Only 1357 turns it off.
     */
    @Test
    public void pinIsCreatedChangedAndTurnedOffOnlyWithTheRightPin() {
        SecurityFragment f = page(R.id.pref_security);
        Activity w = f.getActivity();
        // Choosing "1" starts the PIN screen for a new PIN, which pin then runs.
        choose(f, R.string.key_security, "1");
        pin(w, "2468", "2468");
        assertEquals("1", security());
        assertTrue(Config.SECURITY.isCorrectPIN(app, "2468"));

        click(f, R.string.key_change_pin);
        // One wrong entry does not end the screen; the right old PIN still lets the new one be
        // set.
        pin(w, "1111", "2468", "1357", "1357");
        assertTrue(Config.SECURITY.isCorrectPIN(app, "1357"));

        choose(f, R.string.key_security, "0");
        // All three entries are wrong, so pin backs out and the cancelled result keeps the PIN
        // mode.
        pin(w, "2468", "0000", "1111");
        assertEquals("1", security());
        choose(f, R.string.key_security, "0");
        pin(w, "1357");
        assertEquals("0", security());
    }

    /**
     * Trace: pattern 1235 is created, then a change confirms 1235 on one screen and sets 14789
     * twice on a second screen. Switching to a PIN fails with the old 1235, but 14789 succeeds and
     * a PIN screen then creates 4321.
     */
    @Test
    public void patternIsCreatedChangedAndReplacedOnlyAfterTheRightPattern() {
        SecurityFragment f = page(R.id.pref_security);
        Activity w = f.getActivity();
        choose(f, R.string.key_security, "2");
        pattern(w, "1235", "1235");
        assertEquals("2", security());

        click(f, R.string.key_change_pin);
        // The old pattern is checked on a screen of its own, and the new one is set on the next.
        pattern(w, "1235");
        pattern(w, "14789", "14789");

        choose(f, R.string.key_security, "1");
        // A wrong pattern cancels the switch, so the mode stays "2".
        pattern(w, "1235");
        assertEquals("2", security());
        choose(f, R.string.key_security, "1");
        pattern(w, "14789");
        // Once the pattern is confirmed, the PIN screen runs to create the new PIN.
        pin(w, "4321", "4321");
        assertEquals("1", security());
        assertTrue(Config.SECURITY.isCorrectPIN(app, "4321"));
    }

    /**
     * Turning the reminder off leaves no alarm and turning it on schedules exactly one. A picked
     * time of 7:30 is stored and shown as the zero-padded "07:30".
     */
    @Test
    public void reminderSwitchSetsTheAlarmAndTheTimeIsStored() {
        NotificationFragment f = page(R.id.pref_notification);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        choose(f, R.string.key_reminder, false);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        choose(f, R.string.key_reminder, true);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        click(f, R.string.key_reminder_time);
        // The time preference's click opens a TimePickerDialog; the latest dialog shown is taken
        // as that picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("07:30", Config.get(app).getReminderTime());
        assertEquals("07:30", pref(f, R.string.key_reminder_time).getSummary());
    }

    /**
     * Text that isn't a number is refused and leaves the stored limit at "1", while a decimal such
     * as "2.5" is accepted. Checking invite sends a broadcast with that action.
     */
    @Test
    public void cacheLimitRefusedWhenNotANumberAndInviteToggleBroadcast() {
        AdvancedFragment f = page(R.id.pref_advanced);
        Preference limit = pref(f, R.string.key_limit_size_cache);
        assertFalse(limit.getOnPreferenceChangeListener().onPreferenceChange(limit, "abc"));
        assertEquals("1", Config.get(app).getDataSizeLimitCache());
        assertTrue(limit.getOnPreferenceChangeListener().onPreferenceChange(limit, "2.5"));
        assertEquals("2.5", Config.get(app).getDataSizeLimitCache());

        ((CheckBoxPreference) pref(f, R.string.key_invite)).setChecked(true);
        // Only the most recent broadcast is checked, as earlier ones may come from screen setup.
        assertEquals("listener_setting_invite_change", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    /**
     * The happy answer reveals the rating panel, and rating opens the app's market page. A second
     * Feedback screen built from the same intent covers the share path, which must mention the
     * package name. Support opens the helpdesk list.
     */
    @Test
    public void feedbackRatesSharesAndSupportOpensTheHelpdesk() {
        settings.findViewById(R.id.pref_feedback).performClick();
        Intent sheet = shadowOf(settings).getNextStartedActivity();
        Feedback feedback = open(sheet, Feedback.class);
        feedback.findViewById(R.id.btn_fb_happy).performClick();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.layout_fb_happy).getVisibility());
        feedback.findViewById(R.id.btn_fb_rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(feedback).getNextStartedActivity().getDataString());
        feedback = open(sheet, Feedback.class);
        feedback.findViewById(R.id.btn_fb_tell_friend).performClick();
        Intent share = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        settings.findViewById(R.id.pref_support).performClick();
        assertEquals(SolutionArticleListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Under Robolectric the store connection fails, so buying shows the connection error and
     * starts nothing. The redeem code is refused asynchronously, and both premium flags stay
     * false.
     */
    @Test
    public void purchaseStaysUnpaidAndRedeemIsRefused() throws Exception {
        settings.findViewById(R.id.action_upgrade).performClick();
        PremiumActivity premium = open(shadowOf(settings).getNextStartedActivity(), PremiumActivity.class);
        premium.findViewById(R.id.action_lifetime).performClick();
        assertEquals(app.getString(R.string.err_play_store_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(premium).getNextStartedActivity());

        ((EditText) premium.findViewById(R.id.edit_redeem)).setText("FREE-YEAR");
        premium.findViewById(R.id.button_redeem).performClick();
        // The redeem answer comes back later, so the test waits for the invalid-code toast.
        waitFor(() -> app.getString(R.string.invalid_code).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Config.get(app).isPrePremium());
        assertFalse(IapUtil.isPremium(app));
    }

    /**
     * Both ads are shown while unpaid: the card on the settings screen and the banner on a
     * settings page.
     */
    @Test
    public void adsAreHiddenOnlyForPremium() {
        assertEquals(View.VISIBLE, settings.findViewById(R.id.adCard).getVisibility());
        assertEquals(View.VISIBLE, page(R.id.pref_advanced).getActivity().findViewById(R.id.adView).getVisibility());
        // Paid state is set before a new settings screen is built, so the checks run against a
        // screen created after the purchase.
        PaidForTest.set(IapUtil.IAP_PREMIUM);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.adCard).getVisibility());
        assertEquals(View.GONE, page(R.id.pref_advanced).getActivity().findViewById(R.id.adView).getVisibility());
    }
}
