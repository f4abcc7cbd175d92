/*
 * Stand-in for SDL's Android activity, which loads the game's native libraries and cannot run
 * here. It keeps only what the project calls: the running activity in mSingleton, set when it is
 * created and cleared when it is destroyed.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }

    @Override
    protected void onDestroy() {
        mSingleton = null;
        super.onDestroy();
    }
}
