/*
 * Closes the permission screen without requesting anything, so missing permissions stay ungranted.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class PermissionCloseListener implements View.OnClickListener {

    private ActPerm perm;

    PermissionCloseListener(ActPerm perm) {
        this.perm = perm;
    }

    @Override
    public final void onClick(View v) {
        perm.finish();
    }
}
