/*
 * Drives the in-app helpdesk end to end under Robolectric. Each test starts a local HelpdeskServer
 * holding one folder with one article, points the helpdesk preferences at it, and opens the
 * support screen through the settings item. It then moves between screens with next and runs
 * background work with runServices. Robolectric only records started services, so any step that
 * queues MobihelpService work must be followed by runServices before the views or server.tickets()
 * are checked.
 */
package com.ralrolor.mobihelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.TestApp;
import com.mivavan.diary.settings.SettingsActivity;
import com.ralrolor.mobihelp.activity.ConversationActivity;
import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.ralrolor.mobihelp.activity.TicketListActivity;
import com.ralrolor.mobihelp.service.MobihelpService;

import java.lang.reflect.Method;
import java.time.Duration;

import helpdesk.HelpdeskServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The helpdesk from the settings' support item: the support screen, helpdesk initialised, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SupportTest {
    private HelpdeskServer server;
    private SolutionArticleListActivity support;

    @Before
    public void openSupport() throws Exception {
        server = new HelpdeskServer(0, "mivavan-diary", "secret");
        long folder = server.addFolder("Getting started", "First steps");
        server.addArticle(folder, "Lock the diary", "<p>Settings, security, PIN.</p>");
        // Points the helpdesk at this server's port, with an app secret that matches the server's.
        // commit writes synchronously, so the values are stored before the settings screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("helpdesk_domain", "http://127.0.0.1:" + server.port()).putString("helpdesk_app_secret", "secret").commit();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(com.mivavan.diary.R.id.pref_support).performClick();
        support = next(settings, SolutionArticleListActivity.class);
        // Handles the requests the support screen queued when it opened, so the folder list is
        // filled before any test reads it.
        runServices();
    }

    @After
    public void stop() {
        // Stops the server after each test; @Before creates a fresh one for the next test.
        server.stop();
    }

    /** Runs the requests sent to MobihelpService (parcelled, as on a device), then delivers what they broadcast. */
    private void runServices() throws Exception {
        // onHandleIntent is not public, so it is fetched by reflection and called directly, which
        // runs each request synchronously on the test thread.
        Method handle = MobihelpService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Application app = RuntimeEnvironment.getApplication();
        // The queue is read again on every turn, so services started while a request is handled
        // are run in the same loop, until none are left.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null;) {
            // Writing the intent to a Parcel and reading it back serialises the extras as a device
            // would, so extras that cannot be parcelled fail here and not only on a device.
            Parcel parcel = Parcel.obtain();
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            // The extras are read from the parcel lazily, and they need a class loader that can
            // find the helpdesk's Parcelable types.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            handle.invoke(Robolectric.buildService(MobihelpService.class, intent).create().get(), intent);
            // Delivers what this request broadcast or posted before the next queued request is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also idles when no service was queued at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the activity that from started last and checks its class. It builds the activity with
     * that same intent so the extras reach it. If nothing was started, intent is null and
     * getComponent throws.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private FeedbackActivity feedbackForm(String description) {
        shadowOf(support).clickMenuItem(R.id.mobihelp_menu_item_contact_us);
        // Submit is clicked before services run, so emptyDescriptionRefused can check the form's
        // validation while nothing has been sent yet.
        FeedbackActivity form = next(support, FeedbackActivity.class);
        ((EditText) form.findViewById(R.id.mobihelp_feedback_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.mobihelp_feedback_email)).setText("ann@example.org");
        ((EditText) form.findViewById(R.id.mobihelp_feedback_problem_description)).setText(description);
        shadowOf(form).clickMenuItem(R.id.mobihelp_menu_item_submit);
        return form;
    }

    private ConversationActivity sendFeedback(String description) throws Exception {
        FeedbackActivity form = feedbackForm(description);
        // The first run sends the ticket; the second run handles whatever the opened conversation
        // queued, such as loading its notes.
        runServices();
        ConversationActivity conversation = next(form, ConversationActivity.class);
        runServices();
        return conversation;
    }

    private static String row(ListView list, int position, String column) {
        Object item = list.getItemAtPosition(position);
        // List items are either Cursor rows or ContentValues, and both are read by column name.
        // Any other item type throws ClassCastException.
        return item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex(column))
                : ((ContentValues) item).getAsString(column);
    }

    @Test
    public void listAndReadArticles() throws Exception {
        ListView list = (ListView) support.findViewById(R.id.list);
        assertEquals("Getting started", row(list, 0, "title"));
        // Clicking a folder replaces the list's contents in the same activity, so position 0 now
        // holds the article and no new activity is checked.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertEquals("Lock the diary", row(list, 0, "title"));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        SolutionArticleActivity article = next(support, SolutionArticleActivity.class);
        // The article's WebView is the first child of the first child of the content view.
        ViewGroup frame = (ViewGroup) ((ViewGroup) article.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf((WebView) frame.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Settings, security, PIN."));
        assertEquals("Lock the diary", article.getSupportActionBar().getTitle());
    }

    @Test
    public void feedbackOpensTicketWithConversation() throws Exception {
        ConversationActivity conversation = sendFeedback("The calendar does not open");
        ListView notes = (ListView) conversation.findViewById(android.R.id.list);
        // The conversation holds only the ticket's opening note, which is its description.
        assertEquals(1, notes.getCount());
        assertEquals("The calendar does not open", row(notes, 0, "body"));
        JSONObject ticket = server.tickets().get(0);
        assertEquals("ann@example.org", ticket.getString("email"));

        support.findViewById(R.id.mobihelp_support_my_conversations_group).performClick();
        TicketListActivity tickets = next(support, TicketListActivity.class);
        // Loads the user's tickets into the list before it is counted.
        runServices();
        ListView list = (ListView) tickets.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("The calendar does not open", row(list, 0, "subject"));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        ListView again = (ListView) next(tickets, ConversationActivity.class).findViewById(android.R.id.list);
        assertEquals("The calendar does not open", row(again, 0, "body"));
    }

    @Test
    public void replyInTicket() throws Exception {
        ConversationActivity conversation = sendFeedback("Sync stops");
        ((EditText) conversation.findViewById(R.id.mobihelp_conversation_reply_text)).setText("Since yesterday");
        conversation.findViewById(R.id.mobihelp_conversation_send_image_view).performClick();
        runServices();
        ListView notes = (ListView) conversation.findViewById(android.R.id.list);
        assertEquals(2, notes.getCount());
        // Both the opening note and the reply reached the server.
        assertEquals(2, server.tickets().get(0).getJSONArray("notes").length());

        server.reply(server.tickets().get(0).getLong("id"), "Please update the app");
        // Runs main-looper tasks due within 15 seconds, so that a refresh the conversation
        // scheduled can queue a service request. The following runServices handles that request
        // and fetches the server's reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        runServices();
        assertEquals(3, notes.getCount());
        // The third row is the support reply, and its text2 names the sender.
        TextView who = (TextView) notes.getAdapter().getView(2, null, notes).findViewById(android.R.id.text2);
        assertTrue(who.getText().toString().startsWith("Support"));
    }

    @Test
    public void emptyDescriptionRefused() throws Exception {
        // A description of spaces only counts as empty.
        FeedbackActivity form = feedbackForm("   ");
        EditText description = (EditText) form.findViewById(R.id.mobihelp_feedback_problem_description);
        assertEquals(form.getString(R.string.mobihelp_error_description_not_present), description.getError().toString());
        // The refused form started no service, so nothing reached the server.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(server.tickets().isEmpty());
    }
}
