/*
 * Placeholder FrameLayout that inflates a layout resource in a coroutine and adds the result to
 * itself. After layoutRes is set and inflate is called, the InflateTask launched on the inflater's
 * scope reports back through onViewInflated. Actions passed to runWhenInflated run immediately
 * once inflation has finished; until then they are queued and run after the view is added. The
 * inflated flag is read and set under the stub's lock.
 */
package com.brarelix.saveit.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.Action;
import unnamed.AsyncViewInflaterFactory;
import unnamed.InflateTask;
import unnamed.ViewInflatedCallback;

public final class AsyncViewStub extends FrameLayout {

  public AsyncViewStub(Context context, AttributeSet attrs) {
    this(context, attrs, 12);
  }

  public AsyncViewStub(Context context, AttributeSet attrs, int defaultsMask) {
    // attrs is dropped only when bit value 2 is set in defaultsMask. The two-argument constructor
    // passes 12, where that bit is clear, so attrs is kept.
    super(context, (defaultsMask & 2) != 0 ? null : attrs, 0, 0);
  }

  public final void setLayoutRes(int layoutRes) {
    this.layoutRes = layoutRes;
  }

  public final ArrayList<Action> pendingCallbacks = new ArrayList<>();
  /**
   * Stays -1 unless setLayoutRes is called before inflate; otherwise -1 is the value the inflate
   * task receives.
   */
  public int layoutRes = -1;
  public final Lazy asyncViewInflaterLazy = LazyKt.lazy(new AsyncViewInflaterFactory(2, this));

  private AsyncViewInflater getAsyncViewInflater() {
    return (AsyncViewInflater) asyncViewInflaterLazy.getValue();
  }

  public boolean layoutParamsCopied;
  public boolean inflated;

  public final synchronized void runWhenInflated(Action action) {
    if (inflated) {// fast-path
      action.invoke();
    } else {
      pendingCallbacks.add(action);
    }
  }

  public final void inflate() {
    // When the stub has no layout params yet, it adopts the layout params its parent holds, only
    // once; layoutParamsCopied stops later calls from doing it again.
    if (!layoutParamsCopied && getLayoutParams() == null) {
      final ViewParent parent = getParent();
      final ViewGroup viewGroup = (ViewGroup) ((parent instanceof ViewGroup) ? parent : null);
      final ViewGroup.LayoutParams layoutParams = viewGroup != null ? viewGroup.getLayoutParams() : null;
      if (layoutParams != null) {
        setLayoutParams(layoutParams);
        layoutParamsCopied = true;
      }
    }

    AsyncViewInflater asyncViewInflater = getAsyncViewInflater();
    int layoutRes = this.layoutRes;
    ViewInflatedCallback callback = new ViewInflatedCallback(2, 4, AsyncViewStub.class, this, "onViewInflated",
        "onViewInflated(Landroid/view/View;)V");
    BuildersKt.launch(asyncViewInflater.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        new InflateTask(asyncViewInflater, layoutRes, this, callback, null, 0));
  }

  /** Adds the inflated view into the stub, then runs the callbacks that waited for it. */
  public final void onViewInflated(View view) {
    addView(view);
    synchronized (this) {
      inflated = true;
    }
    // Runs after inflated is set, so actions that arrive now run directly instead of joining this
    // list.
    for (Action action : pendingCallbacks) action.invoke();
    pendingCallbacks.clear();
  }

  public static final int DEFAULT_ID = 0;
}
