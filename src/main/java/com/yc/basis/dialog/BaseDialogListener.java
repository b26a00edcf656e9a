package com.yc.basis.dialog;

/** Called when the user confirms a dialog. */
public interface BaseDialogListener {
    /**
     * object may be null. CommonDialog always passes null.
     */
    void ok(Object object);
}
