package com.mivavan.diary.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Tags;
import com.mivavan.diary.dialog.CreateTagDialog;
import com.mivavan.diary.service.TaskService;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.util.ThemeUtil;
import com.mivavan.diary.view.TextDrawable;

import java.util.ArrayList;

public class TagActivity extends BaseDialogWhenLarge implements
		AdapterView.OnItemClickListener {
	private DbHelper mDb;
	private ListView mListTag;
	final ArrayList<Tags> mArrayListTag = new ArrayList<Tags>();
	TagAdapter mAdapterTag;
	long idDiary;

    final void deleteTags(Tags tag) {
        mAdapterTag.remove(tag);
        tag.delete(getApplicationContext());
        TaskService.deletePendingTags(getApplicationContext());
        mAdapterTag.notifyDataSetChanged();
        setResult(RESULT_OK);
    }

    final void editTag(Tags tags, final int position) {
        config_tag(tags, position);
    }

    class TagAdapter extends ArrayAdapter<Tags> {
		private LayoutInflater inflater;
        private int colorFirst;

		public TagAdapter(Context context,
				ArrayList<Tags> arayArrayList) {
			super(context, 0, 0, arayArrayList);
			inflater = LayoutInflater.from(context);
            colorFirst = ThemeUtil.getColor(context, R.attr.diaryColorMain);
		}

		class ViewHolder {
			TextView key;
            ImageView avatar;
			ImageView menu;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder viewHolder;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_tab_config, null);
				viewHolder = new ViewHolder();
				viewHolder.key = (TextView) convertView.findViewById(R.id.key);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				viewHolder.menu = (ImageView) convertView
						.findViewById(R.id.menu_tags);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
            final Tags item = getItem(position);
            String key = item.getKey();
            viewHolder.avatar.setImageDrawable(TextDrawable.builder(getContext()).buildRound(BitmapUtil.extractFirstChar(key), colorFirst));
            String valueHienThi = item.getKey();
			valueHienThi = item.getCount() > 0 ? item.getKey() + "("
					+ item.getCount() + ")" : valueHienThi;
			viewHolder.key.setText(valueHienThi);

			viewHolder.menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupMenu(v, item, position);
				}
			});
			return convertView;
		}

	}
    private Context context = this;

	final void showPopupMenu(final View anchor, final Tags tags, final int position) {
		final PopupMenu popupMenu = new PopupMenu(context, anchor);
		popupMenu.getMenuInflater().inflate(R.menu.menu_tag_item, popupMenu.getMenu());

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
					case R.id.action_edit:
						editTag(tags, position);
						break;
                    case R.id.action_delete:
                        deleteTags(tags);
                        break;
                }
				return true;
			}
		});
		popupMenu.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);
		mDb = DbHelper.getInstance(this);
		mListTag = (ListView) findViewById(R.id.list_tag);
		idDiary = Config.get(context).getDiaryPresent();
		if (idDiary == -1) {
			Toast.makeText(context, R.string.dont_have_permission,
					Toast.LENGTH_SHORT).show();
			finish();
		}
		mListTag.setEmptyView(findViewById(R.id.emptyTextView));
		mArrayListTag.addAll(mDb.getTagsByDiary(idDiary, false));
		mAdapterTag = new TagAdapter(this, mArrayListTag);
		mListTag.setAdapter(mAdapterTag);
		mListTag.setOnItemClickListener(this);
        initBannerAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_tag, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			long arg3) {
		if (index < 0 || index >= mAdapterTag.getCount()) {
			return;
		}
		showPopupMenu(view, mAdapterTag.getItem(index), index);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_create_tag:
			config_tag(new Tags(), -1);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void config_tag(final Tags tags, final int position) {

		new CreateTagDialog(this, new CreateTagDialog.CallBackCreateOrEdit() {
			@Override
			public void callBackOk(Tags tags1) {
				if (position >= 0) {
					mArrayListTag.remove(position);
				}
				tags1.setKey(tags1.getKey());
				tags1.setNeedSync(1);
                tags1.put(TagActivity.this, idDiary);
				if (position >= 0) {
					mArrayListTag.add(position, tags1);
				} else {
					mArrayListTag.add(tags1);
				}
				mAdapterTag.notifyDataSetChanged();
				setResult(RESULT_OK);
			}
		}, tags, mArrayListTag).show();
	}
}
