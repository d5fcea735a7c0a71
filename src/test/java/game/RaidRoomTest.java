/*
 * Plays the raid map and party room on the view of a set-up MainActivity, with RaidClient
 * instances on random device ids as extra players. This player's actions are touches on labelled
 * buttons, mapped through the view's offset and scale. The other players' requests go through
 * call, and await steps the main looper in 16 ms frames so polls and replies run. Tests cover the
 * map's rescue notice, joining by code and by rally, messages and readiness, the equipped title,
 * and attempts up to a closed domain.
 */
package game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import app.license.RaidClient;

import com.lingxu.yujian.MainActivity;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The raid map, rallies and codes, party social actions and attempts, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RaidRoomTest {
    RaidBattleView v;

    @Before
    public void start() throws Exception {
        StandIn.start();
        v = Robolectric.buildActivity(MainActivity.class).setup().get().view;
    }

    /** Another player: a client with its own device id. */
    static RaidClient player() {
        return new RaidClient(UUID.randomUUID().toString());
    }

    /** Sends one request of another player and returns its value once the reply is in. */
    static Object call(Consumer<RequestCallback> request) throws Exception {
        Object[] reply = new Object[2];
        // Both slots are written on any reply, and await keys on the message slot, so the value is
        // returned whether the request succeeded or not.
        request.accept((ok, value, message) -> {
            reply[0] = value;
            reply[1] = message;
        });
        await(() -> reply[1] != null);
        return reply[0];
    }

    /** Runs frames (16 ms each) until done, while the replies come in. */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            // idleFor advances the looper clock by one 16 ms frame, so delayed posts such as
            // session polls come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue("no reply", done.getAsBoolean());
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Converts design coordinates to screen pixels with the view's scale and offset; only
        // ACTION_DOWN is dispatched.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.offsetX + x * v.scale, v.offsetY + y * v.scale, 0));
    }

    void tap(String[] labels, int i) {
        // Button rectangles depend on how many labels the screen has, so the array's length picks
        // the layout.
        RectF r = RaidBattleView.raidButton(i, labels.length);
        tap(r.centerX(), r.centerY());
    }

    void openMap() throws Exception {
        // Home button 7 opens the raid map; the arriving season state marks the map as loaded.
        RectF home = RaidBattleView.homeButton(7);
        tap(home.centerX(), home.centerY());
        await(() -> v.seasonState != null);
    }

    @Test
    public void mapShowsNodesRalliesAndTheWeakestRescue() throws Exception {
        RaidClient a = player(), b = player();
        RaidParty weak = (RaidParty) call(l -> a.createRally("luoxia", "弱队", "", false, l));
        call(l -> b.createRally("luoxia", "伤队", "", false, l));
        for (RaidClient o : new RaidClient[]{a, b}) {
            BattleSnapshot s = (BattleSnapshot) call(l -> o.startAttempt("", 0, -1, l));
            // Player a submits 100000 damage and b 20000; the map's rescue notice must then point
            // at a's party.
            call(l -> o.submitAttempt(s.attemptToken, o == a ? 100000L : 20000L, 0L, 0L, 30, "", null, l));
        }
        openMap();
        assertEquals(3, v.seasonState.realms.size());
        // At least two, because rallies from earlier requests may still be listed.
        assertTrue(v.seasonState.rallies.size() >= 2);
        assertEquals("秘境救援令", v.noticeTitle);
        assertEquals(weak.partyCode, v.noticeTarget);
        assertTrue(v.noticeText, v.noticeText.startsWith("弱队求援"));
        // Map button 7 answers the notice, joins that party and moves to screen 20.
        tap(RaidBattleView.MAP_LABELS, 7);
        await(() -> v.screen == 20);
        assertEquals(weak.partyCode, v.currentParty.partyCode);
    }

    /**
     * Map button 5 opens the party-code dialog; the text is typed and confirmed without waiting,
     * so callers await the result they expect.
     */
    void code(String text) {
        tap(RaidBattleView.MAP_LABELS, 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Map button 3 posts this player's own rally; screen 20 shows the new party.
     */
    void post() throws Exception {
        tap(RaidBattleView.MAP_LABELS, 3);
        await(() -> v.screen == 20);
    }

    /** This player posts a rally from the map and player b (named 乙) joins it by its code. */
    String postAndJoin(RaidClient b) throws Exception {
        openMap();
        post();
        String code = v.currentParty.partyCode;
        call(l -> b.joinRally(code, "乙", "", "normal", l));
        return code;
    }

    @Test
    public void ralliesAndPartyCodes() throws Exception {
        RaidClient b = player(), c = player();
        RaidParty bParty = (RaidParty) call(l -> b.createRally("tianshu", "乙", "", false, l));
        RaidParty cParty = (RaidParty) call(l -> c.createRally("tianshu", "丙", "", false, l));
        openMap();
        code("ab-1");
        // ab-1 fails the local format check, so no request starts and raidBusy stays false.
        assertEquals("队伍码应为6位字母或数字", v.raidStatus);
        assertFalse(v.raidBusy);
        code("zzzzz0");
        await(() -> !v.raidBusy);
        // zzzzz0 passes the check and is upper-cased, as the status shows ZZZZZ0; the same
        // upper-casing lets the lower-case code below join.
        assertEquals("队伍码 ZZZZZ0 不存在", v.raidStatus);
        // The reply cleared the busy flag: a second join goes through.
        code(bParty.partyCode.toLowerCase());
        await(() -> v.screen == 20);
        assertEquals(bParty.partyCode, v.currentParty.partyCode);
        tap(RaidBattleView.PARTY_LABELS, 10);
        code(cParty.partyCode);
        // Party button 10 goes back to the map while still in b's party, so joining c's code is
        // refused with the current party named.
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
        // c's map update must list this player's new rally before c joins it.
        SeasonState seen = (SeasonState) call(l -> c.sendMapUpdate("丙", "", l));
        assertTrue(seen.rallies.stream().anyMatch(r -> r.partyCode.equals(mine)));
        assertNotNull(call(l -> c.joinRally(mine, "丙", "", "normal", l)));
        tap(RaidBattleView.PARTY_LABELS, 7);
        // Party button 7 must bring the party to two members once c's join is seen.
        await(() -> v.currentParty.members.size() == 2);
    }

    @Test
    public void socialMessagesInvitesAndReadiness() throws Exception {
        RaidClient b = player();
        String code = postAndJoin(b);
        // The session poll of the party room brings B into the recent players.
        await(() -> !v.seasonState.recentPlayers.isEmpty());
        // Party button 4 sends an invite; b's decline_busy reply clears pendingInviteTarget and
        // writes the status.
        tap(RaidBattleView.PARTY_LABELS, 4);
        await(() -> !v.raidBusy);
        call(l -> b.sendSocialAction("message", "decline_busy", code, l));
        await(() -> v.pendingInviteTarget.isEmpty());
        assertEquals("乙回复：正忙，暂不能同行", v.raidStatus);
        tap(RaidBattleView.PARTY_LABELS, 4);
        await(() -> !v.raidBusy);
        call(l -> b.sendSocialAction("battle_ready", "", code, l));
        // b's battle_ready starts the raid for this player; three seconds of further polls must
        // not replace the attempt token.
        await(() -> v.raidActive);
        String token = v.attemptToken;
        long polls = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > polls);
        assertEquals(token, v.attemptToken);
        // A member's message is announced once on the map.
        call(l -> b.sendSocialAction("message", "同去", code, l));
        tap(RaidBattleView.PARTY_LABELS, 10);
        await(() -> v.noticeText.contains("同去"));
        assertEquals("收到队伍传音", v.noticeTitle);
        // Only the refresh's own reply ends its status (a session poll reply also brings a season).
        tap(RaidBattleView.MAP_LABELS, 2);
        await(() -> !v.raidStatus.startsWith("正在感应"));
        assertFalse(v.noticeText.contains("同去"));
    }

    @Test
    public void theEquippedTitleGoesWithThePlayersRally() throws Exception {
        RaidClient b = player();
        v.raidClient = player();
        openMap();
        // Map button 8 equips the title; the wait ends once the profile shows it.
        tap(RaidBattleView.MAP_LABELS, 8);
        await(() -> "初入秘境".equals(v.profile.equippedTitleName));
        post();
        String code = v.currentParty.partyCode;
        assertEquals("初入秘境", ((RankEntry) v.currentParty.members.get(0)).title);
        RaidParty seen = (RaidParty) call(l -> b.joinRally(code, "乙", "", "normal", l));
        // b's copy of the party shows a member other than b carrying the same title.
        assertTrue(seen.members.stream().anyMatch(m -> !((RankEntry) m).isSelf && "初入秘境".equals(((RankEntry) m).title)));
    }

    @Test
    public void attemptStartSubmitAndAClosedDomain() throws Exception {
        RaidClient b = player();
        String code = postAndJoin(b);
        BattleSnapshot s = (BattleSnapshot) call(l -> b.startAttempt(code, 0, -1, l));
        // b's submitted attempt is why this player's raid starts with one shadow along.
        call(l -> b.submitAttempt(s.attemptToken, 1000L, 0L, 0L, 20, "", null, l));
        tap(RaidBattleView.PARTY_LABELS, 8);
        await(() -> v.raidActive);
        assertEquals("秘境讨伐开始 · 1道剑影同行", v.raidStatus);
        long before = v.bossPoolHp;
        tap(RaidBattleView.PARTY_LABELS, 8);
        tap(RaidBattleView.PARTY_LABELS, 8);
        tap(RaidBattleView.PARTY_LABELS, 9);
        // Two more presses of button 8 and then button 9 bring result screen 21, where the
        // accepted damage must be 3000.
        assertEquals(21, v.screen);
        await(() -> v.battleResult != null);
        assertEquals(3000L, v.battleResult.acceptedDamage);
        tap(RaidBattleView.RESULT_LABELS, 0);
        await(() -> v.previewParty != null);
        // The preview's boss HP plus shield must sit exactly 3000 below the pool seen when the
        // raid started.
        assertEquals(before - 3000L, v.previewParty.bossHp + v.previewParty.bossShield);
        // B fells the boss while this player's next attempt runs: its submit is refused.
        tap(RaidBattleView.RESULT_LABELS, 1);
        tap(RaidBattleView.PARTY_LABELS, 8);
        await(() -> v.raidActive);
        BattleSnapshot kill = (BattleSnapshot) call(l -> b.startAttempt(code, 0, -1, l));
        // b's 100000-damage submit fells the boss while this attempt is open, so finishing it
        // leaves no current party and shows the closed-domain status.
        call(l -> b.submitAttempt(kill.attemptToken, 100000L, 0L, 0L, 20, "", null, l));
        await(() -> v.currentParty.isFinished());
        tap(RaidBattleView.PARTY_LABELS, 9);
        await(() -> v.currentParty == null);
        assertEquals("剑域已闭 · 妖王已被讨伐 · 请返回秘境地图", v.raidStatus);
    }
}
