// Stand-in for the SDK core module (the real SDK is not served): init keeps the application context
// (also in TapTapKit) and hands the options to TapTapKit, registers the login, business-log and initializer services with
// ServiceManager, runs relation lite's init and answers every registered init callback once. The overload
// with the compliance and achievement options also sets whether achievement unlocks show a toast.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.common.services.LocalOpenLogService;
import com.taptap.sdk.common.services.OpenLogService;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.initializer.api.service.InitializerService;
import com.taptap.sdk.initializer.api.service.LocalInitializerService;
import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.login.api.LoginService;
import com.taptap.sdk.relation.lite.internal.RelationLiteEntry;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapSdk {
    private static final List<TapInitCallback> callbacks = new CopyOnWriteArrayList<>();
    private static Context context;

    private TapTapSdk() {
    }

    public static void addInitCallback(TapInitCallback callback) {
        callbacks.add(callback);
    }

    public static void removeInitCallback(TapInitCallback callback) {
        callbacks.remove(callback);
    }

    public static void init(Context context, TapTapSdkOptions options) {
        TapTapSdk.context = context.getApplicationContext();
        boolean valid = options.getClientId() != null && !options.getClientId().isEmpty()
                && options.getClientToken() != null && !options.getClientToken().isEmpty();
        TapTapKit.context = TapTapSdk.context;
        if (valid) TapTapKit.sdkOptions = options;
        ServiceManager.registerService(LoginService.class, TapTapLogin.SERVICE);
        ServiceManager.registerService(OpenLogService.class, LocalOpenLogService.INSTANCE);
        ServiceManager.registerService(InitializerService.class, LocalInitializerService.INSTANCE);
        if (valid) RelationLiteEntry.onInit(options.getClientId(), options.getRegion());
        for (TapInitCallback callback : callbacks) {
            if (valid) callback.onInitSuccess();
            else callback.onInitFail(-1, "clientId and clientToken are required");
        }
    }

    public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions compliance,
                            TapTapAchievementOptions achievement) {
        TapTapAchievement.setToastEnable(achievement.enableToast);
        init(context, options);
    }

    /** The application context given to init, or null before it. */
    public static Context getContext() {
        return context;
    }
}
