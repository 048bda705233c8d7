/*
 * Application subclass that owns app-wide helper objects and runs the startup work. The
 * constructor wraps one ProviderFactory per helper in a Kotlin lazy, and each getter builds its
 * helper on first access and returns that same instance afterwards. onCreate registers activity
 * and exit tracking, notification channels and process setup, then records install and
 * package-version keys for crash reports and launches an offloaded task. Last, it reads app flags
 * to decide whether to register the crash handler. The app-open ad and the cold-start flag are
 * volatile fields that other code sets.
 */
package com.brarelix.saveit.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Keep;

import unnamed.ActivityHelper;
import unnamed.AppExitWatcher;
import unnamed.AppFlags;
import unnamed.AppNotificationManager;
import unnamed.AppOpenAd;
import unnamed.AppwriteStickerServices;
import unnamed.ChannelRegistrar;
import unnamed.ContextHolder;
import unnamed.CoroutineLauncher;
import unnamed.CrashHandlerConfig;
import unnamed.ErrorListener;
import unnamed.ExitCallback;
import unnamed.GlobalNotificationHelper;
import unnamed.InAppPurchasesHandler;
import unnamed.KeyValue;
import kotlin.Lazy;
import kotlin.LazyKt;
import unnamed.LocalUpdateHelper;
import unnamed.Logger;
import kotlin.jvm.internal.Intrinsics;
import unnamed.OffloadTask;
import unnamed.PackageUtils;
import unnamed.ProcessHelper;
import unnamed.ProviderFactory;
import unnamed.ReviewHandler;
import unnamed.StickersRepository;
import unnamed.UpdateHelper;
import unnamed.WorkManagerFactory;
import unnamed.WorkManagerSetup;
import unnamed.WorkmanagerCompatHandler;
import unnamed.BuildInfo;

/**
 * The helpers below are reached only through the Lazy getters; the constructor creates none
 * of them directly.
 */
@Keep
public final class BaseApp extends Application {

    /**
     * Each Lazy runs its ProviderFactory once on the first getValue, and the default synchronized
     * mode of LazyKt.lazy makes concurrent first calls share one instance.
     */
    private final Lazy lazyUpdateHelper;
    private final Lazy lazyReviewHandler;
    private final Lazy lazyInAppPurchasesHandler;
    private final Lazy lazyLocalUpdateHelper;
    private final Lazy lazyWorkmanagerCompatHandler;
    private final Lazy lazyAppNotificationManager;
    private final Lazy lazyGlobalNotificationHelper;
    private final Lazy lazyAppwriteStickerServices;
    private final Lazy lazyStickersRepositorySingleton;
    /**
     * Only setColdAppStart changes this flag after construction, and volatile makes a write on one
     * thread visible to readers on other threads.
     */
    private volatile boolean isColdAppStart;

    /**
     * This field is null until setAppOpenAdInstance runs. Read it through getAppOpenAdInstance,
     * which throws instead of returning null, or test it with isAppOpenAdInitialized.
     */
    public volatile AppOpenAd appOpenAdInstance;

    public BaseApp() {
        this.lazyUpdateHelper = LazyKt.lazy(new ProviderFactory(this, 5));
        this.lazyReviewHandler = LazyKt.lazy(new ProviderFactory(this, 6));
        this.lazyInAppPurchasesHandler = LazyKt.lazy(new ProviderFactory(this, 7));
        this.lazyLocalUpdateHelper = LazyKt.lazy(new ProviderFactory(this, 8));
        this.lazyWorkmanagerCompatHandler = LazyKt.lazy(new ProviderFactory(this, 9));
        this.lazyAppNotificationManager = LazyKt.lazy(new ProviderFactory(this, 10));
        this.lazyGlobalNotificationHelper = LazyKt.lazy(new ProviderFactory(this, 11));
        this.lazyAppwriteStickerServices = LazyKt.lazy(new ProviderFactory(this, 12));
        this.lazyStickersRepositorySingleton = LazyKt.lazy(new ProviderFactory(this, 13));
        // Every instance starts as a cold start until a caller passes false to setColdAppStart.
        this.isColdAppStart = true;
    }

    /**
     * Each call builds a fresh UpdateHelper, unlike getUpdateHelper, which always returns the
     * single lazy instance; the other create methods behave the same way.
     */
    public static UpdateHelper createUpdateHelper(BaseApp baseApp) {
        return newUpdateHelper(baseApp);
    }

    private static final ReviewHandler newReviewHandler(BaseApp baseApp) {
        // getClass() throws NullPointerException for a null app before the constructor runs. The
        // two sticker builders below pass their argument straight to the constructor without this
        // step.
        baseApp.getClass();
        return new ReviewHandler(baseApp);
    }

    public static ReviewHandler createReviewHandler(BaseApp baseApp) {
        return newReviewHandler(baseApp);
    }

