package com.brarelix.saveit.utils.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.Logger;

public class HackyLinearManager extends LinearLayoutManager {

  public HackyLinearManager(Context context, int orientation) {
    super(context, orientation, false);
  }

  @Override
  public final void onLayoutChildren(RecyclerView.Recycler recycler,
                       RecyclerView.State state) {
    try {
      // Errors from the superclass onLayoutChildren are logged and swallowed, so callers never see them.
      super.onLayoutChildren(recycler, state);
    } catch (Throwable ignored) {
      Logger.log(new Object[]{ignored});
      ignored.printStackTrace();
    }
  }
}
