/*
 * The app's launcher activity. It hands picker results to DoveImport.onResult, as DoveImport
 * requires of its host, and passes every other result on.
 */
package org.libsdl.app;

import android.content.Intent;

public class DoveActivity extends SDLActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!DoveImport.onResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
