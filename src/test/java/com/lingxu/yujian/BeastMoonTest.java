package com.lingxu.yujian;

import android.content.SharedPreferences;
import android.os.Looper;

import app.license.RaidClient;

import game.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The beast map (screen 31) and the moon event (screen 32), played on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w466dp-h466dp-round-mdpi")
public class BeastMoonTest {
    final String run = Long.toString(System.nanoTime(), 36);

    // Each player is its own device on the stand-in (the app's own device id is the same for all).
    RaidBattleView player(String device) {
        RaidBattleView view = Start.open().view;
        view.raidClient = new RaidClient(device + run);
        return view;
    }

    // Lets the replies of the stand-in reach the main thread until the condition holds.
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void tap(RaidBattleView view, float x, float y) {
        Start.touch(view, x, y, 1);
    }

    static void beastButton(RaidBattleView view, int i) throws InterruptedException {
        tap(view, RaidBattleView.beastButton(i).centerX(), RaidBattleView.beastButton(i).centerY());
        until(() -> !view.mapLoading && !view.beastBusy);
    }

    static BossBattleState status(RaidClient client) throws InterruptedException {
        BossBattleState[] out = new BossBattleState[1];
        client.sendMoonRealmState("status", "", "", 0, 0, 100, 500, 780, 0, null, (ok, value, message) -> out[0] = (BossBattleState) value);
        until(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void beastMapScoutRedeemPactShareAndAnswer() throws Exception {
        RaidBattleView a = player("a");
        tap(a, RaidBattleView.homeButton(2).centerX(), RaidBattleView.homeButton(2).centerY());
        until(() -> !a.mapLoading);
        assertEquals(31, a.screen);
        assertEquals(3, a.scoutReport.scoutsRemaining);
        for (int i = 0; i < 3; i++) beastButton(a, 1);
        String key = a.scoutReport.latestBeastKey;
        assertEquals(0, a.scoutReport.scoutsRemaining);
        assertEquals(3, a.scoutReport.fragments(key));
        beastButton(a, 1);
        assertEquals("今日探查次数已用尽", a.mapStatus);
        beastButton(a, 2);
        assertTrue(a.scoutReport.ownsBeast(key));
        assertEquals(BeastCatalog.indexOfBeast(key), a.highlightedBeast);
        a.highlightDuration = 0f;
        beastButton(a, 3);
        assertEquals("灵契已成 · " + key, a.mapStatus);
        assertEquals(BeastCatalog.indexOfBeast(key), a.highlightedBeast);
        assertTrue(a.highlightDuration > 0f);
        beastButton(a, 4);
        assertEquals(20, a.screen);
        assertEquals("灵兽队伍已就绪 · 可开始讨伐", a.raidStatus);
        assertEquals("beast-" + key, a.currentParty.realmId);

        // A second player finds the shared position on the map (scrolling to its row) and answers it.
        RaidBattleView b = player("b");
        tap(b, RaidBattleView.homeButton(2).centerX(), RaidBattleView.homeButton(2).centerY());
        until(() -> !b.mapLoading);
        int index = -1;
        for (int i = 0; i < b.scoutReport.positions.size(); i++) {
            if (((BeastPosition) b.scoutReport.positions.get(i)).partyCode.equals(a.partyCode)) index = i;
        }
        for (int i = 0; i < index / 2; i++) beastButton(b, 6);
        tap(b, RaidBattleView.positionCell(index % 2).centerX(), RaidBattleView.positionCell(index % 2).centerY());
        beastButton(b, 5);
        assertEquals(20, b.screen);
        assertEquals(a.partyCode, b.currentParty.partyCode);
        assertEquals(2, b.currentParty.members.size());
    }

    @Test
    public void aPartyOutsideTheBeastRealmsIsRefused() throws Exception {
        RaidBattleView a = player("c"), b = player("d");
        a.screen = b.screen = 31;
        a.raidClient.createRally("qingyun", "c", "c", false, new CallbackRouter(a, 7));
        until(() -> !a.beastBusy && a.currentParty == null && !a.beastStatus.isEmpty());
        assertEquals("灵兽队伍未建立，请确认已安装插件3.7.6", a.beastStatus);
        beastButton(a, 0);
        assertEquals("请更新服务器插件后刷新灵兽队伍", a.mapStatus);
        assertNull(a.currentParty);
        String code = a.scoutReport.party.partyCode;
        b.raidClient.joinRally(code, "d", "d", "beast-qingluan", new RaidResultHandler(b, 22));
        until(() -> !b.beastStatus.isEmpty());
        assertEquals("灵兽队伍未加入，请确认已安装插件3.7.6", b.beastStatus);
        assertEquals(31, b.screen);
        assertNull(b.currentParty);
    }

    @Test
    public void aClimbAtTheTopBattlesTheMoonBoss() throws Exception {
        RaidBattleView a = player("g");
        tap(a, RaidBattleView.homeButton(3).centerX(), RaidBattleView.homeButton(3).centerY());
        until(() -> a.screen == 32 && !a.eventLoading);
        long hp = a.eventInfo.bossHp;
        tap(a, RaidBattleView.moonButton(0).centerX(), RaidBattleView.moonButton(0).centerY());
        until(() -> !a.climbLoading);
        // Strikes while the run climbs deal nothing; at the top (about 9.5 s) each one deals 1000.
        tap(a, RaidBattleView.moonButton(0).centerX(), RaidBattleView.moonButton(0).centerY());
        Start.frames(600);
        assertEquals(0, a.climbScore);
        for (int i = 0; i < 3; i++) tap(a, RaidBattleView.moonButton(0).centerX(), RaidBattleView.moonButton(0).centerY());
        assertEquals(3000, a.climbScore);
        Start.frames(70);
        until(() -> a.eventInfo.roundDamage == 3000);
        tap(a, RaidBattleView.moonButton(2).centerX(), RaidBattleView.moonButton(2).centerY());
        until(() -> !a.eventLoading);
        assertEquals(3000, a.eventInfo.roundDamage);
        assertEquals(hp - 3000, a.eventInfo.bossHp);
        assertEquals("1/1", a.eventInfo.personalRank + "/" + a.eventInfo.rankCount);
        // A retreat sends the battle's last state, ends the run and shows what it gave.
        tap(a, RaidBattleView.moonButton(0).centerX(), RaidBattleView.moonButton(0).centerY());
        tap(a, RaidBattleView.moonButton(1).centerX(), RaidBattleView.moonButton(1).centerY());
        until(() -> a.climbSubmitted);
        assertTrue(a.climbReward, a.climbReward.startsWith("本轮伤害 4000"));
    }

    @Test
    public void moonEventClimbSendsItsStateAndRetreats() throws Exception {
        RaidBattleView a = player("e");
        ((SharedPreferences) a.progress.prefs).edit().putString("leaderboard_name", "望月" + run).apply();
        RaidClient other = new RaidClient("f" + run);
        tap(a, RaidBattleView.homeButton(3).centerX(), RaidBattleView.homeButton(3).centerY());
        until(() -> a.screen == 32 && !a.eventLoading);
        int round = a.eventInfo.roundNumber;
        tap(a, RaidBattleView.moonButton(0).centerX(), RaidBattleView.moonButton(0).centerY());
        until(() -> !a.climbLoading);
        assertTrue(a.climbRunToken, a.climbRunToken.startsWith("R"));
        assertEquals(a.climbState.runToken, a.climbRunToken);
        assertEquals(a.climbState.roundNumber, a.climbRound);
        assertTrue(a.climbRound >= round);
        // The start sent y 780; the state sent after a second of frames carries the climber's place.
        Start.frames(70);
        assertTrue(a.climbProgress > 0f);
        until(() -> {
            try {
                for (UnitInfo unit : status(other).liveList) if (unit.displayName.equals("望月" + run) && unit.y == (int) (a.climberY * 1000f / 466f)) return true;
                return false;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        tap(a, RaidBattleView.moonButton(1).centerX(), RaidBattleView.moonButton(1).centerY());
        assertEquals("", a.climbRunToken);
        until(() -> {
            try {
                for (UnitInfo unit : status(other).liveList) if (unit.displayName.equals("望月" + run)) return false;
                return true;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
