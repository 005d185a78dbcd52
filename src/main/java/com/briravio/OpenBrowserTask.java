package com.briravio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * @ingroup MainActivity
 */
class OpenBrowserTask implements Runnable
{
    final MainActivity activity;
    final String       url;

    OpenBrowserTask(MainActivity inActivity, String inUrl)
    {
        activity = inActivity;
        url      = inUrl;
    }

    /**
     * Queued onto the UI thread by jsbBrowseUrl.
     */
    @Override
    public void run()
    {
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e)
        {
            Log.e("MainActivity", "jsbBrowseUrl: no activity for " + url, e);
        }
    }
}
