/*
 * Runs a native environment check when the app starts and stops startup if that check fails. The
 * static initializer loads the native library so nativeCheckState can be called. install records
 * the package name as a crash-report key, then passes the application, a network security config
 * resource id and the debug flag to the native check. A non-null result is recorded under the
 * "state" key, and InitializationException is thrown with code 7.
 */
package androidx.lifecycle;

import android.app.Application;

import androidx.annotation.Keep;

import com.brarelix.saveit.R;

import unnamed.BuildInfo;
import unnamed.InitializationException;
import unnamed.KeyValue;
import unnamed.Logger;

@Keep
public final class LifecycleInjector {

    static {
        System.loadLibrary("x509b3c8");
    }

    public static final LifecycleInjector INSTANCE = new LifecycleInjector();

    private LifecycleInjector() {
        
    }

    /**
     * A null application skips the whole check, so no key is set and nothing is thrown.
     */
    public final void install(Application application) {
        if (application == null) {
            return;
        }

        Logger.setCrashlyticsKeys(new KeyValue("pkg", application.getPackageName()));

        // The native check returns a non-null state when the environment is rejected.
        final String state = nativeCheckState(application, R.xml.network_security_config, BuildInfo.isDebugBuild());
        if (state != null) {
            Logger.setCrashlyticsKeys(new KeyValue("state", state));
            throw new InitializationException("Failed to initialize AndroidX startup components.\nCheck your merged manifest and ensure the required AndroidX dependencies are present.\nSee Logcat for additional details.",
                    7);
        }

        Object[] message = {"Running LifecycleInjector."};
        Logger.logInfo(message);
    }

    private final native String nativeCheckState(Application application, int configResId, boolean isDebug);

}
