package com.brarelix.saveit.utils.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.f;

import unnamed.Logger;
import unnamed.RecyclerState;

public final class HackyGridManager extends GridLayoutManager {

  public HackyGridManager(int spanCount) {
    super(spanCount);
  }

  @Override
  public final boolean D0() {
    return false;
  }

  @Override
  public final void d0(f recycler,
                       RecyclerState state) {
    try {
      // Any throwable from the superclass d0 is logged and dropped, so it never reaches the
      // caller.
      super.d0(recycler, state);
    } catch (Throwable ignored) {
      Logger.log(new Object[]{ignored});
      ignored.printStackTrace();
    }
  }
}
