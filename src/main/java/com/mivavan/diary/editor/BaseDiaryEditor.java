/*
 * Wraps a WebView that hosts a rich-text editor page and drives it by loading javascript: URLs
 * that call functions defined in that page. Text values go through EditorHelper.quote before they
 * are placed inside single-quoted script arguments. init runs from every constructor and turns on
 * scripting, file and DOM storage access, and routes page console output to the log. Pasting reads
 * the system clipboard on the view's thread and sends each clip item to the page's paste function.
 */
package com.mivavan.diary.editor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.core.model.MediaData;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.Logging;

public class BaseDiaryEditor extends WebView {

    protected Context mContext;
    /**
     * Names of the formatting commands. The formatBlock entries carry their block tag after a
     * space.
     */
    public static String[] CMDs = new String[]{"bold", "italic", "strikethrough", "underline",
            "insertunorderedlist", "insertorderedlist",
            "outdent", "indent",
            "justifyleft", "justifycenter", "justifyright", "justifyfull",
            "formatBlock <H1>", "formatBlock <H2>", "formatBlock <BLOCKQUOTE>"
    };

    public BaseDiaryEditor(Context context) {
        super(context);
        init(context);
    }

    public BaseDiaryEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseDiaryEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private static String jsString(String value) {
        return EditorHelper.quote(value);
    }

    /**
     * Empty or null html is dropped without calling the page.
     */
    private void internalPasteItem(final String html) {
        if (TextUtils.isEmpty(html)) return;
        loadUrl(String.format("javascript:paste('" + "%s" + "')", jsString(html)));
    }

    /**
     * Example: a scroll range of 1000 and an extent of 400 give a range of 600. At offset 599 a
     * rightward check returns false, since 599 is not below 599, and at offset 0 a leftward check
     * returns false. A zero range means the content fits, so neither direction can scroll.
     */
    public boolean canScrollHor(int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    public void execToolbarCmd(String cmd, String... value) {
        // cmd is inserted without quoting, so it must not contain a single quote.
        loadUrl(String.format("javascript:onToolbarAction('%s')", cmd));
    }

    /**
     * An empty or null type calls getAllMedias with no argument.
     */
    public void getAllMedias(String media_type) {
        if (TextUtils.isEmpty(media_type))
            loadUrl("javascript:getAllMedias()");
        else
            loadUrl(String.format("javascript:getAllMedias('%s')", media_type));

    }

    public void getContent() {
        loadUrl("javascript:getContent()");
    }

    /**
     * Failures while setting up are reported through FabricHelper and not thrown, so construction
     * still completes.
     */
    protected void init(Context context) {
        mContext = context;
        try {

            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);

            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);

            // These two setters exist only from API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(true);
            }

            setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Logging.e("Console: %s %s %s", consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                    // After logging the message, line and source, returning true marks the message
                    // handled.
                    return true;
                }
            });
        } catch (Throwable e) {
            FabricHelper.report(this, "init", e);
        }
    }

    /**
     * MediaData builds the whole javascript URL itself. A null value is ignored.
     */
    public void insert(MediaData mediaData) {
        if (mediaData == null) return;
        loadUrl(mediaData.generateInsertCmd());
    }

    /**
     * Each clip item is pasted on its own, in clip order. On the API16 path HTML is preferred, and
     * the other path uses the item's text as is.
     */
    @SuppressLint("NewApi")
    protected void internalPaste() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            for (int i = 0, l = clipboard.getPrimaryClip().getItemCount(); i < l; i++) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(i);
                String text = "";
                if (DiaryApplication.API16) {
                    text = item.getHtmlText();
                    // Plain text (no HTML in the clip) is pasted as escaped text, its lines kept.
                    if (TextUtils.isEmpty(text))
                        text = TextUtils.htmlEncode(String.valueOf(item.coerceToText(getContext()))).replace("\n", "<br>");
                } else {
                    text += item.getText();
                }
                internalPasteItem(text);
            }
        }
    }

    public void moveCursorToEnd() {
        loadUrl("javascript:moveCursorToEnd()");
    }

    /**
     * Posting defers the clipboard read to the view's thread, after the work in progress there
     * finishes.
     */
    public void paste() {
        post(new Runnable() {
            @Override
            public void run() {
                internalPaste();
            }
        });
    }

    public void remove(String id) {
        loadUrl(String.format("javascript:removeMedia('%s')", jsString(id)));
    }

    public void replace(String oldFile, String newFile) {
        loadUrl(String.format("javascript:updateImageX('%s', '%s')", jsString(oldFile), jsString(newFile)));
    }

    public void setCleanOnPaste(boolean isClean) {
        // The flag reaches the page as the quoted string '1' or '0', not as a boolean.
        loadUrl(String.format("javascript:setCleanOnPaste('%s')", isClean ? 1 : 0));
    }

    public void setContent(String content) {
        // Unlike setHtml, empty content is never sent, so the page keeps what it already shows.
        if (TextUtils.isEmpty(content)) return;
        loadUrl(String.format("javascript:setContent('" + "%s" + "')", jsString(content)));
    }

    public void setHtml(String id, String html) {
        // Empty or null html becomes "", so the call still reaches the page and clears that
        // element.
        if (TextUtils.isEmpty(html)) html = "";
        loadUrl(String.format("javascript:setHtml('%s', '" + "%s" + "')", jsString(id), jsString(html)));
    }
}
