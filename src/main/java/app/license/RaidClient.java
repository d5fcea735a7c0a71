/*
 * Builds JSON request bodies for a game server's raid, realm, rally, social, mail, beast and
 * profile endpoints and hands each one to a PostRequestTask on an executor, which reports back
 * through a RequestCallback. It also derives a per-install device hash, checks RSA-signed licence
 * tokens against it and keeps a trial token in SharedPreferences. The four Object fields change
 * meaning with the constructor. The String constructor makes prefs the device id and executor and
 * inFlight two single-thread executors. Mode 2 makes executor a main-thread Handler, inFlight an
 * executor and prefs the announcements store, while other modes make prefs the payment store and
 * inFlight the device hash. Each method casts the fields to the form it needs, so it only works on
 * an instance built the matching way.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.lingxu.yujian.MainActivity;

import game.DispatchEvent;
import game.ModelFactory;
import game.PostRequestTask;
import game.ResultCallback;
import game.RequestCallback;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal._UtilJvmKt;
import okhttp3.internal.connection.RealCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RaidClient {
    /**
     * Depending on the constructor this holds a KeyValueSlots, an ArrayDeque of calls, the
     * executor for sync posts or announcements, or the 64-character device hash.
     */
    public final Object inFlight;
    /**
     * Holds the device id string that baseParams sends, a SharedPreferences store, or, in
     * finishCall, a thread pool built on first need.
     */
    public Object prefs;
    /**
     * Holds an ArrayDeque, the ExecutorService for ordinary posts, or, in mode 2, the main-thread
     * Handler.
     */
    public Object executor;
    /**
     * Holds an ArrayDeque that finishCall iterates as ready calls, a main-thread Handler, or, in
     * mode 2, the application Context.
     */
    public Object handler;

    /**
     * Slot form, used only by slotAt, releaseSlot and copySlots; the other fields stay null.
     */
    public RaidClient(KeyValueSlots slots) {
        this.inFlight = slots;
    }


    /**
     * Deque form, whose three deques finishCall reads.
     */
    public RaidClient() {
        this.handler = new ArrayDeque<>();
        this.executor = new ArrayDeque<>();
        this.inFlight = new ArrayDeque<>();
    }
    /**
     * Any exception from put is swallowed, so bodies are built field by field without checked
     * exceptions, and a field that fails to go in is simply absent.
     */
    public static void putQuietly(JSONObject json, String key, Object value) {
        try { json.put(key, value); } catch (Exception ignored) {}
    }

    /**
     * Two sets are equal when their sizes match and one contains all of the other. A containsAll
     * that throws NullPointerException or ClassCastException, such as a set that rejects null
     * elements, counts as unequal instead of propagating.
     */
    public static boolean setsEqual(Set<?> set, Object other) {
        if (set == other) {
            return true;
        }
        if (!(other instanceof Set)) {
            return false;
        }
        Set otherSet = (Set) other;
        try {
            return set.size() == otherSet.size() && set.containsAll(otherSet);
        } catch (NullPointerException | ClassCastException unused) {
            return false;
        }
    }

    /**
     * readLine strips line terminators, so "a\nb" comes back as "ab". A null stream gives "{}",
     * which a JSON parser reads as an empty object, and try-with-resources closes the stream on
     * every path.
     */
    public static String readJsonStream(InputStream in) throws IOException {
        if (in == null) return "{}";

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Works like readJsonStream, except that a null stream yields an empty string.
     */
    public static String readStreamText(InputStream in) throws IOException {
        if (in == null) return "";

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    public static String readStreamOrEmpty(InputStream in) throws IOException {
        if (in == null) return "";

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
    /**
     * In this form prefs becomes the device id that baseParams sends. Two separate single-thread
     * executors keep raid-attempt/sync posts in order on a thread of their own, so they never wait
     * behind other requests.
     */
    public RaidClient(String device_id) {
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.inFlight = Executors.newSingleThreadExecutor();
        this.prefs = device_id;
    }


    // Mode 2 sets up the announcements store; any other mode the payment store and device hash.
    public RaidClient(MainActivity activity, int mode) {
        switch (mode) {
            case 2: {
                this.executor = new Handler(Looper.getMainLooper());
                this.inFlight = Executors.newSingleThreadExecutor();
                Context appContext = activity.getApplicationContext();
                this.handler = appContext;
                this.prefs = appContext.getSharedPreferences("lingxu_announcements", Context.MODE_PRIVATE);
                return;
            }
            default: {
                this.handler = new Handler(Looper.getMainLooper());
                this.executor = Executors.newSingleThreadExecutor();
                Context appContext = activity.getApplicationContext();
                SharedPreferences device_id = appContext.getSharedPreferences("lingxu_payment", 0);
                this.prefs = (Object) device_id;

                // android_id is used only when it has at least 8 characters. Otherwise a random
                // UUID stored under fallback_install_id is reused, and it is created only the
                // first time it is missing, so the hash stays the same across launches while the
                // store survives.
                String android_id = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
                String installId = android_id;
                if (installId == null || installId.length() < 8) {
                    installId = device_id.getString("fallback_install_id", "");
                    if (installId == null || installId.isEmpty()) {
                        installId = UUID.randomUUID().toString();
                        device_id.edit().putString("fallback_install_id", installId).apply();
                    }
                }
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // The hash covers the package name and the install id joined by '|', so the
                    // same install id under another package gives a different hash.
                    byte[] hash = digest.digest((appContext.getPackageName() + "|" + installId).getBytes(StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder(64);
                    for (byte b : hash) {
                        // b & 255 maps the signed byte to 0..255, so -1 becomes 255 and prints as
                        // "ff". Every byte therefore gives two lowercase digits, and the 32 bytes
                        // give 64 characters.
                        sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
                    }
                    this.inFlight = sb.toString();
                } catch (Exception exception) {
                    // Rethrowing stops construction here, so no instance of this form ever exists
                    // without its final inFlight hash.
                    throw new IllegalStateException(exception);
                }
                return;
            }
        }
    }

    /**
     * prefs is cast to String, so this works only on the String form; in mode 2 or payment mode
     * the cast throws ClassCastException.
     */
    public JSONObject baseParams() {
        JSONObject body = new JSONObject();
        putQuietly(body, "device_id", (String) this.prefs);
        putQuietly(body, "app_version", "1.10.8");
        return body;
    }

    /**
     * Slots are stored as interleaved pairs with which set to 0 or 1. For example, index 3 with
     * which 1 reads slots[(3 << 1) + 1] = slots[7].
     */
    public Object slotAt(int index, int which) {
        return ((KeyValueSlots) this.inFlight).slots[(index << 1) + which];
    }

    public void releaseSlot(int index) {
        ((KeyValueSlots) this.inFlight).release(index);
    }

    /**
     * Follows the toArray contract: too small a template is replaced by a new array of the same
     * component type. When the template is larger, only the element just past the data is set to
     * null, so with 3 slots and length 5, template[3] becomes null and template[4] is left alone.
     */
    public Object[] copySlots(Object[] template, int which) {
        int size = ((KeyValueSlots) this.inFlight).slotCount;
        if (template.length < size) {
            template = (Object[]) Array.newInstance(template.getClass().getComponentType(), size);
        }

        for (int i = 0; i < size; i++) {
            template[i] = slotAt(i, which);
        }

        if (template.length > size) {
            template[size] = null;
        }
        return template;
    }
    /**
     * Only the exact URL raid-attempt/sync goes to the inFlight executor, which keeps sync posts
     * in order apart from other traffic; every other URL goes to executor.
     */
    public void postRequest(String url, JSONObject body, ModelFactory factory, RequestCallback listener) {
        boolean sync = "raid-attempt/sync".equals(url);
        Object executor = sync ? this.inFlight : this.executor;
        ((ExecutorService) executor).execute(new PostRequestTask(this, url, sync, body, factory, listener));
    }

    /**
     * A null or empty token returns before anything is posted, so the listener is never called. A
     * negative seq such as -3 is sent as 0.
     */
    public void syncAttempt(String token, int seq, JSONObject state, boolean finished, RequestCallback listener) {
        if (token == null || token.isEmpty()) return;
        JSONObject body = baseParams();
        putQuietly(body, "attempt_token", token);
        putQuietly(body, "seq", Math.max(0, seq));
        putQuietly(body, "state", state);
        putQuietly(body, "finished", finished);

        postRequest("raid-attempt/sync", body, new ModelFactory(18), listener);
    }
    /**
     * action must not be null, because isEmpty is called on it. Values are clamped, so skin 15 is
     * sent as 12 and hp -5 as 0, and damage_total is added only for the "battle" action.
     */
    public void sendMoonRealmState(String action, String runToken, String displayName, int skin, int progress, int hp, int x, int y, int damageTotal, JSONArray combatFrames, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", action.isEmpty() ? "status" : action);
        if (runToken != null && !runToken.isEmpty()) putQuietly(body, "run_token", runToken);
        if (displayName != null && !displayName.isEmpty()) putQuietly(body, "display_name", displayName);
        putQuietly(body, "skin", Math.max(0, Math.min(12, skin)));
        putQuietly(body, "progress", Math.max(0, Math.min(1000, progress)));
        putQuietly(body, "hp", Math.max(0, Math.min(100, hp)));
        putQuietly(body, "x", Math.max(0, Math.min(1000, x)));
        putQuietly(body, "y", Math.max(0, Math.min(1000, y)));
        if ("battle".equals(action)) putQuietly(body, "damage_total", Math.max(0, damageTotal));
        if (combatFrames != null) putQuietly(body, "combat_frames", combatFrames);

        postRequest("moon-realm", body, new ModelFactory(16), listener);
    }
    /**
     * Negative damage values are sent as 0 and a duration of 0 is sent as 1. A null event name or
     * replay is replaced by "" or an empty array, so both keys are always present.
     */
    public void submitAttempt(String token, long playerDamage, long replayDamage, long assistDamage, int duration, String eventName, JSONArray replay, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "attempt_token", token);
        putQuietly(body, "damage", Math.max(0L, playerDamage));
        putQuietly(body, "replay_damage", Math.max(0L, replayDamage));
        putQuietly(body, "assist_damage", Math.max(0L, assistDamage));
        putQuietly(body, "duration_seconds", Math.max(1, duration));
        putQuietly(body, "event_results", eventName == null ? "" : eventName);
        putQuietly(body, "replay", replay == null ? new JSONArray() : replay);

        postRequest("raid-attempt/submit", body, new ModelFactory(19), listener);
    }
    public void sendMapUpdate(String displayName, String displayTitle, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "display_name", displayName);
        putQuietly(body, "display_title", displayTitle);
        postRequest("raid-map", body, new ModelFactory(12), listener);
    }
    /**
     * Uses the deque form: inFlight holds running calls, handler ready calls and executor a third
     * deque whose size is compared with 64.
     */
    public void finishCall(RealCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        ArrayDeque deque = (ArrayDeque) this.inFlight;
        synchronized (this) {
            // Removal happens under the instance lock so other finishing calls see a consistent
            // deque. A call that was never registered raises AssertionError.
            if (!deque.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        ArrayList arrayList = new ArrayList<>();
        synchronized (this) {
            Iterator it = ((ArrayDeque) this.handler).iterator();
            Intrinsics.checkNotNullExpressionValue(it, "readyAsyncCalls.iterator()");
            // The ready queue is expected to stay empty here.
            if (it.hasNext()) {
                if (it.next() != null) {
                    throw new ClassCastException();
                }
                if (((ArrayDeque) this.executor).size() < 64) {
                    throw null;
                }
            }
            synchronized (this) {
                ((ArrayDeque) this.executor).size();
                ((ArrayDeque) this.inFlight).size();
            }
        }
        if (arrayList.size() > 0) {
            if (arrayList.get(0) != null) {
                throw new ClassCastException();
            }
            synchronized (this) {
                // The pool is made once and kept in prefs. It has no core threads and no upper
                // bound, ends idle threads after 60 seconds, and its SynchronousQueue hands each
                // task straight to a thread, starting a new one when none is idle.
                if ((ThreadPoolExecutor) this.prefs == null) {
                    TimeUnit timeUnit = TimeUnit.SECONDS;
                    SynchronousQueue<Runnable> synchronousQueue = new SynchronousQueue<>();
                    String name = _UtilJvmKt.okHttpName + " Dispatcher";
                    Intrinsics.checkNotNullParameter(name, "name");
                    ThreadFactory threadFactory = _UtilJvmKt.threadFactory(name, false);
                    this.prefs = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, timeUnit, synchronousQueue, threadFactory);
                }
                Intrinsics.checkNotNull((ThreadPoolExecutor) this.prefs);
            }
            throw null;
        }
    }
    public void sendEquipmentAction(String action, String runToken, int route, String slot, int value, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", action);
        if (runToken != null && !runToken.isEmpty()) {
            putQuietly(body, "run_token", runToken);
        }
        // A negative route leaves the field out; likewise value must be positive
        // to be sent.
        if (route >= 0) {
            putQuietly(body, "route", route);
        }
        if (slot != null && !slot.isEmpty()) {
            putQuietly(body, "gear", slot);
        }
        if (value > 0) {
            // The same positive value goes under "depth" for guixu_resolve and under "branch" for
            // every other action.
            if ("guixu_resolve".equals(action)) {
                putQuietly(body, "depth", value);
            } else {
                putQuietly(body, "branch", value);
            }
        }
        postRequest("raid-equipment/action", body, new ModelFactory(20), listener);
    }
    public void createRally(String realmId, String displayName, String displayTitle, boolean publicRally, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", "create");
        putQuietly(body, "realm_id", realmId);
        putQuietly(body, "display_name", displayName);
        putQuietly(body, "display_title", displayTitle);

        // public_rally is sent only when realmId is exactly "guixu"; for any other realm the flag
        // is dropped.
        if ("guixu".equals(realmId)) {
            putQuietly(body, "public_rally", publicRally);
        }
        postRequest("raid-rally", body, new ModelFactory(21), listener);
    }
    public void joinRally(String partyCode, String displayName, String displayTitle, String expectedRealm, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", "join");
        putQuietly(body, "party_code", partyCode);
        putQuietly(body, "display_name", displayName);
        putQuietly(body, "display_title", displayTitle);
        // expectedRealm must not be null; an empty string leaves out expected_realm.
        if (!expectedRealm.isEmpty()) {
            putQuietly(body, "expected_realm", expectedRealm);
        }
        postRequest("raid-rally", body, new ModelFactory(13), listener);

    }
    /**
     * event_key is fixed to "spirit_pact", and damage is sent as given, without the clamp to zero
     * that submitAttempt applies.
     */
    public void sendCheckpoint(String token, long damage, boolean echo, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "attempt_token", token);
        putQuietly(body, "damage", damage);
        putQuietly(body, "echo", echo);
        putQuietly(body, "event_key", "spirit_pact");
        postRequest("raid-attempt/checkpoint", body, new ModelFactory(2), listener);
    }
    /**
     * A null titleId is sent as an empty string, so the key is always present.
     */
    public void equipTitle(String titleId, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", "equip_title");
        putQuietly(body, "title_id", titleId == null ? "" : titleId);
        postRequest("raid-profile/action", body, new ModelFactory(17), listener);
    }
    public void sendSocialAction(String action, String valueText, String partyCode, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", action);
        putQuietly(body, "party_code", partyCode);
        // message actions send valueText as the phrase, the listed member actions send it as
        // member_id, and any other action sends neither.
        if ("message".equals(action)) {
            putQuietly(body, "phrase", valueText);
        } else if (!"thanks".equals(action) && !"invite".equals(action) && !"bond".equals(action) && !"battle_invite".equals(action) && !"battle_ready".equals(action)) {
        } else {
            putQuietly(body, "member_id", valueText);
        }

        postRequest("raid-social/action", body, new ModelFactory(7), listener);
    }
    /**
     * With depth 0 and route -1, only the party code and base fields are sent.
     */
    public void startAttempt(String partyCode, int depth, int route, RequestCallback listener) {
        JSONObject body = baseParams();
        // A raid attempt names its party; a guixu run sends its depth and route.
        if (partyCode != null && !partyCode.isEmpty()) putQuietly(body, "party_code", partyCode);
        if (depth > 0) putQuietly(body, "depth", depth);
        if (route >= 0) putQuietly(body, "route", route);
        postRequest("raid-attempt/start", body, new ModelFactory(22), listener);
    }
    public void sendChoice(String token, String eventKey, boolean accepted, int choice, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "attempt_token", token);
        putQuietly(body, "event_key", eventKey);
        putQuietly(body, "accepted", accepted);
        // choice is clamped to 0..2, so 5 is sent as 2 and -1 as 0.
        putQuietly(body, "choice", Math.max(0, Math.min(2, choice)));
        postRequest("raid-attempt/choice", body, new ModelFactory(2), listener);
    }
    public void sendBeastAction(String action, String beastKey, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", action);
        // beast_key is left out when beastKey is null or empty, so the server sees only the
        // action.
        if (beastKey != null && !beastKey.isEmpty()) putQuietly(body, "beast_key", beastKey);
        postRequest("raid-beast", body, new ModelFactory(3), listener);
    }
    /**
     * Passing a negative slot, such as -1, leaves the slot key out of the body.
     */
    public void sendProfileAction(String action, int slot, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", action);
        // Only upgrade_gear names a gear slot.
        if (slot >= 0) putQuietly(body, "slot", slot);
        postRequest("raid-profile/action", body, new ModelFactory(5), listener);
    }
    public void sendMailAction(String action, String mailId, RequestCallback listener) {
        JSONObject body = baseParams();
        putQuietly(body, "action", action);
        // mail_id is left out when mailId is null or empty.
        if (mailId != null && !mailId.isEmpty()) putQuietly(body, "mail_id", mailId);
        postRequest("raid-mail", body, new ModelFactory(23), listener);
    }
    public void fetchUpdateInfo(RequestCallback listener) {
        // Sends only the device id and app version from baseParams.
        postRequest("update-info", baseParams(), new ModelFactory(25), listener);
    }

    /** Announcement form (mode 2): runs on inFlight and answers through the Handler in executor. */
    public void fetchAnnouncement(RequestCallback listener) {
        // Builds its own body and submits straight to inFlight because, in mode 2, prefs is not a
        // String and executor is a Handler. baseParams or postRequest would fail their casts here,
        // so no device_id is sent.
        JSONObject body = new JSONObject();
        putQuietly(body, "app_version", "1.10.8");
        ((ExecutorService) this.inFlight).execute(new PostRequestTask(this, "announcement", false, body, new ModelFactory(24), listener));
    }

    /** Payment form: asks the licence server to activate the paid mode with a code for this device hash. */
    public void activateLicense(String code, ResultCallback callback) {
        JSONObject body = licenseParams();
        putQuietly(body, "code", code);
        postLicense("license/activate", body, callback);
    }

    /** Payment form: asks for the weekly trial ("trial") or a purchase ("purchase") of the paid mode. */
    public void claimLicense(String kind, ResultCallback callback) {
        JSONObject body = licenseParams();
        putQuietly(body, "kind", kind);
        postLicense("license/claim", body, callback);
    }

    /**
     * Reads inFlight as the device hash, so only payment-mode instances can call this.
     */
    public JSONObject licenseParams() {
        JSONObject body = new JSONObject();
        // The full device hash, which a token must carry to pass verifyLicense.
        putQuietly(body, "device_id", (String) this.inFlight);
        putQuietly(body, "product", "wind_mode_unlock");
        putQuietly(body, "app_version", "1.10.8");
        return body;
    }

    /**
     * The token is cast to String only on success; on failure the event carries "" so callers
     * never see a partial token.
     */
    public void postLicense(String url, JSONObject body, ResultCallback callback) {
        // A failed request still reaches the callback, as an unsuccessful event with its message.
        postRequest(url, body, new ModelFactory(26), (success, token, message) ->
                callback.onResult(new DispatchEvent(success, message, success ? (String) token : "")));
    }

    /**
     * Expects "payload.signature", both base64url without padding. Any failure along the way,
     * including a decode or JSON error, returns null.
     */
    public JSONObject verifyLicense(String raw) {
        try {
            // split drops trailing empty parts, so "abc." yields one part and is rejected, the
            // same as input with three or more dots.
            String[] sig = raw.split("\\.");
            if (sig.length != 2) return null;

            // Decode signature
            byte[] signature = Base64.decode(sig[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            // Load server public key
            String publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq+dDMMww04slCHraKzlV+qfzOEpQKT2fQ8qlP75M2uhIAWgTO8TI26DrmIATrGBwuQnPOOcaPqZUJtYLo56PujoxCifApyxbY//f3P2EAyjegJWP/jA0SLUDatBix4yi+vtDe/7a+LkF1NbQL3ax++Od/hc9DJ6ITnOqHfIAEmQ4zJBhV3MxWagwxpCqahH/KRpnSMZNmDYoeOYVJtrOYlmFppCwGsZHNu0FR/onseQhrs2HxIv7win2VIS/6M+kow1UOpzNP4S0aZfS2A6dqoxNtiyC4O49WyrDeYg9MTAdX/VTPByM4qtBz8txCWp7XR9bDAfhHnA3hKTSj1VX6QIDAQAB";
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pubKey = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyStr, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(pubKey);
            // The signature covers the encoded payload text exactly as received, before it is
            // decoded.
            verifier.update(sig[0].getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(signature)) return null;

            // After verification, we decode the payload
            String payload = new String(Base64.decode(sig[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(payload);

            // Even with a valid signature, the token must have v 1, the wind_mode_unlock product
            // and this install's device hash, so a token issued for another install is rejected.
            if (json.optInt("v") != 1 || !"wind_mode_unlock".equals(json.optString("product")) || !((String) this.inFlight).equals(json.optString("device_id"))) return null;
            return json;
        } catch(Exception e) { return null; }
    }
    /**
     * Stores the raw token only when it verifies, is not permanent and is a trial that has not
     * expired; a permanent or already expired token returns false and is not stored.
     */
    public boolean storeTrialToken(String json) {
        JSONObject trial = verifyLicense(json);
        if (trial == null) {
            return false;
        }

        if (!trial.optBoolean("permanent", false)) {
            if ("trial".equals(trial.optString("access_type"))) {
                long expiresAt = trial.optLong("expires_at", 0L);
                // expires_at is in seconds and is compared with the current time in seconds. With
                // expires_at 5000, a time of 4999 s stores the token, while 5000 s does not.
                if (expiresAt > System.currentTimeMillis() / 1000L) {
                    ((SharedPreferences) this.prefs).edit().putString("wind_weekly_trial_license", json).apply();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A stored token that is missing, no longer verifies, is permanent, is not a trial or has
     * expired is removed, and 0 is returned, so callers can treat 0 as "no active trial".
     */
    public long getTrialExpiry() {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        JSONObject verified = verifyLicense(prefs.getString("wind_weekly_trial_license", ""));
        if (verified == null || verified.optBoolean("permanent", false) || !"trial".equals(verified.optString("access_type"))) {
            prefs.edit().remove("wind_weekly_trial_license").apply();
            return 0L;
        }

        long expires = verified.optLong("expires_at", 0L);
        if (expires <= System.currentTimeMillis() / 1000L) {
            prefs.edit().remove("wind_weekly_trial_license").apply();
            return 0L;
        }
        return expires;
    }

    /**
     * Takes the first 16 hex digits of the hash in upper case, split into groups of four, so a
     * hash starting "0123456789abcdef" gives "0123-4567-89AB-CDEF". It needs the payment-mode
     * instance.
     */
    public String formatDeviceCode() {
        String base = ((String) this.inFlight).substring(0, 16).toUpperCase(Locale.ROOT);
        return base.substring(0, 4) + "-" + base.substring(4, 8) + "-" + base.substring(8, 12) + "-" + base.substring(12, 16);
    }
}
