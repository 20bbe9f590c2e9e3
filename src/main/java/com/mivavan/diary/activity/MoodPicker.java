/*
 * Lets the user pick a mood from a single-choice list and highlights the row that matches the
 * incoming "mid" extra. The chosen mood's id goes back as "mid" with RESULT_OK. Every exit goes
 * through setFinish: a row tap returns that row's mood id, the remove action returns -1, and home
 * passes the incoming value through setFinish.
 */
package com.mivavan.diary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.Mood;
import com.mivavan.diary.util.EditorHelper;

import java.util.ArrayList;
import java.util.List;

public class MoodPicker extends BaseDialogWhenLarge {

    private ListView mListView;
    MoodAdapter mAdapter;
    private ArrayList<Mood> mData;
    /**
     * Holds the "mid" extra, defaulting to 0; it is compared against row positions for
     * highlighting and handed to setFinish when home is pressed.
     */
    private int moon_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_content_simple);

        moon_id = getIntent().getIntExtra("mid", 0);
        mData = EditorHelper.getMoods(getApplicationContext());
        mAdapter = new MoodAdapter(getApplicationContext(), mData);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // Keeps setFinish from indexing outside the adapter.
                if (pos >= 0 && pos < mAdapter.getCount()) {
                    setFinish(pos);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_remove, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove:
                setFinish(-1);
                return true;
            case android.R.id.home:
                // setFinish treats this value as a position: an incoming 2 returns the mId of the
                // item at position 2, and a negative value is returned unchanged.
                setFinish(moon_id);
                return true;

            default:
                return false;
        }

    }

    /**
     * A non-negative pos is mapped to that item's mId, while a negative pos is passed through as
     * is, so the remove action reaches the caller as "mid" -1.
     */
    protected void setFinish(int pos) {
        Intent intent = new Intent();
        if (pos >= 0) {
            intent.putExtra("mid", mAdapter.getItem(pos).mId);
        } else {
            intent.putExtra("mid", pos);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    class MoodAdapter extends ArrayAdapter<Mood> {

        public MoodAdapter(Context context, List<Mood> objects) {
            // The layout and text ids are 0 because getView inflates its own row, so the adapter's
            // default view creation is never used.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_mood,
                        null);
                holder = new ViewHolder(convertView);
            } else {
                // Recycled rows reuse the holder stored in their tag, which avoids repeated
                // findViewById calls.
                holder = (ViewHolder) convertView.getTag();
            }
            Mood item = getItem(position);
            holder.iconView.setImageResource(item.mIconResId);
            holder.titleView.setText(item.mName);

            // Both the selected state and the background are set on every bind, because a recycled
            // row may still carry them from another position.
            holder.view.setSelected(position == moon_id);
            if (position == moon_id) {
                holder.view.setBackgroundColor(getResources().getColor(
                        R.color.bg_color_select));
            } else {
                holder.view.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
            }
            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView titleView;
            View view;

            public ViewHolder(View convertView) {
                iconView = (ImageView) convertView.findViewById(R.id.icon);
                titleView = (TextView) convertView.findViewById(R.id.title);
                view = convertView.findViewById(R.id.layout_temp);
                // The holder stores itself on the row so the recycle branch in getView can fetch
                // it.
                convertView.setTag(this);
            }

        }
    }
}