    private static final InAppPurchasesHandler newInAppPurchasesHandler(BaseApp baseApp) {
        baseApp.getClass();
        return new InAppPurchasesHandler(baseApp);
    }

    public static InAppPurchasesHandler createInAppPurchasesHandler(BaseApp baseApp) {
        return newInAppPurchasesHandler(baseApp);
    }

    private static final LocalUpdateHelper newLocalUpdateHelper(BaseApp baseApp) {
        baseApp.getClass();
        return new LocalUpdateHelper(baseApp);
    }

    public static LocalUpdateHelper createLocalUpdateHelper(BaseApp baseApp) {
        return newLocalUpdateHelper(baseApp);
    }

    private static final WorkmanagerCompatHandler newWorkmanagerCompatHandler(BaseApp baseApp) {
        baseApp.getClass();
        // Setup runs before the factory is called on the same app, and through the lazy this
        // happens on the first getWorkmanagerCompatHandler call, not at app start.
        WorkManagerSetup.init(baseApp);
        return WorkManagerFactory.create(baseApp);
    }

    public static WorkmanagerCompatHandler createWorkmanagerCompatHandler(BaseApp baseApp) {
        return newWorkmanagerCompatHandler(baseApp);
    }

    private static final AppNotificationManager newAppNotificationManager(BaseApp baseApp) {
        baseApp.getClass();
        return new AppNotificationManager(baseApp);
    }

    public static AppNotificationManager createAppNotificationManager(BaseApp baseApp) {
        return newAppNotificationManager(baseApp);
    }

    private static final GlobalNotificationHelper newGlobalNotificationHelper(BaseApp baseApp) {
        baseApp.getClass();
        return new GlobalNotificationHelper(baseApp);
    }

    public static GlobalNotificationHelper createGlobalNotificationHelper(BaseApp baseApp) {
        return newGlobalNotificationHelper(baseApp);
    }

    private static final AppwriteStickerServices newAppwriteStickerServices(BaseApp baseApp) {
        return new AppwriteStickerServices(baseApp);
    }

    public static AppwriteStickerServices createAppwriteStickerServices(BaseApp baseApp) {
        return newAppwriteStickerServices(baseApp);
    }

    private static final StickersRepository newStickersRepositorySingleton(BaseApp baseApp) {
        return new StickersRepository(baseApp);
    }

    public static StickersRepository createStickersRepositorySingleton(BaseApp baseApp) {
        return newStickersRepositorySingleton(baseApp);
    }

    public final AppNotificationManager getAppNotificationManager() {
        return (AppNotificationManager) this.lazyAppNotificationManager.getValue();
    }

    public final AppOpenAd getAppOpenAdInstance() {
        // The volatile field is copied to a local so the null test and the return see the same
        // value, even if another thread calls setAppOpenAdInstance between them.
        AppOpenAd appOpenAd = this.appOpenAdInstance;
        if (appOpenAd != null) {
            return appOpenAd;
        }
        // This throws UninitializedPropertyAccessException naming the field, the same error a
        // Kotlin lateinit read gives.
        Intrinsics.throwUninitializedPropertyAccessException("appOpenAdInstance");
        // If throwUninitializedPropertyAccessException returns normally, throw null raises NullPointerException, so this
        // method never returns null.
        throw null;
    }

    public final AppwriteStickerServices getAppwriteStickerServices() {
        return (AppwriteStickerServices) this.lazyAppwriteStickerServices.getValue();
    }

    public final GlobalNotificationHelper getGlobalNotificationHelper() {
        return (GlobalNotificationHelper) this.lazyGlobalNotificationHelper.getValue();
    }

    public final InAppPurchasesHandler getInAppPurchasesHandler() {
        return (InAppPurchasesHandler) this.lazyInAppPurchasesHandler.getValue();
    }

    public final LocalUpdateHelper getLocalUpdateHelper() {
        return (LocalUpdateHelper) this.lazyLocalUpdateHelper.getValue();
    }

    public final ReviewHandler getReviewHandler() {
        return (ReviewHandler) this.lazyReviewHandler.getValue();
    }

    public final StickersRepository getStickersRepositorySingleton() {
        return (StickersRepository) this.lazyStickersRepositorySingleton.getValue();
    }

    public final UpdateHelper getUpdateHelper() {
        return (UpdateHelper) this.lazyUpdateHelper.getValue();
    }

    public final WorkmanagerCompatHandler getWorkmanagerCompatHandler() {
        return (WorkmanagerCompatHandler) this.lazyWorkmanagerCompatHandler.getValue();
    }

    private static final UpdateHelper newUpdateHelper(BaseApp baseApp) {
        baseApp.getClass();
        return new UpdateHelper(baseApp);
    }

