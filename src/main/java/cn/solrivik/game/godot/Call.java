/*
 * Holds one pending request's arguments and sends exactly one reply to the host under its request
 * id.
 */
package cn.solrivik.game.godot;

import org.json.JSONObject;

/** 进行中的一次调用。 */
final class Call {
    private final SolrivikTap host;
    private final int requestId;
    /**
     * The first resolve or reject sets this under the same lock. Any later reply is dropped.
     */
    private boolean done;
    JSONObject args = new JSONObject();

    Call(SolrivikTap host, int id) { this.host = host; requestId = id; }

    /**
     * Missing keys and JSON null both give null.
     */
    String getString(String key) { return args.isNull(key) ? null : args.optString(key, null); }
    /**
     * Only null falls back to def; "" is returned unchanged.
     */
    String getString(String key, String def) { return getString(key) == null ? def : getString(key); }
    int getInt(String key, int def) { return args.optInt(key, def); }
    boolean getBool(String key, boolean def) { return args.optBoolean(key, def); }

    synchronized void resolve(JSONObject result) { if (done) return; done = true; host.reply(requestId, true, result); }
    void resolve() { resolve(new JSONObject()); }

    synchronized void reject(String message, String code) {
        if (done) return; done = true;
        JSONObject error = new JSONObject();
        try { error.put("message", message); error.put("code", code); } catch (Exception ignored) {}
        host.reply(requestId, false, error);
    }
}
