/* Stand-in for Play Core (needs the Play Store; not used here): OnSuccessListener. */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
