/* Stand-in for Play Core (needs the Play Store; not used here): PlayCoreDialogWrapperActivity.
 * It shows nothing: it reports success (code 1) to the "result_receiver" extra and finishes. */
package com.google.android.play.core.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

public class PlayCoreDialogWrapperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        if (receiver != null) receiver.send(1, new Bundle());
        finish();
    }
}
