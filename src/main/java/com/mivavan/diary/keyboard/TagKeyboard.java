/*
 * Shows the current diary's stored tags as a checkable list, with the adapter keeping its own
 * selection list. Row and checkbox clicks toggle a tag in that selection and push the whole
 * selection out through sendData, while each row's popup menu deletes the tag or sends the tag
 * itself for editing. initData assigns the database helper, so onTagChanged needs it to have run,
 * and done writes the selection back into the diary item.
 */
package com.mivavan.diary.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.mivavan.diary.R;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.util.Logging;

import java.util.ArrayList;

public class TagKeyboard extends DiaryBaseKeyboard {

  private ListView mListView;

  TagAdapter mAdapter;
  /**
   * Backing list handed to the adapter, so refilling it in onTagChanged changes what the list view
   * shows once notifyDataSetChanged runs.
   */
  private final ArrayList<Tags> mListTagInDiary = new ArrayList<>();
  private DbHelper mDb;

  public TagKeyboard(Context context) {
    super(context);
  }

  /**
   * Deletes through the model and clears pending tag tasks, then drops the tag from the list and
   * the selection and resends the smaller selection.
   */
  final void deleteTags(Tags t) {
    t.delete(mActivity);
    TaskService.deletePendingTags(mActivity);
    mAdapter.remove(t);
    mListTagInDiary.remove(t);
    mAdapter.removeInLiskCheck(t);
    mAdapter.notifyDataSetChanged();

    updateTagTest();
  }

  final void updateTagTest() {
    sendData(mAdapter.mListSelect);
  }

  @Override
  public boolean canSupportEditor() {
    return true;
  }

  /**
   * Copies the adapter's selection into the diary item; the guard skips saving when there is no
   * adapter yet or no diary item.
   */
  public void done() {
    // save result to entry
    if (mAdapter != null && mDiaryItem != null) {
      mDiaryItem.setArrayListTags(mAdapter.mListSelect);
    }
    updateTagTest();
  }

  public ArrayList<Tags> getListTagInDiary() {
    return mListTagInDiary;
  }

  @Override
  public void inflatLayout() {
    mLayoutInflater.inflate(R.layout.keyboard_tags, this);
    mListView = (ListView) findViewById(R.id.listview);
    mListView.setEmptyView(findViewById(R.id.empty));
  }

  @Override
  public void initData() {
    mDb = DbHelper.getInstance(getContext());

    // Starts the selection from the diary's own tags, or empty without a diary item; the adapter
    // copies them into its own list.
    mAdapter = new TagAdapter(getContext(), mListTagInDiary, (mDiaryItem == null ? new ArrayList<Tags>() : mDiaryItem.getArrayListTags()));
    mListView.setAdapter(mAdapter);

    mActivity.registerForContextMenu(mListView);
    onTagChanged(null);

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < parent.getCount() && mAdapter != null) {
          Tags t = mAdapter.getItem(position);

          if (!mAdapter.mListSelect.contains(t)) {
            mAdapter.addInLiskCheck(t);
          } else {
            mAdapter.removeInLiskCheck(t);
          }
          updateTagTest();
        }
      }
    });
  }

  /**
   * Reloads the tags for diaryID from the database; a non-null tag is also added to the selection,
   * while null only reloads.
   */
  public void onTagChanged(Tags t) {
    Logging.e("On tag changed: %s", t == null ? "null" : t.getName());
    mListTagInDiary.clear();
    mListTagInDiary.addAll(mDb.getTagsByDiary(diaryID, false));
    Logging.e("Get all %s tags from diary(%s)", mListTagInDiary.size(), diaryID);
    if (mAdapter != null) {
      if (t != null)
        mAdapter.addInLiskCheck(t);
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void setName() {
    mName = "TagKeyboard";
  }

  @Override
  public void updateData() {
  }

  class TagAdapter extends ArrayAdapter<Tags> {

    /**
     * Kept apart from the displayed list; contains and remove depend on Tags.equals, and
     * addInLiskCheck never adds the same tag twice.
     */
    final ArrayList<Tags> mListSelect = new ArrayList<>();

    public TagAdapter(Context context, ArrayList<Tags> objects, ArrayList<Tags> listSelect) {
      super(context, 0, 0, objects);
      setListSelect(listSelect);
    }

    final void addInLiskCheck(final Tags t) {
      if (!mListSelect.contains(t)) {
        mListSelect.add(t);
      }
      notifyDataSetChanged();
    }

    final void removeInLiskCheck(Tags t) {
      if (mListSelect.contains(t)) {
        mListSelect.remove(t);
      }
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      ViewHolder holder;
      if (v == null) {
        v = mLayoutInflater.inflate(R.layout.item_tabs, null);
        holder = new ViewHolder();
        holder.checkbox = (CheckBox) v.findViewById(R.id.check);
        holder.key = (TextView) v.findViewById(R.id.key);
        holder.menu = (ImageView) v.findViewById(R.id.menu_tags);
        holder.view = v.findViewById(R.id.layout_temp);
        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }

      final Tags t = getItem(position);
      // Checked state and listeners are reset on every bind because row views are recycled; t is
      // captured per bind so a reused row acts on its current tag.
      holder.checkbox.setChecked(mListSelect.contains(t));
      holder.key.setText(t.getKey());
      holder.checkbox.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          CheckBox cb = (CheckBox) v;
          // By the time onClick runs the checkbox has already toggled, so isChecked gives the new
          // state.
          if (cb.isChecked())
            addInLiskCheck(t);
          else
            removeInLiskCheck(t);
          updateTagTest();
        }
      });
      holder.menu.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PopupMenu popup = new PopupMenu(getContext(), v);
          popup.getMenuInflater().inflate(R.menu.menu_tag_item, popup.getMenu());
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
              switch (item.getItemId()) {
                case R.id.action_delete:
                  deleteTags(t);
                  break;
                case R.id.action_edit:
                  // Sends the single Tags object rather than the selection list.
                  sendData(t);
                  break;
              }
              return true;
            }
          });
          popup.show();
        }
      });
      return v;
    }

    public void setListSelect(ArrayList<Tags> listSelect) {
      mListSelect.clear();
      if (listSelect != null && !listSelect.isEmpty()) {
        mListSelect.addAll(listSelect);
      }
      notifyDataSetChanged();
    }

    class ViewHolder {
      CheckBox checkbox;
      TextView key;
      View view;
      ImageView menu;
    }
  }
}
