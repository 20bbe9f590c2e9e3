/*
 * Builds a dialog for creating or editing a tag, where a negative id marks a new tag. On OK the
 * name must be non-empty and at most 50 characters, and a new tag's name must not match an
 * existing key; when these pass, the passed Tags object is renamed and handed to the callback. The
 * list given to the constructor is used only for that duplicate check, and show() forces the
 * keyboard open for the field.
 */
package com.mivavan.diary.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.core.model.Tags;

import java.util.ArrayList;

public class CreateTagDialog extends AlertDialog.Builder {
    EditText input;
    boolean addNew;
    private ArrayList<Tags> tagsArrayList;

    public CreateTagDialog(Context context, final CallBackCreateOrEdit edit,
                           final Tags tags, ArrayList<Tags> mTagsArrayList) {
        super(context);
        init(context, edit, tags, mTagsArrayList);
    }

    /**
     * Compares keys only when addNew is true, so in edit mode it always returns false; a null or
     * empty list also returns false. Matching uses exact, case-sensitive string equality.
     */
    final boolean checkTagExist(Tags tags, boolean addNew) {
        if(tagsArrayList != null && !tagsArrayList.isEmpty()) {
            for(Tags t: tagsArrayList) {
                if(addNew) {
                    //check tag name
                    if(t.getKey().equals(tags.getKey())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private void init(Context context, final CallBackCreateOrEdit edit,
                      final Tags tags, ArrayList<Tags> mTagsArrayList) {
        // Existing tags have a non-negative id; this flag picks the header, the pre-filled text
        // and whether duplicates are checked.
        addNew = tags.getId() < 0;
        this.tagsArrayList = mTagsArrayList;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tags, null);
        input = (EditText) view.findViewById(R.id.edit_tags);
        TextView headerTitle = (TextView) view.findViewById(R.id.title_);
        if (addNew)
            headerTitle.setText(R.string.new_tag);
        else
            headerTitle.setText(R.string.edit_tag);
        setView(view);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (!addNew)
            input.setText(tags.getKey());
        setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String lb = input.getText().toString();
                        // Empty text does nothing here: no callback, and the keyboard-hiding step
                        // below is skipped.
                        if (!TextUtils.isEmpty(lb)) {
                            if (lb.length() <= 50) {
                                if (addNew) {
                                    // A temporary Tags is built only to carry the key for
                                    // comparison; the passed tags object is renamed only after the
                                    // check passes.
                                    if (checkTagExist(new Tags(lb), addNew)) {
                                        Toast.makeText(getContext(), R.string.tag_name_exits, Toast.LENGTH_SHORT).show();
                                    } else {
                                        tags.setKey(lb);
                                        edit.callBackOk(tags);
                                    }
                                } else {
                                    tags.setKey(lb);
                                    edit.callBackOk(tags);
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.tag_name_limit, Toast.LENGTH_SHORT).show();
                            }
                            // Reached after a callback or either warning toast, so a too-long or
                            // duplicate name still closes the dialog.
                            hideSoftKeyboard();
                            dialog.dismiss();
                        }
                    }
                });
        setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideSoftKeyboard();
                        dialog.dismiss();
                    }
                });
    }

    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }


    @Override
    public AlertDialog show() {
        // Focus and the forced keyboard are set after super.show(), once the dialog window exists.
        AlertDialog show = super.show();
        //focus on edittext
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return show;
    }

    public interface CallBackCreateOrEdit {
        public void callBackOk(Tags tags);
    }
}
