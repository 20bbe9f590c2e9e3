/*
 * Lists backup archives in a ListView, one row per BackUpZip, showing its name, an icon chosen by
 * source, and a readable size when the size is nonzero. getView inflates a row the first time and
 * otherwise reuses the ViewHolder stored in the row's tag, then bind fills the row in. Tapping a
 * row opens a popup menu whose restore and delete items call the ActionRestore given to the
 * constructor, passing the archive bound to that row.
 */
package com.mivavan.diary.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.backup.model.BackUpZip;
import com.mivavan.diary.backup.model.KeyParserXml;
import com.mivavan.diary.util.ThemeUtil;

import java.util.ArrayList;

public class BackupFileAdapter extends ArrayAdapter<BackUpZip> implements KeyParserXml {

    Context mContext;
    private LayoutInflater mLayoutInflater;
    private final int primaryColor;
    ActionRestore mActionRestore;
    /**
     * Holds the row most recently handled by getView; each call overwrites it, and it is only used
     * within that call.
     */
    private ViewHolder mViewHolder;

    public interface ActionRestore {
        void restore(BackUpZip zip);

        void delete(BackUpZip zip);
    }

    public BackupFileAdapter(Context context, ArrayList<BackUpZip> list, ActionRestore actionRestore) {
        super(context, 0, list);
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        this.mActionRestore = actionRestore;

        // The theme color is resolved once here and applied as a tint to each row's icon in the
        // ViewHolder constructor.
        primaryColor = ThemeUtil.getColor(context, R.attr.diaryColorMain);

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A null view means there is no row to recycle, so a new one is inflated with a fresh
        // holder; otherwise the holder saved in its tag is reused, which avoids repeating the
        // findViewById lookups.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_backup_zip, null);
            mViewHolder = new ViewHolder(view);
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }

        mViewHolder.bind(getItem(position));
        return mViewHolder.mView;
    }

    class ViewHolder {
        View mView;
        TextView mTxtName, mTxtDetail;
        ImageView mImgMore, mImgIcon;

        public ViewHolder(View view) {
            this.mView = view;
            mTxtName = (TextView) mView.findViewById(R.id.txtNameItemBackupZip);
            mTxtDetail = (TextView) mView.findViewById(R.id.txtDetailItemBackupZip);
            mImgMore = (ImageView) mView.findViewById(R.id.imgMoreItemBackUpZip);
            mImgIcon = (ImageView) mView.findViewById(R.id.imgIconItemBackUpZip);

            // The tint is set once per inflated row, because the same ImageView keeps it when the
            // row is recycled.
            mImgIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

            // Storing the holder as the tag is what lets getView find it again for a recycled row.
            mView.setTag(this);
        }

        public void bind(final BackUpZip zip) {
            // With an empty name the text is cleared, so a recycled row does not show another
            // archive's name.
            if (!TextUtils.isEmpty(zip.getName())) {
                mTxtName.setText(zip.getName());
            } else {
                mTxtName.setText("");
            }
            String detail = "";
            // A size of 0 leaves detail empty, which hides the detail line below; any other byte
            // count becomes a localized short string with a unit such as kB or MB.
            if (zip.getSize() != 0)
                detail += Formatter.formatFileSize(mContext, zip.getSize());
            // Icon by backup source
            if (zip.getSource() == SOURCE.BETTER_DIARY) {
                mImgIcon.setImageResource(R.drawable.ic_app_betterdiaryzipfile);
            } else if (zip.getSource() == SOURCE.DIARO) {
                mImgIcon.setImageResource(R.drawable.ic_app_diarozipfile);
            }
            // Show the size detail only when known
            if (!TextUtils.isEmpty(detail)) {
                mTxtDetail.setVisibility(View.VISIBLE);
                mTxtDetail.setText(detail);
            } else {
                mTxtDetail.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind so that the captured zip is the archive this
            // row shows now, not the one it showed before it was recycled.
            mView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Show popup menu
                    PopupMenu popupMenu;
                    // The PopupMenu constructor that takes a gravity only exists from API level
                    // 19, which is why the flag is checked and the lint warning suppressed.
                    if (DiaryApplication.API19) {
                        popupMenu = new PopupMenu(mContext, v,
                                Gravity.CENTER);
                    } else {
                        popupMenu = new PopupMenu(mContext, v);
                    }
                    // Add Menu Layout to popup menu
                    popupMenu.inflate(R.menu.restore_option_menu);
                    popupMenu
                            .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Every item returns true, so the click is marked handled;
                                    // only restore and delete reach the callback.
                                    int id = item.getItemId();
                                    if (id == R.id.action_menu_restore) {
                                        mActionRestore.restore(zip);
                                    } else if (id == R.id.action_menu_delete) {
                                        mActionRestore.delete(zip);
                                    }
                                    return true;
                                }
                            });
                    popupMenu.show();
                }
            });
        }
    }

}
