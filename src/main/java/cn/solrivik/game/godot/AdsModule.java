/*
 * Runs rewarded video ads through the Dirichlet ad SDK for the host and answers the status,
 * preload and showReward operations. A show request stores its placement, user id and extra. If no
 * consent flag is stored, it first asks through a dialog. It then initialises the SDK once and
 * either takes a fresh cached ad or loads a new one and shows it. Two caches exist: a plain one
 * and a ticket one keyed by user id and extra. All shared fields change on the main looper, and
 * each async path checks that pending still equals its call before acting.
 */
package cn.solrivik.game.godot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.util.UUID;

import org.json.JSONObject;

final class AdsModule extends Module {

  private static final long MEDIA_ID = BuildConfig.AD_MEDIA_ID;

  private static final String MEDIA_KEY = "";
  private static final String MEDIA_NAME = "";
  private static final long SPACE_ID = BuildConfig.AD_SPACE_ID;
  static final String SDK_VERSION = "5.3.2.0";
  static final String CONSENT = "consent1180";
  /**
   * 25 minutes, that is 25 × 60 × 1000 = 1,500,000 ms. A plain cached ad older than this is
   * discarded, and the ticket cache uses this value minus 5 minutes.
   */
  private static final long PREFETCH_MS = 25L * 60L * 1000L;
  /**
   * 150,000 ms (150 s) is allowed from handing the ad to the SDK until the show timeout fires.
   */
  private static final long SHOW_TO_MS = 150L * 1000L;
  /**
   * Holds 0 when idle or after a failed init, 1 while init runs and 2 once ready. It is static and
   * volatile, so every instance shares one init state and ready() can read it from any thread.
   */
  private static volatile int initState;

  /**
   * SDK callbacks are re-posted through this main-looper handler, so every field below is read and
   * written on one thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private DirichletAdNative adNative;
  /**
   * Ad from the plain preload, stamped with cachedAt. It is only served to requests that carry
   * neither extra nor user id.
   */
  private DirichletRewardVideoAd cached;
  /**
   * Single-slot ad loaded for one user id and extra pair. It is reused only when both values match
   * the request.
   */
  private DirichletRewardVideoAd ticketCached;
  private long ticketCachedAt;
  private String ticketCachedUserId, ticketCachedExtra;
  private long cachedAt;
  private boolean preloading;
  private boolean ticketPreloading;
  private String ticketPreloadUserId, ticketPreloadExtra;
  /**
   * Counts plain preload retries after a load error, allowing at most two. It is reset on a
   * successful load, in finishShow, revoke and onDestroy.
   */
  private int preloadRetry;
  /**
   * The showReward call in flight. Non-null means busy, and every callback compares against it to
   * drop stale results.
   */
  private Call pending;
  private DirichletRewardVideoAd ad;
  private Runnable timeout, resumeGuard;
  private AlertDialog consentDialog;
  /**
   * Per-show flags. shown is set once an ad is handed to the SDK; verified is set when the SDK
   * reports a verified reward; leftForAd and resumedAfterAd track pause and resume during the
   * show. The two ForPending flags mark that a running preload should serve the pending call.
   */
  private boolean shown, verified, leftForAd, resumedAfterAd, preloadForPending, ticketPreloadForPending;
  /**
   * Values of the pending request. transaction is a fresh UUID per showReward, returned to the
   * caller and used in the ad's extra when no extra was given.
   */
  private String transaction, placement, userId, extra;

  @Override
  String name() {
    return "SolrivikAds";
  }

  @Override
  boolean ready() {
    return initState == 2;
  }

  @Override
  boolean busy() {
    return pending != null;
  }

  @Override
  String consentKey() {
    return CONSENT;
  }

  private Activity act() {
    return host.activity();
  }

  private SharedPreferences prefs() {
    // Every stored flag lives in one preferences file opened in private mode (0).
    return act().getSharedPreferences("", 0);
  }

