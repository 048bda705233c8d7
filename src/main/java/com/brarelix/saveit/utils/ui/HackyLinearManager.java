/*
 * LinearLayoutManager that stops a failing layout pass from propagating: any throwable from the
 * standard onLayoutChildren is logged and its stack trace printed. The four-argument constructor
 * passes its arguments straight to the superclass.
 */
package com.brarelix.saveit.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.Logger;

public class HackyLinearManager extends LinearLayoutManager {

  public HackyLinearManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onLayoutChildren(RecyclerView.Recycler recycler,
                       RecyclerView.State state) {
    try {
      // Errors from the superclass onLayoutChildren are logged and swallowed, so callers never see them.
      super.onLayoutChildren(recycler, state);
    } catch (Throwable e) {
      Logger.log(e);
      e.printStackTrace();
    }
  }
}
