/*
 * Lets the owner of the current diary manage who it is shared with, and with what permission.
 * onCreate loads the stored share list from the database and puts the signed-in user at index 0 of
 * mListPerson, the list that backs the ListView. Menu actions add entries by typed email or from
 * device contacts, and tapping a row queues it for removal. Nothing reaches the server until OK is
 * pressed: onClick then sorts the rows into new and changed groups and starts one request per
 * group. A finished flag per request lets the last callback to complete close the progress dialog
 * and the screen.
 */
package com.mivavan.diary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.core.api.ApiHelper;
import com.mivavan.diary.core.api.ResultListener;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.core.util.AppUtil;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.dialog.SelectFriendDialog;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.DialogUtil;
import com.mivavan.diary.util.IapUtil;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.diary.util.PermissionUtil;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.h;
import com.google.android.gms.plus.b;

import android.support.v7.ark;
import android.support.v7.arl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class DiarySharingManager extends BaseDialogWhenLarge implements View.OnClickListener,
		AdapterView.OnItemClickListener, c.b {

	/**
	 * Loads each row's avatar into its ImageView; a contact_default drawable is passed to the
	 * loader in onCreate.
	 */
	private ImageLoader imageLoader;
	private c mGoogleApiClient;
	private ApiHelper mApi;
	private Config mConf;
	private LayoutInflater mInflater;
	private ProgressDialog progressDialog;
	DbHelper mDb;
	private Diary mDiary;
	private ListView mListView;
	/**
	 * Self reference used as the Context inside anonymous listeners, where this would mean the
	 * listener.
	 */
	DiarySharingManager context = this;
	/**
	 * Rows shown in the list; index 0 is always the signed-in user added in onCreate, so sharing
	 * and click logic start from index 1.
	 */
	final ArrayList<ShareItem> mListPerson = new ArrayList<ShareItem>();
	private AdapterFriendShare adapter;
	/**
	 * Stored rows (id >= 0) the user removed in this session; they are only revoked when OK is
	 * pressed.
	 */
	protected ArrayList<ShareItem> mListRemove = new ArrayList<ShareItem>();
	/**
	 * Contacts found on the device that are not already in mListPerson; rebuilt on each contact
	 * load.
	 */
	protected ArrayList<ShareItem> mListEmails;
	/**
	 * Each flag is false only while its request is running, so closeProgress(true) finishes the
	 * screen only after every started request has called back.
	 */
	boolean shareAccount_result_finish = true;
	boolean shareEmail_result_finish = true;
	protected boolean shareUpdate_result_finish = true;
	boolean shareUpdatePedding_result_finish = true;

	/**
	 * Re-adding an item that is queued for removal takes it off mListRemove, so OK will not revoke
	 * it; contains and remove use ShareItem.equals.
	 */
	private void addListToListShare(ShareItem item) {
		mListPerson.add(item);
		if (mListRemove.contains(item)) {
			mListRemove.remove(item);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same as the single-item version, but for a batch picked from SelectFriendDialog; the adapter
	 * is refreshed once after all are added.
	 */
	private void addListToListShare(ArrayList<ShareItem> arrayItemShare) {
		mListPerson.addAll(arrayItemShare);
		for (ShareItem shareItem : arrayItemShare) {
			if (mListRemove.contains(shareItem)) {
				mListRemove.remove(shareItem);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The typed address becomes a new ShareItem with no id set, which onClick treats as a share by
	 * email if isEmail() holds.
	 */
	private void callDialogEnterEmail() {
		DialogUtil.showDialogEnterEmail(DiarySharingManager.this,
				new DialogUtil.callBackEmail() {

					@Override
					public void callBackOk(String email) {
						if (!TextUtils.isEmpty(email)
								&& isEmailValid(email)) {
							ShareItem item = new ShareItem();
							item.setEmail(email);
							// The name always ends up equal to the email, so getView hides the
							// separate email line for these rows.
							String name = "";
							if (TextUtils.isEmpty(name)) {
								name = email;
							}
							item.setName(name);
							addListToListShare(item);
						} else {
							Toast.makeText(context,
									R.string.input_email_incorrect,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Reuses a single dialog across calls; it is not cancelable, so the user cannot dismiss it
	 * while requests are running.
	 */
	final void createProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setMessage("Loading");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern
				.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	private void onFinish() {
		finish();
	}

	/**
	 * With READ_CONTACTS granted, it loads contacts off the UI thread, then shows them for
	 * picking. Otherwise it asks for the permission with request code 17, and
	 * onRequestPermissionsResult handles the reply.
	 */
	private void pickEmail() {
		if (PermissionUtil.isPermissionGrant(this,
				Manifest.permission.READ_CONTACTS)) {
			loadContactEmailAsync(new Runnable() {

				@Override
				public void run() {
					// Show list email to pick
					closeProgress(false);
					// Only contacts not already in the list are offered, since
					// loadContactEmailAsync filtered them against mListPerson.
					new SelectFriendDialog(context, new SelectFriendDialog.callBackListFriend() {

						@Override
						public void callBackOk(ArrayList<ShareItem> result) {
							addListToListShare(result);
						}
					}, mListEmails).show();
				}
			});
		} else {
			PermissionUtil.requestGrantPermission(this, 17,
					Manifest.permission.READ_CONTACTS);
		}
	}

	/**
	 * Each stored item is marked deleted locally. A single removal task is then posted for the
	 * whole diary, and only when the diary has a server id above zero.
	 */
	private void removePermisson(ArrayList<ShareItem> arrayItemShare) {
		for (int i = 0; i < arrayItemShare.size(); i++) {
			ShareItem item = arrayItemShare.get(i);
			if (item.getId() >= 0) {
				mDb.maskdeleteShareItem(item);
			}
		}
		if (mDiary.getServerId() > 0) {
			TaskService.postRemoveShareDiary(context, mDiary.getServerId());
		}
	}

	/**
	 * With forceClose false it only hides the dialog. With true it also finishes the activity, but
	 * only once all four request flags are true; otherwise the pending callbacks will call it
	 * again.
	 */
	protected void closeProgress(boolean forceClose) {
		if (forceClose) {
			if (shareAccount_result_finish && shareEmail_result_finish
					&& shareUpdate_result_finish && shareUpdatePedding_result_finish) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();
			}
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Rows never saved (id < 0) are just dropped from the list, while saved rows are also queued
	 * in mListRemove so OK can revoke them.
	 */
	protected void deleteShareItem(ShareItem item) {
		if (item.getId() >= 0) {
			if (!mListRemove.contains(item)) {
				mListRemove.add(item);
			}
		}
		mListPerson.remove(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Holds the row's view lookups and stores itself as the view's tag, so recycled rows skip
	 * findViewById.
	 */
	class HolderItemShare {
		TextView name;
		TextView detail;
		TextView email;
		Spinner spin_permission;
		private ImageView image;

		public HolderItemShare(View convertView) {
			name = (TextView) convertView.findViewById(R.id.name);
			email = (TextView) convertView.findViewById(R.id.email);
			detail = (TextView) convertView.findViewById(R.id.status_share);
			spin_permission = (Spinner) convertView
					.findViewById(R.id.spiner_permisson);
			image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(this);

		}

	}

	/**
	 * Wraps mListPerson directly, so changes to that list appear after notifyDataSetChanged.
	 * Resource id 0 is passed because getView inflates its own layout.
	 */
	class AdapterFriendShare extends ArrayAdapter<ShareItem> {

		public AdapterFriendShare(Context context, List<ShareItem> objects) {
			super(context, 0, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderItemShare holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_share, null);
				holder = new HolderItemShare(convertView);
			} else {
				holder = (HolderItemShare) convertView.getTag();
			}
			final ShareItem item = getItem(position);
			holder.name.setText(item.getName());
			// The email line appears only when it adds something, that is when it is not empty and
			// differs from the name.
			if (!TextUtils.isEmpty(item.getEmail())
					&& !item.getEmail().equals(item.getName())) {
				holder.email.setText(item.getEmail());
				holder.email.setVisibility(View.VISIBLE);
			} else {
				holder.email.setVisibility(View.GONE);
			}
			// Status text is hidden for accepted shares (status 1) and for permission 0 rows such
			// as the owner's.
			if (item.getStatusShare() == 1 || item.getPermission() == 0) {
				holder.detail.setVisibility(View.GONE);
			} else {
				holder.detail.setVisibility(View.VISIBLE);
				holder.detail.setText(item.getTextStatus());
			}
			// Only the owner can change permissions, and not on row 0 or on a permission 0 row.
			holder.spin_permission
					.setEnabled(mDiary.isOwner() && position > 0
							&& item.getPermission() != 0);
			// Permission 0 rows use the owner entry list, and their listener is cleared so a
			// recycled view's old listener cannot change this item.
			if (item.getPermission() == 0) {
				holder.spin_permission
						.setAdapter(ArrayAdapter
								.createFromResource(context,
										R.array.entry_permission_owner,
										R.layout.spinner_item));
				holder.spin_permission
						.setSelection(item.getPermission() >= 0 ? item
								.getPermission() : 0);
				holder.spin_permission.setOnItemSelectedListener(null);
			} else {
				// Permission values start at 1 while spinner positions start at 0. For example,
				// permission 2 selects position 1, and picking position 0 stores permission 1.
				// Values below 1 fall back to position 0.
				int position_spin = item.getPermission() - 1;
				holder.spin_permission.setAdapter(ArrayAdapter
						.createFromResource(context, R.array.entry_permission,
								R.layout.spinner_item));
				holder.spin_permission
						.setSelection(position_spin >= 0 ? position_spin : 0);
				holder.spin_permission
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parentView,
									View selectedView, int selectedPosition, long selectedId) {
								// The comparison ignores the callback fired by setSelection during
								// binding, so only a real change marks the item.
								if (item.getPermission() != selectedPosition + 1) {
									item.setPermission(selectedPosition + 1);
									// The change flag is set only for items with a server account
									// id or a pending status (0); onClick's update lists read it.
									if (!TextUtils.isEmpty(item
											.getId_server_account())
											|| item.getStatusShare() == 0)
										item.setPermissonChange(true);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parentView) {

							}
						});
			}
			imageLoader.displayImage(item.getImage_url(), holder.image);
			return convertView;
		}

	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the contacts
	 * query on a worker thread. post runs even if loading threw, with whatever list was built.
	 */
	public void loadContactEmailAsync(final Runnable post) {
		new AsyncTask<Void, Void, Void>() {

			protected void onPreExecute() {
				createProgress();
				mListEmails = new ArrayList<ShareItem>();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					mListEmails = getAllEmails(context);
					// After removing an item, i is stepped back so the element that shifted into
					// slot i is not skipped.
					for (int i = 0; i < mListEmails.size(); i++) {
						ShareItem item = mListEmails.get(i);
						if (mListPerson.contains(item)) {
							mListEmails.remove(item);
							i--;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return null;
			}

			ArrayList<ShareItem> getAllEmails(Context context) {
				ArrayList<ShareItem> emailList = new ArrayList<ShareItem>();

				// The projection order fixes the column indexes read below: 0 is the address, 1
				// the display name, 2 the photo thumbnail URI. Rows are sorted by display name,
				// ascending.
				Cursor cur = context
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								new String[] {
										ContactsContract.CommonDataKinds.Email.DATA,
										ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
										ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI },
								null, null,
								ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
										+ " asc");
				if (cur != null) {
					try {
						if (cur.moveToFirst()) {
							do {
								ShareItem item = new ShareItem();
								String email = cur.getString(0);
								item.setEmail(email);
								String name = cur.getString(1);
								// Contacts without a display name show their address as the name.
								if (TextUtils.isEmpty(name)) {
									name = email;
								}
								item.setName(name);
								item.setImage_url(cur.getString(2));
								// Skips duplicates by ShareItem.equals, so a contact listed twice
								// under the same details appears once.
								if (!emailList.contains(item))
									emailList.add(item);
							} while (cur.moveToNext());
						}
					} catch (Throwable e) {
					}
				}
				DbHelper.tryCloseCursor(cur);
				return emailList;
			}

			protected void onPostExecute(Void result) {
				post.run();
			}

		}.execute();
	}

	/**
	 * A successful result for request 1011 is only logged and not passed to the superclass;
	 * anything else goes to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		if (requestCode == 1011 && resultCode == Activity.RESULT_OK) {
			Logging.dump(result);
			return;
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
		case R.id.bnt_cancle:
			onFinish();
			break;
		case R.id.bnt_ok:
			// Non-premium users are sent to the upgrade flow and nothing is sent to the server.
			if (!IapUtil.isPremium(this)) {
				IapUtil.requestPremiumUpgrade(this);
				return;
			}
			if (mDiary.isOwner()) {
				if (AppUtil.checkInternetConnection(context)) {
					createProgress();
					if (!mListRemove.isEmpty()) {
						removePermisson(mListRemove);
					}
					if (!mListPerson.isEmpty()) {
						ArrayList<ShareItem> listPersonUpdatePermission = new ArrayList<ShareItem>();
						ArrayList<ShareItem> listPersonShareAccount = new ArrayList<ShareItem>();
						ArrayList<ShareItem> listPersonShareFriend = new ArrayList<ShareItem>();
						ArrayList<ShareItem> listPersonUpdatePermissionPendding = new ArrayList<ShareItem>();
						// Starts at 1 to skip the signed-in user's own row. New rows (id < 0) are
						// split into email shares and account shares. Saved rows are sent only if
						// their permission changed, split into pending (status 0) and accepted
						// updates.
						for (int i = 1; i < mListPerson.size(); i++) {
							ShareItem itemShare = mListPerson.get(i);
							if (itemShare.getId() < 0) {
								// Kiem tra xem share cho theo email hay theo id
								// account
								if (itemShare.isEmail()) {
									listPersonShareFriend.add(itemShare);
								} else {
									listPersonShareAccount.add(itemShare);
								}
							} else {
								if (itemShare.isPermissonChange()) {
									if (itemShare.getStatusShare() == 0) {
										listPersonUpdatePermissionPendding
												.add(itemShare);
									} else {
										listPersonUpdatePermission
												.add(itemShare);
									}
								}
							}

						}
						if (!listPersonShareAccount.isEmpty()) {
							shareDiaryToAccount(listPersonShareAccount);
						}
						if (!listPersonUpdatePermission.isEmpty()) {
							updatePermissionShareDiaryToAccount(listPersonUpdatePermission);
						}
						if (!listPersonShareFriend.isEmpty()) {
							shareDiaryToEmail(listPersonShareFriend);
						}
						if (!listPersonUpdatePermissionPendding.isEmpty()) {
							updatePermissionSharePedding(listPersonUpdatePermissionPendding);
						}
					}
				} else {
					Toast.makeText(context, R.string.no_internet_connection,
							Toast.LENGTH_SHORT).show();
					break;
				}
				// If no request was started, every flag is still true, so this closes the dialog
				// and finishes at once. Otherwise the last callback to complete does it.
				closeProgress(true);
			} else {
				Toast.makeText(context, R.string.dont_have_permission,
						Toast.LENGTH_SHORT).show();
				onFinish();
			}
			break;
		default:
			Toast.makeText(context, R.string.no_internet_connection,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// Builds a ShareItem for each person in the returned buffer, taking its name, account id
		// and image URL, and skips people already listed. The picker dialog opens in the finally
		// block, so it still shows if reading the buffer throws.
		com.google.android.gms.plus.c.f.a(mGoogleApiClient, null).a(
				new h<b.a>() {

					@Override
					public void onResult(b.a result) {
						if (result.b().f() == 0) {
							final arl personBuffer = result
									.c();
							ArrayList<ShareItem> listEmail = new ArrayList<ShareItem>();
							try {
								int count = personBuffer.c();
								for (int i = 0; i < count; i++) {
									ark person = personBuffer
											.b(i);
									ShareItem item = new ShareItem();
									item.setName(person.e());
									item.setAccount_id(person.f());
									item.setImage_url(person.g()
											.e());
									if (!mListPerson.contains(item))
										listEmail.add(item);
								}
							} finally {
								closeProgress(false);
								new SelectFriendDialog(context,
										new SelectFriendDialog.callBackListFriend() {

											@Override
											public void callBackOk(
													ArrayList<ShareItem> result) {
												addListToListShare(result);
												// The buffer is released only after the user
												// confirms a selection in the dialog.
												personBuffer.d();
											}
										}, listEmail).show();
							}
						} else {
							Logging.e("LoadPeopleResult + %s",
									"Error requesting visible circles: "
											+ result.b());
						}
					}
				});

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		// mDiary and mInflater must be set before the adapter is created, because getView reads
		// both.
		mApi = ApiHelper.get(context, false);
		mDb = DbHelper.getInstance(context);
		mConf = Config.get(context);

		mListView = (ListView) findViewById(R.id.listviewFriendShareWith);
		mDiary = mDb.getDiaryById(mConf.getDiaryPresent(), false);
		mInflater = LayoutInflater.from(context);

		mListPerson.addAll(mDb.getListFriendShare(mDiary.getServerId(),
				mConf.getAccountLogin()));
		// The signed-in user's row uses the diary's own permission and status 1, so no status text
		// is shown for it.
		ShareItem item = new ShareItem();
		item.setEmail(mConf.getAccountLogin());
		item.setName(mConf.getNameAccount());
		item.setPermission(mDiary.getPermisson());
		item.setStatusShare(1);
		item.setImage_url(mConf.getPathAvatar());
		mListPerson.add(0, item);
		adapter = new AdapterFriendShare(context, mListPerson);
		mListView.setEmptyView(findViewById(R.id.empty));
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		imageLoader = new ImageLoader(context, R.drawable.contact_default);
		findViewById(R.id.bnt_ok).setOnClickListener(this);
		findViewById(R.id.bnt_cancle).setOnClickListener(this);
		// The OK button is shown only to the owner, because only owners can commit changes.
		findViewById(R.id.bnt_ok).setVisibility(
				mDiary.isOwner() ? View.VISIBLE : View.GONE);
		initBannerAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_manage_share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int whichChild, final long id) {
		// Row 0, the signed-in user, cannot be removed; the bounds check ignores positions outside
		// the list.
		if (whichChild > 0 && whichChild < mListPerson.size()) {
			if (mDiary.isOwner()) {
				showDialogConfigDelete(mListPerson.get(whichChild));
			} else
				Toast.makeText(context, R.string.dont_have_permission,
						Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.add_list_friend:
			if (mDiary.isOwner()) {
				callDialogEnterEmail();
			}
			else
				Toast.makeText(context, R.string.dont_have_permission,
						Toast.LENGTH_SHORT).show();

			break;
		case R.id.add_list_contact:
			if (mDiary.isOwner()) {
				pickEmail();
			} else
				Toast.makeText(context, R.string.dont_have_permission,
						Toast.LENGTH_SHORT).show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 17 matches the request made in pickEmail. If access is denied, the user can still
		// type an address by hand.
		if (requestCode == 17) {
			if (PermissionUtil.isPermissionGrant(this,
					Manifest.permission.READ_CONTACTS)) {
				pickEmail();
			} else {
				callDialogEnterEmail();
			}
		}
	}

	/**
	 * Sends invites for account-based rows as a JSON array with share type 1. The request is made
	 * only when isLoginWith() returns 2; otherwise the flag stays true and nothing is sent.
	 */
	public void shareDiaryToAccount(final ArrayList<ShareItem> shareItem_datas) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < shareItem_datas.size(); i++) {
			arr.put(shareItem_datas.get(i).getJsonObjectInvite());
		}
		if (mConf.isLoginWith() == 2) {
			shareAccount_result_finish = false;
			// Both callbacks reset the flag before calling closeProgress(true), so a failed
			// request does not leave the screen open.
			mApi.shareDiary(mDb, mDiary, arr, shareItem_datas,
					1, new ResultListener() {

						@Override
						public void success() {
							shareAccount_result_finish = true;
							closeProgress(true);
							Toast.makeText(getApplicationContext(),
									"Share success", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void fail(Exception e) {
							shareAccount_result_finish = true;
							closeProgress(true);
							Toast.makeText(getApplicationContext(),
									"share fail from server",
									Toast.LENGTH_SHORT).show();
						}
					});
		}

	}

	/**
	 * Sends email invites as a JSON array with share type 2, using the same flag-and-close steps
	 * as the account share.
	 */
	public void shareDiaryToEmail(final ArrayList<ShareItem> shareItem_datas) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < shareItem_datas.size(); i++) {
			arr.put(shareItem_datas.get(i).getJsonObjectEmail());
		}
		shareEmail_result_finish = false;
		mApi.shareDiary(mDb, mDiary, arr, shareItem_datas,
				2, new ResultListener() {

					@Override
					public void success() {
						shareEmail_result_finish = true;
						closeProgress(true);
						Toast.makeText(getApplicationContext(),
								"Share success", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void fail(Exception e) {
						shareEmail_result_finish = true;
						closeProgress(true);
						Toast.makeText(getApplicationContext(),
								"share fail from server", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Falls back to the email when the name is empty. The row is only removed from the list after
	 * OK; revoking on the server waits for the main OK button.
	 */
	protected void showDialogConfigDelete(final ShareItem shareItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String name = shareItem.getName();
		if (TextUtils.isEmpty(name)) {
			name = shareItem.getEmail();
		}
		builder.setTitle(R.string.remove);
		builder.setMessage(getString(R.string.cycle_remove, name));

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteShareItem(shareItem);
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).create().show();

	}

	/**
	 * Sends permission changes for accepted shares. On success each item is written to the
	 * database: items with id < 0 are inserted with status 0 (pending), the rest are updated.
	 */
	public void updatePermissionShareDiaryToAccount(
			final ArrayList<ShareItem> shareItem_datas) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < shareItem_datas.size(); i++) {
			arr.put(shareItem_datas.get(i).getJsonObjectChangePerMission());
		}
		shareUpdate_result_finish = false;
		mApi.shareUpdatePermissionDiary(mDb, mDiary, arr, shareItem_datas,
				true, new ResultListener() {

					@Override
					public void success() {
						ArrayList<ShareItem> arrayShareItem = shareItem_datas;
						for (ShareItem shareItem : arrayShareItem) {
							if (shareItem.getId() < 0) {
								shareItem.setStatusShare(0);
								mDb.insertShareItem(shareItem);
							} else {
								mDb.updateShareItem(shareItem);
							}
						}
						shareUpdate_result_finish = true;
						closeProgress(true);
						Toast.makeText(getApplicationContext(),
								"shareUpdatePermissionDiary",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void fail(Exception e) {
						shareUpdate_result_finish = true;
						closeProgress(true);
						Toast.makeText(getApplicationContext(),
								"shareUpdatePermissionDiary fail",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Sends the pending items' permission changes. Unlike the other requests, it passes the list
	 * itself instead of a JSON array, and shows no toast. On success it inserts or updates each
	 * item in the database by its id.
	 */
	public void updatePermissionSharePedding(
			final ArrayList<ShareItem> shareItem_datas) {
		shareUpdatePedding_result_finish = false;
		mApi.shareUpdatePermissionAccountPendding(mDb, mDiary, shareItem_datas,
				new ResultListener() {

					@Override
					public void success() {
						ArrayList<ShareItem> arrayShareItem = shareItem_datas;
						for (ShareItem shareItem : arrayShareItem) {
							if (shareItem.getId() < 0) {
								mDb.insertShareItem(shareItem);
							} else {
								mDb.updateShareItem(shareItem);
							}
						}
						shareUpdatePedding_result_finish = true;
						closeProgress(true);
					}

					@Override
					public void fail(Exception e) {
						shareUpdatePedding_result_finish = true;
						closeProgress(true);
					}
				});
	}

}
