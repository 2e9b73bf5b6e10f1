/*
 * Exposes the TapTap compliance SDK to string-named calls: start runs compliance startup for a
 * given openId, exit ends it, and getRemainingTime reports remaining seconds. Compliance results
 * arrive through one registered SDK callback and are forwarded as complianceResult events carrying
 * the code and extra values.
 */
package cn.solrivik.game.godot;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;

import java.util.Map;

import org.json.JSONObject;

final class ComplianceModule extends Module {
    private boolean registered;

    /**
     * The flag is set before registering, so each module instance registers at most one callback.
     */
    private void ensureCallback() {
        if (registered) {
            return;
        }
        registered = true;
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extra) {
                JSONObject data = new JSONObject();
                try {
                    data.put("code", code);
                    // Extra values are converted to strings and null values are dropped.
                    if (extra != null) {
                        for (Map.Entry<String, ?> entry : extra.entrySet()) {
                            if (entry.getValue() != null) {
                                data.put(entry.getKey(), String.valueOf(entry.getValue()));
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                host.emit("complianceResult", data);
            }
        });
    }

    @Override
    void call(String method, Call call) {
        switch (method) {
            case "start": {
                String openId = call.getString("openId");
                // openId must be non-empty and at most 160 characters; bad input is rejected
                // before any UI work is scheduled.
                if (openId == null || openId.isEmpty() || openId.length() > 160) {
                    call.reject("openId 不合法", "COMPLIANCE_ARGUMENT");
                    return;
                }
                // Registration and startup run inside host.ui; any Throwable becomes a
                // COMPLIANCE_START rejection.
                host.ui(() -> {
                    try {
                        ensureCallback();
                        TapTapCompliance.startup(host.activity(), openId);
                        call.resolve();
                    } catch (Throwable error) {
                        call.reject(String.valueOf(error.getMessage()), "COMPLIANCE_START");
                    }
                });
                return;
            }
            case "exit":
                // Runs directly on the calling thread, unlike start.
                try {
                    TapTapCompliance.exit();
                    call.resolve();
                } catch (Throwable error) {
                    call.reject(String.valueOf(error.getMessage()), "COMPLIANCE_EXIT");
                }
                return;
            case "getRemainingTime":
                JSONObject remaining = new JSONObject();
                try {
                    // If reading the time throws, the call still resolves, with an empty object.
                    remaining.put("seconds", TapTapCompliance.getRemainingTime());
                } catch (Exception ignored) {
                }
                call.resolve(remaining);
                return;
            default:
                call.reject("SolrivikCompliance 没有方法 " + method, "UNIMPLEMENTED");
        }
    }

    @Override
    String name() {
        return "SolrivikCompliance";
    }
}
