package com.yc.basis.ui;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.yc.basis.base.BasisBaseActivity;

/** Main screen base with a side drawer (the subclass assigns drawerLayout). */
public abstract class TabMainActivity extends BasisBaseActivity {
    protected DrawerLayout drawerLayout;

    /** Closes the start drawer if it is open. */
    public void close() {
        // Does nothing when drawerLayout is unassigned or the start drawer is already closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }
}
