/*
 * Base for plugin modules; the host sets host on registration, routes calls by name(), and
 * forwards pause, resume and destroy, which default to doing nothing.
 */
package cn.solrivik.game.godot;

abstract class Module {
    SolrivikTap host;                        // 注册时由宿主设置

    abstract String name();                 // 模块名，调用路径的第一段，也是注册表的 key

    abstract void call(String method, Call call) throws Exception;

    void onPause() {}                       // 需要生命周期的自己 override
    void onResume() {}
    void onDestroy() {}

    String consentKey() { return Keys.CONSENT; }

    boolean ready() { return false; }
    boolean busy() { return false; }
    void revoke() {}
}
