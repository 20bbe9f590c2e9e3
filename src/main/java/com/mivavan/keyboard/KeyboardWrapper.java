/*
 * Hosts a set of custom keyboards inside a sliding-up panel and switches between them and the
 * system soft keyboard. The constructor finds the panel, container and spacer views, attaches
 * every keyboard and its toolbar button, and restores the last panel height. show opens the panel
 * at a height and hide closes it. mActiveKeyboardName is the shared state that activeKeyboard,
 * setActiveEditor, hide and the toolbar click listener all read and rewrite; the name FakeKeyboard
 * marks the choice where no custom keyboard is shown and the system input method is used. Panel
 * slide and keyboard drag events come back through the helper listener classes, which reach into
 * the package-private fields.
 */
package com.mivavan.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mivavan.keyboard.Util.Logging;
import com.mivavan.keyboard.Util.PrefUtils;
import com.mivavan.keyboard.keyboards.BaseKeyboard;
import com.mivavan.keyboard.keyboards.IntegrateView;
import com.mivavan.keyboard.keyboards.ToolbarButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class KeyboardWrapper {
    private Activity mActivity;
    /**
     * Panel height in pixels used whenever the panel opens without an explicit height; it is
     * loaded from the keyboard_height preference, and every show call rewrites and saves it.
     */
    int mDelta;
    /**
     * Name of the active choice, matched case-insensitively against keyboard names; FakeKeyboard
     * means the system soft input is the active choice.
     */
    String mActiveKeyboardName;
    List<BaseKeyboard> mKeyboards;
    private ViewGroup mViewRoot;
    private ViewGroup mToolBar;
    /**
     * When true, showToolBar and hideToolBar do nothing, so the caller decides toolbar visibility.
     */
    private boolean mIsManual;
    int mPanelHeight;
    private SlidingUpPanelLayout mSlidingUpPanel;
    /**
     * Spacer view that show sizes to the panel height and makes visible, and that a full hide sets
     * to GONE.
     */
    private View mKeyboardSpaceView;
    private RelativeLayout mKeyboardContainer;
    /**
     * Editor view that last got focus; the soft input show and hide calls target it and its
     * window.
     */
    private View mActiveEditor;
    KeyboardStateListener mKeyboardStateListener;
    /**
     * These helper listeners hold this wrapper and call back into its package-private fields and
     * methods.
     */
    SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new PanelSlideListener(this);
    OnKeyboardDragListener mOnKeyboardDragListener = new DragListener(this);
    private ToolbarButton.OnToolBarButtonClickListener onToolBarButtonClicked = new ToolbarClickListener(this);


    public KeyboardWrapper(Activity activity, ViewGroup viewRoot, List<BaseKeyboard> keyboards, ViewGroup toolBar) {
        this.mActivity = activity;
        this.mViewRoot = viewRoot;
        // findViews must run first, because the panel and container it looks up are used on the
        // next lines and by addKeyBoard.
        findViews();


        // The toolbar has to be set before keyboards are added, because addKeyBoard puts each
        // keyboard's button into it.
        this.mToolBar = toolBar;
        mSlidingUpPanel.setPanelSlideListener(panelSlideListener);
        mSlidingUpPanel.setDragView(mKeyboardContainer);
        mKeyboards = new ArrayList<BaseKeyboard>();

        if (keyboards != null && keyboards.size() > 0) {
            for (BaseKeyboard keyboard : keyboards) {
                addKeyBoard(keyboard);
            }
        }

        // Every keyboard starts inactive with the system keyboard as the active choice, so nothing
        // custom is visible until show or activeKeyboard runs.
        mActiveKeyboardName = "FakeKeyboard";
        for (int i = 0; i < mKeyboards.size(); i++) {
            mKeyboards.get(i).inActive();
        }

        mIsManual = false;
        // Falls back to the keyboard_default_height dimension when no height has been saved yet.
        mDelta = PrefUtils.getInt(mActivity, "keyboard_height",
                mActivity.getResources().getDimensionPixelSize(R.dimen.keyboard_default_height));

        Logging.e("Create keyboard wrapper: %s", mDelta);
    }

    /**
     * Gives the keyboard the activity, puts it in the panel container, adds its toolbar button
     * with the shared click listener, places its integrate views, hooks up the drag listener and
     * records it. Insertion order decides which keyboard activeFirstKeyboard picks and which one
     * the toolbar click listener falls back to.
     */
    private void addKeyBoard(BaseKeyboard keyboard) {
        keyboard.setActivity(mActivity);
        mKeyboardContainer.addView(keyboard);

        if (keyboard.getToolBarButton() != null) {
            mToolBar.addView(keyboard.getToolBarButton().getButton());
            keyboard.getToolBarButton().setOnToolBarButtonClickListener(onToolBarButtonClicked);
        }

        for (IntegrateView view : keyboard.getIntegrateViews()) {
            // Top-aligned integrate views go into the panel container with the keyboard; the
            // others go into the kl_root layout, which must be a RelativeLayout under the view
            // root.
            if (view.isTopAlign()) {
                mKeyboardContainer.addView(view.getView());
            } else {
                RelativeLayout root = (RelativeLayout) mViewRoot.findViewById(R.id.kl_root);
                root.addView(view.getView());
            }
        }

        keyboard.setOnKeyboardDragListener(mOnKeyboardDragListener);
        mKeyboards.add(keyboard);
    }


    /**
     * Only an expanded panel is collapsed; a panel in any other state is left as it is.
     */
    private void collapsePanel() {
        if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void findViews() {
        mKeyboardSpaceView = mViewRoot.findViewById(R.id.keyboard_space);
        mKeyboardContainer = (RelativeLayout) mViewRoot.findViewById(R.id.keyboard_container);
        mSlidingUpPanel = (SlidingUpPanelLayout) mViewRoot.findViewById(R.id.sliding_layout);
    }

    /**
     * Returns, in registration order, the keyboards whose canSupportEditor reports true for the
     * current editor; the list is empty if none do.
     */
    private List<BaseKeyboard> getSupportedKeyboard() {
        List<BaseKeyboard> supporteds = new ArrayList<BaseKeyboard>();
        for (BaseKeyboard keyboard : mKeyboards) {
            if (keyboard.canSupportEditor()) {
                supporteds.add(keyboard);
            }
        }
        return supporteds;
    }

    /**
     * With exactly one supported keyboard the toolbar is hidden and, unless that keyboard is
     * FakeKeyboard, the soft input is hidden and the keyboard is activated. Any other count, zero
     * included, shows the toolbar and highlights only the button whose keyboard matches
     * mActiveKeyboardName. Example: supported FakeKeyboard and Emoji with Emoji active gives a
     * visible toolbar with only Emoji's button coloured.
     */
    final void updateToolbarIcon() {
        List<BaseKeyboard> supporteds = getSupportedKeyboard();
        if (supporteds.size() == 1) {
            hideToolBar();

            if (!supporteds.get(0).getName().equalsIgnoreCase("FakeKeyboard")) {
                hideKeyboard();
                supporteds.get(0).active();
            }
        } else {
            showToolBar();

            for (BaseKeyboard keyboard : mKeyboards) {
                if (keyboard.getToolBarButton() != null) {
                    if (keyboard.getName().equalsIgnoreCase(mActiveKeyboardName)) {
                        keyboard.getToolBarButton().changeColor(true);
                    } else {
                        keyboard.getToolBarButton().changeColor(false);
                    }
                }
            }
        }
    }

    /**
     * Opens the panel at the saved height if it is closed, then activates the first keyboard in
     * list order not named FakeKeyboard and deactivates all the rest. Example: keyboards
     * FakeKeyboard, Emoji, Sticker leave Emoji active. If every keyboard is named FakeKeyboard,
     * none is activated and mActiveKeyboardName keeps its value.
     */
    public void activeFirstKeyboard() {
        if (!isOpened()) {
            show(mDelta);
        }

        boolean choose = false;
        for (int i = 0; i < mKeyboards.size(); i++) {
            BaseKeyboard keyboard = mKeyboards.get(i);
            if (!choose && !keyboard.getName().equalsIgnoreCase("FakeKeyboard")) {
                choose = true;
                mActiveKeyboardName = keyboard.getName();
                keyboard.active();
            } else {
                keyboard.inActive();
            }
        }
    }

    /**
     * Hides the soft input unless the name is exactly FakeKeyboard (compared case-sensitively
     * here), opens the panel if needed, then activates the case-insensitive match and deactivates
     * the others. With no match every keyboard ends inactive, mActiveKeyboardName keeps its old
     * value, and the state listener is still told the requested name.
     */
    public void activeKeyboard(String keyboardName) {
        if (!keyboardName.equals("FakeKeyboard")) {
            hideKeyboard();
        }

        if (!isOpened()) {
            show(mDelta);
        }

        for (BaseKeyboard keyboard : mKeyboards) {
            if (keyboard.getName().equalsIgnoreCase(keyboardName)) {
                mActiveKeyboardName = keyboard.getName();
                keyboard.active();
            } else {
                keyboard.inActive();
            }
        }

        if (mKeyboardStateListener != null) {
            mKeyboardStateListener.onOpenKeyboard(keyboardName);
        }
    }


    /**
     * Reached through DragListener.onCollapse; only an expanded panel is moved back to its
     * collapsed height.
     */
    public void collapse() {
        if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Locks touch dragging and pins the container to the current collapsed panel height; the
     * container's layout params must be FrameLayout params or the cast fails.
     */
    public void disableDrag() {
        if (mSlidingUpPanel != null) {
            lockDrag();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mKeyboardContainer.getLayoutParams();
            params.height = mSlidingUpPanel.getPanelHeight();
            mKeyboardContainer.setLayoutParams(params);
            mKeyboardContainer.invalidate();
            mSlidingUpPanel.invalidate();
        }
    }

    /**
     * Unlocks dragging and sets the container back to MATCH_PARENT so it can fill an expanded
     * panel.
     */
    public void enableDrag() {
        if (mSlidingUpPanel != null) {
            unLockDrag();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mKeyboardContainer.getLayoutParams();
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            mKeyboardContainer.setLayoutParams(params);
            mKeyboardContainer.invalidate();
            mSlidingUpPanel.invalidate();
        }
    }

    /**
     * Case-insensitive lookup returning the first match in registration order, or null when
     * nothing matches or the list is empty.
     */
    public BaseKeyboard findKeyboard(String name) {
        if (mKeyboards != null && mKeyboards.size() > 0) {
            for (BaseKeyboard keyboard : mKeyboards) {
                if (keyboard.getName().equalsIgnoreCase(name)) {
                    return keyboard;
                }
            }
        }
        return null;
    }

    /**
     * Supplies the keyboards' height after a slide: MATCH_PARENT (-1) while expanded, otherwise
     * the collapsed panel height in pixels.
     */
    public int getSlidingPanelHeight() {
        if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return mSlidingUpPanel.getPanelHeight();
    }

    /**
     * Works in steps: an expanded panel is only collapsed. A collapsed panel is closed fully only
     * when the active choice is FakeKeyboard or force is true; closing sets the panel height to 0,
     * which makes isOpened false, deactivates every keyboard and hides the soft input. Example:
     * with Emoji expanded, hide(false) collapses, a second hide(false) does nothing, and
     * hide(true) closes.
     */
    public void hide(boolean force) {
        Logging.e("Hide keyboard");
        if (mSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            collapsePanel();
        } else {
            if (mActiveKeyboardName.equalsIgnoreCase("FakeKeyboard") || force) {
                mKeyboardSpaceView.setVisibility(View.GONE);

                hideToolBar();
                mSlidingUpPanel.setPanelHeight(0);
                mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                for (BaseKeyboard keyboard : mKeyboards) {
                    keyboard.inActive();
                }
                mActiveKeyboardName = "FakeKeyboard";
                hideKeyboard();
            }
        }
    }

    /**
     * With a focused editor that KeyboardHandler.canHandle accepts, hides the soft input from that
     * editor's window; otherwise sets the activity window's soft input mode to always hidden.
     */
    void hideKeyboard() {
        Logging.e("Hide soft keyboard");
        if (mActiveEditor != null && KeyboardHandler.canHandle(mActiveEditor)) {
            InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mActiveEditor.getWindowToken(), 0);
        } else {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Logging.e("Active editor is null or can not handle");
        }
    }

    /**
     * Skipped while manual control is on; showToolBar follows the same rule.
     */
    public void hideToolBar() {
        if (!mIsManual) {
            mToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hide, this leaves the panel and any FakeKeyboard entries untouched and only
     * deactivates custom keyboards and resets the active name.
     */
    public void inActiveAll() {
        for (BaseKeyboard keyboard : mKeyboards) {
            if (!keyboard.getName().equalsIgnoreCase("FakeKeyboard")) {
                keyboard.inActive();
            }
        }
        mActiveKeyboardName = "FakeKeyboard";
    }

    /**
     * The panel counts as open while its collapsed height is positive; show sets that height and a
     * full hide resets it to 0.
     */
    public boolean isOpened() {
        return mSlidingUpPanel.getPanelHeight() > 0;
    }

    public void lockDrag() {
        mSlidingUpPanel.setTouchEnabled(false);
    }

    /**
     * Only the active keyboard receives the result; if the active name matches no keyboard, the
     * result is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseKeyboard keyboard = findKeyboard(mActiveKeyboardName);
        if (keyboard != null) {
            keyboard.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onFocusChange(View view, String editorKeyboardName) {
        setActiveEditor(view, editorKeyboardName);
    }

    public void onPause() {
        for (BaseKeyboard keyboard : mKeyboards) {
            keyboard.onPause();
        }
    }

    public void onResume() {
        for (BaseKeyboard keyboard : mKeyboards) {
            keyboard.onResume();
        }
    }

    /**
     * Does nothing when the same editor gets focus again while the panel is open. Otherwise it
     * deactivates the current keyboard, takes the editor's keyboard name as the active one without
     * activating it, passes the editor to every keyboard, shows or hides each toolbar button by
     * canSupportEditor, and refreshes the toolbar when the panel is open.
     */
    public void setActiveEditor(View view, String editorKeyboardName) {
        Logging.e("Set active editor: %s", view);
        if (view == mActiveEditor && isOpened()) {
            Logging.e("sax");
        } else {
            BaseKeyboard keyboard = findKeyboard(mActiveKeyboardName);
            if (keyboard != null) {
                keyboard.inActive();
            }
            mActiveKeyboardName = editorKeyboardName;
            mActiveEditor = view;
            for (BaseKeyboard k : mKeyboards) {
                k.setActiveEditor(view);
                if (k.getToolBarButton() != null) {
                    if (k.canSupportEditor()) {
                        k.getToolBarButton().show();
                    } else {
                        k.getToolBarButton().hide();
                    }
                }
            }

            if (isOpened()) {
                updateToolbarIcon();
            }
        }
    }

    public void setKeyboardBackground(Drawable background) {
        mKeyboardContainer.setBackgroundDrawable(background);
    }

    public void setKeyboardStateListener(KeyboardStateListener keyboardClicked) {
        this.mKeyboardStateListener = keyboardClicked;
    }

    public void setManualControlToolbar(boolean manual) {
        mIsManual = manual;
    }


    /**
     * Opens the panel at the given pixel height: sizes the panel, the spacer (which needs
     * RelativeLayout params) and every keyboard, shows and refreshes the toolbar, then stores the
     * height in mDelta and the keyboard_height preference so later opens and the next wrapper
     * reuse it.
     */
    public void show(int height) {
        Logging.e("Show keyboard with height: %s", height);
        mPanelHeight = height;
        mSlidingUpPanel.setPanelHeight(mPanelHeight);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mKeyboardSpaceView.getLayoutParams();
        params.height = height;
        mKeyboardSpaceView.setLayoutParams(params);
        mKeyboardSpaceView.setVisibility(View.VISIBLE);
        for (BaseKeyboard keyboard : mKeyboards) {
            keyboard.setKeyboardHeight(height);
        }

        showToolBar();
        updateToolbarIcon();

        mDelta = height;
        PrefUtils.setInt(mActivity, "keyboard_height", mDelta);
    }

    /**
     * Mirrors hideKeyboard: asks the input method to show for a handled editor, or else sets the
     * window's soft input mode to always visible.
     */
    void showKeyboard() {
        Logging.e("Show soft keyboard");
        if (mActiveEditor != null && KeyboardHandler.canHandle(mActiveEditor)) {
            InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mActiveEditor, 0);
        } else {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            Logging.e("Active editor is null or can not handle");
        }
    }

    public void showToolBar() {
        if (!mIsManual) {
            mToolBar.setVisibility(View.VISIBLE);
        }
    }

    public void unLockDrag() {
        mSlidingUpPanel.setTouchEnabled(true);
    }


    /**
     * Callbacks to the host: onToolBarButtonClicked runs before the wrapper handles a toolbar
     * click, and onOpenKeyboard follows each switch made by activeKeyboard or by a toolbar click.
     */
    public interface KeyboardStateListener {
        boolean onToolBarButtonClicked(ToolbarButton button);

        void onOpenKeyboard(String name);
    }

    /**
     * Raised by keyboards through the listener set in addKeyBoard; DragListener maps each event to
     * the wrapper method of the same name.
     */
    public interface OnKeyboardDragListener {
        void onEnableDrag();

        void onDisableDrag();

        void onCollapse();

        void onLockDrag();

        void onUnLockDrag();

    }
}
