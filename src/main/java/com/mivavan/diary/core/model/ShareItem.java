/*
 * Describes one person a diary is shared with, or an invitation to share it, parsed from a server
 * JSON object and turned back into request bodies. The JSON constructor fills name, avatar,
 * permission and share state, then takes either an account id for an accepted share or an
 * invitation id for a pending one, depending on that state. The getJsonObject methods build the
 * bodies for changing permission by account or by invitation, inviting by email, or inviting by
 * account and email. equals matches items by email first, then account id, then invitation id,
 * then local id, and the text getters map permission and state codes to string resources.
 */
package com.mivavan.diary.core.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.diary.core.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareItem {
    private String account_id;

    private int sync;

    private long diary_server_id;

    private long id_server_share;

    private String id_account_share_server;

    /**
     * Set to 1 by the boolean constructor when notification is requested, otherwise left at 0.
     */
    private int notify_share = 0;

    private String nameDiary;

    /**
     * Share state code: -1 maps to R.string.just_add, 0 to pending, 1 to accept and 2 to reject,
     * as getTextStatus shows.
     */
    private int statusShare = -1;

    /**
     * Local id; -1 means none assigned, and equals falls back to it when either item lacks an
     * invitation id.
     */
    private long id = -1;

    /**
     * Permission code: 0 maps to R.string.owner, 1 to R.string.wr and 2 to R.string.ro in the text
     * getters; new items start at 1.
     */
    private int permission = 1;

    private String name;

    private String email;

    private String image_url;

    /**
     * Cleared by the JSON constructor when a required key is missing, so callers can tell a partly
     * parsed entry.
     */
    private boolean data_ready = true;

    private boolean mPermissonChange = false;

    private boolean accept = true;

    public ShareItem(boolean notify_share) {
        if (notify_share){
            setNotify_share(1);
        }
    }
    public ShareItem(){

    }
    public int getNotifyShare (){
        return notify_share;
    }
    public void setNotify_share (int notify_share ){
        this.notify_share = notify_share;
    }
    /**
     * Reads only the "name" key into nameDiary; malformed JSON or a missing key is ignored and
     * leaves nameDiary unchanged.
     */
    public void conventJsonToContext(String content) {
        try {
            JSONObject object = new JSONObject(content);
            this.setNameDiary(object.getString("name"));
        } catch (JSONException e) {

        }

    }

    /**
     * Inverse of conventJsonToContext: writes nameDiary under "name"; a null name leaves the key
     * out, since JSONObject.put removes a key given null.
     */
    public String convertContextToJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", this.getNameDiary());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();

    }

    /**
     * name, avatar, permission and state are required; the first missing one stops parsing of the
     * rest and marks the item not data-ready. Email is read in its own try so its absence alone
     * changes nothing.
     */
    public ShareItem(JSONObject object) {
        try {
            this.setName(object.getString("name"));
            this.setImage_url(object.getString("avatar"));
            this.setPermission(object.getInt("permission"));
            this.setStatusShare(object.getInt("state"));
            // State 1 carries the account id later sent by getJsonObjectChangePerMission; state 0
            // carries the invitation id sent by getJsonObjectChangePerMissionIntivition. Other
            // states read neither.
            if (this.getStatusShare() == 1) {
                this.setIdAccountServer(object.getString("id"));
            } else if (this.getStatusShare() == 0) {
                this.setId_server_share(object.getLong("invitation_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.setData_ready(false);
        }
        try {
            this.setEmail(object.getString("email"));
        } catch (JSONException e) {


        }
    }


    public boolean isData_ready() {
        return data_ready;
    }

    public void setData_ready(boolean data_ready) {
        this.data_ready = data_ready;
    }

    /**
     * Keys are tried in order, and the first one present on both items decides alone: email, then
     * account_id, then a non-zero invitation id, then the local id. Example: two items with
     * different emails are unequal even when their account ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ShareItem) {
            if (!TextUtils.isEmpty(email)) {
                if (!TextUtils.isEmpty(((ShareItem) o).email)) {

                    return email.equals(((ShareItem) o).email);
                }
            }
            if (!TextUtils.isEmpty(account_id)) {
                if (!TextUtils.isEmpty(((ShareItem) o).account_id)) {

                    return account_id.equals(((ShareItem) o).account_id);
                }
            }
            if (id_server_share != 0 && ((ShareItem) o).id_server_share != 0) {
                return id_server_share == ((ShareItem) o).id_server_share;
            } else {
                // Reached when either invitation id is 0; two fresh items that both keep id -1
                // compare equal here.
                return id == ((ShareItem) o).id;
            }

        }
        return false;
    }

    public int getStatusShare() {
        return statusShare;
    }

    public void setStatusShare(int statusShare) {
        this.statusShare = statusShare;
    }
    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }
    public long getDiary_server_id() {
        return diary_server_id;
    }

    public void setDiary_server_id(long diary_server_id) {
        this.diary_server_id = diary_server_id;
    }


    /**
     * Unknown state codes keep the initial R.string.accept value.
     */
    public int getTextStatus() {
        int txtStatus = R.string.accept;
        switch (this.statusShare) {
            case -1:
                txtStatus = R.string.just_add;

                break;
            case 0:
                txtStatus = R.string.pending;
                break;
            case 1:
                txtStatus = R.string.accept;
                break;
            case 2:
                txtStatus = R.string.reject;
                break;
        }
        return txtStatus;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the stored URL unless it is empty or the literal text "null"; otherwise builds a
     * "101"-prefixed value from the name, or from the email when the name is empty. Example: no
     * avatar and name "team" gives "101team".
     */
    public String getImage_url() {
        if (!TextUtils.isEmpty(image_url)
                && !image_url.equals("null")) {
            return image_url;
        }
        if (!TextUtils.isEmpty(getName())) {
            return "101" + getName();
        }
        return "101" + getEmail();
    }
    /**
     * Raw stored avatar value, without the fallback getImage_url applies.
     */
    public String getImage_urlContact() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public boolean isEmail() {
        return !TextUtils.isEmpty(getEmail());
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isPermissonChange() {
        return mPermissonChange;
    }

    /**
     * Logs every call at error level before storing the flag.
     */
    public void setPermissonChange(boolean mPermissonChange) {
        Log.e("mPermissonChange", "mPermissonChange");
        this.mPermissonChange = mPermissonChange;
    }

    /**
     * Returns a resource id; unknown codes stay R.string.owner, whereas getTextPermisson gives the
     * R.string.ro text for them.
     */
    public int getTextPermission() {
        int text = R.string.owner;
        switch (permission) {
            case 0:
                text = R.string.owner;
                break;
            case 1:
                text = R.string.wr;
                break;
            case 2:
                text = R.string.ro;
                break;
        }
        return text;
    }

    /**
     * Resolves the text through the context; any code other than 0 or 1 yields the R.string.ro
     * text.
     */
    public String getTextPermisson(Context context) {
        String text;
        switch (getPermission()) {
            case 0:
                text = context.getString(R.string.owner);
                break;
            case 1:
                text = context.getString(R.string.wr);
                break;
            case 2:
                text = context.getString(R.string.ro);
                break;
            default:
                text = context.getString(R.string.ro);
                break;
        }
        return text;
    }

    public void setIdAccountServer(String id) {
        this.id_account_share_server = id;
    }

    public long getId_server_share() {
        return id_server_share;
    }

    public void setId_server_share(long id_server_share) {
        this.id_server_share = id_server_share;
    }

    /**
     * Body for changing an accepted member's permission; shared_account_id is set only after the
     * JSON constructor saw state 1 or setIdAccountServer was called, and is left out while null.
     */
    public JSONObject getJsonObjectChangePerMission() {
        JSONObject object = new JSONObject();
        try {
            object.put("shared_account_id", getId_server_account());
            object.put("permission", this.getPermission());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Body for changing a pending invitation's permission; invitation_id stays 0 unless set from
     * state-0 JSON or setId_server_share.
     */
    public JSONObject getJsonObjectChangePerMissionIntivition() {
        JSONObject object = new JSONObject();
        try {
            object.put("invitation_id", this.getId_server_share());
            object.put("permission", this.getPermission());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Body for inviting by email alone with the current permission code.
     */
    public JSONObject getJsonObjectEmail() {
        JSONObject object = new JSONObject();
        try {
            object.put("email", this.getEmail());
            object.put("permission", this.getPermission());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Body for inviting a known account; a null account id or email leaves that key out.
     */
    public JSONObject getJsonObjectInvite() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", this.getAccount_id());
            object.put("email", this.getEmail());
            object.put("permission", this.getPermission());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
 public String getId_server_account(){
     return id_account_share_server;
 }
    public boolean isAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        this.accept = accept;
    }

    public String getNameDiary() {
        return nameDiary;
    }

    public void setNameDiary(String nameDiary) {
        this.nameDiary = nameDiary;
    }
}