  @Override
  void call(String op, Call call) throws Exception {
    // status resolves at once. preload also resolves at once and only posts its work, so the
    // caller never learns whether it loaded. showReward resolves later, from finishShow or fail.
    switch (op) {
      case "status": {
        JSONObject status = new JSONObject();
        Activity activity = act();

        // Reports configured only when the build supplies a nonzero media id.
        status.put("adsConfigured", MEDIA_ID != 0L);
        status.put("adsReady", initState == 2);
        // The activity is checked first because prefs() reaches the preferences through act().
        status.put("consent", activity != null && prefs().getBoolean(CONSENT, false));
        status.put("sdkVersion", SDK_VERSION);
        status.put("mediaId", String.valueOf(MEDIA_ID));
        status.put("spaceId", String.valueOf(SPACE_ID));
        call.resolve(status);
        break;
      }
      case "preload": {
        String userArg = call.getString("userId", null);
        String extraArg = call.getString("extra", null);
        // An empty user id, or one longer than 128 characters, is dropped to null rather than
        // rejected.
        if (userArg == null || userArg.isEmpty() || userArg.length() > 128) userArg = null;
        if (extraArg != null && !extraArg.matches("")) extraArg = null;
        // A surviving extra selects the ticket preload keyed by user id and extra. Without one,
        // the plain preload runs and the user id is not used.
        if (extraArg != null) {
          final String ticketUserId = userArg, ticketExtra = extraArg;
          main.post(() -> preloadWithTicket(ticketUserId, ticketExtra));
        } else main.post(this::preload);
        call.resolve(new JSONObject());
        break;
      }
      case "showReward":
        main.post(() -> showReward(call));
        break;
      default:
        call.reject("" + op, "UNIMPLEMENTED");
    }
  }

  @Override
  void revoke() {
    // Drops both caches and all preload bookkeeping and forgets adNative so a later load creates a
    // new one. It then writes the consent flag as false with commit, which completes the write
    // before returning.
    dropCached();
    dropTicketCached();
    preloading = false;
    preloadForPending = false;
    preloadRetry = 0;
    ticketPreloading = false;
    ticketPreloadForPending = false;
    ticketPreloadUserId = null;
    ticketPreloadExtra = null;
    adNative = null;
    if (act() != null) prefs().edit().putBoolean(CONSENT, false).commit();
  }

  private void cancelResumeGuard() {
    if (resumeGuard != null) {
      main.removeCallbacks(resumeGuard);
      resumeGuard = null;
    }
  }

  /**
   * Resets every per-show field and cancels both queued runnables. Clearing pending first means
   * results already queued on the handler fail their pending check and are ignored. Destroy errors
   * from the ad are swallowed.
   */
  private void cleanup() {
    pending = null;
    preloadForPending = false;
    ticketPreloadForPending = false;
    shown = false;
    verified = false;
    leftForAd = false;
    resumedAfterAd = false;

    cancelResumeGuard();
    if (timeout != null) main.removeCallbacks(timeout);
    timeout = null;
    if (consentDialog != null) {
      consentDialog.dismiss();
      consentDialog = null;
    }
    if (ad != null) {
      try { ad.destroy(); } catch (Exception e) {}
      ad = null;
    }
  }

  private void finishShow(Call call, String reason) {
    // The close callback, resume guard and show timeout can all race here. Only the first to run
    // while the call is pending resolves it.
    if (pending != call) return;
    // Read before cleanup(), which resets verified to false.
    boolean ok = verified;
    JSONObject result = new JSONObject();
    try {
      result.put("rewarded", ok);
      result.put("transactionId", transaction);
      result.put("verification", "sdk-client-callback");
      result.put("placement", placement);
      // The reason is only reported when no reward was verified, for example "skip" or
      // "interrupted".
      result.put("reason", ok ? "" : reason);
    } catch (Exception e) {}
    cleanup();
    call.resolve(result);
    preloadRetry = 0;
    // Once the call resolves, a plain preload is queued 200 ms later so the next show can use the
    // cache.
    main.postDelayed(this::preload, 200L);
  }

