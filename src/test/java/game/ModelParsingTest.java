/*
 * Builds model objects straight from JSON and checks their defaults, clamps and fallbacks for
 * RaidParty, RescueTask, LobbyState and ReviveTask, plus the LiveEntry and Unit values made from
 * the parsed entries.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    @Test
    public void defaultsClampsAndFallbacks() throws Exception {
        // optClamped: a missing key takes the default, a present one is held within min..max.
        RaidParty party = new RaidParty(new JSONObject("{\"boss_id\":9,\"members\":[{\"member_id\":\"m1\"}],"
                + "\"messages\":[{\"phrase_key\":\"thanks\",\"self\":true}]}"));
        // boss_id 9 is held at 6, while the missing stage, max HP and protocol take their defaults
        // 1, 1 and legacy.
        assertEquals(6, party.bossId);
        assertEquals(1, party.bossStage);
        assertEquals(1L, party.bossMaxHp);
        assertEquals("legacy", party.syncProtocol);
        assertEquals("m1", ((RankEntry) party.members.get(0)).memberId);
        assertEquals("无名剑修", ((RankEntry) party.members.get(0)).displayName);
        assertTrue(((MemberInfo) party.messages.get(0)).self);

        RescueTask task = new RescueTask(new JSONObject("{\"depth\":0,\"death_x\":2000}"));
        // depth 0 rises to 1, death_x 2000 is held at 1000, and the missing death_y takes 747.
        assertEquals(1, task.depth);
        assertEquals(1000, task.deathX);
        assertEquals(747, task.deathY);

        // The lobby falls back to the profile's guixu values and always lists three keys.
        LobbyState lobby = new LobbyState(new JSONObject("{\"profile\":{\"equipment\":{\"guixu\":"
                + "{\"best_depth\":3,\"insight\":150}}},\"party_key_mask\":15,\"rescue_tasks\":[{\"route\":2},7]}"));
        // Best depth 3 comes from the profile, insight 150 is capped at 99, and mask 15 is cut to
        // 7 for the three keys; the bare 7 in rescue_tasks is skipped, leaving one task, which is
        // found by route 2.
        assertEquals(3, lobby.bestDepth);
        assertEquals(99, lobby.insight);
        assertEquals(7, lobby.partyKeyMask);
        assertEquals("裂隙钥", lobby.keyNames.get(1));
        assertEquals(1, lobby.rescueTasks.size());
        assertEquals(lobby.rescueTasks.get(0), lobby.findRescueTask(2));
        assertNull(lobby.party);

        // A sync reply: mechanism and revive targets, live members on the 0..1000 scale.
        ReviveTask revive = new ReviveTask(new JSONObject("{\"mechanism\":{\"node_mask\":13},"
                + "\"revive_task\":{\"targets\":[{\"name\":\"A\"}]},\"live\":[{\"x\":1000,\"y\":0,\"seq\":4}],"
                + "\"shadows\":[{\"actions\":[{\"spirit\":3},{\"skill\":\"beast_5\"}]}]}"));
        // node_mask 13 is read back as 5.
        assertEquals(5, revive.mechanism.nodeMask);
        assertEquals("A", ((RescueTask) revive.targets.get(0)).name);
        LiveEntry live = new LiveEntry((LiveMember) revive.liveMembers.get(0));
        // x 1000 and y 0 on the 0..1000 scale come out as 372 and 110 in view units.
        assertEquals(372.0f, live.x, 0.01f);
        assertEquals(110.0f, live.y, 0.01f);
        assertEquals(4L, live.sequence);
        // A shadow whose actions include the skill beast_5 yields a Unit of rank 5.
        assertEquals(5, new Unit((ShadowClone) revive.shadows.get(0), 0).rank);
        assertFalse(new ReviveTask(new JSONObject()).hasReviveTask);
    }
}
