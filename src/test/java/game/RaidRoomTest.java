package game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import app.license.RaidClient;

import com.lingxu.yujian.MainActivity;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6's jobs: the raid map, rallies and codes, party social actions and attempts, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RaidRoomTest {
    RaidBattleView v;

    @Before
    public void start() throws Exception {
        StandIn.start();
        v = Robolectric.buildActivity(MainActivity.class).setup().get().view;
    }

    /** A second player: its own device id; call(...) sends one request and returns its value. */
    static final class Other {
        final RaidClient client = new RaidClient(UUID.randomUUID().toString());
        Object value;
        String message;

        Object call(java.util.function.Consumer<ResultCallback2> request) throws Exception {
            boolean[] done = {false};
            request.accept((ok, value, message) -> {
                this.value = value;
                this.message = message;
                done[0] = true;
            });
            await(() -> done[0]);
            return value;
        }
    }

    /** Runs frames (16 ms each) until done, while the replies come in. */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue("no reply", done.getAsBoolean());
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.offsetX + x * v.scale, v.offsetY + y * v.scale, 0));
    }

    void tap(String[] labels, int i) {
        android.graphics.RectF r = RaidBattleView.raidButton(i, labels.length);
        tap(r.centerX(), r.centerY());
    }

    void openMap() throws Exception {
        android.graphics.RectF home = RaidBattleView.homeButton(2);
        tap(home.centerX(), home.centerY());
        await(() -> v.seasonState != null);
    }

    @Test
    public void mapShowsNodesRalliesAndTheWeakestRescue() throws Exception {
        Other a = new Other(), b = new Other();
        RaidParty weak = (RaidParty) a.call(l -> a.client.createRally("luoxia", "弱队", "", false, l));
        RaidParty hurt = (RaidParty) b.call(l -> b.client.createRally("luoxia", "伤队", "", false, l));
        for (Other o : new Other[]{a, b}) {
            BattleSnapshot s = (BattleSnapshot) o.call(l -> o.client.startAttempt("", 0, -1, l));
            long damage = o == a ? 100000L : 20000L;
            o.call(l -> o.client.submitAttempt(s.attemptToken, damage, 0L, 0L, 30, "", null, l));
        }
        openMap();
        assertEquals(19, v.screen);
        assertEquals(3, v.seasonState.realms.size());
        assertTrue(v.seasonState.rallies.size() >= 2);
        assertEquals("秘境救援令", v.noticeTitle);
        assertEquals(weak.partyCode, v.noticeTarget);
        assertTrue(v.noticeText, v.noticeText.startsWith("弱队求援"));
        assertNotEquals(hurt.partyCode, v.noticeTarget);
    }

    void code(String text) {
        tap(RaidBattleView.MAP_LABELS, 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void post() throws Exception {
        tap(RaidBattleView.MAP_LABELS, 3);
        await(() -> v.screen == 20);
    }

    @Test
    public void ralliesAndPartyCodes() throws Exception {
        Other b = new Other(), c = new Other();
        RaidParty bParty = (RaidParty) b.call(l -> b.client.createRally("tianshu", "乙", "", false, l));
        RaidParty cParty = (RaidParty) c.call(l -> c.client.createRally("tianshu", "丙", "", false, l));
        openMap();
        code("ab-1");
        assertEquals("队伍码应为6位字母或数字", v.raidStatus);
        assertFalse(v.raidBusy);
        code("zzzzz0");
        await(() -> !v.raidBusy);
        assertEquals("队伍码 ZZZZZ0 不存在", v.raidStatus);
        // The reply cleared the busy flag: a second join goes through.
        code(bParty.partyCode.toLowerCase());
        await(() -> v.screen == 20);
        assertEquals(bParty.partyCode, v.currentParty.partyCode);
        tap(RaidBattleView.PARTY_LABELS, 10);
        code(cParty.partyCode);
        assertTrue(v.raidStatus, v.raidStatus.startsWith("你仍在队伍 " + bParty.partyCode));
        assertFalse(v.raidBusy);
        // Answer C's rally (the newest at the node), then post one and have C answer it.
        tap(RaidBattleView.MAP_LABELS, 1);
        tap(RaidBattleView.MAP_LABELS, 1);
        tap(RaidBattleView.MAP_LABELS, 4);
        await(() -> v.screen == 20);
        assertEquals(cParty.partyCode, v.currentParty.partyCode);
        tap(RaidBattleView.PARTY_LABELS, 10);
        post();
        String mine = v.currentParty.partyCode;
        SeasonState seen = (SeasonState) c.call(l -> c.client.sendMapUpdate("丙", "", l));
        assertTrue(seen.rallies.stream().anyMatch(r -> r.partyCode.equals(mine)));
        assertNotNull(c.call(l -> c.client.joinRally(mine, "丙", "", "normal", l)));
        tap(RaidBattleView.PARTY_LABELS, 7);
        await(() -> v.currentParty.members.size() == 2);
    }
}
