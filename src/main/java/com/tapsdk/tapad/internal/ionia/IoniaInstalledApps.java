/*
 * Decodes a native reply to an installed-apps query into a status and an immutable list of app
 * records. decode unwraps an outer frame made of a status word and a body, then checks the body's
 * version. It then reads a counted list of App records, each taking its fields from the shared
 * reader in a fixed order. Malformed, oversized or trailing data yields an empty Result rather
 * than an exception.
 */
package com.tapsdk.tapad.internal.ionia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IoniaInstalledApps {
    public enum Status {
        OK,
        DENIED,
        UNAVAILABLE,
        UNSUPPORTED
    }

    public interface Callback {
        void onResult(Result result);
    }

    public static final class App {
        public final String packageName;
        public final String versionName;
        public final long versionCode;
        public final long firstInstallTimeMs;
        public final long lastUpdateTimeMs;
        public final String signatureSha1;
        public final String installSource;
        public final String label;
        public final boolean systemApp;
        public final int targetSdk;

        /**
         * Reads ten fields in wire order, advancing the caller's reader. The system flag must be
         * exactly 0 or 1; any other value aborts the whole decode.
         */
        private App(Codec.Reader reader) {
            packageName = reader.readStr();
            versionName = reader.readStr();
            versionCode = reader.readU64();
            firstInstallTimeMs = reader.readU64();
            lastUpdateTimeMs = reader.readU64();
            signatureSha1 = reader.readStr();
            installSource = reader.readStr();
            label = reader.readStr();
            int flag = reader.readU32();
            if (flag != 0 && flag != 1) throw new Codec.CodecException("system flag");
            systemApp = flag == 1;
            targetSdk = reader.readU32();
        }
    }

    public static final class Result {
        public final Status status;
        public final List<App> apps;

        private Result(Status status, List<App> apps) {
            this.status = status;
            // Copies the list before wrapping it, so later changes to the caller's list do not
            // show through.
            this.apps = Collections.unmodifiableList(new ArrayList<>(apps));
        }
    }

    static final int COMMAND = 29;
    static final int VERSION = 1;
    static final int MAX_BYTES = 2 * 1024 * 1024;

    private IoniaInstalledApps() {
    }

    public static Result decode(byte[] reply) {
        if (reply == null || reply.length == 0) return empty(Status.UNSUPPORTED);
        // The size check runs before any parsing, so an oversized reply is never read.
        if (reply.length > MAX_BYTES + 12) return empty(Status.UNAVAILABLE);
        try {
            Codec.Reader outer = new Codec.Reader(reply);
            int status = outer.readU32();
            byte[] body = outer.readBytes();
            // The outer frame must hold exactly the status and body; trailing bytes mark the reply
            // as unavailable.
            if (outer.remaining() != 0) return empty(Status.UNAVAILABLE);
            Codec.Reader reader = new Codec.Reader(body);
            // Version is checked before status, so a non-zero status with a different version
            // reports UNSUPPORTED, not DENIED.
            if (reader.readU32() != VERSION) return empty(Status.UNSUPPORTED);
            if (status != 0) {
                // A failure body must contain only the version. Status 1 maps to DENIED and every
                // other non-zero status to UNAVAILABLE.
                if (reader.remaining() != 0) return empty(Status.UNAVAILABLE);
                return empty(status == 1 ? Status.DENIED : Status.UNAVAILABLE);
            }
            int count = reader.readU32();
            // Caps the count at 800 before allocating, so a corrupt count cannot size a huge list.
            if (count < 0 || count > 800) return empty(Status.UNAVAILABLE);
            ArrayList<App> apps = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                apps.add(new App(reader));
            }
            if (reader.remaining() != 0) return empty(Status.UNAVAILABLE);
            return new Result(Status.OK, apps);
        } catch (RuntimeException ignored) {
            return empty(Status.UNAVAILABLE);
        }
    }

    public static Result empty(Status status) {
        return new Result(status, Collections.<App>emptyList());
    }
}
