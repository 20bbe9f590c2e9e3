/*
 * Hosts the editor toolbar above a panel that shows either the soft keyboard or one of three
 * custom pickers, for mood, weather and tags. setMode drives it: a picker mode opens the panel at
 * the stored height, inflates that picker's ViewStub on first use, hides the soft keyboard and
 * makes only that picker visible, while title and content modes hand off to the EditorActivity.
 * Picks leave through the Callback, and the DiaryItem set beforehand seeds each picker's
 * highlight. The panel height is read from preferences at construction and written back when the
 * view is detached.
 */
package com.mivavan.diary.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Mood;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.core.model.Weather;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.Logging;
import com.mivavan.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class KeyboardLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Receiver of picks; while null, mood picks are dropped entirely and weather picks only
     * refresh the on-screen highlight.
     */
    Callback callback;

    /**
     * Must be set through setContext before any picker or the soft keyboard is shown, since those
     * paths call into it and hand it to adapters and popup menus.
     */
    EditorActivity context;
    private long diaryID;
    private DiaryItem diaryItem;
    /**
     * Panel height in pixels, seeded from preferences or the default dimension, replaced by every
     * open call, and persisted only when positive.
     */
    private int height;
    private LayoutInflater inflater;
    private FrameLayout keyboard;
    private View keyboardEmpty;
    private View keyboardFeeling;
    private View keyboardTags;
    private View keyboardWeather;
    private DbHelper mDb;
    MoodAdapter moodAdapter;
    private ListView tagListView;
    TagAdapter tagsAdapter;
    private EditorToolBar toolbar;
    WeatherAdapter weatherAdapter;
    /**
     * The panel child currently made visible; it becomes the empty placeholder once inflation
     * finishes.
     */
    private View lastActiveView = null;
    /**
     * True while a custom picker is showing; an unforced close refuses to hide the panel in that
     * state.
     */
    boolean customKeyboardActive = false;
    private MODE mode = MODE.OFF;
    /**
     * Tags of the current diary, used directly as the tag adapter's backing list and passed out on
     * edit requests, so it is refilled in place rather than replaced.
     */
    final ArrayList<Tags> mListTagInDiary = new ArrayList<Tags>();

    public KeyboardLayout(Context context) {
        this(context, null);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context, attrs, defStyleAttr);
    }

    /**
     * Deletes from the database first, then drops the tag from the list and the selection before
     * reporting, so the reported selection no longer contains it.
     */
    final void deleteTags(Tags tags) {
        mDb.deleteTag(tags);
        tagsAdapter.remove(tags);
        mListTagInDiary.remove(tags);
        tagsAdapter.removeInLiskCheck(tags);
        tagsAdapter.notifyDataSetChanged();
        updateTagTest();
    }

    /**
     * Only the inflater, saved height and database are set up here; child views are looked up
     * later in onFinishInflate, once they exist.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflater = LayoutInflater.from(context);

        height = PrefUtils.getInt(context, "keyboard_height", context.getResources().getDimensionPixelSize(R.dimen.default_keyboard_height));
        mDb = DbHelper.getInstance(context);
    }

    /**
     * Receives the picked mood's mId; the highlight is refreshed from diaryItem after the callback
     * runs, and nothing at all happens without a callback.
     */
    final void pickMood(int color) {
        if (callback != null) {
            callback.onMoodPicked(color);
            updateMoodKeyboard();
        }
    }

    /**
     * Unlike pickMood, the highlight refresh runs even when no callback is set.
     */
    final void pickWeather(int color) {
        if (callback != null) {
            callback.onWeatherPicked(color);
        }
        updateWeatherKeyboard();
    }

    /**
     * A non-positive height is never stored, so the saved preference always holds a usable panel
     * height.
     */
    private void saveHeight() {
        if (height > 0) {
            PrefUtils.setInt(getContext(), "keyboard_height", height);
        }
    }

    /**
     * The mood stub is inflated only on the first call; the adapter starts with selectedId 0, and
     * updateMoodKeyboard then applies the diary item's mood.
     */
    private void showFeelingKeyboard() {
        customKeyboardActive = true;
        if (isClosed()) {
            open(height, false);
        }
        if (keyboardFeeling == null) {
            keyboardFeeling = ((ViewStub) findViewById(R.id.keyboard_feeling)).inflate();
            ArrayList<Mood> moods = EditorHelper.getMoods(context);
            moodAdapter = new MoodAdapter(context, moods, 0);
            GridView tabs = (GridView) keyboardFeeling;
            tabs.setAdapter(moodAdapter);
            tabs.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is only a placeholder; the mood's mId replaces it before use,
                    // and clicks outside the adapter's range are ignored.
                    int key = position;
                    if (position >= 0 && position < moodAdapter.getCount()) {
                        if (position >= 0) {
                            key = moodAdapter.getItem(position).mId;
                        }
                        pickMood(key);
                    }
                }
            });
        }
        updateMoodKeyboard();
        hideSoftKeyboard();
        showKeyboard(keyboardFeeling);
    }

    /**
     * Only one picker is visible at a time; the previous one becomes INVISIBLE rather than GONE,
     * and passing null hides the current one without showing another.
     */
    private void showKeyboard(View show) {
        if (lastActiveView != null) {
            lastActiveView.setVisibility(View.INVISIBLE);
        }
        lastActiveView = show;
        if (lastActiveView != null) {
            lastActiveView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On first use, builds the tag adapter over the shared list with the diary item's tags as the
     * initial selection, or an empty one when there is no item. It then registers the list for the
     * activity's context menu and loads the diary's tags through onTagChanged(null).
     */
    private void showTagKeyboard() {
        customKeyboardActive = true;
        if (isClosed()) {
            open(height, false);
        }
        if (keyboardTags == null) {
            keyboardTags = ((ViewStub) findViewById(R.id.keyboard_tags)).inflate();
            tagListView = (ListView) keyboardTags.findViewById(R.id.listview);
            tagListView.setEmptyView(keyboardTags.findViewById(R.id.empty));
            tagsAdapter = new TagAdapter(context, mListTagInDiary, diaryItem == null ? new ArrayList<Tags>() : diaryItem
                    .getArrayListTags());
            tagListView.setAdapter(tagsAdapter);
            context.registerForContextMenu(tagListView);

            onTagChanged(null);

            tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Clicks at positions outside the adapter's range are ignored.
                    if (position < 0 || position >= parent.getCount())
                        return;

                    if (tagsAdapter != null) {
                        Tags t = tagsAdapter.getItem(position);
                        // Tapping a row toggles that tag's membership in the selection, then
                        // reports the whole selection through the callback.
                        if (!tagsAdapter.mlistSeclect.contains(t)) {
                            tagsAdapter.addInLiskCheck(t);
                        } else {
                            tagsAdapter.removeInLiskCheck(t);
                        }
                        updateTagTest();
                    }
                }
            });
        }
        hideSoftKeyboard();
        showKeyboard(keyboardTags);
    }

    /**
     * The weather adapter is seeded with the diary item's weather, or -1 when there is no item; -1
     * matches no position, so nothing is highlighted.
     */
    private void showWeatherKeyboard() {
        customKeyboardActive = true;
        if (isClosed()) {
            open(height, false);
        }
        if (keyboardWeather == null) {
            keyboardWeather = ((ViewStub) findViewById(R.id.keyboard_weather)).inflate();
            ArrayList<Weather> weathers = EditorHelper.getWeathers(context);
            weatherAdapter = new WeatherAdapter(context, weathers, diaryItem == null ? -1 : diaryItem.getWeather());
            GridView tabs = (GridView) keyboardWeather;
            tabs.setAdapter(weatherAdapter);
            tabs.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int key = position;
                    if (position >= 0 && position < weatherAdapter.getCount()) {
                        if (position >= 0) {
                            key = weatherAdapter.getItem(position).mId;
                        }
                        pickWeather(key);
                    }
                }
            });
        }

        updateWeatherKeyboard();
        hideSoftKeyboard();
        showKeyboard(keyboardWeather);
    }

    /**
     * Skipped until both a diary item and the mood adapter exist, that is, before the mood picker
     * has been shown once.
     */
    private void updateMoodKeyboard() {
        if (diaryItem == null || moodAdapter == null)
            return;
        moodAdapter.setSelectedId(diaryItem.getMoodId());
    }

    /**
     * Passes the adapter's live selection list rather than a copy; tagsAdapter must already exist,
     * which holds on the tag list and popup paths that call this.
     */
    final void updateTagTest() {
        if (callback != null) {
            callback.onTagsPick(tagsAdapter.mlistSeclect);
        }
    }

    private void updateWeatherKeyboard() {
        if (diaryItem == null || weatherAdapter == null)
            return;
        weatherAdapter.setWeather_id(diaryItem.getWeather());
    }

    /**
     * Without force, a showing custom picker keeps the panel open and false is returned; otherwise
     * the panel becomes GONE, and customKeyboardActive is left as it was.
     */
    public boolean close(boolean force) {
        Logging.e("close: " + force);

        if (!force && customKeyboardActive)
            return false;

        keyboard.setVisibility(View.GONE);
        return true;
    }

    void hideSoftKeyboard() {
        context.hideSoftKeyboard();
    }

    /**
     * Any visibility other than VISIBLE, including INVISIBLE, counts as closed, so the next picker
     * call reopens the panel.
     */
    public boolean isClosed() {
        return keyboard.getVisibility() != View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saving here lets the next instance's init read back the last height used.
        saveHeight();
        super.onDetachedFromWindow();
    }

    /**
     * The toolbar and panel are looked up here; setMode, open, close and isClosed all depend on
     * them, so none may be called before inflation finishes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = (EditorToolBar) findViewById(R.id.tool_bar);
        keyboard = (FrameLayout) findViewById(R.id.keyboard);
        toolbar.setVisibility(View.VISIBLE);

        keyboardEmpty = findViewById(R.id.keyboard_empty);
        lastActiveView = keyboardEmpty;

        setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the diary's tags from the database into the shared list in place, so an existing
     * adapter sees the new rows. A given tag is also added to the selection, and without an
     * adapter only the list is refreshed.
     */
    public void onTagChanged(Tags currentTag) {
        mListTagInDiary.clear();
        mListTagInDiary.addAll(mDb.getTagsByDiary(diaryID, false));
        if (tagsAdapter != null) {
            if (currentTag != null) {
                tagsAdapter.addInLiskCheck(currentTag);
            }
            tagsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the panel's layout height directly and remembers it as the height that will later be
     * saved; clearOlds is only logged.
     */
    public void open(int nextHeight, boolean clearOlds) {
        Logging.e("open: %s %s", nextHeight, clearOlds);
        height = nextHeight;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keyboard.getLayoutParams();
        params.height = nextHeight;
        keyboard.setLayoutParams(params);
        keyboard.setVisibility(View.VISIBLE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setContext(EditorActivity context) {
        this.context = context;
    }

    public void setDiaryId(long diaryId) {
        this.diaryID = diaryId;
    }

    public void setDiaryItem(DiaryItem diaryItem) {
        this.diaryItem = diaryItem;
    }

    /**
     * Records the mode, mirrors it on the toolbar, then dispatches; ATTACHMENT and EDITING fall to
     * the default branch and change nothing beyond the toolbar.
     */
    public void setMode(MODE mode) {
        this.mode = mode;
        this.toolbar.setMode(mode);
        switch (mode) {
            case MOOD:
                showFeelingKeyboard();
                break;
            case TAGS:
                showTagKeyboard();
                break;
            case WEATHER:
                showWeatherKeyboard();
                break;
            case OFF:
                close(true);
                break;
            case TITLE:
            case CONTENT:
                showSoftKeyboard(mode);
                break;
            default:
                break;
        }
    }

    /**
     * Marks no custom picker as active, so a later unforced close can hide the panel.
     */
    void showSoftKeyboard(MODE mode) {
        customKeyboardActive = false;
        context.showSoftKeyboard(mode);
    }

    /**
     * Mood and weather methods receive the chosen item's mId, and onConfigTag receives the tag
     * together with the shared list of the diary's tags.
     */
    interface Callback {
        void onConfigTag(Tags tag, ArrayList<Tags> tags);

        void onMoodPicked(int color);

        void onTagsPick(ArrayList<Tags> mlistSeclect);

        void onWeatherPicked(int color);
    }

    /**
     * Highlights the row whose position equals selectedId; the value stored by setSelectedId is
     * compared with the row position.
     */
    class MoodAdapter extends ArrayAdapter<Mood> {

        private int selectedId;

        @SuppressWarnings("deprecation")
        public MoodAdapter(Context context, List<Mood> objects, int selectedId) {
            super(context, 0, 0, objects);
            this.selectedId = selectedId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row inflates item_mood and its holder stores itself as the
            // view tag, while a recycled row reads that holder back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_mood, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Mood item = getItem(position);
            holder.iconView.setImageResource(item.mIconResId);
            holder.titleView.setText(item.mName);
            holder.view.setSelected(position == selectedId);
            if (position == selectedId) {
                // The selected row gets bg_color_select, and every other row gets a transparent
                // background.
                holder.view.setBackgroundColor(getResources().getColor((position + 2) % 2 == 0 ? R.color.bg_color_select : R.color.bg_color_select));
            } else {
                holder.view.setBackgroundColor(getResources().getColor(((position + 2) % 2 == 0 ? android.R.color.transparent : android.R.color.transparent)));
            }

            return convertView;
        }

        public void setSelectedId(int selectedId) {
            this.selectedId = selectedId;
            MoodAdapter.this.notifyDataSetChanged();
        }

        class ViewHolder {
            ImageView iconView;
            TextView titleView;
            View view;

            public ViewHolder(View convertView) {
                iconView = (ImageView) convertView.findViewById(R.id.icon);
                titleView = (TextView) convertView.findViewById(R.id.title);
                view = convertView.findViewById(R.id.layout_temp);
                convertView.setTag(this);
            }
        }

    }

    /**
     * Uses the same item_mood row layout and highlight rule as the mood grid, keyed by weather_id;
     * a value of -1 highlights nothing.
     */
    class WeatherAdapter extends ArrayAdapter<Weather> {

        private int weather_id;

        public WeatherAdapter(Context context, List<Weather> objects, int weather_id) {
            super(context, 0, 0, objects);
            this.weather_id = weather_id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_mood, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.view = convertView.findViewById(R.id.layout_temp);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Weather item = getItem(position);
            holder.iconView.setImageResource(item.mIconResId);
            holder.titleView.setText(item.mName);

            if (position == weather_id) {
                holder.view.setBackgroundColor(getResources().getColor((position + 2) % 2 == 0 ? R.color.bg_color_select : R.color.bg_color_select));
            } else {
                holder.view.setBackgroundColor(getResources().getColor(((position + 2) % 2 == 0 ? android.R.color.transparent : android.R.color.transparent)));
            }
            return convertView;
        }

        public void setWeather_id(int weather_id) {
            this.weather_id = weather_id;
            notifyDataSetChanged();
        }

        class ViewHolder {
            ImageView iconView;
            TextView titleView;
            View view;
        }
    }

    class TagAdapter extends ArrayAdapter<Tags> {

        /**
         * The checked tags; membership tests use contains, so they rely on how Tags defines
         * equality.
         */
        final ArrayList<Tags> mlistSeclect = new ArrayList<Tags>();

        public TagAdapter(Context context, ArrayList<Tags> objects, ArrayList<Tags> listSeclects) {
            super(context, 0, 0, objects);
            setListSelect(listSeclects);
        }

        /**
         * Adds the tag without creating a duplicate, then redraws so the checkboxes match.
         */
        final void addInLiskCheck(Tags tags) {
            if (!mlistSeclect.contains(tags)) {
                mlistSeclect.add(tags);
            }
            notifyDataSetChanged();
        }

        final void removeInLiskCheck(Tags tags) {
            if (mlistSeclect.contains(tags)) {
                mlistSeclect.remove(tags);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_tabs, null);
                holder = new ViewHolder();
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.check);
                holder.key = (TextView) convertView.findViewById(R.id.key);
                holder.menu = (ImageView) convertView.findViewById(R.id.menu_tags);
                holder.view = convertView.findViewById(R.id.layout_temp);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Tags item = getItem(position);
            // Because rows are recycled, the checkbox state and both click listeners are reset on
            // every bind, so they refer to this position's tag.
            holder.checkbox.setChecked(mlistSeclect.contains(item));
            holder.key.setText(item.getKey());
            holder.checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the checkbox, so its new state decides whether
                    // to add or remove the tag.
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        addInLiskCheck(item);
                    } else {
                        removeInLiskCheck(item);
                    }
                    updateTagTest();
                }
            });

            holder.menu.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_tag_item, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item2) {
                            // Delete removes the tag everywhere through deleteTags, and edit hands
                            // the tag and the shared diary list to the callback; the menu click is
                            // consumed either way.
                            switch (item2.getItemId()) {
                                case R.id.action_delete:
                                    deleteTags(item);
                                    break;
                                case R.id.action_edit:
                                    if (callback != null) {
                                        callback.onConfigTag(item, mListTagInDiary);
                                    }
                                    break;

                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });

            return convertView;
        }

        /**
         * Replaces the selection with the given tags, copying them into this adapter's own list; a
         * null or empty argument leaves the selection empty.
         */
        public void setListSelect(ArrayList<Tags> mlistSeclect) {
            this.mlistSeclect.clear();
            if (mlistSeclect != null && !mlistSeclect.isEmpty()) {
                this.mlistSeclect.addAll(mlistSeclect);
            }
            notifyDataSetChanged();
        }

        class ViewHolder {
            CheckBox checkbox;
            TextView key;
            ImageView menu;
            View view;
        }

    }
}
