/*
 * Drives diary management and sharing under Robolectric against a DiaryServer backend that
 * Backend.get hands back before each test. Accounts are made with register, whose shared counter
 * keeps each e-mail unique, and then used through signIn. Both go through call, which waits on
 * ApiHelper's asynchronous listener. waitFor pumps the main looper and runs each IntentService the
 * app starts on a worker thread, one at a time, keeping the current one in the shared running
 * field. settle, call and offMain all rest on that loop. Dialogs are answered through the latest
 * AlertDialog and drawer or menu actions are invoked directly, each followed by an idle.
 */
package com.mivavan.diary.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.PaidForTest;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.TestApp;
import com.mivavan.diary.activity.DiaryManager;
import com.mivavan.diary.activity.DiarySharingManager;
import com.mivavan.diary.activity.InvitationViewer;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.activity.PickDiaryActivity;
import com.mivavan.diary.activity.PremiumActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.api.ApiException;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.gcm.GcmBroadcastReceiver;
import com.mivavan.diary.service.TaskService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.mivavan.diary.Backend;

import server.DiaryServer;

/** Several diaries, sharing between two accounts on the backend replacement, invitations. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TestApp.class)
public class ShareTest {
    /**
     * The backend replacement, fetched again in every setUp; tests read invitations, activation
     * codes and mail from it.
     */
    static DiaryServer server;
    static int users;
    Application app;
    DbHelper db;
    Config conf;

    @Before
    public void setUp() throws Exception {
        // Fetched before anything talks to the API, so calls in the test reach this server.
        server = Backend.get();
        app = RuntimeEnvironment.getApplication();
        db = DbHelper.getInstance(app);
        conf = Config.get(app);
        // Every test starts unpaid; the sharing tests turn premium on only when they need it.
        PaidForTest.set();
    }

    @After
    public void unpaid() {
        PaidForTest.set();
    }

    /**
     * Starts with the default diary and adds Travel, which becomes the present diary. It switches
     * back with drawer row 0 and renames that diary to Home. Deleting Home leaves one diary, and
     * the present diary moves straight to Travel.
     */
    @Test
    public void drawerCreatesSwitchesRenamesAndDeletesDiaries() {
        MainActivity main = start(null);
        long first = conf.getDiaryPresent();
        drawer(main, main.findViewById(R.id.add_diary));
        answer("Travel");
        long travel = conf.getDiaryPresent();
        assertTrue(travel != first);
        assertEquals("Travel", title(main));
        drawer(main, ((ViewGroup) main.findViewById(R.id.group_diary_drawer)).getChildAt(0));
        assertEquals(first, conf.getDiaryPresent());
        timelineMenu(main, R.id.action_edit);
        answer("Home");
        assertEquals("Home", db.getDiaryById(first, false).getTitle());
        assertEquals("Home", title(main));
        timelineMenu(main, R.id.action_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db.getListDiary(-1, false).size());
        assertEquals(travel, conf.getDiaryPresent());
        assertEquals("Travel", title(main));
    }

    /**
     * A diary that is on the server keeps its local row after the delete until the service that
     * deletes it on the server has run. Fetching the list from the server afterwards does not
     * bring it back.
     */
    @Test
    public void aSyncedDiaryIsDeletedOnTheServerBeforeItGoesLocally() throws Exception {
        signIn(register("keeper"));
        MainActivity main = start(null);
        // Starts the service that posts diaries without a server id; settle runs it so the diary
        // gets one.
        TaskService.postPendingDiarys(main);
        settle();
        long serverId = main.getSelectedDiary().getServerId();
        assertTrue(serverId > 0);
        drawer(main, main.findViewById(R.id.add_diary));
        answer("Spare");
        drawer(main, ((ViewGroup) main.findViewById(R.id.group_diary_drawer)).getChildAt(0));
        timelineMenu(main, R.id.action_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db.getListDiary(-1, false).size());
        // Right after the confirm, the local row is still there, because the server delete has not
        // run yet.
        assertNotNull(db.getDiaryByserverID(serverId));
        waitFor(() -> db.getDiaryByserverID(serverId) == null);
        // A fresh fetch from the server returns success (0) and must not recreate the deleted
        // diary.
        assertEquals(0, call(l -> ApiHelper.get(app, false).getDiarys(db, l)));
        assertNull(db.getDiaryByserverID(serverId));
    }

    /**
     * With three diaries, deleting the present one opens DiaryManager to choose the next, unlike
     * the two-diary case, which switches directly. In the pick mode, the choice survives a
     * recreate and comes back as the result instead of changing the present diary.
     */
    @Test
    public void deletingThePresentDiaryAsksForAnotherAndPickModeSurvivesARestore() {
        MainActivity main = start(null);
        long first = conf.getDiaryPresent();
        drawer(main, main.findViewById(R.id.add_diary));
        answer("Second");
        long second = conf.getDiaryPresent();
        drawer(main, main.findViewById(R.id.add_diary));
        answer("Third");
        timelineMenu(main, R.id.action_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting Third starts the diary list rather than picking a diary itself.
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(DiaryManager.class.getName(), list.getComponent().getClassName());
        DiaryManager manager = Robolectric.buildActivity(DiaryManager.class, list).setup().get();
        clickRow(manager, R.id.listview, "Second");
        assertEquals(second, conf.getDiaryPresent());
        assertTrue(manager.isFinishing());
        // Lets MainActivity catch up with the new present diary before its title is read.
        idle();
        assertEquals("Second", title(main));

        // BackupFragment's "pick a diary" request, recreated (e.g. after rotation) before the choice
        ActivityController<DiaryManager> pick = Robolectric.buildActivity(DiaryManager.class,
                new Intent(app, DiaryManager.class).putExtra("extra_action", 2)).setup();
        pick.recreate();
        clickRow(pick.get(), R.id.listview, db.getDiaryById(first, false).getTitle());
        // The pick returns the chosen diary's id in extra_result, and the present diary stays
        // Second.
        assertEquals(Activity.RESULT_OK, shadowOf(pick.get()).getResultCode());
        assertEquals(first, shadowOf(pick.get()).getResultIntent().getLongExtra("extra_result", -1));
        assertEquals(second, conf.getDiaryPresent());
    }

    /**
     * The owner's diary is first posted to the server by the share action, which fails once with
     * the server out of reach. Sharing with a contact and two typed addresses requires premium
     * before saving. On reopening, the reader is set to read-only and the other address withdrawn.
     * The reader then accepts through the invitation link on the same device and sees the entry
     * but cannot edit.
     */
    @Test
    public void ownerSharesReadOnlyOncePremiumAndTheOtherAcceptsTheLinkAndSeesTheEntries() throws Exception {
        String reader = register("reader");
        signIn(register("owner"));
        MainActivity main = start(null);
        Diary diary = main.getSelectedDiary();
        db.insertDiaryItem(entry("Shared day"), diary.getId());
        System.setProperty("diary.api", "http://127.0.0.1:1/api/v2/"); // the server out of reach
        timelineMenu(main, R.id.action_share); // not on the server yet: posted first
        // The progress dialog is up while the post runs in a service; settle runs it and the
        // failure closes it with a toast.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.fail_to_sync), ShadowToast.getTextOfLatestToast());
        // Called again, after which the next share attempt reaches the server and the diary gets
        // its server id.
        Backend.get();
        timelineMenu(main, R.id.action_share);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(db.getDiaryById(diary.getId(), false).getServerId() > 0);
        // With a server id, the share action now opens the sharing screen instead of posting.
        timelineMenu(main, R.id.action_share);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DiarySharingManager.class.getName(), started.getComponent().getClassName());
        DiarySharingManager share = Robolectric.buildActivity(DiarySharingManager.class, started).setup().get();

        // from contacts: one person added, then removed again
        ContactsForTest.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(share).clickMenuItem(R.id.add_list_contact);
        // The friend list dialog loads asynchronously; the wait holds until its list view exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.listViewFriend) != null);
        Dialog friends = ShadowDialog.getLatestDialog();
        ListView found = (ListView) friends.findViewById(R.id.listViewFriend);
        // Gives the list real child views so getChildAt(0) has a row to click.
        layout(found);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        friends.findViewById(R.id.bnt_ok).performClick();
        ListView people = (ListView) share.findViewById(R.id.listviewFriendShareWith);
        // One row besides the added contact was already in the list, so two rows; removing row 1
        // after the confirm leaves one.
        assertEquals(2, people.getAdapter().getCount());
        people.performItemClick(null, 1, 1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, people.getAdapter().getCount());

        // by typed e-mail (read and write to begin with), saved once premium
        String extra = "extra" + (++users) + "@example.org";
        for (String email : new String[]{reader, extra}) {
            shadowOf(share).clickMenuItem(R.id.add_list_friend);
            answer(email);
        }
        assertEquals(3, people.getAdapter().getCount());
        // Not paid yet: OK starts PremiumActivity, keeps the screen open and sends no invitation.
        share.findViewById(R.id.bnt_ok).performClick(); // billing unpaid
        assertEquals(PremiumActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertFalse(share.isFinishing());
        assertNull(server.getInvitation(reader));
        PaidForTest.set("iap_premium");
        share.findViewById(R.id.bnt_ok).performClick();
        waitFor(share::isFinishing);
        assertNotNull(server.getInvitation(extra));

        // reopened: the reader's invitation made read-only, the other one withdrawn
        timelineMenu(main, R.id.action_share);
        DiarySharingManager again = Robolectric.buildActivity(DiarySharingManager.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView stored = (ListView) again.findViewById(R.id.listviewFriendShareWith);
        layout(stored);
        idle();
        ((Spinner) stored.getChildAt(row(stored, reader)).findViewById(R.id.spiner_permisson)).setSelection(1); // read only
        // Lays out again so the spinner's selection handler updates the row's ShareItem.
        layout(stored);
        idle();
        assertEquals(2, ((ShareItem) stored.getAdapter().getItem(row(stored, reader))).getPermission());
        // Tapping a row asks to remove it; confirming and saving withdraws that invitation on the
        // server.
        stored.performItemClick(null, row(stored, extra), 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        again.findViewById(R.id.bnt_ok).performClick();
        waitFor(() -> again.isFinishing() && server.getInvitation(extra) == null);

        // the other account, on this device after signing out
        main.finish();
        db.deleteAllDataLocal();
        conf.setDiaryPresent(-1);
        signIn(reader);
        // Opens the link the server mailed to the reader; the first dialog asks to accept it.
        MainActivity other = start(new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.link(server.getMail(reader)))));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The download runs in a service and ends with the done toast.
        waitFor(() -> other.getString(R.string.donwload_diary_done).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        View row = ((ViewGroup) other.findViewById(R.id.group_diary_drawer)).getChildAt(0);
        drawer(other, row);
        Diary shared = other.getSelectedDiary();
        assertEquals(diary.getTitle(), shared.getTitle());
        assertFalse(shared.canWrite());
        // The shared diary arrives without entries; the drawer's sync pulls them from the server.
        drawer(other, other.findViewById(R.id.sync_diary));
        waitFor(() -> !db.getDiaryItemsByDiaryId(shared.getId()).isEmpty());
        assertEquals("Shared day", db.getDiaryItemsByDiaryId(shared.getId()).get(0).getTitle());

        // read-only: the owner's entry cannot be picked for editing, and no new entry is started
        View timeline = other.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Lays out the grid so the entry rows exist and entryView can find the owner's entry by
        // its tag.
        layout(timeline.findViewById(R.id.grid_view));
        entryView(timeline, "Shared day").performLongClick();
        assertEquals(other.getString(R.string.dont_have_permission_select_item), ShadowToast.getTextOfLatestToast());
        // Takes one pending start off the queue before the new-entry tap; the loop below then
        // checks that no editor was started.
        shadowOf(other).getNextStartedActivity();
        timeline.findViewById(R.id.btnNewDiaryItem).performClick();
        assertEquals(other.getString(R.string.dont_have_permission), ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(other).getNextStartedActivity()) != null; )
            assertFalse(EditorActivity.class.getName().equals(i.getComponent().getClassName()));
    }

    /**
     * The owner shares Garden and Kitchen with the reader, each with an entry. The reader gets
     * both invitations as pushes and rejects Kitchen from its notification. Garden is accepted in
     * the invitation viewer shown at start, which downloads it with its entry. Kitchen never
     * arrives.
     */
    @Test
    public void pushedInvitationsAreRejectedFromTheNotificationOrAcceptedAtStart() throws Exception {
        String reader = register("guest");
        String owner = register("host");
        signIn(owner);
        ApiHelper api = ApiHelper.get(app, false);
        List<Diary> diaries = new ArrayList<Diary>();
        List<Long> invited = new ArrayList<Long>();
        for (String name : new String[]{"Garden", "Kitchen"}) {
            Diary d = new Diary(true);
            d.setTitle(name);
            db.insertDiary(d);
            // These API calls are used blocking here, so they run on another thread while waitFor
            // keeps the main looper going.
            assertTrue(offMain(() -> api.postDiarys(d, db)));
            DiaryItem item = entry(name + " notes");
            item.setIdserverDiary(d.getServerId());
            db.insertDiaryItem(item, d.getId());
            assertTrue(offMain(() -> api.postOrUpdateDiaryItem(item, db)));
            ShareItem to = new ShareItem();
            to.setEmail(reader);
            ArrayList<ShareItem> one = new ArrayList<ShareItem>();
            one.add(to);
            // Shares the diary with the reader at permission 2; the server id of the invitation is
            // then read from the ShareItem.
            assertEquals(0, call(l -> api.shareDiary(db, d, new JSONArray().put(to.getJsonObjectEmail()), one, 2, l)));
            diaries.add(d);
            invited.add(to.getId_server_share());
        }
        // Read before the local data is wiped; the push message carries the owner's account id.
        String ownerId = conf.getAccountId();
        // Cleared so the reader starts with no local copy of the owner's diaries.
        db.deleteAllDataLocal();
        signIn(reader);
        for (int n = 0; n < 2; n++) { // what the push service delivers for each invitation
            Diary d = diaries.get(n);
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", "diary_invite")
                    .putExtra("account_id", ownerId).putExtra("account_name", owner).putExtra("account_avatar", "")
                    .putExtra("diary_id", String.valueOf(d.getServerId())).putExtra("diary_context", d.convertContextToJson())
                    .putExtra("permission", "1").putExtra("invitation_id", String.valueOf(invited.get(n)));
            // Delivered straight to the receiver; settle runs any service it starts.
            new GcmBroadcastReceiver().onReceive(app, push);
            settle();
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).size());
        Notification kitchen = shadowOf(nm).getAllNotifications().get(1);
        // The second notification is Kitchen's, and its second action is the reject.
        assertEquals(app.getString(R.string.reject), kitchen.actions[1].title.toString());
        kitchen.actions[1].actionIntent.send();
        // The reject runs in a service; one invitation, Garden's, is left waiting.
        waitFor(() -> db.getListDiaryNotifyShare().size() == 1);

        MainActivity main = start(null);
        Intent viewer = null;
        // Keeps the last InvitationViewer start among all the activities MainActivity started.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (InvitationViewer.class.getName().equals(i.getComponent().getClassName())) viewer = i;
        assertNotNull(viewer);
        InvitationViewer invitations = Robolectric.buildActivity(InvitationViewer.class, viewer).setup().get();
        ListView list = (ListView) invitations.findViewById(R.id.list_invite);
        assertEquals(1, list.getAdapter().getCount());
        invitations.findViewById(R.id.bnt_ok).performClick(); // rows start checked: accept
        waitFor(invitations::isFinishing);
        Diary garden = db.getDiaryByserverID(diaries.get(0).getServerId());
        assertEquals("Garden", garden.getTitle());
        waitFor(() -> !db.getDiaryItemsByDiaryId(garden.getId()).isEmpty()); // TaskService.syncDiary
        assertEquals("Garden notes", db.getDiaryItemsByDiaryId(garden.getId()).get(0).getTitle());
        // The rejected Kitchen diary must not be on this device.
        assertNull(db.getDiaryByserverID(diaries.get(1).getServerId()));

        // Opening the viewer again from the same intent finds nothing left to answer: OK closes it
        // and no dialog is shown.
        InvitationViewer none = Robolectric.buildActivity(InvitationViewer.class, viewer).setup().get(); // all answered
        none.findViewById(R.id.bnt_ok).performClick();
        assertTrue(none.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * With no active network, saving a share shows the no-internet toast and keeps the screen
     * open. An invite link opened at start gives the same toast and no accept dialog.
     */
    @Test
    public void offlineShareScreenStaysOpenAndShareAndInviteLinkSayNoInternet() {
        MainActivity main = start(null);
        PaidForTest.set("iap_premium");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        DiarySharingManager share = Robolectric.buildActivity(DiarySharingManager.class, new Intent(main, DiarySharingManager.class)).setup().get();
        share.findViewById(R.id.bnt_ok).performClick();
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        ShadowToast.reset();
        // The address only has to carry an invite_code; without a network, it must not be handled
        // further.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notes.example/invite?invite_code=abc")));
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Refusing the contacts permission opens the dialog for typing an address instead. A diary
     * time 30 days back is past the one-week transition, so the text must equal DateUtils' date
     * form rather than a count of days.
     */
    @Test
    public void contactsRefusedFallBackToTypingAndOldDiariesShowTheirDate() {
        start(null);
        DiarySharingManager share = Robolectric.buildActivity(DiarySharingManager.class, new Intent(app, DiarySharingManager.class)).setup().get();
        shadowOf(share).clickMenuItem(R.id.add_list_contact);
        // The permission request code the sharing screen is expected to use; the denial below is
        // answered with the same code.
        assertEquals(17, shadowOf(share).getLastRequestedPermission().requestCode);
        share.onRequestPermissionsResult(17, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        answer("friend@example.org");
        assertEquals(2, ((ListView) share.findViewById(R.id.listviewFriendShareWith)).getAdapter().getCount());

        // Thirty days in milliseconds, well past the week-long transition given below.
        long monthAgo = System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS;
        assertEquals(DateUtils.getRelativeDateTimeString(app, monthAgo, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString(), PickDiaryActivity.getCharFromLongTime(app, monthAgo).toString());
    }

    // ---- helpers

    static MainActivity start(Intent intent) {
        // A null intent starts the app as from the launcher; an intent carries links such as
        // invitations.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drawer item clicked, then the drawer closed (the click acts on close). */
    static void drawer(MainActivity main, View item) {
        item.performClick();
        main.onAppDrawerClosed(null);
        idle();
    }

    /**
     * Calls the timeline fragment's menu handler with a fake item, as if the action bar entry had
     * been chosen.
     */
    static void timelineMenu(MainActivity main, int id) {
        main.getFragmentManager().findFragmentById(R.id.content_frame).onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.selected_diary_title)).getText().toString();
    }

    /** Types into the text field of the dialog on screen and presses OK. */
    static void answer(String text) {
        // Works only on the AlertDialog shown last; an earlier dialog still open is not reached.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        edit(dialog.getWindow().getDecorView()).setText(text);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that returns the first EditText found, or null if the tree has none.
     */
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /**
     * Presses the button on the latest AlertDialog and runs what its handler posted.
     */
    static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * Gives a view a 480 by 800 size and position so lists and grids create their child rows,
     * which Robolectric does not do by itself.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** The timeline row bound to the entry with this title. */
    static View entryView(View v, String title) {
        // Rows carry their DiaryItem as tag; the first match in depth-first order is returned,
        // else null.
        if (v.getTag() instanceof DiaryItem && title.equals(((DiaryItem) v.getTag()).getTitle())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = entryView(((ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Position of the share row with this e-mail; it fails the test if there is none.
     */
    static int row(ListView people, String email) {
        for (int i = 0; i < people.getAdapter().getCount(); i++)
            if (email.equals(((ShareItem) people.getAdapter().getItem(i)).getEmail())) return i;
        throw new AssertionError("no row " + email);
    }

    /**
     * Clicks the first row whose Diary has this title, using the position as the item id; it fails
     * the test if no row matches.
     */
    static void clickRow(Activity a, int listId, String title) {
        ListView list = (ListView) a.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(((Diary) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + title);
    }

    /**
     * An entry created now with fixed content; callers set the diary it belongs to.
     */
    static DiaryItem entry(String title) {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setContent("Written by the owner");
        item.setTimeCreated(System.currentTimeMillis());
        return item;
    }

    /**
     * Registers and activates the account on the server with the activation code the server kept.
     * Every account gets the same password that signIn uses.
     */
    String register(String name) throws Exception {
        String email = name + (++users) + "@example.org";
        ApiHelper api = ApiHelper.get(app, false);
        assertEquals(0, call(l -> api.registerAccount(email, "secret1", l)));
        assertEquals(0, call(l -> api.activeAccount(email, server.getActivationCode(email), l)));
        return email;
    }

    /** Signs in as SigninActivity does (ApiHelper.loginAccount stores the token and account). */
    void signIn(String email) throws Exception {
        // Must follow register for the same e-mail, since it uses the shared password.
        assertEquals(0, call(l -> ApiHelper.get(app, false).loginAccount(email, "secret1", null, null, l)));
    }

    /** Runs an asynchronous call; 0 on success, else the error code (-1 for a non-API error). */
    static int call(Consumer<ResultListener> call) {
        // One-slot holder the listener can write to; null means no answer yet.
        final Object[] out = {null};
        call.accept(new ResultListener() {
            public void success() {
                out[0] = 0;
            }

            public void fail(Exception e) {
                out[0] = e instanceof ApiException ? ((ApiException) e).getErrorCode() : -1;
            }
        });
        // Pumps the looper and services until either callback has filled the slot.
        waitFor(() -> out[0] != null);
        return (Integer) out[0];
    }

    /**
     * Runs a blocking call on a new thread while waitFor keeps the main looper and services
     * moving, then returns its value or rethrows its failure.
     */
    static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /** Runs the services the app started, as the system would, until none is left. */
    static void settle() {
        // Returns once no started service is queued; waitFor also waits for the one being handled
        // to finish.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
    }

    /**
     * The service intent being handled, or null; shared by every waitFor loop so only one runs at
     * a time.
     */
    static FutureTask<Void> running;

    /**
     * Pumps the main looper until done; meanwhile each service the app starts (an IntentService) gets
     * its intent handled on a worker thread, one at a time, as the system does.
     */
    static void waitFor(BooleanSupplier done) {
        // Twenty seconds in all, checked every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // A finished service is cleared first, so the next queued one can start in this same
            // round.
            if (running != null && running.isDone()) running = null;
            idle(); // after a service ends: what it posted or broadcast
            if (running == null) {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // Only when the previous service is done is the next one taken off the queue,
                // keeping them in order as one worker would.
                if (i != null) running = handle(i);
            }
            // Returns only once no service is still running, so its results have been idled onto
            // the main looper first.
            if (running == null && done.getAsBoolean()) return;
            assertTrue("not in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static FutureTask<Void> handle(final Intent intent) {
        try {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            // Services that are not IntentServices are taken off the queue but not run.
            if (!IntentService.class.isAssignableFrom(c)) return null;
            // Only onCreate runs through the controller; onHandleIntent is then called directly
            // with the same intent.
            final IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) c, intent).create().get();
            // The method is protected in IntentService, hence reflection with access turned on.
            final Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            FutureTask<Void> task = new FutureTask<>(() -> {
                m.invoke(service, intent);
                return null;
            });
            new Thread(task).start();
            return task;
        } catch (ReflectiveOperationException e) {
            // A missing class or method fails the test instead of leaving the intent unhandled.
            throw new AssertionError(e);
        }
    }

    /** The contacts provider with one e-mail address. */
    public static class ContactsForTest extends ContentProvider {
        /**
         * Registered under the contacts authority, so the app's contact queries reach this
         * provider.
         */
        static void install() {
            Robolectric.buildContentProvider(ContactsForTest.class).create("com.android.contacts");
        }

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the address and filters and always returns this one row under the caller's
         * projection. The row has three values, so MatrixCursor requires a projection of three
         * columns.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"colleague@example.org", "Colleague", null});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * The contact search only reads; the write methods do nothing and report no change.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
