/*
 * Drives the guixu lobby through touches on the view that Start.open() returns, with a second
 * RaidClient playing another player. tap presses a lobby button and pumps the main looper until
 * every lobby busy flag is clear. ask does the same for the second client's requests and fails on
 * an error reply. The tests cover lobby actions and upgrades, joining rooms by number, public
 * rallies, and a depth run with a rescue, a secret event, a revive and the three route keys.
 */
package game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.EditText;

import app.license.RaidClient;

import com.lingxu.yujian.Start;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The guixu jobs, played on the view MainActivity makes, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w466dp-h466dp-round-mdpi")
public class GuixuTest {
    RaidBattleView v;
    // A second player: the stand-in tells players apart by device id.
    RaidClient b = new RaidClient("peer-" + System.nanoTime());

    @Before
    public void start() throws Exception {
        StandIn.start();
        v = Start.open().view;
        // The touch at 135,359 must land on the guixu entry; the assertion confirms screen 25, the
        // lobby that every test starts from.
        Start.touch(v, 135, 359, 1);
        assertEquals(25, v.screen);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls every 5 ms for up to 20 s, idling the main looper each time so posted replies run
        // on the test thread; on timeout it fails with "no reply".
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply", done.getAsBoolean());
    }

    void tap(int button) throws Exception {
        // Buttons are placed as in a list of 18 labels, so the indices used here follow that
        // layout.
        RectF r = RaidBattleView.raidButton(button, 18);
        Start.touch(v, r.centerX(), r.centerY(), 1);
        // Waiting on all six flags means a tap that starts any request returns only after its
        // reply has been handled.
        await(() -> !v.lobbyBusy && !v.raidBusy && !v.upgradePending && !v.secretSyncPending && !v.revivePending && !v.rescueEntering);
    }

