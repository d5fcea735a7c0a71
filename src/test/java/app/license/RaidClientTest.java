/*
 * Robolectric tests that run RaidClient requests against the address from StandIn.start and check
 * what reaches the callback. The call and ok helpers run one request, idle the main looper until
 * the callback fires, and hand back its success, value and message. The tests cover each endpoint,
 * refusals and unreachable servers, the separate executor of syncAttempt, licence tokens with the
 * device code, and the slot and call-queue helpers.
 */
package app.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.lingxu.yujian.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.connection.RealCall;
import game.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaidClientTest {
    @Before
    public void pointAtStandIn() throws Exception {
        PostRequestTask.baseUrl = StandIn.start();
    }

    /** Runs one request and waits for its callback: {success, value, message, ran on the main thread}. */
    static Object[] call(Consumer<RequestCallback> request) throws Exception {
        Object[] out = new Object[4];
        request.accept((success, value, message) -> {
            out[0] = success;
            out[1] = value;
            out[2] = message;
            out[3] = Looper.myLooper() == Looper.getMainLooper();
        });
        // Posted callbacks run only when the main looper is idled, so the loop idles it every 5 ms
        // until out[3] is set or 20 seconds pass; on timeout out[3] stays null and the assertion
        // below fails.
        for (long end = System.currentTimeMillis() + 20000; out[3] == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("reply on the main thread", true, out[3]);
        return out;
    }

    static <T> T ok(Class<T> type, Consumer<RequestCallback> request) throws Exception {
        Object[] out = call(request);
        // The callback's message becomes the failure text, so a refused request reports the
        // server's reason.
        assertEquals((String) out[2], true, out[0]);
        return type.cast(out[1]);
    }

    @Test
    public void everyEndpointAnswersWithItsModel() throws Exception {
        // A base-36 nanoTime suffix makes player ids, names and the licence code differ on each
        // run, so entries left on the server by earlier runs cannot match.
        String run = Long.toString(System.nanoTime(), 36);
        RaidClient a = new RaidClient("a" + run), b = new RaidClient("b" + run);
        RaidParty party = ok(RaidParty.class, l -> a.createRally("qingyun", "阿青" + run, "", false, l));
        SeasonState seen = ok(SeasonState.class, l -> b.sendMapUpdate("小白" + run, "", l));
        // Player b finds a's new rally through its own map update, by code and leader name.
        assertTrue(seen.rallies.stream().anyMatch(r -> r.partyCode.equals(party.partyCode) && r.leaderName.equals("阿青" + run)));
        assertEquals(2, ok(RaidParty.class, l -> b.joinRally(party.partyCode, "小白" + run, "", "normal", l)).members.size());
        RaidParty said = ok(RaidParty.class, l -> a.sendSocialAction("message", "hello", party.partyCode, l));
        assertEquals("hello", ((MemberInfo) said.messages.get(0)).phraseKey);
        BattleSnapshot start = ok(BattleSnapshot.class, l -> a.startAttempt(party.partyCode, 0, -1, l));
        assertEquals(party.partyCode, start.party.partyCode);
        assertNotNull(ok(ReviveTask.class, l -> a.syncAttempt(start.attemptToken, 1, new JSONObject(), false, l)).party);
        assertEquals(100, ok(PactStatus.class, l -> a.sendCheckpoint(start.attemptToken, 100, false, l)).appliedDamage);
        assertEquals(1, ok(PactStatus.class, l -> b.sendChoice(start.attemptToken, "spirit_pact", true, 1, l)).choice);
        BattleResult result = ok(BattleResult.class, l -> a.submitAttempt(start.attemptToken, 5000, 0, 0, 30, null, null, l));
        // The shield drops by exactly the 5000 damage submitted: if bossShieldMax were 20000,
        // bossShield would read 15000.
        assertEquals(party.bossShieldMax - 5000, result.party.bossShield);
        assertTrue(ok(LobbyState.class, l -> a.sendEquipmentAction("guixu_status", "", -1, "", 0, l)).newlyUnlocked);
        assertEquals(1, ok(PlayerProfile.class, l -> a.sendProfileAction("upgrade_gear", 1, l)).gearGuardLevel);
        assertNotNull(ok(PlayerProfile.class, l -> a.equipTitle("novice", l)));
        assertEquals(2, ok(ScoutReport.class, l -> a.sendBeastAction("scout", "", l)).scoutsRemaining);
        assertFalse(ok(BossBattleState.class, l -> a.sendMoonRealmState("start", "", "阿青", 0, 0, 100, 500, 780, 0, null, l)).runToken.isEmpty());
        MailItem mail = ok(MailItem.class, l -> a.sendMailAction("list", "", l));
        assertTrue(mail.hasClaimable && !mail.claimed && mail.mails.size() > 1);
        assertTrue(ok(MailItem.class, l -> a.sendMailAction("claim", mail.id, l)).claimed);
        assertEquals(1108, ok(UpdateInfo.class, a::fetchUpdateInfo).version);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The announcement and payment clients are built from a created MainActivity, with modes 2
        // and 1.
        assertTrue(ok(Announcement.class, new RaidClient(activity, 2)::fetchAnnouncement).enabled);
        RaidClient payment = new RaidClient(activity, 1);
        List<DispatchEvent> events = new ArrayList<>();
        // events.add returns true, so the waiting callback fires with success true even for a
        // failed licence result; the real outcome is read from events.
        call(l -> payment.activateLicense("CODE" + run, event -> l.onResult(events.add(event), null, null)));
        call(l -> payment.claimLicense("trial", event -> l.onResult(events.add(event), null, null)));
        assertFalse(events.get(0).success || events.get(1).success);
        // The activation failure echoes the unused code, and the trial claim returns an empty
        // token.
        assertTrue(events.get(0).message.contains("CODE" + run) && events.get(1).token.isEmpty());
    }

    @Test
    public void failuresReachTheCallbackWithAMessage() throws Exception {
        RaidClient client = new RaidClient("f" + System.nanoTime());
        // A party code that names no party is refused, with the code in the message and no value.
        Object[] refused = call(l -> client.joinRally("ZZZZZ0", "x", "", "", l));
        assertEquals(false, refused[0]);
        assertNull(refused[1]);
        assertTrue(((String) refused[2]).contains("ZZZZZ0"));
        // Two unreachable bases, HTTPS on port 1 and plain HTTP; each must still reach the
        // callback, with a non-empty message.
        for (String base : new String[] {"https://" + System.getProperty("stub.host") + ":1/", "http://" + System.getProperty("stub.host") + "/"}) {
            PostRequestTask.baseUrl = base;
            Object[] out = call(l -> client.sendMapUpdate("x", "", l));
            assertEquals(false, out[0]);
            assertNull(out[1]);
            assertFalse(((String) out[2]).isEmpty());
        }
        PostRequestTask.baseUrl = StandIn.start();
    }

    @Test
    public void syncRunsAloneOnItsOwnExecutorAndNeedsAToken() throws Exception {
        RaidClient client = new RaidClient("s" + System.nanoTime());
        BattleSnapshot start = ok(BattleSnapshot.class, l -> client.startAttempt("", 1, 0, l));
        CountDownLatch release = new CountDownLatch(1);
        ((ExecutorService) client.executor).execute(() -> {
            try { release.await(); } catch (InterruptedException ignored) { }
        });
        // The other executor is held, yet the syncs answer, in the order sent.
        List<Integer> order = new ArrayList<>();
        for (int seq = 1; seq <= 3; seq++) {
            int sent = seq;
            call(l -> client.syncAttempt(start.attemptToken, sent, new JSONObject(), false, (ok, value, message) -> {
                order.add(sent);
                l.onResult(ok, value, message);
            }));
        }
        assertEquals(List.of(1, 2, 3), order);
        boolean[] called = {false};
        // With an empty attempt token the sync must never call back.
        client.syncAttempt("", 4, new JSONObject(), false, (ok, value, message) -> called[0] = true);
        CountDownLatch drained = new CountDownLatch(1);
        ((ExecutorService) client.inFlight).execute(drained::countDown);
        drained.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(called[0]);
        release.countDown();
    }

    @Test
    public void licenceRefusesForgedTokensAndKeepsTheDeviceCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        RaidClient payment = new RaidClient(activity, 1);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // The payload has plausible fields: the product, trial access and an expiry one day ahead.
        String payload = "{\"v\":1,\"product\":\"wind_mode_unlock\",\"device_id\":\"" + payment.inFlight
                + "\",\"access_type\":\"trial\",\"expires_at\":" + (System.currentTimeMillis() / 1000L + 86400) + "}";
        String forged = Base64.encodeToString(payload.getBytes(), flags) + "." + Base64.encodeToString(new byte[256], flags);
        // Three inputs: the full token, the same with its first character dropped, and text with
        // no dot; each must verify to null and not be stored.
        for (String token : new String[] {forged, forged.substring(1), "not-a-token"}) {
            assertNull(payment.verifyLicense(token));
            assertFalse(payment.storeTrialToken(token));
        }
        // A bad token already in storage reads as expiry 0 and is removed from the preferences.
        activity.getSharedPreferences("lingxu_payment", Context.MODE_PRIVATE).edit().putString("wind_weekly_trial_license", forged).commit();
        assertEquals(0L, payment.getTrialExpiry());
        assertFalse(activity.getSharedPreferences("lingxu_payment", Context.MODE_PRIVATE).contains("wind_weekly_trial_license"));
        // Device code: four groups of four upper-case hex digits joined by hyphens, the same for a
        // second client on the same activity.
        assertTrue(payment.formatDeviceCode().matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
        assertEquals(payment.formatDeviceCode(), new RaidClient(activity, 1).formatDeviceCode());
    }

    @Test
    public void slotsFollowToArrayAndFinishCallChecksTheQueue() {
        // Six entries form three key/value pairs; slotAt(1, 1) reads the value of pair 1.
        RaidClient slots = new RaidClient(new KeyValueSlots(new Object[] {"k0", "v0", "k1", "v1", "k2", "v2"}, 3));
        assertEquals("v1", slots.slotAt(1, 1));
        slots.releaseSlot(0);
        // After pair 0 is released, copySlots returns the given column of the remaining pairs:
        // column 0 gives the keys.
        assertArrayEquals(new String[] {"k1", "k2"}, slots.copySlots(new String[0], 0));
        Object[] large = {"a", "b", "c", "d"};
        // As with toArray, a larger target gets the values first, a null right after them, and
        // keeps its last element "d".
        assertArrayEquals(new Object[] {"v1", "v2", null, "d"}, slots.copySlots(large, 1));

        RaidClient calls = new RaidClient();
        RealCall running = new RealCall(new OkHttpClient(), new Request.Builder().url("https://127.0.0.1/").build(), false);
        ((java.util.ArrayDeque<Object>) calls.inFlight).add(running);
        // finishCall removes a call from the inFlight queue; a second finish finds it gone and
        // throws AssertionError.
        calls.finishCall(running);
        assertTrue(((java.util.ArrayDeque<?>) calls.inFlight).isEmpty());
        assertThrows(AssertionError.class, () -> calls.finishCall(running));
    }
}
