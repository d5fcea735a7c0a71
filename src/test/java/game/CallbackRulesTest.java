/*
 * Checks the shared rules of the request callbacks on the RaidBattleView of a set-up MainActivity.
 * Replies for another party, run, secret event or screen change nothing, and the moon battle ends
 * on either end flag. Failures without server text get fixed messages, and each failed reply
 * clears the busy flag its request set. Handlers are built directly from the view and an integer
 * that selects the request kind, then fed crafted replies.
 */
package game;

import static org.junit.Assert.*;

import com.lingxu.yujian.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the request callbacks rest on, by family, on the view MainActivity makes. */
@RunWith(RobolectricTestRunner.class)
public class CallbackRulesTest {
    RaidBattleView v;

    @Before
    public void start() throws Exception {
        StandIn.start();
        v = Robolectric.buildActivity(MainActivity.class).setup().get().view;
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Wraps a party code in the party.party_code shape SeasonState reads, giving a season reply
     * that points at that party.
     */
    static SeasonState season(String code) throws Exception {
        return new SeasonState(json("{\"party\":{\"party_code\":\"" + code + "\"}}"));
    }

    @Test
    public void staleRepliesAreDropped() throws Exception {
        // The code AAAAAA here differs from BBBBBB and CCCCCC in the replies, so assertSame proves
        // the field was never replaced.
        RaidParty mine = new RaidParty(json("{\"party_code\":\"AAAAAA\"}"));
        v.currentParty = mine;
        // Another party's id: a refresh never switches the player's party.
        new RaidResultHandler(v, 0).onResult(true, season("BBBBBB"), "");
        new InviteResultHandler(v, 20, 0).onResult(true, season("BBBBBB"), "");
        assertSame(mine, v.currentParty);
        // A reply of an earlier run.
        v.runToken = "run2";
        v.revivePending = true;
        // The handler carries run1 while the view is on run2, so its successful reply must neither
        // clear revivePending nor add m1 to rescuedTargets.
        new ReviveResultHandler(v, "run1", new RescueTask(json("{\"member_id\":\"m1\"}")), 1).onResult(true, new LobbyState(json("{}")), "");
        assertTrue(v.revivePending);
        assertTrue(v.rescuedTargets.isEmpty());
        // A reply for a secret event since replaced.
        SecretEvent old = new SecretEvent(json("{\"key\":\"a\"}"));
        v.secretEvent = new SecretEvent(json("{\"key\":\"b\"}"));
        v.secretEventActive = v.secretSyncPending = true;
        v.teamHp = 100L;
        // If it were applied, damage 50 would take teamHp from 100 to 50; it stays at 100 because
        // the reply is for event a while b is current.
        new ReviveResultHandler(v, "run2", old, 0).onResult(true, new PactStatus(json("{\"applied_damage\":50}")), "");
        // The failed choice reply for event a must not clear secretSyncPending either.
        new PartyChoiceCallback(v, "run2", old, true).onResult(false, null, "");
        assertTrue(v.secretSyncPending && v.secretEventActive);
        assertEquals(100L, v.teamHp);
        // A screen the player has left.
        v.screen = 20;
        // Screen 20 is showing, so these replies must set neither the party, the activation
        // message nor the map status; concatenating the two texts checks that both are still
        // empty.
        new RaidResultHandler(v, 18).onResult(true, season("CCCCCC"), "");
        new CallbackRouter(v, 1).onResult(new DispatchEvent(false, "", ""));
        new MapCallback(v, "", "", 1).onResult(false, null, "");
        assertSame(mine, v.currentParty);
        assertEquals("", v.activationMessage + v.mapStatus);
    }

    @Test
    public void theMoonBattleEndsWhenItsRoundOrItsTimeIsOver() throws Exception {
        for (String end : new String[] {"round_finished", "battle_expired"}) {
            // The climb fields are reset on each pass, so the second flag is tested from the same
            // start as the first.
            v.climbRunToken = "R1";
            v.climbFinished = v.climbSubmitted = false;
            // With no end flag, only eventInfo.roundDamage takes the 2000 and the token R1 stays.
            new CallbackRouter(v, 9).onResult(true, new BossBattleState(json("{\"round_damage\":2000}")), "");
            assertEquals("R1", v.climbRunToken);
            assertEquals(2000L, v.eventInfo.roundDamage);
            // With an end flag the run becomes finished and submitted, its token is cleared, and
            // the reward text begins with this reply's round damage, 3000.
            new CallbackRouter(v, 9).onResult(true, new BossBattleState(json("{\"" + end + "\":true,\"round_damage\":3000}")), "");
            assertTrue(v.climbFinished && v.climbSubmitted);
            assertEquals("", v.climbRunToken);
            assertTrue(v.climbReward, v.climbReward.startsWith("本轮伤害 3000"));
        }
    }

    @Test
    public void failureTextsStandInWhenTheServerSendsNone() {
        // Each failure carries empty or null text, and both cases are exercised, so the handler
        // must write its own fixed message into the field asserted after it.
        new ActionCallback(1, v, true).onResult(false, null, "");
        assertEquals("归墟队伍建立失败", v.guixuJoinError);
        new RaidResultHandler(v, 1).onResult(false, null, "");
        assertEquals("队伍码加入失败", v.raidStatus);
        new ResultHandler(v, 1, 0, 0).onResult(false, null, null);
        assertEquals("归墟同步失败", v.lobbyMessage);
        new ResultHandler(v, 1, 0, 1).onResult(false, null, "");
        assertEquals("复苏暂未完成", v.lobbyMessage);
        v.screen = 8;
        new CallbackRouter(v, 1).onResult(new DispatchEvent(false, null, null));
        assertEquals("激活失败，请联系作者核对", v.activationMessage);
        new RaidResultHandler(v, 4).onClaimDone(false, null, "");
        assertEquals("领取失败，请稍后再试", v.mailStatus);
    }

    @Test
    public void everyReplyClearsItsBusyFlag() throws Exception {
        // Each row pairs a callback with the public boolean its request sets; a kind that clears
        // two flags appears twice, as CallbackRouter 6 does with raidBusy and battleStarting.
        Object[][] replies = {
            {new ActionCallback(1, v, true), "raidBusy"}, {new PartyChoiceCallback(v, false, "thanks", null), "raidBusy"},
            {new PartyChoiceCallback(v, "", null, false), "secretSyncPending"}, {new MapCallback(v, "", "", 1), "mapLoading"},
            {new CallbackRouter(v, 3), "raidBusy"}, {new CallbackRouter(v, 4), "raidBusy"}, {new CallbackRouter(v, 6), "raidBusy"}, {new CallbackRouter(v, 6), "battleStarting"},
            {new CallbackRouter(v, 7), "beastBusy"}, {new CallbackRouter(v, 8), "climbLoading"}, {new CallbackRouter(v, 5), "eventLoading"},
            {new RaidResultHandler(v, 1), "raidBusy"}, {new RaidResultHandler(v, 2), "raidBusy"}, {new RaidResultHandler(v, 6), "raidBusy"},
            {new RaidResultHandler(v, 7), "unlockBusy"}, {new RaidResultHandler(v, 8), "unlockBusy"}, {new RaidResultHandler(v, 9), "raidBusy"},
            {new RaidResultHandler(v, 10), "lobbyBusy"}, {new RaidResultHandler(v, 11), "raidBusy"}, {new RaidResultHandler(v, 11), "lobbyBusy"}, {new RaidResultHandler(v, 12), "raidBusy"},
            {new RaidResultHandler(v, 14), "raidBusy"}, {new RaidResultHandler(v, 15), "lobbyBusy"}, {new RaidResultHandler(v, 16), "lobbyBusy"},
            {new RaidResultHandler(v, 21), "lobbyBusy"}, {new RaidResultHandler(v, 23), "lobbyBusy"}, {new RaidResultHandler(v, 24), "raidBusy"},
            {new RaidResultHandler(v, 25), "raidBusy"}, {new RaidResultHandler(v, 26), "lobbyBusy"}, {new RaidResultHandler(v, 27), "beastBusy"},
            {new InviteResultHandler(v, 0, 0), "partyRefreshPending"}, {new InviteResultHandler(v, 0, 1), "upgradePending"},
            {new ResultHandler(v, 1, 0, 0), "syncPending"}, {new ResultHandler(v, 1, 0, 0), "lobbyBusy"}, {new ResultHandler(v, 1, 0, 1), "lobbyBusy"},
            {new ResponseHandler(v, null, 0), "partyPreviewLoading"}, {new ResponseHandler(v, null, 1), "rescueEntering"},
            {new ReviveResultHandler(v, "", null, 0), "secretSyncPending"}, {new ReviveResultHandler(v, "", null, 1), "revivePending"}};
        for (Object[] reply : replies) {
            // Reflection needs the fields to be public. Setting the flag first lets the assertion
            // see the failed reply clear it, and the assertion message names the class and the
            // field.
            RaidBattleView.class.getField((String) reply[1]).setBoolean(v, true);
            ((RequestCallback) reply[0]).onResult(false, null, "x");
            assertFalse(reply[0].getClass().getSimpleName() + " " + reply[1], RaidBattleView.class.getField((String) reply[1]).getBoolean(v));
        }
        // onClaimDone and updateSelection are entry points other than onResult, so their flags are
        // checked outside the table.
        v.mailBusy = v.updateLoading = true;
        new RaidResultHandler(v, 0).onClaimDone(false, null, "x");
        new CallbackRouter(v, 0).updateSelection(false, null, "x");
        assertFalse(v.mailBusy || v.updateLoading);
    }
}
