/*
 * Lets the user browse folders downward from the external storage root and pick a zip file. The
 * picked file's path goes back to the caller in the extra "extra_restore_path_selected", and
 * leaving the root returns a cancelled result instead. mFileSelected tracks the folder on screen,
 * and every navigation step starts a LoadFileAsyncTask. That task lists the folder off the main
 * thread, then refills mArrayFiles, the list shared with RestoreAdapter, and scrolls to a saved
 * row. mArrayPosition is a stack of scroll rows: opening a folder pushes one and going up pops
 * one, so the parent reopens where it was left.
 */
package com.mivavan.diary.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.BaseActivity;
import com.mivavan.diary.backup.restorepicker.RestoreFileUtil;
import com.mivavan.diary.backup.util.MyUtil;

import java.io.File;
import java.util.ArrayList;

public class RestorePickerActivity extends BaseActivity {

	/**
	 * Folder currently listed and shown as the title. It starts at the external storage root, and
	 * that path is the point where going back cancels instead of moving up.
	 */
	File mFileSelected;

	/**
	 * Stack of first-visible rows, with one pushed per folder entered and one popped by backClick.
	 */
	ArrayList<Integer> mArrayPosition;

	ListView mListFile;

	RestoreAdapter mAdapter;

	private ProgressBar mProgressBar;

