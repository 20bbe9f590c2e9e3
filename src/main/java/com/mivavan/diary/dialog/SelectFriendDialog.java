/*
 * Shows a dialog that lists share targets with check boxes, so the user can pick several of them
 * and hand the picked items to the caller's callback on OK. A search box can narrow the list. The
 * inner adapter keeps a master copy of the items and a filtered list, and typed text goes through
 * its filter, which rebuilds both the filtered list and the adapter's own contents. Row clicks and
 * check-box clicks both toggle membership in one shared selection list, and the row binder reads
 * that list to tick each box. Views are looked up in onCreate, so the search helpers and adapter
 * rely on the dialog having been created.
 */
package com.mivavan.diary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.ShareItem;
import com.mivavan.diary.util.ImageLoader;

import java.util.ArrayList;

public class SelectFriendDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private EditText mEditSearch;
    /**
     * True while the search box is shown. Only the search button flips it, so each tap alternates
     * between showing and hiding search.
     */
    private boolean mode_search = false;
    private ImageView mSearchBtn;
    private Context context;
    private View mTitle;
    /**
     * Items the user has ticked. It is shared by the adapter's toggle, the row binder and the OK
     * button, and membership is tested with equals.
     */
    private ArrayList<ShareItem> mListSelects = new ArrayList<ShareItem>();
    /**
     * The caller's list. The adapter reads it directly until the first filter result replaces it.
     */
    private ArrayList<ShareItem> mListPerson;
    private LayoutInflater mInflater;
    private callBackListFriend callBack;
    AdapterFriend adapter;

    public interface callBackListFriend {
        void callBackOk(ArrayList<ShareItem> mListSelects2);
    }

    private ImageLoader imageLoader;

    public SelectFriendDialog(Context context, callBackListFriend callBack, ArrayList<ShareItem> list) {
        super(context);
        this.context = context;
        this.callBack = callBack;
        this.mListPerson = list;
        this.imageLoader = new ImageLoader(context, R.drawable.contact_default);
    }

    /**
     * Clearing the text fires the text watcher with an empty string, which makes the filter
     * restore the full list before search is hidden.
     */
    private void hideSearcheMode() {
        mTitle.setVisibility(View.VISIBLE);
        mEditSearch.setVisibility(View.GONE);
        mEditSearch.setFocusableInTouchMode(false);
        mEditSearch.setFocusable(false);
        mEditSearch.setText("");
        mSearchBtn.setImageResource(R.drawable.icon_search);
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
    }

    /**
     * Caps the window at 90% of the screen or the dimension resource, whichever is smaller.
     * Example: on a 1080x1920 screen with a width resource of 800px, the width is min(972, 800) =
     * 800. The multiply runs before the divide, so 9 * 1080 / 10 keeps 972 exactly.
     */
    private void setsizeDialog() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(this.getWindow().getAttributes());
        int wd = (int) getContext().getResources().getDimension(R.dimen.size_width_dialog);
        int ht = (int) getContext().getResources().getDimension(R.dimen.size_height_dialog);

        lp.width = Math.min(9 * width / 10, wd);
        lp.height = Math.min(9 * height / 10, ht);
        getWindow().setAttributes(lp);
    }

    private void showSearcheMode() {
        mTitle.setVisibility(View.GONE);
        mEditSearch.setVisibility(View.VISIBLE);
        mEditSearch.setFocusableInTouchMode(true);
        mEditSearch.setFocusable(true);
        mSearchBtn.setImageResource(R.drawable.icon_close);
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling with SHOW_IMPLICIT brings the keyboard up, and requesting focus after that puts
        // the cursor in the search box.
        imm.toggleSoftInputFromWindow(mEditSearch.getApplicationWindowToken(),
                InputMethodManager.SHOW_IMPLICIT, 0);
        mEditSearch.requestFocus();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.bnt_search) {
            if (mode_search) {
                mode_search = false;
                hideSearcheMode();
            } else {
                mode_search = true;
                showSearcheMode();
            }
        } else if (id == R.id.bnt_ok) {
            // The selection list itself is passed, not a copy, and the dialog closes straight
            // after.
            callBack.callBackOk(mListSelects);
            dismiss();
        } else if (id == R.id.bnt_cancle) {
            dismiss();
        } else if (id == R.id.action_back) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing these flags lets the dialog window take focus and work with the input method,
        // so the search box can receive typed text.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pick_friend);
        // Sizing runs after the content is set, so the window attributes exist to copy from.
        setsizeDialog();

        mListView = (ListView) findViewById(R.id.listViewFriend);
        // getView inflates rows with this inflater, so it must be set before the list asks for
        // rows.
        mInflater = LayoutInflater.from(context);

        adapter = new AdapterFriend(context, mListPerson);
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setAdapter(adapter);
        mSearchBtn = (ImageView) findViewById(R.id.bnt_search);
        mTitle = findViewById(R.id.title_);
        mEditSearch = (EditText) findViewById(R.id.edit_search);
        mSearchBtn.setOnClickListener(this);

        mListView.setOnItemClickListener(this);

        findViewById(R.id.bnt_ok).setOnClickListener(this);
        findViewById(R.id.bnt_cancle).setOnClickListener(this);
        findViewById(R.id.action_back).setOnClickListener(this);

        mEditSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change refilters. The text is lowercased here and again inside the filter,
                // so matching is case-insensitive.
                if (s == null) {
                    adapter.getFilter().filter("");
                } else {
                    adapter.getFilter().filter(s.toString().toLowerCase());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions outside the adapter, such as a header or a stale index, before reading
        // the item.
        if (position < 0 || position >= adapter.getCount()) return;

        ShareItem item = adapter.getItem(position);
        adapter.setSelect(item);
    }

    /**
     * Holds two lists: items is a master clone used for filtering, and filtered is what getView
     * binds. The ArrayAdapter base keeps its own copy, which sets getCount and getItem.
     */
    class AdapterFriend extends ArrayAdapter<ShareItem> {

        private ArrayList<ShareItem> items, filtered;
        private Filter filter;

        public AdapterFriend(Context context, ArrayList<ShareItem> items) {
            // The base list is a fresh copy, filtered starts as the caller's list itself, and
            // items is a shallow clone, so filtering never changes the caller's list.
            super(context, 0, 0, new ArrayList<ShareItem>(items));
            this.filtered = items;
            this.items = (ArrayList<ShareItem>) items.clone();
        }

        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new ShareItemFilter();
            return filter;
        }

        /**
         * Reuses a recycled row through the holder stored in its tag and rebinds every field,
         * because a reused row still shows the last item it held.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderItemFriend holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_list_friend, null);
                holder = new HolderItemFriend(convertView);
            } else {
                holder = (HolderItemFriend) convertView.getTag();
            }

            final ShareItem item = filtered.get(position);
            holder.name.setText(item.getName());

            // The detail line is hidden when the email is empty or just repeats the name.
            if (TextUtils.isEmpty(item.getEmail()) || item.getEmail().equals(item.getName())) {
                holder.detail.setVisibility(View.GONE);

            } else {
                holder.detail.setVisibility(View.VISIBLE);
                holder.detail.setText(item.getEmail());
            }
            // The tick comes from the shared selection, so rows stay right after scrolling or
            // filtering.
            holder.check.setChecked(mListSelects.contains(item));


            imageLoader.displayImage(item.getImage_urlContact(), holder.image);
            // The listener is replaced on each bind, so a recycled check box toggles the item it
            // now shows and not the one before.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelect(item);
                }
            });
            return convertView;
        }

        /**
         * Matches the lowercased text against each item's name, or its email when the email is not
         * null. Empty text gives back the whole master list.
         */
        private class ShareItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                if (filterString != null && filterString.toString().length() > 0) {
                    ArrayList<ShareItem> filt = new ArrayList<ShareItem>();
                    ArrayList<ShareItem> items = new ArrayList<ShareItem>();
                    // Copies the master list before the loop, so the scan works on a snapshot.
                    synchronized (this) {
                        items.addAll(AdapterFriend.this.items);
                    }

                    for (int i = 0, l = items.size(); i < l; i++) {
                        ShareItem m = items.get(i);
                        // Example: the query "an" keeps an item named "Anna", and also keeps one
                        // whose name lacks it but whose email contains "an".
                        if (m.getName().toLowerCase().contains(filterString)) {
                            filt.add(m);
                        } else if (m.getEmail() != null && m.getEmail().toLowerCase().contains(filterString)) {
                            filt.add(m);
                        }
                    }
                    results.count = filt.size();
                    results.values = filt;
                } else {
                    synchronized (this) {
                        // With no query the result is the master list itself, so filtered then
                        // points at that same list.
                        results.values = AdapterFriend.this.items;
                        results.count = AdapterFriend.this.items.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. It swaps the list that getView binds, then empties and
                // refills the base adapter so getCount and getItem match the new filtered list.
                AdapterFriend.this.filtered = (ArrayList<ShareItem>) results.values;
                AdapterFriend.this.notifyDataSetChanged();
                AdapterFriend.this.clear();
                for (int i = 0, l = filtered.size(); i < l; i++)
                    AdapterFriend.this.add(filtered.get(i));
                AdapterFriend.this.notifyDataSetInvalidated();
            }

        }

        /**
         * Toggles membership: a selected item is removed and an unselected one is added. Redrawing
         * updates the check boxes.
         */
        protected void setSelect(ShareItem share) {
            if (mListSelects.contains(share))
                mListSelects.remove(share);
            else
                mListSelects.add(share);
            notifyDataSetChanged();
        }
    }


    class HolderItemFriend {
        TextView name, detail;
        CheckBox check;
        private ImageView image;

        public HolderItemFriend(View baseView) {
            name = (TextView) baseView.findViewById(R.id.name);
            detail = (TextView) baseView.findViewById(R.id.detail);
            check = (CheckBox) baseView.findViewById(R.id.check);
            image = (ImageView) baseView.findViewById(R.id.image);
            // Stores the holder on the row, so getView can get it back from a recycled
            // convertView.
            baseView.setTag(this);
        }
    }
}
