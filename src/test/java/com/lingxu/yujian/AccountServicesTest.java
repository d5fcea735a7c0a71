package com.lingxu.yujian;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import app.license.RaidClient;

import game.HttpsConnection;
import game.RaidBattleView;
import game.StandIn;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.lingxu.yujian.BeastMoonTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Mail, skin unlocks, activation, announcement, analytics consent and update notes on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w466dp-h466dp-round-mdpi")
public class AccountServicesTest {
    // Status and banner of each stand-in mail, in its order.
    static final String[][] CLAIMS = {{"支持作者礼包 · 已领取", "支持作者礼包已领取"}, {"剑匣碎片已领取", "装备碎片已入账"},
            {"青鸾 · 已领取", "灵兽赠礼已入账"}, {"白泽碎片 · 已领取", "灵兽赠礼已入账"}, {"星辰砂已领取", "稀有材料已入账"},
            {"额外讨伐次数+1", "讨伐次数已入账"}, {"秘境星罗已永久领取", "永久皮肤已领取"}, {"新春礼包已领取", "礼包已领取"}};

    // A player of its own on the stand-in, on the home screen.
    static MainActivity player() {
        MainActivity activity = Start.open();
        activity.view.raidClient = new RaidClient("h9-" + System.nanoTime());
        return activity;
    }

    // The newest dialog once the announcement fetch of the start has answered.
    static AlertDialog latest(MainActivity activity) throws Exception {
        ((ExecutorService) activity.noticeStore.inFlight).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Runs the dialog clicks, then lets the analytics executor finish its queue and the sends queued on it.
    static void drain(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) ((ExecutorService) activity.pendingStore.executor).submit(() -> { }).get();
    }

    // Plays the steps, then lets the replies in until the condition holds.
    static void step(MainActivity activity, String steps, BooleanSupplier done) throws Exception {
        Start.play(activity, steps);
        until(done);
    }

    // Events the stand-in has recorded (none are sent by this call).
    static int recorded() throws Exception {
        HttpsConnection c = HttpsConnection.open(new URL(StandIn.start() + "analytics"));
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes());
        return new JSONObject(RaidClient.readJsonStream(c.getInputStream())).getInt("recorded");
    }

    @Test
    public void mailOfEachKindIsClaimedOnce() throws Exception {
        MainActivity activity = player();
        RaidBattleView view = activity.view;
        step(activity, "tap 135,255", () -> view.mailCount() == CLAIMS.length);
        Start.play(activity, "tap 313,280");
        for (int i = 0; i < CLAIMS.length; i++) {
            step(activity, (i == 0 ? "" : "tap 313,324; ") + "tap 153,280", () -> !view.mailBusy);
            assertEquals(CLAIMS[i][0], view.mailStatus);
            assertEquals(CLAIMS[i][1], view.bannerText);
            assertTrue(view.mailAt(i).claimed);
        }
        step(activity, "tap 153,280", () -> !view.mailBusy);
        assertEquals("该邮件已领取", view.mailStatus);
        step(activity, "tap 313,280; tap 153,280", () -> !view.mailBusy);
        assertEquals("暂无可领取邮件", view.mailStatus);
        assertTrue(view.skinKept(6));
    }

    @Test
    public void skinUnlocksAreKept() throws Exception {
        MainActivity activity = player();
        RaidBattleView view = activity.view;
        step(activity, "tap 135,255; tap 153,324", () -> !view.unlockBusy);
        assertEquals("青霄剑仙已永久解锁", view.bannerText);
        step(activity, "tap 313,324", () -> !view.unlockBusy);
        assertEquals("秘境星罗已永久解锁", view.bannerText);
        RaidBattleView next = Start.open().view;
        assertTrue(next.skinKept(8) && next.skinKept(6));
    }

    @Test
    public void activationIsRefusedAndGrantsNothing() throws Exception {
        MainActivity activity = Start.open();
        RaidBattleView view = activity.view;
        step(activity, "tap 331,255; tap 153,280; type abcd-1234", () -> !view.activating);
        assertTrue(view.licenseClient.formatDeviceCode().matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
        assertEquals("激活码 abcd-1234 无效，请联系作者核对", view.activationMessage);
        step(activity, "tap 313,280", () -> !view.activationMessage.startsWith("正在"));
        assertEquals("本周试用暂不可领取", view.activationMessage);
        step(activity, "tap 153,324", () -> !view.activationMessage.startsWith("正在"));
        assertEquals("未查询到支付记录", view.activationMessage);
        assertFalse(view.windUnlocked);
        assertEquals(0L, view.licenseClient.getTrialExpiry());
    }

    @Test
    public void announcementWaitsItsTurnAndShowsOnce() throws Exception {
        MainActivity activity = Start.open();
        AlertDialog consent = latest(activity);
        assertEquals(1, activity.dialogQueue.size());
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog notice = latest(activity);
        assertNotSame(consent, notice);
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity again = Start.open();
        latest(again);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void analyticsGoOutOnceWithConsentAndNeverWithout() throws Exception {
        int before = recorded();
        MainActivity cancelled = Start.open();
        SharedPreferences pending = (SharedPreferences) cancelled.pendingStore.prefs;
        cancelled.view.analytics.logEvent("raid_map_view", null);
        drain(cancelled);
        assertTrue(pending.contains("pending"));
        latest(cancelled).cancel();
        drain(cancelled);
        assertFalse(pending.contains("pending"));

        MainActivity agreed = Start.open();
        agreed.view.analytics.logEvent("raid_map_view", null);
        agreed.view.analytics.logEvent("guixu_view", null);
        latest(agreed).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain(agreed);
        assertEquals(before + 2, recorded());
        agreed.view.analytics.logEvent("guixu_view", null);
        drain(agreed);
        assertEquals(before + 3, recorded());
        assertFalse(pending.contains("pending"));

        agreed.getSharedPreferences("lingxu_analytics", 0).edit().remove("consent").commit();
        MainActivity refused = Start.open();
        refused.view.analytics.logEvent("guixu_view", null);
        latest(refused).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        drain(refused);
        refused.view.analytics.logEvent("guixu_view", null);
        drain(refused);
        assertFalse(pending.contains("pending"));
        assertEquals(before + 3, recorded());
    }

    @Test
    public void updateNotesLoadAndKeepTheSelection() throws Exception {
        MainActivity activity = player();
        RaidBattleView view = activity.view;
        step(activity, "tap 135,307", () -> !view.updateLoading);
        assertEquals(1108, view.updateInfo.version);
        assertEquals(3, view.updateItems.size());
        step(activity, "tap 233,115; tap 153,280", () -> !view.updateLoading);
        assertEquals(view.updateItems.get(1), view.selectedUpdateEntry);
    }
}
