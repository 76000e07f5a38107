/*
 * Shows every launcher activity on the device as a sorted, scrollable list of labels and icons so
 * the user can pick an app. onCreate fills apps from the package manager, sorts it, and binds it
 * through AppAdapter, whose rows read AppInfo entries from that same list by position. Row clicks
 * go to AppSelectListener, and an incoming "pkg" extra scrolls the list to that package.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AppListDialog extends BaseActivity {

    /**
     * Package name from the "pkg" extra; when it is null no scrolling is done.
     */
    private String selectedPackage;

    private ListView listView;
    /**
     * One AppInfo per launcher activity, so an app with two launcher activities appears twice; the
     * adapter and findPackagePosition both index into it.
     */
    ArrayList apps;
    private AppAdapter adapter;
    private Comparator comparator = new AppListComparator(this);


    /**
     * Linear scan for the first entry with this package name; returns 0, the top row, when nothing
     * matches. The argument must not be null.
     */
    private int findPackagePosition(String packageName) {
        for (int i = 0; i < apps.size(); i++) {
            if (packageName.equals(((AppInfo) apps.get(i)).packageName)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base onCreate runs.
        dialogMode = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_apps);
        Intent intent = getIntent();
        selectedPackage = intent.getStringExtra("pkg");

        listView = (ListView) findViewById(R.id.apps_list_view);

        apps = new ArrayList();

        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appletList = getPackageManager().queryIntentActivities(main, 0);

        Iterator iterator = appletList.iterator();
        for (iterator = appletList.iterator(); iterator.hasNext(); ) {
            ResolveInfo info = (ResolveInfo) iterator.next();

            AppInfo ai = new AppInfo();
            ai.label = info.loadLabel(getPackageManager()).toString();
            ai.packageName = info.activityInfo.applicationInfo.packageName;
            ai.icon = info.loadIcon(getPackageManager());
            apps.add(ai);
        }
        // Sorting must finish before the adapter is built and before findPackagePosition runs,
        // since both rely on positions in apps.
        Collections.sort(apps, comparator);

        // The String array only gives the adapter its row count; its entries are all null and
        // never shown, because each row is drawn from apps at the same index.
        adapter = new AppAdapter(this, R.layout.select_item, new String[apps.size()]);


        listView.setAdapter(adapter);
        if (selectedPackage != null) {
            listView.setSelection(findPackagePosition(selectedPackage));
        }
        listView.setOnItemClickListener(new AppSelectListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    final class AppInfo {
        private AppListDialog dialog;
        String label;
        String packageName;
        Drawable icon;

        private AppInfo() {
            this.dialog = AppListDialog.this;
        }
    }

    final class AppAdapter extends ArrayAdapter {
        private AppListDialog owner;

        public AppAdapter(Context context, int layout, String[] array) {
            super(context, R.layout.select_item, array);
            this.owner = AppListDialog.this;
        }

        /**
         * Inflates a new row on every call, ignoring convertView, and fills its text and image
         * from apps at position.
         */
        private View buildView(int position, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.select_item, parent, false);
            TextView lblText = (TextView) view.findViewById(R.id.spItemText);
            ImageView img = (ImageView) view.findViewById(R.id.spItemImage);
            lblText.setText(((AppInfo) apps.get(position)).label);
            img.setImageDrawable(((AppInfo) apps.get(position)).icon);

            return view;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            return buildView(position, parent);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            return buildView(position, parent);
        }
    }


}
