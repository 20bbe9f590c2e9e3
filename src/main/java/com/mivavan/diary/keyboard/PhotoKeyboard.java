/*
 * Extends the sample photo keyboard with a bottom-aligned "more" button that opens a further
 * picker, shown only while the keyboard is active. Image loading is capped at 20, and load errors
 * are reported through FabricHelper instead of being shown to the user. The button view is created
 * in inflatLayout, so active and inActive rely on that having run first.
 */
package com.mivavan.diary.keyboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.keyboard.KeyboardException;
import com.mivavan.keyboard.keyboards.IntegrateView;
import com.mivavan.keyboard.keyboards.SampleKeyboards.SamplePhotoKeyboard;

public class PhotoKeyboard extends SamplePhotoKeyboard implements View.OnClickListener {
  private View more;

  public PhotoKeyboard(Context context) {
    super(context);
  }

  @Override
  public void active() {
    super.active();
    more.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean canSupportEditor() {
    return true;
  }

  @Override
  public int getNumberOfImageToLoad() {
    return 20;
  }

  @Override
  public void handleLoadImageError(KeyboardException e) {
    FabricHelper.report(this, e.getMessage(), e);
  }

  @Override
  public void inActive() {
    super.inActive();
    more.setVisibility(View.GONE);
  }

  @Override
  public void inflatLayout() {
    super.inflatLayout();
    // Inflated without a parent; addIntegrateView then attaches it along the bottom of the
    // keyboard.
    more = LayoutInflater.from(getContext()).inflate(R.layout.more_button, null);
    more.findViewById(R.id.click).setOnClickListener(this);
    addIntegrateView(new IntegrateView(more, IntegrateView.ALIGN.BOTTOM));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.click:
        try {
          pickMorePhoto();
        } catch (ActivityNotFoundException e) {
          Toast.makeText(getContext(), R.string.error_cannot_pick_more_photo,
              Toast.LENGTH_SHORT).show();
        }
        break;

    }
  }

  @Override
  public <T>void sendData(T data) {
    super.sendData(data);
  };
}
