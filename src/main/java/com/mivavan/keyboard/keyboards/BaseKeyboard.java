/*
 * Base view for keyboard panels. The constructor inflates the subclass layout and sets its name,
 * and the host then wires in the activity, callback, drag listener, panel state and toolbar
 * button. active and inActive switch the view's visibility, the toolbar selection and the attached
 * integrate views. Data is loaded on the first activation and refreshed afterwards. sendData
 * passes values to the callback and collapses an expanded panel.
 */
package com.mivavan.keyboard.keyboards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivavan.keyboard.KeyboardWrapper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Every keyboard should be :
 * Handle LayoutInflater (call inflatLayout() method)
 * Handle KeyboardHeight (this is set regular for all keyboard)
 */
public abstract class BaseKeyboard extends RelativeLayout {


    protected LayoutInflater mLayoutInflater;
    public int mKeyboardHeight;
    public boolean mIsInited;
    public boolean mIsActive;
    public Activity mActivity;
    protected ToolbarButton mToolBarButton;
    protected View mActiveEditor;
    protected String mName;
    protected List<IntegrateView> mIntegrateViews;
    public KeyboardCallback mKeyboardCallback;
    protected KeyboardWrapper.OnKeyboardDragListener mOnDragListener;
    protected SlidingUpPanelLayout.PanelState mPanelState;
    /**
     * Receives the values a keyboard produces through sendData.
     */
    public interface KeyboardCallback<T> {
        public void onSendValue(T data);
    }

    public List<IntegrateView> getIntegrateViews(){
        return mIntegrateViews;
    }

    /**
     * Collapses only when the panel is known to be EXPANDED and a drag listener is set, so a null
     * panel state does nothing.
     */
    public void checkCollapsePanelAfterSetValue(){
        if (mPanelState == SlidingUpPanelLayout.PanelState.EXPANDED && mOnDragListener != null) {
            mOnDragListener.onCollapse();
        }
    }

    public <T> void sendData(T data) {
        if (mKeyboardCallback != null)
            mKeyboardCallback.onSendValue(data);
        checkCollapsePanelAfterSetValue();
    }

    public void setKeyboardCallback(KeyboardCallback callback) {
        this.mKeyboardCallback = callback;
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        mPanelState = state;
    }

    public void setOnKeyboardDragListener(KeyboardWrapper.OnKeyboardDragListener dragListener) {
        this.mOnDragListener = dragListener;
    }

    public BaseKeyboard(Context context) {
        super(context);
        init(context);
    }

    /**
     * Runs from the constructor, so inflatLayout and setName execute in the subclass before its
     * own field initializers have run. mIntegrateViews is created first so those overrides can
     * already add integrate views.
     */
    public void init(Context context) {
        mIntegrateViews = new ArrayList<IntegrateView>();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflatLayout();
        setName();
    }

    /**
     * Should use mLayoutInflater to inflat view
     */
    public abstract void inflatLayout();

    public abstract void initData();

    public abstract void updateData();

    public void setActiveEditor(View activeEditor) {
        mActiveEditor = activeEditor;
        // Refreshes data only for a keyboard that is both initialised and showing. Otherwise the
        // editor is only stored for later.
        if (mIsInited && mIsActive){
            updateData();
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public String getName() {
        return mName;
    }

    protected abstract void setName();

    public void addIntegrateView(IntegrateView view) {
        mIntegrateViews.add(view);
    }

    public void setKeyboardHeight(int height) {
        mKeyboardHeight = height;
    }

    public void inActive() {
        mIsActive = false;
        // INVISIBLE keeps this view's layout space, while integrate views use GONE and give theirs
        // up.
        setVisibility(View.INVISIBLE);
        invalidate();
        for (IntegrateView view : mIntegrateViews) {
            view.getView().setVisibility(GONE);
        }
        if (mToolBarButton != null) {
            mToolBarButton.changeColor(false);
        }
    }

    /**
     * Reports the keyboard's own active flag rather than View's activated state.
     */
    @Override
    public boolean isActivated() {
        return mIsActive;
    }

    public void active() {
        mIsActive = true;
        setVisibility(View.VISIBLE);
        invalidate();
        // mIsInited is read but not set in this class, so which branch runs depends on other code
        // updating it.
        if (!mIsInited) {
            initData();
        } else {
            updateData();
        }
        if (mOnDragListener != null) {
            mOnDragListener.onDisableDrag();
        }
        if (mToolBarButton != null) {
            mToolBarButton.changeColor(true);
        }
    }

    public abstract boolean canSupportEditor();

    public void setToolBarButton(View button) {
        // Uses mName, which setName filled during construction, as the button's keyboard name.
        mToolBarButton = new ToolbarButton(button, mName);
    }

    public ToolbarButton getToolBarButton() {
        return mToolBarButton;
    }

    public void onResume(){}
    public void onPause(){}
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }
}