  // Finishes the show if the game came back to the foreground and the ad never reported closing.
  private void scheduleResumeGuard(Call call, long delayMillis) {
    // Only one guard is kept queued, so a reschedule replaces the earlier delay.
    cancelResumeGuard();
    resumeGuard =
        () -> {
          resumeGuard = null;
          // Rechecked when it runs, because a pause in the meantime clears resumedAfterAd.
          if (pending == call && resumedAfterAd) finishShow(call, "interrupted");
        };
    main.postDelayed(resumeGuard, delayMillis);
  }

  /**
   * Uses the same pending guard as finishShow, so a second failure for a finished call does
   * nothing. After rejecting, it may show an alert with the code and message, never for
   * AD_CANCELLED or when the activity is finishing or destroyed.
   */
  private void fail(Call call, String message, String code) {
    if (pending != call) return;
    cleanup();
    call.reject(message, code);
    Activity activity = act();
    if (code.startsWith("")
        && !code.equals("AD_CANCELLED")
        && activity != null
        && !activity.isFinishing()
        && !activity.isDestroyed())
      new AlertDialog.Builder(activity)
          .setTitle("广告未能完成")
          .setMessage(
              ("" + code + "\n" + message.replace("", "[hidden]")))
          .setPositiveButton("", null)
          .show();
  }

  /**
   * Asks for ad consent with accept, decline and privacy-policy buttons. Declining or choosing the
   * policy button fails with CONSENT_REQUIRED, and backing out fails with AD_CANCELLED.
   */
  private void consent(Call call) {
    consentDialog =
        new AlertDialog.Builder(act())
            .setTitle("是否使用广告服务？")
            .setMessage(
                "你主动选择观看广告后，TapADN 聚合 SDK（上海艾得\u84bd数字科技有限公司及其关联方）以及其接入的穿山甲（北京巨量引擎网络技术有限公司）、优量汇（深圳市腾讯计算机系统有限公司）广告服务，会处理设备型号、系统与屏幕、应用、网络及广告交互信息，用于广告展示、统计和反作弊。OAID 的处理以设备及 SDK 实际配置为准；游戏不手动提供 OAID。\n\n定位、电话状态、传感器、应用列表、Android ID、Wi-Fi 相关、外部存储采集及个性化广告均关闭。拒绝不影响正常游玩。SDK 验证成功后才发放所选奖励。可在设置的“隐私”页撤回授权。")
            .setPositiveButton("", (d, w) -> {
              // A tap that arrives after the call has already timed out or failed is ignored.
              if (pending != call) return;
              prefs().edit().putBoolean(CONSENT, true).apply();
              consentDialog = null;
              // The 120 s consent timeout is removed and nulled so loadReward arms its own 45 s
              // load deadline instead of keeping this one.
              main.removeCallbacks(timeout);
              timeout = null;
              loadReward(call);
            })
            .setNegativeButton("", (d, w) -> fail(call, "未同意广告服务", "CONSENT_REQUIRED"))
            .setNeutralButton("查看游戏隐私政策", (d, w) -> fail(call, "请阅读后再次选择观看", "CONSENT_REQUIRED"))
            .setOnCancelListener(d -> fail(call, "", "AD_CANCELLED"))
            .create();
    consentDialog.show();

    // Kept in the timeout field so accepting, or cleanup, can cancel it.
    timeout = () -> fail(call, "确认广告服务超时", "AD_TIMEOUT");
    main.postDelayed(timeout, 120000L);
  }

  /**
   * Every capability query in this controller answers false except isCanUseOaid, which answers
   * true.
   */
  private DirichletAdCustomController controller() {

    return new DirichletAdCustomController() {

      public boolean isCanUseWifiState() {
        return false;
      }

      public boolean isCanUseWriteExternal() {
        return false;
      }

      public boolean isCanUseAndroidId() {
        return false;
      }

      public boolean isCanUseBssid() {
        return false;
      }

      public boolean isCanUseLocation() {
        return false;
      }

      public boolean isCanUsePhoneState() {
        return false;
      }

      public boolean isCanUseSensor() {
        return false;
      }

      public boolean alist() {
        return false;
      }

      public boolean isCanUsePhoneMacAddress() {
        return false;
      }

      public String getDevImei() {
        return "";
      }

      public String getDevOaid() {
        return "";
      }

      public boolean isCanUseSsid() {
        return false;
      }

      public boolean isCanUseOaid() {
        return true;
      }
    };
  }

