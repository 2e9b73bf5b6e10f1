package cn.solrivik.game.godot;

public final class R {
    private R() {
    }
}
