package com.briravio;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * @ingroup MainActivity
 */
class CopyToClipboardTask implements Runnable
{
    final MainActivity activity;
    final String       text;

    CopyToClipboardTask(MainActivity inActivity, String inText)
    {
        activity = inActivity;
        text     = inText;
    }

    /**
     * Queued onto the UI thread by jsbCopyToClipboard.
     */
    @Override
    public void run()
    {
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text also serves as the clip label, so the label is the full string.
        final ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
    }
}