	/**
	 * Backing list passed to the adapter; it is only cleared and refilled in place, so the adapter
	 * keeps seeing the same list.
	 */
	private ArrayList<File> mArrayFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_picker);
		showBackButton();
		mFileSelected = new File(Environment.getExternalStorageDirectory()
				.toString());
		setTitle(mFileSelected.getPath());

		mArrayFiles = new ArrayList<File>();
		mArrayPosition = new ArrayList<Integer>();
		// Order matters: initView must find the views before initAdapter binds the list and starts
		// the first load, and only then is the click handler attached.
		initView();
		initAdapter();
		setOnClick();
		initBannerAd();
	}

	/**
	 * Moves up one folder and reloads it at the row saved when this folder was entered. Example:
	 * opening a folder while row 12 is the first visible pushes 12; backing out pops 12, and the
	 * parent list reopens at row 12.
	 */
	void backClick() {
		int index = 0;
		mFileSelected = mFileSelected.getParentFile();
		setTitle(mFileSelected.getPath());
		// With no saved row, the parent opens at row 0.
		if (mArrayPosition.size() != 0) {
			index = mArrayPosition.get(mArrayPosition.size() - 1);
			mArrayPosition.remove(mArrayPosition.size() - 1);
		}
		new LoadFileAsyncTask(mFileSelected.getPath(), index).execute();
	}

	void finishWithCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	void finishWithPath(String path) {
		Intent resultPath = new Intent()
				.putExtra("extra_restore_path_selected", path);
		setResult(Activity.RESULT_OK, resultPath);
		finish();
	}

	private void initAdapter() {
		mAdapter = new RestoreAdapter(this, mArrayFiles);
		mAdapter.notifyDataSetChanged();

		mListFile.setAdapter(mAdapter);
		// First load of the root folder, scrolled to the top.
		new LoadFileAsyncTask(mFileSelected.getPath(), 0).execute();

	}

	private void initView() {
		mProgressBar = (ProgressBar) findViewById(R.id.progressbarActivityRestorePicker);
		mListFile = (ListView) findViewById(R.id.listFileActivityRestorePicker);
		// The ListView shows this view whenever the adapter has no rows.
		mListFile.setEmptyView(findViewById(R.id.txtEmptyViewActivityRestorePicker));
		// Stays hidden until a load starts; onPreExecute shows it and onPostExecute hides it
		// again.
		mProgressBar.setVisibility(View.GONE);
	}

	private void setOnClick() {
		mListFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A folder is entered after its current scroll row is saved for backClick. A file
				// ends the picker only when its extension is zip, compared ignoring case, and any
				// other file is ignored.
				File file = mAdapter.getItem(position);
				if (file.isDirectory()) {
					setTitle(file.getPath());
					mFileSelected = file;
					mArrayPosition.add(mListFile.getFirstVisiblePosition());
					new LoadFileAsyncTask(mFileSelected.getPath(), 0).execute();
				} else {
					if (MyUtil.getExtension(file.getPath()).equalsIgnoreCase(
							"zip")) {
						finishWithPath(file.getPath());
					}
				}
			}

		});
	}

	/**
	 * Lists _path in the background through RestoreFileUtil.getFiles. Back on the main thread, it
	 * swaps the result into the shared list and scrolls to _position.
	 */
	class LoadFileAsyncTask extends AsyncTask<Void, Void, ArrayList<File>> {

		private String _path;
		private int _position;

		public LoadFileAsyncTask(String path, int position) {
			super();
			this._path = path;
			this._position = position;
		}

		@Override
		protected ArrayList<File> doInBackground(Void... arg0) {
			return RestoreFileUtil.getFiles(this._path);
		}

		@Override
		protected void onPostExecute(ArrayList<File> result) {
			// If any view or list is still null, the whole update is skipped, including hiding the
			// progress bar.
			if (mProgressBar != null && mArrayFiles != null && mAdapter != null
					&& mListFile != null) {
				mProgressBar.setVisibility(View.GONE);
				mArrayFiles.clear();
				mArrayFiles.addAll(result);
				mAdapter.notifyDataSetChanged();
				// Runs after notifyDataSetChanged, so the index refers to the new rows.
				mListFile.setSelection(_position);
			}
		}

		@Override
		protected void onPreExecute() {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Uses a view holder: a holder is built once for each inflated row and kept as that row's tag,
	 * then reused when the list recycles the row.
	 */
	class RestoreAdapter extends ArrayAdapter<File> {

		private Context mContext;
		private LayoutInflater mLayoutInflater;
		/**
		 * Refers only to the holder of the row bound most recently; every getView call overwrites
		 * it.
		 */
		private ViewHolder mViewHolder;

		public RestoreAdapter(Context context, ArrayList<File> objects) {
			super(context, 0, objects);
			this.mContext = context;
			this.mLayoutInflater = LayoutInflater.from(this.mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_restore_picker, null);
				mViewHolder = new ViewHolder(convertView);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			mViewHolder.bind(getItem(position));
			return mViewHolder.mView;
		}
		class ViewHolder {

			View mView;
			TextView mTxtName;
			ImageView mImgIcon;

			public ViewHolder(View view) {
				this.mView = view;
				mTxtName = (TextView) mView.findViewById(R.id.txtFileNameItemRestorePicker);
				mImgIcon = (ImageView) mView.findViewById(R.id.imgFileIconItemRestorePicker);
				// The tag lets getView get this holder back from a recycled convertView.
				mView.setTag(this);
			}

			public void bind(File file) {
				// A file with an empty name is not rebound, so its row keeps whatever text and
				// icon it showed before.
				if (!TextUtils.isEmpty(file.getName())) {
					mTxtName.setText(file.getName());
					// Icon rule: a folder comes first, then a zip extension compared ignoring
					// case, and anything else gets the generic file icon.
					if (file.isDirectory()) {
						mImgIcon.setImageResource(R.drawable.ic_folder);
					} else if (MyUtil.getExtension(file.getName())
							.equalsIgnoreCase("zip")) {
						mImgIcon.setImageResource(R.drawable.ic_zipfile);
					}else {
						mImgIcon.setImageResource(R.drawable.ic_unknown_file);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, with repeat count 0, is handled here. At the root it cancels, and
		// anywhere deeper it moves up one folder. Repeats go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// The root test compares path strings ignoring case, the same check the home item and
			// the toolbar navigation click use.
			if (mFileSelected.getPath().equalsIgnoreCase(
					Environment.getExternalStorageDirectory().toString())) {
				finishWithCancel();
			} else {
				backClick();
			}
			return (true);
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item follows the same cancel-at-root or go-up rule as the back key.
		if( item.getItemId() == android.R.id.home){
			if (mFileSelected.getPath().equalsIgnoreCase(
					Environment.getExternalStorageDirectory().toString())) {
				finishWithCancel();
			} else {
				backClick();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Ignores an empty title and does nothing when there is no support action bar.
	 */
	public void setTitle( String title){
		if(!TextUtils.isEmpty(title)){
			if(getSupportActionBar()!=null)
			getSupportActionBar().setTitle(title);
		}
	}
	/**
	 * Also wires the toolbar navigation icon to the cancel-at-root or go-up rule, so the back key,
	 * the home item and this icon all behave alike.
	 */
	public void showBackButton() {
		if(getSupportActionBar()!=null){
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		}
		this.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFileSelected.getPath().equalsIgnoreCase(
						Environment.getExternalStorageDirectory().toString())) {
					finishWithCancel();
				} else {
					backClick();
				}
			}
		});
	}

}
