/*
 * Applies the locale override as each activity is constructed. In onCreate it then picks a
 * platform theme from the global app.theme and this activity's dialogMode, before the base class
 * inflates anything.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Base activity that picks a platform theme from app.theme: a plain theme when dialogMode is 0, a
 * dialog theme when it is 1.
 */
public class BaseActivity extends Activity {

    /**
     * 0 picks a full-window theme and 1 a dialog theme; any other value skips setTheme and keeps
     * the manifest theme. It is read only in onCreate, so a subclass may assign it in its
     * constructor or in onCreate before super.onCreate, as ActDlg does.
     */
    int dialogMode = 0;

    public BaseActivity() {
        // The locale is applied in the constructor, before any lifecycle callback runs.
        Utils.applyLocaleOverride(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme only takes effect before super.onCreate and layout inflation. Subclasses must
        // set dialogMode before calling this.
        if (dialogMode == 0) {
            // Material themes need API 21. On older releases, themes 4 and 5 and any unmatched
            // value leave the manifest theme in place.
            if (app.theme == 0) this.setTheme(android.R.style.Theme_Light);
            else if (app.theme == 1) this.setTheme(android.R.style.Theme_Black);
            else if (app.theme == 2) this.setTheme(android.R.style.Theme_Holo_Light);
            else if (app.theme == 3) this.setTheme(android.R.style.Theme_Holo);
            else if (app.theme == 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.setTheme(android.R.style.Theme_Material_Light);
            else if (app.theme == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.setTheme(android.R.style.Theme_Material);
        } else if (dialogMode == 1) {
            // Themes 0 and 1 use the same dialog theme.
            if (app.theme == 0) this.setTheme(android.R.style.Theme_Dialog);
            else if (app.theme == 1) this.setTheme(android.R.style.Theme_Dialog);
            else if (app.theme == 2) this.setTheme(android.R.style.Theme_Holo_Light_Dialog);
            else if (app.theme == 3) this.setTheme(android.R.style.Theme_Holo_Dialog);
            else if (app.theme == 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.setTheme(android.R.style.Theme_Material_Light_Dialog);
            else if (app.theme == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.setTheme(android.R.style.Theme_Material_Dialog);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * These overrides only delegate to Activity; a subclass that overrides them must still call
     * super, or the platform throws SuperNotCalledException.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
