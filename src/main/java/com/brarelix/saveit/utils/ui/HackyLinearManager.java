package com.brarelix.saveit.utils.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.f;

import unnamed.Logger;
import unnamed.RecyclerState;

public class HackyLinearManager extends LinearLayoutManager {

  public HackyLinearManager(int orientation) {
    super(orientation);
  }

  @Override
  public final void d0(f recycler,
                       RecyclerState state) {
    try {
      // Errors from the superclass d0 are logged and swallowed, so callers never see them.
      super.d0(recycler, state);
    } catch (Throwable ignored) {
      Logger.log(new Object[]{ignored});
      ignored.printStackTrace();
    }
  }
}
