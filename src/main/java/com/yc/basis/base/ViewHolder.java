package com.yc.basis.base;

import android.util.SparseArray;
import android.view.View;

/** Holds one adapter row and caches the views looked up in it. */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;

    public ViewHolder(View convertView) {
        this.convertView = convertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        // An id missing from the row caches null, which reads as absent, so it is looked up again
        // on each call.
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        // Unchecked cast: asking for the wrong view type throws ClassCastException at the caller.
        return (T) view;
    }
}
