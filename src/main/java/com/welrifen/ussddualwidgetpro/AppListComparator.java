/*
 * Orders AppListDialog.AppInfo entries by label with String.compareTo, so the order is
 * case-sensitive by character code; a null label on either side throws.
 */
package com.welrifen.ussddualwidgetpro;

import java.util.Comparator;

final class AppListComparator implements Comparator {

    private AppListDialog dialog;

    AppListComparator(AppListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final int compare(Object x1, Object x2) {
        AppListDialog.AppInfo s1 = (AppListDialog.AppInfo) x1;
        AppListDialog.AppInfo s2 = (AppListDialog.AppInfo) x2;
        return s1.label.compareTo(s2.label);
    }
}