    private final void initImmediates() {
        ActivityHelper.register(this);
        // Attach the exit watcher only once.
        if (AppExitWatcher.application == null) {
            // Setting the static application first means any later onCreate in the same process
            // finds it set and skips this whole block.
            AppExitWatcher.application = this;
            AppExitWatcher watcher = AppExitWatcher.INSTANCE;
            // Removing any earlier registration first keeps the watcher from receiving each
            // component or lifecycle callback twice.
            unregisterComponentCallbacks(watcher);
            Application application = AppExitWatcher.application;
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(watcher);
            }
            AppExitWatcher.exitCallback = new ExitCallback(3);
            Context context = AppExitWatcher.application;
            if (context != null) {
                context.registerComponentCallbacks(watcher);
            }
            Application registered = AppExitWatcher.application;
            if (registered != null) {
                registered.registerActivityLifecycleCallbacks(watcher);
            }
            Logger.logInfo("AppExitWatcher attached.");
        }
        // This call forces the lazy notification manager to be built during startup rather than on
        // first use elsewhere.
        AppNotificationManager appNotificationManager = getAppNotificationManager();
        ChannelRegistrar channelRegistrar = new ChannelRegistrar(appNotificationManager, 0);
        // Notification channels exist only from API 26, so on older releases the registrar is
        // built but never invoked.
        if (Build.VERSION.SDK_INT >= 26) {
            channelRegistrar.invoke();
        }
        ProcessHelper.initialize(this);
    }

    private final void initOffloadables() {
        // The keys are set on the calling thread before the offloaded task is launched, so they
        // are already in place when that task starts.
        logCrashlyticsKeys();
        CoroutineLauncher.launch(new OffloadTask(this, null, 2));
    }

    private final void logCrashlyticsKeys() {
        try {
            // Each lookup returns a KeyValue whose value and key are later joined as "value
            // (key)". For example, value 2.24 with key 224 gives "2.24 (224)".
            KeyValue waVersion = PackageUtils.getVersionInfo(this, "com.whatsapp");
            KeyValue waBusinessVersion = PackageUtils.getVersionInfo(this, "com.whatsapp.w4b");

            PackageInfo packageInfo;
            // API 33 added the PackageInfoFlags overload and deprecated the int form, so this
            // branch picks the form the running release supports.
            if (BuildInfo.isAtLeast(33)) {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }

            // Equal times mean no update since install. Both at 1000 gives "new", while 1000 and
            // 5000 give "update".
            String installType = packageInfo.firstInstallTime == packageInfo.lastUpdateTime ? "new" : "update";

            KeyValue installTypeKey = new KeyValue("install_type", installType);
            KeyValue waVersionKey = new KeyValue("wa_version", waVersion.value + " (" + waVersion.key + ")");
            KeyValue waBusinessKey = new KeyValue("wa_business_version", waBusinessVersion.value + " (" + waBusinessVersion.key + ")");

            Logger.setCrashlyticsKeys(installTypeKey, waVersionKey, waBusinessKey);
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unchanged, including the checked
            // NameNotFoundException from getPackageInfo. The throw keyword is needed only because
            // Java requires a statement here, since sneakyThrow itself never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * This lets callers check for an ad without triggering the exception in getAppOpenAdInstance.
     */
    public final boolean isAppOpenAdInitialized() {
        return this.appOpenAdInstance != null;
    }

    public final boolean isColdAppStart() {
        return this.isColdAppStart;
    }

    @Override
    public void onCreate() {
        // The order is immediate setup, then offloaded work, then AppFlags.initialize.
        // ContextHolder.context is assigned only after all three.
        super.onCreate();
        initImmediates();
        initOffloadables();
        AppFlags.initialize(this);
        ContextHolder.context = this;
        // isSkipped is read only after AppFlags.initialize has run on the line above. The crash
        // handler is registered last, and only when that check returns false.
        if (!AppFlags.isSkipped()) {
            Logger.registerCrashHandler(CrashHandlerConfig.DEFAULT, new ErrorListener());
        }
    }

    public final void setAppOpenAdInstance(AppOpenAd appOpenAd) {
        // getClass() rejects a null ad with NullPointerException, so this setter can never put the
        // field back to null.
        appOpenAd.getClass();
        this.appOpenAdInstance = appOpenAd;
    }

    public final void setColdAppStart(boolean isColdAppStart) {
        this.isColdAppStart = isColdAppStart;
    }

    public final void clearAdInstance() {
        // The isAppOpenAdInitialized test keeps getAppOpenAdInstance from throwing when no ad is
        // set. The callback is cleared only for a loaded ad; otherwise nothing changes.
        if (isAppOpenAdInitialized() && getAppOpenAdInstance().isLoaded()) {
            getAppOpenAdInstance().fullScreenCallback = null;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it raises no ClassCastException. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" to end a
        // branch.
        throw (T) thrown;
    }
}