  /**
   * Applies the personal_ads_type media setting and ignores any failure. Callers repeat it before
   * init, after init and before each load, so the setting is present whenever the SDK is used.
   */
  private void limitPersonal() {
    try {
      DirichletSdk.putMediaGlobalSettings("personal_ads_type", "0");
    } catch (Exception e) {}
  }

  /**
   * Builds the SDK config from the build-time media id, with debug off and the restricted
   * controller above.
   */
  private DirichletAdConfig config() {
    return new DirichletAdConfig.Builder()
        .withMediaId(MEDIA_ID)
        .withMediaName(MEDIA_NAME)
        .withMediaKey(MEDIA_KEY)
        .enableDebug(false)
        .withCustomController(controller())
        .build();
  }

  private void dropCached() {
    if (cached != null) {
      try {
        cached.destroy();
      } catch (Exception e) {}
      cached = null;
    }
    // Zeroed even when nothing was cached, so the age check in hasValidCache fails until a new ad
    // is stored.
    cachedAt = 0L;
  }

  /**
   * Example: an ad cached at time T is served until T + 1,499,999 ms and refused from T + 25
   * minutes, even if the SDK still calls it valid.
   */
  private boolean hasValidCache() {
    return cached != null
        && cached.isValid()
        && System.currentTimeMillis() - cachedAt < PREFETCH_MS;
  }

