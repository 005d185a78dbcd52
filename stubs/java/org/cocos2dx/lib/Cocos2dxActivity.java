// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: the main looper plays the GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance started on top of a running game is closed, as the engine does
        if (!isTaskRoot()) {
            finish();
            return;
        }
        Cocos2dxHelper.init(this);
    }

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
