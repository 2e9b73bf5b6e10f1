/*
 * String constants shared by the modules: the preferences file and policy key, the game version
 * reported to the SDK and stored in cloud metadata, and the TapTap client credentials.
 */
package cn.solrivik.game.godot;

final class Keys {
    static final String PREFS = "ads";
    static final String POLICY = "policy1177";
    static final String CONSENT = "consent1177";
    static final String GAME_VERSION = "V2.5";
    static final String CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
    static final String CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";

    private Keys() {
    }
}
