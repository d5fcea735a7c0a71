package com.lingxu.yujian;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.RectF;

import game.RaidBattleView;
import game.StoryBattleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w466dp-h466dp-round-mdpi")
public class AppShellTest {

    static SharedPreferences prefs(RaidBattleView view) {
        return (SharedPreferences) view.progress.prefs;
    }

    // Holds (a press also advances any open dialogue) until the condition holds.
    static void holdUntil(RaidBattleView view, BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Start.touch(view, 233, 177, 30);
        }
        assertTrue(done.getAsBoolean());
    }

    // Waits for the cage to stop, then casts the sword art until its seals break.
    static void freeCage(RaidBattleView view) {
        StoryBattleView s = view.story;
        holdUntil(view, () -> s.rescueTarget != null && s.rescueTarget.stopped);
        for (int i = 0; i < 60 && !s.rescueTarget.burst; i++) {
            Start.touch(view, 68, 425, 1);
            Start.frames(60);
        }
        assertTrue(s.rescueTarget.burst);
    }

    @Test
    public void opensOnHomeWithItsButtons() throws Exception {
        MainActivity activity = Start.open();
        Start.play(activity, "");
        assertEquals(0, activity.view.screen);
        BufferedImage shot = ImageIO.read(new File("target/start/step-00.png"));
        assertEquals(-16181990, shot.getRGB(233, 440));
        for (int i = 0; i < RaidBattleView.HOME_LABELS.length; i++) {
            RectF button = RaidBattleView.homeButton(i);
            assertEquals(-14133938, shot.getRGB((int) button.left + 8, (int) button.centerY()));
        }
    }

    @Test
    public void storyChaptersBriefingAndBattle() throws Exception {
        MainActivity activity = Start.open();
        RaidBattleView view = activity.view;
        StoryBattleView s = view.story;
        prefs(view).edit().putInt("story_highest_chapter", 3).commit();
        Start.play(activity, "tap 135,151; tap 374,313; tap 374,313; tap 374,313");
        assertEquals(2, s.selectedChapter);
        Start.play(activity, "tap 92,313; tap 92,313; tap 233,313; tap 233,434; tap 233,313");
        assertEquals(1, s.screen);
        assertEquals(0, s.stageIndex);
        Start.play(activity, "tap 233,373; tap 233,177; tap 233,177; hold 60");
        assertEquals(2, s.screen);
        assertTrue(s.progress > 0.0f);
        Start.play(activity, "tap 68,425");
        assertFalse(s.bullets.isEmpty());
        assertTrue(s.skillCdA > 6.0f);
        Start.play(activity, "tap 398,425");
        assertEquals(177.0f, s.playerX, 0.01f);
        assertTrue(s.skillCdB > 3.0f);
        Start.frames(400);
        assertEquals(0.0f, s.skillCdA, 0.0f);
        assertEquals(0.0f, s.skillCdB, 0.0f);
        // Hit to death: the death timer runs, then the player rises in place with full hp.
        s.takeDamage(1000.0f);
        assertEquals(1, s.deathCount);
        assertEquals(0.0f, s.hp, 0.0f);
        Start.frames(200);
        assertEquals(0.0f, s.hp, 0.0f);
        Start.frames(100);
        assertEquals(0.0f, s.deathTimer, 0.0f);
        assertEquals(s.maxHp, s.hp, 0.0f);
        assertEquals(177.0f, s.playerX, 0.01f);
    }

    @Test
    public void storyRescueBranchSaveAndResume() throws Exception {
        MainActivity activity = Start.open();
        RaidBattleView view = activity.view;
        StoryBattleView s = view.story;
        prefs(view).edit().putInt("story_highest_chapter", 2).commit();
        Start.play(activity, "tap 135,151; tap 374,313; tap 233,313; tap 233,373");
        freeCage(view);
        assertEquals(1, prefs(view).getInt("story_rescue_merit", 0));
        holdUntil(view, () -> s.screen == 3);
        Start.play(activity, "tap 233,318");
        assertEquals(1, s.branch);
        assertEquals(2, s.screen);
        assertEquals(0.8f, s.spikeSpawnTimer, 0.1f);
        Start.play(activity, "tap 233,27");
        assertEquals(0, s.screen);
        assertEquals(2, prefs(view).getInt("story_saved_chapter", 0));
        assertEquals(1, prefs(view).getInt("story_saved_checkpoint", 0));
        Start.play(activity, "tap 233,396; tap 233,373");
        assertEquals(1, s.stageIndex);
        assertEquals(1, s.branch);
        assertTrue(s.branchDone);
        assertEquals(s.progressGoal * 0.34f, s.progress, 1.0f);
        // The same chapter's villager again: merit is counted once per chapter.
        freeCage(view);
        assertEquals(1, prefs(view).getInt("story_rescue_merit", 0));
        assertEquals(2, prefs(view).getInt("story_rescue_mask", 0));
    }

    @Test
    public void storyBossFallsAndTheClearIsSaved() throws Exception {
        MainActivity activity = Start.open();
        RaidBattleView view = activity.view;
        StoryBattleView s = view.story;
        prefs(view).edit().putInt("story_saved_chapter", 1).putInt("story_saved_checkpoint", 2).commit();
        Start.play(activity, "tap 135,151; tap 233,396; tap 233,373");
        freeCage(view);
        holdUntil(view, () -> s.inBossFight && !s.hasDialogue);
        // A weakened boss, so a few casts bring it down.
        s.bossHp = 40.0f;
        for (int i = 0; i < 30 && s.screen != 4; i++) {
            Start.touch(view, 68, 425, 1);
            Start.frames(60);
        }
        assertEquals(4, s.screen);
        assertEquals(1, view.progress.clearCount(1));
        assertEquals(2, view.progress.highestChapter());
        assertFalse(prefs(view).contains("story_saved_chapter"));
        Start.play(activity, "tap 233,387; tap 233,440");
        assertEquals(0, view.screen);
    }

    @Test
    public void nicknameDialogKeepsBadNamesAndSavesAGoodOne() throws Exception {
        MainActivity activity = Start.open();
        RaidBattleView view = activity.view;
        Start.play(activity, "tap 331,151; type");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("昵称不能为空", view.bannerText);
        Start.play(activity, "type 一二三四五六七八九十一二三");
        assertTrue(dialog.isShowing());
        assertEquals("昵称最多12个字", view.bannerText);
        Start.play(activity, "type 剑心");
        assertFalse(dialog.isShowing());
        assertEquals("剑心", view.progress.getNickname());
        assertEquals("昵称已保存：剑心", view.bannerText);
    }
}