  /**
   * Null-safe equality where two nulls count as equal, so a request without a user id matches an
   * ad loaded without one.
   */
  private static boolean strEq(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  private void dropTicketCached() {
    if (ticketCached != null) {
      try {
        ticketCached.destroy();
      } catch (Exception e) {}
      ticketCached = null;
    }
    ticketCachedAt = 0L;
    ticketCachedUserId = null;
    ticketCachedExtra = null;
  }

  /**
   * Uses a 20-minute window (1,500,000 − 300,000 = 1,200,000 ms). Both user id and extra must
   * match what the ad was loaded with, so an ad built for one pair is never shown for another.
   */
  private boolean hasValidTicketCache(String userId, String extra) {
    return extra != null
        && ticketCached != null
        && ticketCached.isValid()
        && System.currentTimeMillis() - ticketCachedAt < PREFETCH_MS - 300_000L
        && strEq(ticketCachedUserId, userId)
        && extra.equals(ticketCachedExtra);
  }

  private void preloadWithTicket(String userId, String extra) {
    Activity activity = act();
    // Gates the ticket preload: there must be a live activity and no pending call, an extra must
    // be given, and both the policy and consent flags must be stored.
    if (activity == null
        || activity.isFinishing()
        || pending != null
        || extra == null
        || !prefs().getBoolean(Keys.POLICY, false)
        || !prefs().getBoolean(CONSENT, false)) return;
    if (hasValidTicketCache(userId, extra)) return;
    // Returns when a preload for the same pair is already in flight, so repeated preload calls do
    // not start duplicate loads.
    if (ticketPreloading
        && strEq(ticketPreloadUserId, userId)
        && extra.equals(ticketPreloadExtra)) return;
    // Only one ticket slot exists, so preloading a new pair destroys the ad held for the previous
    // pair.
    dropTicketCached();
    ticketPreloading = true;
    ticketPreloadUserId = userId;
    ticketPreloadExtra = extra;
    try {
      if (initState == 2) {
        preloadTicketRequest(userId, extra);
        return;
      }
      if (initState == 1) {
        // Cleared before the 600 ms retry; otherwise the in-flight check above would match the
        // same pair and the retry would return without loading.
        ticketPreloading = false;
        main.postDelayed(() -> preloadWithTicket(userId, extra), 600L);
        return;
      }
      // Set before init starts so other loaders poll instead of starting a second init.
      initState = 1;
      limitPersonal();
      DirichletSdk.init(
          activity.getApplicationContext(),
          config(),
          new DirichletSdk.InitListener() {

            @Override
            public void onInitSuccess() {
              main.post(
                  () -> {
                    initState = 2;
                    limitPersonal();
                    preloadTicketRequest(userId, extra);
                  });
            }

            @Override
            public void onInitFail(int code, String message) {
              main.post(
                  () -> {
                    initState = 0;
                    ticketPreloading = false;
                    // When a pending call was waiting on this preload, it is handed to request(),
                    // which no longer sees a ticket preload in flight and loads on its own.
                    if (ticketPreloadForPending && pending != null && !shown) {
                      ticketPreloadForPending = false;
                      request(pending);
                    }
                  });
            }
          });
    } catch (Throwable t) {
      initState = 0;
      ticketPreloading = false;
    }
  }

  /**
   * Loads one reward ad whose extra1 is the given extra and attaches the user id when present. The
   * result goes either straight to a waiting pending call or into the ticket cache.
   */
  private void preloadTicketRequest(String userId, String extra) {
    Activity activity = act();
    if (activity == null || activity.isFinishing()) {
      ticketPreloading = false;
      return;
    }
    try {
      limitPersonal();
      if (adNative == null) adNative = DirichletAdManager.get().createAdNative(activity);
      DirichletAdRequest.Builder builder =
          new DirichletAdRequest.Builder()
              .withSpaceId(SPACE_ID)
              .withRewardName("")
              .withRewardAmount(1)
              .withExtra1(extra);
      if (userId != null) builder.withUserId(userId);
      adNative.loadRewardVideoAd(
          builder.build(),
          new DirichletAdNative.RewardVideoAdListener() {

            @Override
            public void onError(final int code, final String message) {
              main.post(
                  () -> {
                    // A result whose extra no longer equals the latest preload key is stale and
                    // changes no state; only the extra is compared here, not the user id.
                    if (!extra.equals(ticketPreloadExtra)) return;
                    ticketPreloading = false;
                    if (ticketPreloadForPending
                        && pending != null
                        && !shown
                        && strEq(AdsModule.this.userId, userId)
                        && extra.equals(AdsModule.this.extra)) {
                      ticketPreloadForPending = false;
                      request(pending);
                    }
                  });
            }

            @Override
            public void onRewardVideoAdLoad(final DirichletRewardVideoAd loaded) {
              main.post(
                  () -> {
                    if (!extra.equals(ticketPreloadExtra)) {
                      try { loaded.destroy(); } catch (Exception e) {}
                      return;
                    }
                    ticketPreloading = false;
                    // The ad goes straight to the pending call only if that call is waiting on
                    // this preload and has the same user id and extra. Otherwise it replaces the
                    // ticket cache.
                    if (ticketPreloadForPending
                        && pending != null
                        && !shown
                        && strEq(AdsModule.this.userId, userId)
                        && extra.equals(AdsModule.this.extra)) {
                      ticketPreloadForPending = false;
                      show(pending, loaded);
                    } else {
                      dropTicketCached();
                      ticketCached = loaded;
                      ticketCachedAt = System.currentTimeMillis();
                      ticketCachedUserId = userId;
                      ticketCachedExtra = extra;
                    }
                  });
            }
          });
    } catch (Throwable t) {
      // A synchronous failure is handled like onError, so a waiting pending call still gets its
      // own load.
      ticketPreloading = false;
      if (ticketPreloadForPending
          && pending != null
          && !shown
          && strEq(this.userId, userId)
          && extra.equals(this.extra)) {
        ticketPreloadForPending = false;
        request(pending);
      }
    }
  }

  /**
   * Plain preload with the same gates as the ticket path, plus the preloading flag. While init
   * runs it retries every 800 ms; if init fails it just clears its flags.
   */
  private void preload() {
    Activity activity = act();
    if (activity == null
        || activity.isFinishing()
        || pending != null
        || preloading
        || !prefs().getBoolean(Keys.POLICY, false)
        || !prefs().getBoolean(CONSENT, false)) return;
    if (hasValidCache()) return;
    dropCached();
    preloading = true;
    try {
      if (initState == 2) {
        preloadRequest();
        return;
      }
      if (initState == 1) {
        // Cleared so the preloading gate above does not block the queued retry.
        preloading = false;
        main.postDelayed(this::preload, 800L);
        return;
      }
      initState = 1;
      limitPersonal();
      DirichletSdk.init(
          activity.getApplicationContext(),
          config(),
          new DirichletSdk.InitListener() {

            @Override
            public void onInitSuccess() {
              main.post(
                  () -> {
                    initState = 2;
                    limitPersonal();
                    preloadRequest();
                  });
            }

            @Override
            public void onInitFail(int code, String message) {
              main.post(
                  () -> {
                    initState = 0;
                    preloading = false;
                  });
            }
          });
    } catch (Throwable t) {
      initState = 0;
      preloading = false;
    }
  }

  /**
   * Loads a plain reward ad marked with extra1 "preload" and no user id, for either the waiting
   * pending call or the plain cache.
   */
  private void preloadRequest() {
    Activity activity = act();
    if (activity == null || activity.isFinishing()) {
      preloading = false;
      return;
    }
    try {
      limitPersonal();
      if (adNative == null) adNative = DirichletAdManager.get().createAdNative(activity);
      DirichletAdRequest request =
          new DirichletAdRequest.Builder()
              .withSpaceId(SPACE_ID)
              .withRewardName("")
              .withRewardAmount(1)
              .withExtra1("preload")
              .build();
      adNative.loadRewardVideoAd(
          request,
          new DirichletAdNative.RewardVideoAdListener() {

            @Override
            public void onError(final int code, final String message) {
              main.post(
                  () -> {
                    preloading = false;
                    // A waiting pending call falls back to its own load. With nothing pending, it
                    // retries after 8 s while preloadRetry is below 2: the count goes 0→1, then
                    // 1→2, then stops, for three attempts in all.
                    if (preloadForPending && pending != null && !shown) {
                      preloadForPending = false;
                      request(pending);
                    } else if (pending == null && preloadRetry < 2) {
                      preloadRetry++;
                      main.postDelayed(AdsModule.this::preload, 8000L);
                    }
                  });
            }

            @Override
            public void onRewardVideoAdLoad(final DirichletRewardVideoAd loaded) {
              main.post(
                  () -> {
                    preloading = false;
                    preloadRetry = 0;
                    // A plain ad carries no user id or extra, so it is only handed to a pending
                    // call that has neither. Any other result is cached.
                    if (preloadForPending
                        && pending != null
                        && !shown
                        && extra == null
                        && userId == null) {
                      preloadForPending = false;
                      show(pending, loaded);
                    } else {
                      dropCached();
                      cached = loaded;
                      cachedAt = System.currentTimeMillis();
                    }
                  });
            }
          });
    } catch (Throwable t) {
      preloading = false;
      if (preloadForPending && pending != null && !shown) {
        preloadForPending = false;
        request(pending);
      }
    }
  }

  /**
   * Drives a show from init through the load. While init is in progress it polls every 500 ms, and
   * an init failure fails the call with AD_INIT_ERROR.
   */
  private void loadReward(Call call) {
    if (pending != call) return;
    // Armed on the first pass only, so the retries below while the SDK initialises keep its deadline.
    if (timeout == null) {
      timeout = () -> fail(call, "广告加载超时，请稍后重试", "AD_TIMEOUT");
      main.postDelayed(timeout, 45000L);
    }
    try {
      if (initState == 2) {
        request(call);
        return;
      }
      if (initState == 1) {
        main.postDelayed(() -> loadReward(call), 500L);
        return;
      }
      initState = 1;
      limitPersonal();
      DirichletSdk.init(
          act().getApplicationContext(),
          config(),
          new DirichletSdk.InitListener() {

            @Override
            public void onInitSuccess() {
              main.post(
                  () -> {
                    initState = 2;
                    limitPersonal();
                    request(call);
                  });
            }

            @Override
            public void onInitFail(int code, String message) {
              main.post(
                  () -> {
                    initState = 0;
                    fail(call, ("" + code + "" + message), "AD_INIT_ERROR");
                  });
            }
          });
    } catch (Throwable t) {
      initState = 0;
      fail(call, ("" + t.getClass().getSimpleName()), "AD_INIT_ERROR");
    }
  }

  /**
   * Plain requests, with no extra and no user id, take a fresh cached ad or wait on an in-flight
   * plain preload. Requests with an extra use the ticket cache or a matching in-flight ticket
   * preload. A request with a user id but no extra skips both and always loads.
   */
  private void request(Call call) {
    if (pending != call) return;
    try {
      limitPersonal();

      if (extra == null && userId == null) {
        if (hasValidCache()) {
          DirichletRewardVideoAd loaded = cached;
          // The ad leaves the cache before show() so a later dropCached() cannot destroy it while
          // it is on screen.
          cached = null;
          cachedAt = 0L;
          show(call, loaded);
          return;
        }
        if (preloading) {
          preloadForPending = true;
          return;
        }
      } else if (extra != null) {
        if (hasValidTicketCache(userId, extra)) {
          DirichletRewardVideoAd loaded = ticketCached;
          ticketCached = null;
          ticketCachedAt = 0L;
          ticketCachedUserId = null;
          ticketCachedExtra = null;
          show(call, loaded);
          return;
        }
        if (ticketPreloading
            && strEq(ticketPreloadUserId, userId)
            && extra.equals(ticketPreloadExtra)) {
          ticketPreloadForPending = true;
          return;
        }
      }
      if (adNative == null) adNative = DirichletAdManager.get().createAdNative(act());

      final String rewardName =
          "soup".equals(placement)
              ? ""
              : "daily".equals(placement)
                  ? "每日随机道具"
                  : "".equals(placement) ? "" : "";
      DirichletAdRequest.Builder builder =
          new DirichletAdRequest.Builder()
              .withSpaceId(SPACE_ID)
              .withRewardName(rewardName)
              .withRewardAmount(1)
              .withExtra1(extra != null ? extra : placement + ":" + transaction);
      if (userId != null) builder.withUserId(userId);
      adNative.loadRewardVideoAd(
          builder.build(),
          new DirichletAdNative.RewardVideoAdListener() {

            @Override
            public void onError(final int code, final String message) {
              main.post(
                  () -> {
                    if (pending != call) return;
                    // These four SDK codes are reported as AD_NO_FILL, and any other code as
                    // AD_LOAD_ERROR.
                    String reason =
                        (code == 103002
                                || code == 20001
                                || code == 40000
                                || code == 4001)
                            ? "AD_NO_FILL"
                            : "AD_LOAD_ERROR";
                    fail(call, ("" + code + "" + message), reason);
                  });
            }

            @Override
            public void onRewardVideoAdLoad(final DirichletRewardVideoAd loaded) {
              main.post(() -> show(call, loaded));
            }
          });
    } catch (Throwable t) {
      fail(call, ("" + t.getClass().getSimpleName()), "AD_LOAD_ERROR");
    }
  }

  private void show(Call call, DirichletRewardVideoAd loaded) {
    // An ad that arrives after its call has finished or been replaced is destroyed instead of
    // shown.
    if (pending != call) {
      try { loaded.destroy(); } catch (Exception e) {}
      return;
    }
    // A second delivery for the same call is ignored once an ad is on screen.
    if (shown) return;
    if (!loaded.isValid()) {
      fail(call, "", "AD_EXPIRED");
      return;
    }
    ad = loaded;
    shown = true;
    leftForAd = false;
    resumedAfterAd = false;

    cancelResumeGuard();
    if (timeout != null) main.removeCallbacks(timeout);
    // Replaces the load or consent deadline. If the SDK never reports closing within 150 s, the
    // call resolves as rewarded when already verified and fails with AD_TIMEOUT otherwise.
    timeout =
        () -> {
          if (pending != call) return;
          if (verified) finishShow(call, "");
          else fail(call, "广告响应超时", "AD_TIMEOUT");
        };
    main.postDelayed(timeout, SHOW_TO_MS);
    loaded.setRewardAdInteractionListener(
        new DirichletRewardVideoAd.RewardAdInteractionListener() {

          private void finish(final String reason) {
            // The 500 ms delay lets a verify callback that is posted just after close still set
            // verified before finishShow reads it.
            main.postDelayed(() -> finishShow(call, reason), 500L);
          }

          @Override
          public void onAdShow() {}

          @Override
          public void onAdClick() {}

          @Override
          public void onRewardVerify(boolean ok, int amount, String type, int code, String msg) {
            main.post(
                () -> {
                  if (pending != call) return;
                  if (ok) {
                    verified = true;
                    // If the game is already back in the foreground, the resume guard is shortened
                    // to 800 ms so a verified show resolves promptly.
                    if (resumedAfterAd) scheduleResumeGuard(call, 800L);
                  }
                });
          }

          @Override
          public void onAdClose() {
            finish("skip");
          }
        });
    try {
      loaded.showRewardVideoAd(act());
    } catch (Throwable t) {
      // A show failure fails the call, and cleanup() destroys the ad that was stored in the ad
      // field.
      fail(call, "", "AD_SHOW_ERROR");
    }
  }

  @Override
  void onPause() {
    main.post(
        () -> {
          // A pause during a show is taken as the ad screen covering the game, so any pending
          // resume guard is cancelled.
          if (pending != null && shown) {
            leftForAd = true;
            resumedAfterAd = false;
            cancelResumeGuard();
          }
        });
  }

  @Override
  void onResume() {
    main.post(
        () -> {
          Call current = pending;
          // Only a resume that follows a pause during a show arms the guard.
          if (current == null || !shown || !leftForAd) return;
          resumedAfterAd = true;
          // Waits 1.2 s when already verified and 3 s otherwise. After that, if the ad has still
          // not reported closing, the show resolves with reason "interrupted".
          scheduleResumeGuard(current, verified ? 1200L : 3000L);
        });
  }

  /**
   * Checks run in order: the placement must be allowed, the activity live, the policy flag stored
   * and no call pending. A missing policy flag rejects outright, while a missing consent flag only
   * opens the consent dialog.
   */
  private void showReward(Call call) {
    String placementArg = call.getString("placement", "");
    Activity activity = act();
    if (!(placementArg.equals("soup")
        || placementArg.equals("")
        || placementArg.equals("daily")
        || placementArg.equals("shop"))) {
      call.reject("", "AD_PLACEMENT");
      return;
    }
    if (activity == null || activity.isFinishing()) {
      call.reject("游戏界面已关闭", "ACTIVITY_CLOSED");
      return;
    }
    if (!prefs().getBoolean(Keys.POLICY, false)) {
      call.reject("", "CONSENT_REQUIRED");
      return;
    }
    if (pending != null) {
      call.reject("广告正在处理", "AD_BUSY");
      return;
    }
    String userArg = call.getString("userId", null);
    String extraArg = call.getString("extra", null);
    placement = placementArg;
    pending = call;
    shown = false;
    verified = false;
    userId = (userArg == null || userArg.isEmpty() || userArg.length() > 128) ? null : userArg;
    extra = (extraArg == null || !extraArg.matches("")) ? null : extraArg;
    // A fresh id for each show, returned as transactionId and used in the ad's extra when no extra
    // is given.
    transaction = UUID.randomUUID().toString();
    if (prefs().getBoolean(CONSENT, false)) loadReward(call);
    else consent(call);
  }

  @Override
  void onDestroy() {
    Call current = pending;
    // fail() runs cleanup(), which also destroys the ad on screen; the block below covers an ad
    // left without a pending call.
    if (current != null) fail(current, "", "ACTIVITY_CLOSED");
    if (ad != null) {
      try { ad.destroy(); } catch (Exception e) {}
      ad = null;
    }
    // Drops both caches and all preload bookkeeping, and forgets adNative, so a new activity
    // starts from empty state while initState stays as it was.
    dropCached();
    dropTicketCached();
    preloading = false;
    preloadForPending = false;
    preloadRetry = 0;
    ticketPreloading = false;
    ticketPreloadForPending = false;
    ticketPreloadUserId = null;
    ticketPreloadExtra = null;
    adNative = null;
  }
}