    void roomNumber(String code) throws Exception {
        // Button 12 opens the room-number dialog; the code is typed into its EditText and
        // confirmed, then the join reply is awaited.
        tap(12);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !v.raidBusy);
    }

    /** The second player's request; returns the reply's model. */
    static Object ask(Consumer<RequestCallback> request) throws Exception {
        Object[] reply = new Object[2];
        // Slot 0 takes the value on success and slot 1 the message on failure, so the wait ends on
        // either outcome.
        request.accept((ok, value, message) -> reply[ok ? 0 : 1] = ok ? value : message);
        await(() -> reply[0] != null || reply[1] != null);
        // A failed request fails the test, with the server's message as the assertion text.
        assertNull((String) reply[1], reply[1]);
        return reply[0];
    }

    String rally(String realm, boolean open) throws Exception {
        // Creates a rally as player 乙 in the given realm and returns its party code for joining.
        return ((RaidParty) ask(l -> b.createRally(realm, "乙", "", open, l))).partyCode;
    }

    @Test
    public void senseTrainInsightSlotRiftRefineUpgrade() throws Exception {
        // Each tap is one lobby action by button index; the assertions read the state it leaves,
        // such as the talent, insight, resonance slot, dao branch level and sword power.
        tap(0);
        assertTrue(v.lobbyMessage.contains("【归墟已开启】"));
        tap(2);
        assertEquals(1, v.story.talents[0]);
        tap(3);
        assertEquals(1, v.profile.guixuInsight);
        tap(5);
        assertEquals("共鸣位1已调整", v.lobbyMessage);
        tap(7);
        assertEquals(1, v.profile.getDaoLevel("branch1"));
        tap(8);
        assertEquals(1, v.story.swordPower);
        assertEquals("剑升级成功", v.bannerText);
        // The rift needs the three keys: the refusal shows the server's own text.
        tap(6);
        assertEquals("三路秘钥未集齐 · 0/3", v.lobbyMessage);
        tap(8);
        // The three upgrades after the first reach the top level, where the upgrade message
        // reports that no further level exists.
        tap(8);
        tap(8);
        assertEquals("已达最高等级", v.upgradeMessage);
    }

    @Test
    public void roomsByNumberAndPublicRallies() throws Exception {
        // A private qingyun rally is found by number but refused as a non-guixu party, and the
        // lobby stays on screen 25.
        roomNumber(rally("qingyun", false));
        assertTrue(v.guixuJoinError, v.guixuJoinError.endsWith("不是归墟队伍"));
        assertEquals(25, v.screen);
        roomNumber(rally("guixu", false));
        assertEquals(26, v.screen);
        assertEquals("已通过房间号加入私人归墟队伍", v.lobbyMessage);
        // The screen is reset to 25 by hand so that lobby buttons are live again; button 10 makes
        // a private party, 9 a public one, and 11 posts a rally.
        v.screen = 25;
        tap(10);
        assertEquals(20, v.screen);
        assertFalse(v.currentParty.publicRally);
        v.screen = 25;
        tap(9);
        assertTrue(v.currentParty.publicRally);
        v.screen = 25;
        tap(11);
        assertEquals("新的召集令已发布 · 招到一人后自动结束", v.raidStatus);
        // Fresh GuixuTest instances each bring their own device-id client, so these five public
        // guixu rallies come from five other players, filling the list enough for button 14 to
        // reach page 1.
        for (int i = 0; i < 5; i++) new GuixuTest().rally("guixu", true);
        v.screen = 25;
        tap(13);
        assertEquals(27, v.screen);
        assertTrue(v.raidStatus, v.raidStatus.startsWith("发现"));
        tap(14);
        assertEquals(1, v.rallyPage);
        // Touching the first row of the page answers that rally and moves to party screen 26.
        Start.touch(v, RaidBattleView.rallyRow(0).centerX(), RaidBattleView.rallyRow(0).centerY(), 1);
        await(() -> !v.raidBusy);
        assertEquals(26, v.screen);
        assertEquals("已响应公开归墟召集", v.raidStatus);
    }

    @Test
    public void depthRunWithSecretEventReviveKeysAndFinish() throws Exception {
        // Button 10 creates this player's guixu party; the peer then joins it by code and runs
        // attempts on its own.
        tap(10);
        String code = v.currentParty.partyCode;
        ask(l -> b.joinRally(code, "乙", "", "guixu", l));
        // The peer falls at depth 1 on the first route, and is the first to find the secret event there.
        String token = ((BattleSnapshot) ask(l -> b.startAttempt("", 1, 0, l))).attemptToken;
        // The peer syncs as downed at depth 1 and sends a checkpoint; the lobby then lists the
        // peer as a rescue target with one battle event.
        JSONObject downed = new JSONObject().put("downed", true);
        ask(l -> b.syncAttempt(token, 1, downed, false, l));
        ask(l -> b.sendCheckpoint(token, 0L, false, l));
        v.screen = 25;
        tap(0);
        tap(14);
        assertEquals(22, v.screen);
        assertEquals("乙", v.rescueTargets.get(0).name);
        assertEquals(1, v.battleEvents.size());
        tap(12);
        // Sixty frames advance the run until the secret prompt shows.
        Start.frames(60);
        assertTrue(v.secretPromptVisible);
        // The peer decides first: choosing then brings the peer's decision.
        ask(l -> b.sendChoice(token, "spirit_pact", false, 1, l));
        // The peer chose spirit_pact first, so this choice brings back the peer's decision and
        // ends the event without the player's own acceptance.
        tap(9);
        assertEquals("剑友「乙」为队伍决定了【阴阳灵契】", v.bannerText);
        assertFalse(v.secretEventActive || v.secretAccepted);
        assertTrue(v.yinYangComplete);
        tap(13);
        // Two hundred frames let the revive run before waiting for its reply.
        Start.frames(200);
        await(() -> !v.revivePending);
        assertTrue(v.rescuedTargets.contains(v.rescueTargets.get(0).memberId));
        tap(14);
        await(() -> v.screen == 25);
        assertEquals(1, v.profile.guixuBestDepth);
        // Keys brought back by the peer are announced by the session poll of the lobby.
        for (int route = 0; route < 3; route++) {
            int r = route;
            // Route r starts at depth r+2 and submits at once; the lobby's key count must reach
            // r+1, so after route 2 it holds all three keys.
            String run = ((BattleSnapshot) ask(l -> b.startAttempt("", r + 2, r, l))).attemptToken;
            ask(l -> b.submitAttempt(run, 0L, 0L, 0L, 1, "", null, l));
            Start.frames(200);
            await(() -> v.lobbyState.partyKeyCount == r + 1);
            if (r == 0) assertEquals("剑友「乙」带回天枢秘钥 · 队伍1/3", v.lobbyMessage);
        }
        assertEquals("三路秘钥已经集齐\n【三才秘门】已向全队开启！", v.lobbyMessage);
        tap(6);
        assertEquals("裂隙已开启 · 【三才秘门】可入", v.lobbyMessage);
    }
}
