/*
 * Holds one account's local id, server id, email, name and avatar URL. These are filled from a
 * JSON object with the keys id, name, avatar and email, or set one field at a time. Equality
 * compares the strongest identifier both items share, and a constant hash code keeps hashing
 * consistent with that.
 */
package com.mivavan.diary.core.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountItem {
    /**
     * -1 is the default until setId is called, and equals falls back to it when neither email nor
     * server id can decide.
     */
    private long id = -1;
    private String email;
    private String image_url;
    private String name;
    private String account_id;
    private String account_server_id;
    private int need_get_info = 0;
    public AccountItem() {

    }

    public AccountItem(String id) {
        setAccount_server_id(id);
    }

    /**
     * Each key is read in its own try block, so a missing key leaves only that field unset. For
     * example {"id":"7","name":"A"} sets the server id and name and leaves avatar and email null.
     */
    public AccountItem(JSONObject object) {
        try {
            setAccount_server_id(object.getString("id"));
        } catch (JSONException e1) {
        }

        try {
            setName(object.getString("name"));
        } catch (JSONException e1) {
        }

        try {
            setImage_url(object.getString("avatar"));
        } catch (JSONException e1) {
        }

        try {
            setEmail(object.getString("email"));
        } catch (JSONException e1) {
        }
    }

    /**
     * Reads name, avatar and email the same way as the JSON constructor but leaves the server id
     * as it was.
     */
    public void conventJsonToContext(JSONObject object) {
        try {
            setName(object.getString("name"));
        } catch (JSONException e1) {
        }

        try {
            setImage_url(object.getString("avatar"));
        } catch (JSONException e1) {
        }

        try {
            setEmail(object.getString("email"));
        } catch (JSONException e1) {
        }

    }

    @Override
    public boolean equals(Object o) {
        // Tries email first, then server id, then local id, and uses a field only when both items
        // have it non-empty. Two items with different emails differ even if their server ids
        // match. Two items with no email and no server id are equal when both local ids are still
        // -1.
        if (o instanceof AccountItem) {
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(((AccountItem) o).email))
                return email.equals(((AccountItem) o).email);
            if (!TextUtils.isEmpty(account_server_id) && !TextUtils.isEmpty(((AccountItem) o).account_server_id)) {
                return account_server_id.equals(((AccountItem) o).account_server_id);
            }
            return id == ((AccountItem) o).id;
        }
        return false;
    }

    /**
     * Equality may rest on email, server id or local id, so no single field is shared by every pair
     * of equal items; a constant keeps equal items in the same bucket.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public String getAccount_server_id() {
        return account_server_id;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    /**
     * The literal text "null" is treated like an empty value, so callers get "" instead of either
     * one.
     */
    public String getImage_url() {
        if (!TextUtils.isEmpty(image_url) && !image_url.equals("null"))
            return image_url;
        return "";
    }

    public String getName() {
        return name;
    }

    public int getNeed_get_info() {
        return need_get_info;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public void setAccount_server_id(String account_server_id) {
        this.account_server_id = account_server_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeed_get_info(int need_get_info) {
        this.need_get_info = need_get_info;
    }

}
