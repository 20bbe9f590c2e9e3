/*
 * Takes incoming push-message intents and copies their commands into the local database.
 * onHandleIntent filters by message type and passes ordinary messages to onMessage, which branches
 * on the "cmd" extra. Diary and diary-item changes go to doActionUpdateDiary and
 * doActionUpdateDiaryItem, which map the server id to a local id and then either refetch through
 * ApiHelper or delete locally. Invitation state changes go to doActionShareItem. Many branches
 * send a "listerner_change_diary" or "load_data_diary_item" broadcast after changing local data so
 * that other components can reload.
 */
package com.mivavan.diary.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.pf;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.diary.core.api.ApiException;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.Logging;
import com.mivavan.diary.util.NotificationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	/**
	 * IntentService uses the name passed to super for its worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * IntentService calls this on its background worker thread, one intent at a time, so the
	 * database and network calls below stay off the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The type string comes from pf.a(this).a(intent). onMessage only receives
				// messages whose type is exactly "gcm"; empty extras, an empty type, "send_error"
				// and "deleted_messages" are dropped here.
				String messageType = pf.a(this).a(intent);
				if (!extras.isEmpty() && !TextUtils.isEmpty(messageType)
						&& !"send_error".equals(messageType)
						&& !"deleted_messages".equals(messageType)) {
					if ("gcm".equals(messageType)) {
						// Any Throwable from a handler, such as a NumberFormatException from
						// parsing an extra, is printed and swallowed so the service keeps
						// processing later intents.
						try {
							onMessage(intent);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
		}
	}

	protected void onMessage(Intent intent) {
		// Messages that arrive while no user is logged in are ignored, and nothing is kept for
		// later.
		if (!Config.get(this).isLogin())
			return;
		String action = intent.getStringExtra("cmd");
		if (!TextUtils.isEmpty(action)) {
			// Every extra arrives as a string and is parsed here. A missing or non-numeric "type",
			// "diary_id" or "last_modified_time" throws, and the catch in onHandleIntent handles
			// it.
			if (action.equals("diary_update")) {
				String diary_id = intent.getStringExtra("diary_id");
				String last_modified_time = intent
						.getStringExtra("last_modified_time");
				String type = intent.getStringExtra("type");
				Log.e("ACTION_UPDATE_DIARY", diary_id + "  "
						+ last_modified_time + " and type " + type);
				doActionUpdateDiary(Integer.parseInt(type),
						Long.parseLong(diary_id),
						Long.parseLong(last_modified_time), this);
			} else if (action.equals("diary_item_update")) {
				String diary_id = intent.getStringExtra("diary_id");
				String diary_item_id = intent
						.getStringExtra("diary_item_id");
				String last_modified_time = intent
						.getStringExtra("last_modified_time");
				String type = intent.getStringExtra("type");
				Log.e("GCMService", diary_id + "  " + diary_item_id + "  "
						+ last_modified_time + " and type " + type);
				doActionUpdateDiaryItem(Integer.parseInt(type),
						Long.parseLong(diary_id), Long.parseLong(diary_item_id),
						Long.parseLong(last_modified_time), this);
			} else if (action.equals("diary_invite")) {
				DbHelper dbHelper = DbHelper.getInstance(this);
				// check account_id
				String id_gcm_account = intent
						.getStringExtra("account_id");

				Log.e("ACTION_INVITE_DIARY", id_gcm_account + " and  "
						+ Config.get(this).getAccountId());
				// check so sanh voi acount hien tai
				if (id_gcm_account.equals(Config.get(this).getAccountId())) {
					return;
				}
				String diary_id = intent.getStringExtra("diary_id");
				String permission = intent
						.getStringExtra("permission");
				String account_name = intent
						.getStringExtra("account_name");
				String account_avatar = intent
						.getStringExtra("account_avatar");
				String diary_context = intent
						.getStringExtra("diary_context");
				String invitation_id = intent
						.getStringExtra("invitation_id");
				// check xem receiver lan dau hay khong.
				ShareItem shareItem = dbHelper
						.getShareItemByInvitationId(Long
								.parseLong(invitation_id));
				if (shareItem == null) {
					shareItem = new ShareItem(true);
				}
				shareItem.setName(account_name);
				shareItem.conventJsonToContext(diary_context);
				shareItem.setDiary_server_id(Long.parseLong(diary_id));
				shareItem.setImage_url(account_avatar);
				shareItem.setPermission(Integer.parseInt(permission));
				Log.e("intivation id", invitation_id + " and parse"
						+ Long.parseLong(invitation_id));
				shareItem.setId_server_share(Long.parseLong(invitation_id));
				// An item with a negative local id is inserted and announced with a notification.
				// An item that is already stored is only updated, so a repeated push shows no
				// second notification.
				if (shareItem.getId() < 0) {
					dbHelper.insertShareItem(shareItem);

					// create noti dua len thanh actionbar.
					NotificationUtil.showNotificationShare(this, shareItem);
				} else {
					dbHelper.updateShareItem(shareItem);
				}
			} else if (action.equals("invitation_state_changed")) {
				Log.e("ACTION_STATE_CHANGED", "change state");
				String invitation_id = intent
						.getStringExtra("invitation_id");
				String state = intent.getStringExtra("state");
				Log.e("ACTION_STATE_CHANGED", invitation_id + "  " + state
						+ "  ");
				DbHelper dbHelper = DbHelper.getInstance(this);
				ShareItem shareItem = dbHelper
						.getShareItemByInvitationId(Long
								.parseLong(invitation_id));
				// If this device never stored the invitation, the state change is logged and
				// dropped.
				if (shareItem != null) {
					doActionShareItem(shareItem, dbHelper,
							Integer.parseInt(state), intent);
				} else {
					Log.e("ACTION_invitaion_change", "ko tim thay item de"
							+ " update state");
				}
			} else if (action.equals("diary_permission_changed")) {
				Log.e("GCMService", "change state");
				DbHelper dbHelper = DbHelper.getInstance(this);

				// check account_id
				String id_gcm_account = intent
						.getStringExtra("account_id");

				// check so sanh voi acount hien tai
				if (id_gcm_account.equals(Config.get(this).getAccountId())) {
					return;
				}
				String diary_id = intent.getStringExtra("diary_id");
				String permission = intent
						.getStringExtra("permission");
				// The permission changes only when the diary is already stored locally under this
				// server id.
				Diary diary2 = dbHelper
						.getDiaryByserverID(Long.parseLong(diary_id));
				if (diary2 != null) {
					diary2.setPermmisson(Integer.parseInt(permission));
					dbHelper.updateDiary(diary2);
					sendBroadcast(new Intent("listerner_change_diary"));
					Log.e("GCMService", "update permission");
				} else {
					Log.e("GCMService", "ko tim thay item de update permission");
				}
			} else if (action.equals("diary_remove_sharing")) {
				Log.e("GCMService", "ACTION_DIARY_REMOVE_SHARE");
				String diary_id = intent.getStringExtra("diary_id");
				DbHelper dbHelper = DbHelper.getInstance(this);
				 // Errors from parsing or deletion are printed inside this block and do not reach
				 // onHandleIntent.
				 try{
					 Diary diary=dbHelper.getDiaryByserverID(Long.parseLong(diary_id));
						if(diary!=null){
							dbHelper.deleteDiary(diary);
							sendBroadcast(new Intent("listerner_change_diary"));
						}
				 }catch (Throwable e) {
					e.printStackTrace();
				}
			} else if (action.equals("diary_leave_sharing")) {
				Log.e("GCMService", "ACTION_DIARY_LEAVE_SHARE");
				String account_id = intent.getStringExtra("account_id");
				String diary_id=intent.getStringExtra("diary_leave_sharing");
				DbHelper dbHelper = DbHelper.getInstance(this);
				 try{
					 // The share row is found by the pair of leaving account id and diary id, and
					 // is removed if present.
					 ShareItem shareItem=dbHelper.getShareItemByAccountIdAndDiaryId(Long.parseLong(account_id),Long.parseLong(diary_id));
						if(shareItem!=null){
							dbHelper.deleteShareItem(shareItem);
					} }catch (Throwable e) {
						e.printStackTrace();
					}
			} else if (action.equals("sync_diary")) {
				Log.e("sync_diary", "sync_diary");
				// A push with this command starts a full resync of all diaries instead of a
				// targeted update.
				TaskService.syncAllDiary(this, false);
			} else if (action.equals("tag_deleted")) {
				DbHelper dbHelper = DbHelper.getInstance(this);
				String id = intent.getStringExtra("id");
				// If "id" is not numeric, the error is logged and no tag is deleted.
				try {
					long tagServerID = Long.parseLong(id);
					Logging.e("GCM delete tag %s", tagServerID);
					Tags tag = dbHelper.getTagByServerID(tagServerID);
					if (tag != null) {
						dbHelper.deleteTag(tag);
					}
				} catch (NumberFormatException e) {
					Logging.e("Error parse tagServerID: %s",e.getMessage());
				}
			} else if (action.equals("tag_update")) {
				Logging.e("GCM Update Tag:");
				DbHelper dbHelper = DbHelper.getInstance(this);
				// -1 marks a diary id that could not be parsed. In that case the lookup below is
				// skipped, diary stays null, and the tags are not read.
				long diaryServerId = -1;
				String id = intent.getStringExtra("diary_id");
				Diary diary = null;
				try {
					diaryServerId = Long.parseLong(id);
				} catch (NumberFormatException e) {
					Logging.e("Error parse diary id: %s",e.getMessage());
				}
				if(diaryServerId != -1) {
					diary = dbHelper.getDiaryByserverID(diaryServerId);
				}
				if(diary != null) {
					String tags = intent.getStringExtra("tags");
					try {
						// Each tag object needs "id", "keyword" and "uid". A missing key throws
						// JSONException and stops the loop, but tags saved earlier in the loop
						// stay saved.
						JSONArray tagArray = new JSONArray(tags);
						if(tagArray != null && tagArray.length() >0) {
							for (int i = 0; i < tagArray.length(); i++) {
								JSONObject obj = tagArray.getJSONObject(i);
								long id_server = obj.getLong("id");
								String keyword = obj
										.getString("keyword");
								String uid = obj.getString("uid");
								// Tags are matched first by server id, then by keyword within this
								// diary, and otherwise created as new Tags(-1, keyword). Example:
								// for {id:7, keyword:"work"}, if no tag has server id 7 but the
								// diary has a "work" tag, that tag receives server id 7 and the
								// uid.
								Tags tag = dbHelper.getTagByServerID(id_server);
								
								if (tag != null) {
									tag.setKey(keyword);
									tag.setUuid(uid);
									tag.put(this, diary.getId());
								} else {
									tag = dbHelper.getTagByKeyword(keyword,
											diary.getId());
									if (tag != null) {
										tag.setUuid(uid);
										tag.setServerID(id_server);
										tag.put(this, diary.getId());
									} else {
										Tags tagTwo = new Tags(-1, keyword);
										tagTwo.setUuid(uid);
										tagTwo.setServerID(id_server);
										tagTwo.put(this, diary.getId());
									}
								}
							}
							
						}
					} catch (JSONException e) {
						Logging.e("Error parse tag json: %s",e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Types 0 and 1 both refetch the whole diary through apiHelper.getDiary, using the server id
	 * and the local id found from it. Type 2 deletes the local copy and broadcasts. Any other type
	 * does nothing.
	 */
	private void doActionUpdateDiary(int type, long diary_server_id,
			long last_modified_time, Context context) {
		DbHelper dbHelper = DbHelper.getInstance(context);
		ApiHelper apiHelper = ApiHelper.get(context, false);
		long diary_id = dbHelper.getDiaryIdByserverID(diary_server_id);
		switch (type) {
		case 0: // added
			apiHelper.getDiary(diary_server_id, diary_id, dbHelper, null);
			break;
		case 1: // updated
			apiHelper.getDiary(diary_server_id, diary_id, dbHelper, null);
			break;
		case 2: // deleted
			Diary diary = dbHelper.getDiaryByserverID(diary_server_id);
			if (diary != null) {
				dbHelper.deleteDiary(diary);
				context.sendBroadcast(new Intent("listerner_change_diary"));
			}
			break;
		}
	}

	/**
	 * Works like doActionUpdateDiary, but for one item inside a diary. For types 0 and 1, an item
	 * missing locally is first inserted as a placeholder holding only the server ids and edit
	 * time, and it takes the returned local id before its content is fetched.
	 */
	private void doActionUpdateDiaryItem(int type, long diary_server_id,
			long diary_item_server_id, long last_modified_time,
			final Context context) {

		DbHelper dbHelper = DbHelper.getInstance(context);
		ApiHelper apiHelper = ApiHelper.get(context, false);
		long diary_id = dbHelper.getDiaryIdByserverID(diary_server_id);
		switch (type) {
		case 0: // added
			// if note da co id roi thi chi update noi dung.
			DiaryItem diaryItem = dbHelper.getDiaryItemByServerIdAndDiaryId(
					diary_item_server_id, diary_id);
			if (diaryItem == null) {
				diaryItem = new DiaryItem();
				diaryItem.setIdserverDiary(diary_server_id);
				diaryItem.setServerId(diary_item_server_id);
				diaryItem.setTimeEdit(last_modified_time);
				diaryItem.setId(dbHelper.insertDiaryItem(diaryItem, diary_id));
			} else {
				// An item that already exists only gets its edit time updated in memory before the
				// fetch.
				diaryItem.setTimeEdit(last_modified_time);
			}
			try {
				apiHelper.getDiaryItem(diaryItem, dbHelper,
						new ResultListener() {
					// The callback sends the reload broadcast only after a successful fetch. That
					// is why context is final: the anonymous listener captures it.
					@Override
					public void success() {
						Log.e("success add item", "success add item");
						context.sendBroadcast(new Intent(
								"load_data_diary_item"));
					}

					@Override
					public void fail(Exception e) {
						Log.e("fail update Diary", "" + e.getMessage());
					}
				},true);
			} catch (ApiException e) {
				e.printStackTrace();
			}
			break;
		case 1: // updated
			DiaryItem diaryItem1 = dbHelper.getDiaryItemByServerIdAndDiaryId(
					diary_item_server_id, diary_id);
			// isNewItem records whether the placeholder was created just now and is passed to
			// getDiaryItem. The "added" case always passes true instead.
			boolean isNewItem=false;
			if (diaryItem1 == null) {
				diaryItem1 = new DiaryItem();
				diaryItem1.setIdserverDiary(diary_server_id);
				diaryItem1.setServerId(diary_item_server_id);
				diaryItem1.setTimeEdit(last_modified_time);
				diaryItem1.setId(dbHelper.insertDiaryItem(diaryItem1, diary_id));
				isNewItem=true;
			}
			try {
				apiHelper.getDiaryItem(diaryItem1, dbHelper,
						new ResultListener() {
					@Override
					public void success() {
						Log.e("success update Diary", "success update Diary");
						context.sendBroadcast(new Intent(
								"load_data_diary_item"));
					}

					@Override
					public void fail(Exception e) {
						Log.e("fail update Diary", "" + e.getMessage());
					}
				},isNewItem);
			} catch (ApiException e) {
				e.printStackTrace();
			}
			break;
		case 2: // deleted
			DiaryItem diaryItem2 = dbHelper.getDiaryItemByServerIdAndDiaryId(
					diary_item_server_id, diary_id);
			// Deletion happens only for an item stored under this diary. deleteDiaryItemPermanen
			// receives both the server id and the local item.
			if (diaryItem2 != null) {
				dbHelper.deleteDiaryItemPermanen(diary_item_server_id,
						diaryItem2);
				context.sendBroadcast(new Intent(
						"load_data_diary_item"));
			}
			break;
		}

	}

	/**
	 * Applies an invitation state code to a stored share item. Code 1 keeps the item and records
	 * the state and the accepting account. Codes 2 and 3 delete it, and code 3 also cancels the
	 * notification keyed by the item's local id. Code 4 updates the permission. Any other code
	 * does nothing.
	 */
	private void doActionShareItem(ShareItem shareItem, DbHelper dbHelper,
			int actionType, Intent intent) {
		switch (actionType) {
		case 1: // accepted
			String id_account = intent
					.getStringExtra("account_id");
			shareItem.setStatusShare(actionType);
			shareItem.setIdAccountServer(id_account);
			dbHelper.updateShareItem(shareItem);
			break;
		case 2: // rejected
			dbHelper.deleteShareItem(shareItem);
			break;
		case 3: // cancelled
			dbHelper.deleteShareItem(shareItem);
			NotificationUtil.cancelNotification(this, shareItem.getId());
			break;
		case 4: // permission changed
			shareItem.setPermission(Integer.parseInt(intent
					.getStringExtra("permission")));
			dbHelper.updateShareItem(shareItem);
			// The share notification is shown again for a permission change only when the item's
			// notify flag equals 1.
			if (shareItem.getNotifyShare() == 1) {
				NotificationUtil.showNotificationShare(this, shareItem);
			}
			break;
		}

	}
}
