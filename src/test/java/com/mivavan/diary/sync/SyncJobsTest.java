/*
 * Tests the diary app's sign-in, synchronisation and background services under Robolectric,
 * talking over real HTTP to the server that Backend.get() returns. Each test opens the screen or
 * sends the intent the app itself would use. It then hands control to drain, which pulls each
 * service the app started, runs it through run, and idles the main looper until a condition on the
 * local DbHelper or the server holds. The helpers account and call set up and query the server
 * from outside the app, while fill, toast and push drive the UI and broadcasts. The static users
 * counter keeps every generated e-mail address in a run distinct.
 */
package com.mivavan.diary.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivavan.diary.Backend.offMain;
import static com.mivavan.diary.Backend.pump;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SyncResult;
import android.os.Bundle;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.mivavan.diary.R;
import com.mivavan.diary.TestApp;
import com.mivavan.diary.activity.MainActivity;
import com.mivavan.diary.activity.SigninActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.service.MediaDownloader;
import com.mivavan.diary.service.ReminderReceiver;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.settings.SettingsActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.mivavan.diary.Backend;

import server.DiaryServer;

/** Sign-in, sync and the background services, each started from the screen or intent the app uses, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TestApp.class)
public class SyncJobsTest {
    /**
     * Set again in every setUp; the tests read activation codes and sent mail from it.
     */
    static DiaryServer server;
    /**
     * Static because JUnit builds a new instance for each test, so the counter carries over and no
     * two helpers in one run produce the same address.
     */
    static int users;
    Application app;
    DbHelper db;
    Config conf;

    /**
     * The fields are filled before each test: DbHelper and Config are fetched as the app fetches
     * them, so the test shares the app's database and settings.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.get();
        app = RuntimeEnvironment.getApplication();
        db = DbHelper.getInstance(app);
        conf = Config.get(app);
    }

    @Test
    public void registerActivateSignInAndSignOut() throws Exception {
        String email = "reg" + (++users) + "@example.org";
        SigninActivity signin = emailPanel(Robolectric.buildActivity(SigninActivity.class).setup().get());
        signin.findViewById(R.id.tv_sign_up).performClick();
        fill(signin, email, "secret1", "secret1");
        // The email_activate toast only confirms that sign-up finished on the screen, so the
        // server is then checked for an activation code.
        pump(() -> toast(R.string.email_activate));
        assertNotNull(server.getActivationCode(email));

        // The activation link is taken from the mail the server recorded and opened as a VIEW
        // intent, as a mail client would open it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.link(server.getMail(email))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The wait ends once the latest dialog's positive button reads the sign_in string, which
        // shows the activation was accepted.
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .getText().toString().equals(app.getString(R.string.sign_in)));
        ok();
        Intent toSignin;
        while (!(toSignin = shadowOf(main).getNextStartedActivityForResult().intent).getComponent().getClassName().equals(SigninActivity.class.getName())) ;
        signin = emailPanel(Robolectric.buildActivity(SigninActivity.class, toSignin).setup().get());
        // The sign-in screen built from that intent must arrive with the activated address already
        // filled in, so only the password is typed.
        assertEquals(email, ((EditText) signin.findViewById(R.id.edt_user_name)).getText().toString());
        fill(signin, null, "secret1", null);
        final SigninActivity screen = signin;
        // Finishing the screen is not enough: the wait also covers the first diary being posted,
        // because the assertions below compare it with the server.
        drain(() -> screen.isFinishing() && db.getListDiaryNeedPost().isEmpty());
        assertTrue(conf.isLogin());
        assertFalse(AppUtil.getUID(app).isEmpty());
        // After first sign-in the server holds the default diary, and its id must match the server
        // id stored on the local present diary.
        JSONObject onServer = diaries().getJSONObject(0);
        Diary local = db.getDiaryById(conf.getDiaryPresent(), false);
        assertEquals(app.getString(R.string.my_diary), local.getTitle());
        assertEquals(local.getServerId(), onServer.getLong("id"));

        // Signing out from settings, confirmed in the dialog, must clear the login and remove
        // every local diary.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.action_sign_out).performClick();
        ok();
        assertFalse(conf.isLogin());
        assertEquals(0, db.getCountDiary());
    }

    @Test
    public void signInScreenRefusesTakenEmailInactiveAccountWrongPasswordAndOffline() throws Exception {
        // The second account is created but never activated, so sign-in with it must be refused
        // for that reason alone.
        String email = account(true), idle = "idle" + (++users) + "@example.org";
        call("POST", "account/email/create", "email=" + idle + "&password=secret1");
        SigninActivity signin = emailPanel(Robolectric.buildActivity(SigninActivity.class).setup().get());
        signin.findViewById(R.id.tv_sign_up).performClick();
        // Signing up again with an already registered address must stop with the email_exits
        // toast.
        fill(signin, email, "other12", "other12");
        pump(() -> toast(R.string.email_exits));
        // The sign-in panel keeps the typed fields, so each fill below replaces only what it
        // passes.
        signin.findViewById(R.id.tv_sign_in).performClick();
        fill(signin, idle, "secret1", null);
        pump(() -> toast(R.string.login_must_activate));
        fill(signin, email, "not-it", null);
        pump(() -> toast(R.string.login_invalid));
        // Clearing the active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fill(signin, email, "secret1", null);
        // No pump is needed because the no_internet_connection toast must appear straight from the
        // click; fill reset the toasts just before it.
        assertTrue(toast(R.string.no_internet_connection));
        assertFalse(conf.isLogin());
        assertFalse(signin.isFinishing());
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        String email = account(true);
        SigninActivity signin = emailPanel(Robolectric.buildActivity(SigninActivity.class).setup().get());
        // The forgotten-password panel takes only the address, so password and confirmation are
        // left untouched.
        signin.findViewById(R.id.tv_forget_pass).performClick();
        fill(signin, email, null, null);
        pump(() -> toast(R.string.reset_pass_success));
        fill(signin, email, "secret1", null);
        // After a reset the old "secret1" no longer signs in, which shows the server replaced the
        // password.
        pump(() -> toast(R.string.login_invalid));
        assertFalse(conf.isLogin());
    }

    @Test
    public void socialButtonsEndCleanlyAndLeavingWithoutDiaryCreatesTheLocalOne() throws Exception {
        ActivityController<SigninActivity> screen = Robolectric.buildActivity(SigninActivity.class).setup();
        // GET_ACCOUNTS is granted so the account-based button can proceed past its permission
        // check; the test only requires that neither button signs in or closes the screen.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        for (int button : new int[]{R.id.login_button, R.id.btn_sign_in}) {
            screen.get().findViewById(button).performClick();
            // Each click is followed by an idle so whatever it posts to the main looper runs
            // before the next button.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(conf.isLogin());
        assertFalse(screen.get().isFinishing());
        assertEquals(0, db.getCountDiary());
        // Leaving the screen with no diary must create the local default diary, and a server id of
        // -1 shows it was never posted.
        screen.pause().stop().destroy();
        Diary local = db.getDiaryById(conf.getDiaryPresent(), false);
        assertEquals(app.getString(R.string.my_diary), local.getTitle());
        assertEquals(-1, local.getServerId());
    }

    @Test
    public void localChangesArePostedAndTheFullSyncBringsThemBack() throws Exception {
        signIn(account(true));
        // A second diary with one entry is posted first, so later steps can edit and delete a
        // diary that already exists on the server.
        Diary extra = new Diary(true);
        extra.setTitle("Trip");
        db.insertDiary(extra);
        db.insertDiaryItem(item("Day 0", null), extra.getId());
        TaskService.postPendingDiarys(app);
        drain(() -> db.getListDiaryItemPendingPost().isEmpty() && db.getListDiaryNeedPost().isEmpty());
        long present = conf.getDiaryPresent();
        // The tag is stored against the present diary before it is attached to an entry, so the
        // entry can refer to it when posted.
        Tags tag = new Tags("trip");
        tag.put(app, present);
        DiaryItem kept = item("Day 1", tag), gone = item("Day 2", null);
        db.insertDiaryItem(kept, present);
        db.insertDiaryItem(gone, present);
        TaskService.postDiaryItems(app);
        drain(() -> db.getListDiaryItemPendingPost().isEmpty() && db.getListDiaryNeedPost().isEmpty());
        // The entry is re-read so the edit starts from the stored row, server id included;
        // setNeedSync(1) queues it for posting again.
        kept = db.getDiaryItemByDiaryItemId(kept.getId(), false);
        kept.setContent("Rain");
        kept.setNeedSync(1);
        db.updateDiaryItem(kept);
        // Mask-deleting queues the entry for deletion on the server instead of removing it at
        // once, which is why deletePendingDiaryItems runs below.
        db.maskdeleteDiaryItem(gone);
        extra = db.getDiaryById(extra.getId(), false);
        extra.setTitle("Trip 2");
        extra.setNeedUpdate(1);
        db.updateDiary(extra);
        // Diary updates, entry updates and deletions run as three separate services, and the wait
        // covers all three queues.
        TaskService.postPendingDiarys(app);
        TaskService.postDiaryItems(app);
        TaskService.deletePendingDiaryItems(app);
        drain(() -> db.getListDiaryItemPendingPost().isEmpty() && db.getListDiaryNeedPost().isEmpty() && db.getListDiaryItemDelete().isEmpty());
        assertTrue(diaries().toString().contains("Trip 2"));
        // The extra diary is deleted last, leaving one diary on the server with one entry, "Rain",
        // tagged "trip".
        db.maskdeleteDiary(extra);
        TaskService.deletePendingDiarys(app);
        drain(() -> db.getListDiaryDelete().isEmpty());
        JSONArray onServer = diaries();
        assertEquals(1, onServer.length());
        long serverId = onServer.getJSONObject(0).getLong("id");
        JSONArray items = call("GET", "diary/" + conf.getAccountId() + "/" + serverId + "?access_token=" + conf.getToken(), null).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("Rain", items.getJSONObject(0).getString("content"));
        assertEquals("trip", items.getJSONObject(0).getJSONArray("tags").getJSONObject(0).getString("keyword"));

        // Wiping local data and clearing the present diary makes the full sync rebuild everything
        // from the server alone.
        db.deleteAllDataLocal();
        conf.setDiaryPresent(-1);
        TaskService.syncAllDiary(app, true);
        drain(() -> db.getDiaryByserverID(serverId) != null);
        Diary back = db.getDiaryByserverID(serverId);
        // The full sync brings the diary back, and its entries are then fetched by server id; the
        // entry and its tag must come back exactly as posted.
        TaskService.loadMoreDiaryItem(app, serverId);
        drain(() -> db.getDiaryItemsByDiaryId(back.getId()).size() == 1);
        DiaryItem item = db.getDiaryItemsByDiaryId(back.getId()).get(0);
        assertEquals("Rain", item.getContent());
        assertEquals("trip", db.getTagsByDiaryItemId(item.getId(), back.getId()).get(0).getKey());
    }

    @Test
    public void mediaIsUploadedDownloadedFromTheCdnAndCheckedAtStart() throws Exception {
        signIn(account(true));
        DiaryMedia photo = new DiaryMedia("image/png", UUID.randomUUID().toString());
        // Any bytes will do; the test only checks that the same bytes survive the upload and
        // download.
        byte[] bytes = "not really a png".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(photo.getCacheFile(app))) {
            out.write(bytes);
        }
        DiaryItem entry = item("Photo", null);
        // The media is both the entry's poster and one of its assets, so posting the entry also
        // uploads the file named by its hash.
        entry.setPoster(photo.mHash);
        entry.getAssetLists().add(photo);
        long id = db.insertDiaryItem(entry, conf.getDiaryPresent());
        TaskService.postDiaryItems(app);
        drain(() -> db.getMediaDataNeedUpload(id).isEmpty());
        // The CDN base comes from the diary.cdn system property, and an uploaded file is served
        // under "assets/" followed by its hash.
        URL cdn = new URL(System.getProperty("diary.cdn") + "assets/" + photo.mHash);
        assertEquals(200, ((HttpURLConnection) cdn.openConnection()).getResponseCode());

        // Deleting the cached copy first shows that the file read below came from the download.
        assertTrue(photo.getCacheFile(app).delete());
        MediaDownloader.download(app, id, photo.mHash, "png");
        drain(() -> photo.getCacheFile(app).exists());
        assertArrayEquals(bytes, Files.readAllBytes(photo.getCacheFile(app).toPath()));

        DiaryMedia lost = new DiaryMedia("image/png", UUID.randomUUID().toString());
        // This record is marked as synced although nothing was ever uploaded for its hash.
        lost.sync = 1;
        db.insertMediaList(lost, id);
        // The verify action must notice that the file is missing and put exactly that record back
        // on the upload list.
        app.startService(new Intent(app, TaskService.class).setAction("action.verify_uploaded"));
        drain(() -> db.getMediaDataNeedUpload(id).size() == 1);
        assertEquals(lost.mHash, db.getMediaDataNeedUpload(id).get(0).mHash);
    }

    @Test
    public void failedPostArmsTheAutoSyncWhoseAdapterPostsLater() throws Exception {
        signIn(account(true));
        String token = conf.getToken();
        // Swapping in a token the server does not know makes the post fail, which is what arms the
        // auto-sync alarm.
        conf.setToken("made-up");
        Diary diary = new Diary(true);
        diary.setTitle("Later");
        db.insertDiary(diary);
        TaskService.postPendingDiarys(app);
        drain(() -> autoSyncAlarm() != null);
        // The real token is put back before the alarm fires, so the later sync can succeed.
        conf.setToken(token);
        autoSyncAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm must request a sync for the app's account and provider authority; the
        // test then runs the SyncAdapter itself, as the system would for that request.
        Account account = AccountManager.get(app).getAccountsByType("com.betterdiary")[0];
        assertTrue(ShadowContentResolver.getStatus(account, "com.betterdiary.provider").syncRequests > 0);
        new SyncAdapter(app, true).onPerformSync(account, new Bundle(), "com.betterdiary.provider", null, new SyncResult());
        drain(() -> db.getListDiaryNeedPost().isEmpty());
        assertTrue(diaries().toString().contains("Later"));
    }

    @Test
    public void gcmPushesStoreTheShareRequestWhoseAcceptJoinsTheDiary() throws Exception {
        String owner = account(true);
        // The owner signs in directly through the API and creates the "Shared" diary, acting as a
        // different device.
        JSONObject login = call("POST", "account/login/email", "email=" + owner + "&password=secret1");
        String ownerId = login.getString("id"), ownerToken = login.getString("access_token");
        long shared = call("POST", "diary/" + ownerId, "access_token=" + ownerToken + "&context=" + Uri.encode("{\"name\":\"Shared\"}")).getLong("id");
        String me = account(true);
        signIn(me);
        // The invitation is made on the server, but the app only learns of it from the
        // diary_invite push below, which carries the invitation id.
        long invitation = call("POST", "sharing/invite_account/" + ownerId, "access_token=" + ownerToken + "&diary_id=" + shared
                + "&invite_type=email&email_users=" + Uri.encode("[{\"email\":\"" + me + "\",\"permission\":1}]"))
                .getJSONArray("invitations").getJSONObject(0).getLong("invitation_id");
        push("cmd", "diary_invite", "account_id", ownerId, "diary_id", "" + shared, "permission", "1", "account_name", owner,
                "account_avatar", "", "diary_context", "{\"name\":\"Shared\"}", "invitation_id", "" + invitation);
        drain(() -> db.getShareItemByInvitationId(invitation) != null);
        Notification note = null;
        // The invite notification is the one with exactly two actions, and its first action must
        // be accept.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.actions != null && n.actions.length == 2) note = n;
        assertEquals(app.getString(R.string.accept), note.actions[0].title.toString());
        note.actions[0].actionIntent.send();
        // The wait also needs the service queue to be empty, so that everything the accept started
        // has finished before the server is checked.
        drain(() -> db.getDiaryByserverID(shared) != null && shadowOf(app).peekNextStartedService() == null);
        assertTrue(diaries().toString().contains("Shared"));

        // The owner adds an entry on the server; the diary_item_update push must make the app
        // fetch it into the joined diary.
        JSONObject entry = call("POST", "diary/" + ownerId + "/" + shared + "?access_token=" + ownerToken, "title=Hello&content=From+the+owner");
        push("cmd", "diary_item_update", "diary_id", "" + shared, "diary_item_id", entry.getString("id"), "last_modified_time", "1", "type", "0");
        long local = db.getDiaryIdByserverID(shared);
        drain(() -> db.getDiaryItemsByDiaryId(local).size() == 1 && "Hello".equals(db.getDiaryItemsByDiaryId(local).get(0).getTitle()));

        long mine = db.getDiaryById(conf.getDiaryPresent(), false).getServerId();
        // A share record for account 77 on the user's own diary is stored, and the
        // diary_leave_sharing push must remove it.
        ShareItem friend = new ShareItem(false);
        friend.setIdAccountServer("77");
        friend.setDiary_server_id(mine);
        db.insertShareItem(friend);
        push("cmd", "diary_leave_sharing", "account_id", "77", "diary_leave_sharing", "" + mine);
        // A diary_remove_sharing push for the joined diary must delete it locally.
        push("cmd", "diary_remove_sharing", "diary_id", "" + shared);
        drain(() -> db.getDiaryByserverID(shared) == null);
        assertNull(db.getShareItemByAccountIdAndDiaryId(77, mine));
    }

    @Test
    public void theReminderAlarmShowsANotificationThatOpensANewEntry() throws Exception {
        // All reminder alarms are cancelled first, so the alarm checked below can only come from
        // startAlarmReminder.
        ReminderReceiver.cancleAllAlarm(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        conf.setTimeReminder("9:30");
        ReminderReceiver.startAlarmReminder(app); // as the notification settings arm it
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The next 9:30 is never more than a day away, so the trigger time must fall within 24
        // hours.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 24 * 3600 * 1000L);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification note = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(ReminderReceiver.ID_NOTIFIACTION_REMINDER);
        // The notification must open the editor for a new entry: item id -1 with editing on.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(-1L, open.getLongExtra("EXTRA_DIARY_ITEM_ID", 0));
        assertTrue(open.getBooleanExtra("EXTRA_EDIT", false));
        // An alarm is still scheduled after the reminder fires.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void installReferrerIsHandedOnAsTheDeepLinkBroadcast() {
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(app.getString(R.string.action_deep_link)));
        // The referrer broadcast goes only to this package, and exactly one deep-link broadcast
        // must reach the local receiver.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=mail"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
    }

    /**
     * Signs in through the e-mail panel with the password every helper account uses, then waits
     * until the screen closes and the first diary is posted.
     */
    void signIn(String email) throws Exception {
        SigninActivity signin = emailPanel(Robolectric.buildActivity(SigninActivity.class).setup().get());
        fill(signin, email, "secret1", null);
        drain(() -> signin.isFinishing() && db.getListDiaryNeedPost().isEmpty());
    }

    /**
     * The content copies the title; a null tag leaves the tag list empty.
     */
    static DiaryItem item(String title, Tags tag) {
        DiaryItem item = new DiaryItem();
        item.setTitle(title);
        item.setContent(title);
        item.setTimeCreated(System.currentTimeMillis());
        if (tag != null) item.getArrayListTags().add(tag);
        return item;
    }

    /**
     * Lists the signed-in account's diaries on the server, using the account id and token stored
     * in Config.
     */
    JSONArray diaries() throws Exception {
        return call("GET", "diary/" + conf.getAccountId() + "?access_token=" + conf.getToken(), null).getJSONArray("diaries");
    }

    /**
     * Finds the alarm by the action of the intent it will send; returns null while no such alarm
     * is scheduled.
     */
    ShadowAlarmManager.ScheduledAlarm autoSyncAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if ("action_request_auto_sync".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    /** A GCM message as the push service hands it over: a broadcast with the message's extras. */
    void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Extras are read as alternating keys and values, so push("cmd", "x", "diary_id", "5")
        // adds cmd=x and diary_id=5.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The idle lets work that the click posts to the main looper run before the caller goes on.
     */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen's e-mail panel once the GCM registration the sign-in needs is stored. */
    SigninActivity emailPanel(SigninActivity signin) throws Exception {
        // Waits until the GCM id in Config is non-empty, then opens the e-mail panel.
        pump(() -> !conf.getGCMId().isEmpty());
        signin.findViewById(R.id.login_email).performClick();
        return signin;
    }

    /** Types into the e-mail panel (null leaves a field as it is) and presses its button. */
    static void fill(SigninActivity signin, String email, String password, String confirm) {
        int[] ids = {R.id.edt_user_name, R.id.edt_password, R.id.edt_password_confirm};
        String[] texts = {email, password, confirm};
        for (int i = 0; i < 3; i++) if (texts[i] != null) ((EditText) signin.findViewById(ids[i])).setText(texts[i]);
        // Toasts are reset before the press, so toast() only sees toasts caused by this press.
        ShadowToast.reset();
        signin.findViewById(R.id.btn_login_action).performClick();
    }

    /**
     * True only when the latest toast's text equals the given string resource.
     */
    boolean toast(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** An e-mail account made on the server as another device would (activated if asked). */
    String account(boolean active) throws Exception {
        // Every account gets the password "secret1", which signIn and the tests rely on.
        String email = "user" + (++users) + "@example.org";
        call("POST", "account/email/create", "email=" + email + "&password=secret1");
        // Activation sends the code the server recorded as the access_token field.
        if (active) call("POST", "account/email/active", "email=" + email + "&access_token=" + server.getActivationCode(email));
        return email;
    }

    /** A request to the server from outside the app; returns its data (the whole reply when refused). */
    static JSONObject call(String method, String path, String form) throws Exception {
        // The API base comes from the diary.api system property and the path is appended to it,
        // query string included.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("diary.api") + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // A form body switches on output and is sent url-encoded; GET calls pass null and send
            // no body.
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter makes the Scanner read the whole reply as one token; a reply
            // whose code is 0 is unwrapped to its data object.
            JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            return reply.getInt("code") == 0 ? reply.getJSONObject("data") : reply;
        }
    }

    /** Runs the services the app starts, as the system would, until done holds. */
    void drain(BooleanSupplier done) throws Exception {
        // The wait gives up after 20 seconds and fails with "not done in time".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("not done in time", System.currentTimeMillis() < end);
            // Each pass runs at most one started service, idles the main looper, then sleeps
            // briefly so work on other threads can move on.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) run(next);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** One started service intent through the service's own onHandleIntent, off the main looper. */
    @SuppressWarnings("unchecked")
    void run(Intent intent) throws Exception {
        Class<?> c = Class.forName(intent.getComponent().getClassName());
        // Started intents for classes that are not IntentServices in the app's package are popped
        // and skipped without running.
        if (!IntentService.class.isAssignableFrom(c) || !c.getName().startsWith("com.mivavan.diary.")) return;
        IntentService service = Robolectric.buildService((Class<? extends IntentService>) c, intent).create().get();
        // onHandleIntent is not public, so it is looked up on the concrete class and made
        // accessible before it is invoked on the built service.
        Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        offMain(() -> handle.invoke(service, intent));
    }
}
