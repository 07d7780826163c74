/*
 * A vertical LinearLayoutManager that refuses vertical scrolling for any RecyclerView using it.
 */
package com.bellelor.radiokenya.view;

import androidx.recyclerview.widget.LinearLayoutManager;

public class DeadLinearLayoutManager extends LinearLayoutManager{

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    protected DeadLinearLayoutManager() {
        super(null);
    }
}
