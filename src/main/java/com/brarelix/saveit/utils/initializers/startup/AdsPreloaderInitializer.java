/*
 * Initializes the ads SDK with the app-level scope taken from the context when androidx.startup
 * runs it; it declares no dependencies, so nothing has to run before it.
 */
package com.brarelix.saveit.utils.initializers.startup;

import android.content.Context;

import java.util.List;

import unnamed.ActivityHelper;
import unnamed.AdsSdk;
import kotlin.collections.EmptyList;
import androidx.startup.Initializer;
import kotlin.Unit;

/** A [Initializer] Implementation that performs operations related to Ads */
public final class AdsPreloaderInitializer implements Initializer {

  @Override
  public final Object create(Context context) {
    AdsSdk.initialize(ActivityHelper.getAppScope(context));
    return Unit.INSTANCE;
  }

  @Override
  public final List dependencies() {
    return EmptyList.INSTANCE;
  }
}
