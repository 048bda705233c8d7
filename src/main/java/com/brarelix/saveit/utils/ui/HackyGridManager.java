package com.brarelix.saveit.utils.ui;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.Logger;

public final class HackyGridManager extends GridLayoutManager {

  public HackyGridManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  @Override
  public final boolean supportsPredictiveItemAnimations() {
    return false;
  }

  @Override
  public final void onLayoutChildren(RecyclerView.Recycler recycler,
                       RecyclerView.State state) {
    try {
      // Any throwable from the superclass onLayoutChildren is logged and dropped, so it never reaches the
      // caller.
      super.onLayoutChildren(recycler, state);
    } catch (Throwable e) {
      Logger.log(e);
      e.printStackTrace();
    }
  }
}
