package cn.solrivik.game.godot;

import org.json.JSONObject;

/** 进行中的一次调用。 */
final class Call {
    private final SolrivikTap host;
    private final int requestId;
    private boolean done;
    JSONObject args = new JSONObject();

    Call(SolrivikTap h, int id) { host = h; requestId = id; }

    String getString(String k) { return args.isNull(k) ? null : args.optString(k, null); }
    String getString(String k, String def) { return getString(k) == null ? def : getString(k); }
    int getInt(String k, int def) { return args.optInt(k, def); }
    boolean getBool(String k, boolean def) { return args.optBoolean(k, def); }

    synchronized void resolve(JSONObject r) { if (done) return; done = true; host.reply(requestId, true, r); }
    void resolve() { resolve(new JSONObject()); }

    synchronized void reject(String message, String code) {
        if (done) return; done = true;
        JSONObject e = new JSONObject();
        try { e.put("message", message); e.put("code", code); } catch (Exception ignored) {}
        host.reply(requestId, false, e);
    }
}
