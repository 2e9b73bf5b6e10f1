/*
 * Stand-in for the native battle library onlinebattle_sdk (not served): each native method of
 * com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote calls the static method with the same
 * name and descriptor on the battle-server stand-in com.taptap.sdk.onlinebattle.server.BattleServer
 * (finalize calls shutdown) and returns its result. FindClass from a native method uses the loader of
 * the calling class. A Java exception thrown there passes through to the caller.
 */
#include <jni.h>

#define SERVER "com/taptap/sdk/onlinebattle/server/BattleServer"
#define FN(type, name) JNIEXPORT type JNICALL Java_com_taptap_sdk_onlinebattle_internal_TapOnlineBattleRemote_##name
/* Looks up the server method and, when found, returns CallStatic<Kind>Method(...) from the caller. */
#define FORWARD(Kind, name, sig, ...) \
    jmethodID m; \
    jclass c = server(env, name, sig, &m); \
    if (m) return (*env)->CallStatic##Kind##Method(env, c, m, ##__VA_ARGS__)

static jclass server(JNIEnv *env, const char *name, const char *sig, jmethodID *m) {
    jclass c = (*env)->FindClass(env, SERVER);
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return c;
}

FN(jstring, version)(JNIEnv *env, jobject thiz) {
    FORWARD(Object, "version", "()Ljava/lang/String;");
    return NULL;
}

FN(jstring, gitCommit)(JNIEnv *env, jobject thiz) {
    FORWARD(Object, "gitCommit", "()Ljava/lang/String;");
    return NULL;
}

FN(void, setLogLevel)(JNIEnv *env, jobject thiz, jint level, jint toConsole) {
    jmethodID m;
    jclass c = server(env, "setLogLevel", "(II)V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, c, m, level, toConsole);
}

FN(jint, initialize)(JNIEnv *env, jobject thiz, jstring config) {
    FORWARD(Int, "initialize", "(Ljava/lang/String;)I", config);
    return -1;
}

FN(void, finalize)(JNIEnv *env, jobject thiz) {
    jmethodID m;
    jclass c = server(env, "shutdown", "()V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, c, m);
}

/* The requests that take only (reqID, one string: the config for connect, else the clientID). */
#define REQ0(name) FN(jint, name)(JNIEnv *env, jobject thiz, jlong req, jstring s) { \
    FORWARD(Int, #name, "(JLjava/lang/String;)I", req, s); \
    return -1; \
}
/* The requests with one more argument of the given C type and descriptor. */
#define REQ1(name, type, desc) FN(jint, name)(JNIEnv *env, jobject thiz, jlong req, jstring client, type arg) { \
    FORWARD(Int, #name, "(JLjava/lang/String;" desc ")I", req, client, arg); \
    return -1; \
}

REQ0(connect)
REQ0(disconnect)
REQ0(leaveRoom)
REQ0(startFrameSync)
REQ0(stopFrameSync)
REQ1(updatePlayerCustomStatus, jint, "I")
REQ1(updatePlayerCustomProperties, jstring, "Ljava/lang/String;")
REQ1(kickRoomPlayer, jstring, "Ljava/lang/String;")
REQ1(updateRoomProperties, jbyteArray, "[B")
REQ1(sendFrameInput, jbyteArray, "[B")
REQ1(createRoom, jbyteArray, "[B")
REQ1(matchRoom, jbyteArray, "[B")
REQ1(getRoomList, jbyteArray, "[B")
REQ1(joinRoom, jbyteArray, "[B")
REQ1(sendCustomMessage, jbyteArray, "[B")

FN(jlong, newRandomNumberGenerator)(JNIEnv *env, jobject thiz, jint seed) {
    FORWARD(Long, "newRandomNumberGenerator", "(I)J", seed);
    return -1;
}

FN(void, freeRandomNumberGenerator)(JNIEnv *env, jobject thiz, jlong obj) {
    jmethodID m;
    jclass c = server(env, "freeRandomNumberGenerator", "(J)V", &m);
    if (m) (*env)->CallStaticVoidMethod(env, c, m, obj);
}

FN(jint, randomInt)(JNIEnv *env, jobject thiz, jlong obj) {
    FORWARD(Int, "randomInt", "(J)I", obj);
    return 0;
}
