/*
 * Represents one person a diary is shared with. It can be built from a Facebook user, a Google+
 * person or a server JSON record, or as a notification placeholder. It produces the JSON bodies
 * for inviting someone or changing their permission, and maps the numeric permission and status
 * codes to string resources. Equality uses whichever identifier both items have.
 */
package com.mivavan.diary.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.diary.R;
import com.facebook.model.GraphUser;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareItem {
	private String account_id;
	/**
	 * -1 until a local id is assigned; equals compares it only when no other identifier is shared.
	 */
	private long id = -1;
	private long diary_server_id;
	private String email;
	private String image_url;
	private long id_server_share;
	private String id_account_share_server;
	private String name;

	private String nameDiary;

	private int sync;
	/**
	 * Defaults to 1, which the text helpers show as the "wr" string.
	 */
	private int permission = 1;
	private int notify_share = 0;
	/**
	 * -1 is the state before any server reply and maps to the just_add text.
	 */
	private int statusShare = -1;
	/**
	 * Cleared only when the JSON constructor hits a missing or mistyped key.
	 */
	private boolean data_ready = true;
	private boolean mPermissonChange = false;
	private boolean accept = true;
	
	public ShareItem(){
		
	}


	/**
	 * Uses the Facebook user id both as account id and to build the Graph picture URL for the
	 * avatar.
	 */
	public ShareItem(GraphUser user){
		setName(user.getName());
		setAccount_id(user.getId());
		setImage_url("https://graph.facebook.com/"+user.getId()+"/picture?type=normal");
		Log.e("FriendItem","my friend "+getName());
	}
	
	public ShareItem(Person user){
		setName(user.getDisplayName());
		setAccount_id(user.getId());
		setImage_url(user.getImage().getUrl());
		
	}
	
	/**
	 * Any missing key stops parsing at that point and marks the item not ready, leaving later
	 * fields at their defaults.
	 */
	public ShareItem(JSONObject jsonObject){
		try {
			setName(jsonObject.getString("name"));
			setImage_url(jsonObject.getString("avatar"));
			setPermission(jsonObject.getInt("permission"));
			setStatusShare(jsonObject.getInt("state"));
			// The server id read depends on the state: an accepted share (1) carries the account
			// id under "id", and a pending one (0) carries "invitation_id"; other states read
			// neither.
			if (getStatusShare() == 1) {
				setIdAccountServer(jsonObject.getString("id"));
			} else if (getStatusShare() == 0) {
				setId_server_share(jsonObject.getLong("invitation_id"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			setData_ready(false);
		}
	}
	/**
	 * true marks the item as a notification entry; false leaves every default.
	 */
	public ShareItem(boolean isNotify){
		if(isNotify){
			setNotify_share(1);
		}

	}

	/**
	 * Reads back the single "name" key written by convertContextToJson; bad JSON leaves the diary
	 * name unchanged.
	 */
	public void conventJsonToContext(String convertContext){
		try {
			JSONObject object=new JSONObject(convertContext);
			setNameDiary(object.getString("name"));
		} catch (JSONException e) {
		}
	}
	
	public String convertContextToJson(){
		JSONObject object = new JSONObject();
		try {
			object.put("name", getNameDiary());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	



	
	@Override
	public boolean equals(Object o) {
		// Checks in priority order: email, then account id, then server share id, then local id.
		// Each step applies only when both sides have a value, e.g. one with an email and one
		// without fall through to the account id.
		if (o instanceof ShareItem) {
			if (!TextUtils.isEmpty(this.email) && !TextUtils.isEmpty(((ShareItem) o).email)){
				return this.email.equals(((ShareItem) o).email);
			}else if(!TextUtils.isEmpty(this.account_id) && !TextUtils.isEmpty(((ShareItem) o).account_id)){
				return this.account_id.equals(((ShareItem) o).account_id);
			}else if(this.id_server_share != 0 && ((ShareItem) o).id_server_share !=0){
				return this.id_server_share == ((ShareItem)(o)).id_server_share;
			} else{
				return this.id == ((ShareItem) o).id;
				
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// equals matches on whichever identifier both items carry, so no single field can be hashed
		return 0;
	}
	public String getAccount_id() {
		return account_id;
	}
	public long getDiary_server_id() {
		return diary_server_id;
	}
	public String getEmail() {
		return email;
	}
	public long getId() {
		return id;
	}
	public String getId_server_account() {
		return id_account_share_server;
	}
	public long getId_server_share() {
		return id_server_share;
	}
	
	public String getImage_url() {
		// Empty or literal "null" URLs fall back to a "101"-prefixed key built from the name, or
		// from the email when the name is empty.
		if(TextUtils.isEmpty(image_url) || image_url.equals("null")){
			if(!TextUtils.isEmpty(getName())){
				return "101"+getName();
			}else {
				return "101"+getEmail();
			}
		}
		return image_url;
	}
	public String getImage_urlContact() {
		return image_url;
	}

	/**
	 * Request body for changing the permission of an accepted share, identified by the shared
	 * account's server id.
	 */
	public JSONObject getJsonObjectChangePerMission(){
		JSONObject object = new JSONObject();
		try {
			object.put("shared_account_id", getId_server_account());
			object.put("permission", getPermission());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Request body for changing the permission of a pending invitation, identified by its
	 * invitation id.
	 */
	public JSONObject getJsonObjectChangePerMissionIntivition(){
		JSONObject object = new JSONObject();
		try {
			object.put("invitation_id", getId_server_share());
			object.put("permission", getPermission());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Request body for inviting by email only.
	 */
	public JSONObject getJsonObjectEmail(){
		JSONObject object = new JSONObject();
		try {
			object.put("email", getEmail());
			object.put("permission", getPermission());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	}
	/**
	 * Request body for inviting with both account id and email.
	 */
	public JSONObject getJsonObjectInvite(){
		JSONObject object = new JSONObject();
		try {
			object.put("id", getAccount_id());
			object.put("email", getEmail());
			object.put("permission", getPermission());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	}
	public String getName() {
		return name;
	}

	public String getNameDiary() {
		return nameDiary;
	}
	public int getNotifyShare() {
		return notify_share;
	}
	public int getPermission() {
		return permission;
	}
	public int getStatusShare() {
		return statusShare;
	}
	public int getSync() {
		return sync;
	}
	/**
	 * Returns a resource id. An unknown code falls back to owner here, while getTextPermisson
	 * falls back to the read-only text.
	 */
	public int getTextPermission() {
		int value = R.string.owner;
		switch (permission) {
		case 0:
			value = R.string.owner;
			break;
		case 2:
			value = R.string.ro;
			break;
		case 1:
			value = R.string.wr;
			break;
		}
		return value;
	}
	
	public String getTextPermisson(Context c){
		String text = "";
		switch (getPermission()) {
		case 0:
			text = c.getString(R.string.owner);
			break;
		case 2:
			text = c.getString(R.string.ro);
			break;
		case 1:
			text = c.getString(R.string.wr);
			break;
		default:
			text = c.getString(R.string.ro);
			break;
		}
		return text;
	}
	
	public int getTextStatus(){
		// Codes outside -1 to 2 fall back to the accept text.
		int value = R.string.accept;
		switch(statusShare){
		case -1:
			value = R.string.just_add;
			break;
		case 0:
			value = R.string.pending;
			break;
		case 1:
			value = R.string.accept;
			break;
		case 2:
			value = R.string.reject;
			break;
		}
		return value;
	}
	
	public boolean isAccept() {
		return accept;
	}
	
	public boolean isData_ready() {
		return data_ready;
	}
	public boolean isEmail(){
		return!TextUtils.isEmpty(getEmail());
	}
	
	public boolean isPermissonChange() {
		return mPermissonChange;
	}

	public void setAccept(boolean accept) {
		this.accept = accept;
	}

	
	public void setAccount_id(String account_id) {
		this.account_id = account_id;
	}


	public void setData_ready(boolean data_ready) {
		this.data_ready = data_ready;
	}
	public void setDiary_server_id(long diary_server_id) {
		this.diary_server_id = diary_server_id;
	}
	
	
	public void setEmail(String email) {
		this.email = email;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setIdAccountServer(String id_server_account) {
		this.id_account_share_server = id_server_account;
	}

	public void setId_server_share(long id_server_share) {
		this.id_server_share = id_server_share;
	}
	
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setNameDiary(String nameDiary) {
		this.nameDiary = nameDiary;
	}

	public void setNotify_share(int notify_share) {
		this.notify_share = notify_share;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	public void setPermissonChange(boolean isMPermissonChange) {
		// Every call logs at error level before storing the flag.
		Log.e("mPermissonChange", "mPermissonChange");
		this.mPermissonChange = isMPermissonChange;
	}
	
	public void setStatusShare(int statusShare) {
		this.statusShare = statusShare;
	}
	public void setSync(int sync) {
		this.sync = sync;
	}


}
