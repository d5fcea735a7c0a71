/*
 * Runs a ten-chapter side-scrolling battle mode with its own menus, driven by handleTouch, update
 * and drawScreen, which share the public fields below. handleTouch moves between a chapter-select
 * screen, a briefing, the battle, a branch choice and a clear screen. Entering battle from the
 * briefing resets all run state. While a touch is held, update scrolls the run forward, spawns
 * enemies, hazards, orbs and a rescue cage, and resolves hits; at the progress goal it starts a
 * boss fight. Defeating the boss writes the clear count to SharedPreferences. drawScreen paints
 * whichever screen is current, and drawHud renders the whole battlefield.
 */
package game;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import data.GameProgress;
import data.TextUtil;
import app.common.IntOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

/**
 * Holds all story-battle state in public fields, with no locking. Callers are expected to run
 * update, handleTouch and drawScreen from one thread, because they read and write the same lists
 * and counters.
 */
public final class StoryBattleView {

    /**
     * One entry per chapter, indexed by stageIndex and selectedChapter. startChapter clamps the
     * index to 0..9 and chapterNumeral has ten numerals, so the array must keep exactly ten
     * entries. The int argument of each entry is the chapter's base color, used for the background
     * gradient and the fallback boss body.
     */
    public static final StageData[] stages = {
            new StageData("\u96fe\u9690\u5c71\u95e8", "\u5c71\u95e8\u5931\u5b88 \u00b7 \u8ffd\u67e5\u5996\u6f6e", "\u96fe\u9b47\u72fc\u738b", -13542828, "\u6b8b\u7891\u53e4\u9053", "\u677e\u6797\u6697\u5f84", false),
            new StageData("\u8d64\u7802\u9a7f\u9053", "\u62a4\u9001\u7075\u7b26\u7a7f\u8d8a\u8352\u9a7f", "\u8d64\u7802\u874e\u7687", -9091529, "\u98ce\u8680\u9ad8\u5761", "\u5e9f\u5f03\u77ff\u9053", true),
            new StageData("\u6c89\u821f\u53e4\u6e21", "\u6e21\u53e3\u6c34\u5996\u622a\u65ad\u5f52\u9014", "\u7384\u6f6e\u9cc4\u7956", -14201757, "\u65ad\u6865", "\u6c89\u8239\u8179\u5730", false),
            new StageData("\u767e\u5080\u57ce", "\u673a\u5173\u57ce\u4e2d\u5bfb\u627e\u5e78\u5b58\u8005", "\u5343\u673a\u5080\u5c06", -10927009, "\u57ce\u5899\u5f29\u9053", "\u5730\u5e95\u673a\u5173", true),
            new StageData("\u5e7d\u706b\u77ff\u7a9f", "\u987e\u7384\u821f\u73b0\u8eab\u5e76\u80a9\u7834\u9635", "\u5e7d\u706b\u9b3c\u6bcd", -11324598, "\u7194\u5ca9\u6808\u9053", "\u5bd2\u6676\u77ff\u8109", false),
            new StageData("\u5929\u88c2\u5251\u5173", "\u53cc\u5251\u5408\u74a7\u653b\u7834\u9b54\u5173", "\u88c2\u5929\u9b54\u733f", -12630677, "\u6b63\u9762\u5251\u5173", "\u60ac\u5d16\u7d22\u9053", true),
            new StageData("\u90aa\u5ff5\u8680\u5fc3", "\u6614\u65e5\u5251\u53cb\u5df2\u6210\u9635\u524d\u4e4b\u654c", "\u90aa\u5251\u00b7\u987e\u7384\u821f", -10473662, "\u62a4\u5fc3\u5251\u9635", "\u65ad\u5ff5\u77f3\u9636", false),
            new StageData("\u4e07\u5996\u884c\u5bab", "\u6f5c\u5165\u5996\u519b\u8179\u5730\u593a\u56de\u9635\u56fe", "\u4e5d\u9996\u5996\u4faf", -11643343, "\u5996\u5175\u6821\u573a", "\u884c\u5bab\u5bc6\u5eca", true),
            new StageData("\u661f\u9668\u8352\u539f", "\u5929\u5916\u90aa\u6676\u6b63\u5728\u5524\u9192\u53e4\u9b54", "\u661f\u8680\u5de8\u50cf", -13355427, "\u9668\u661f\u5751", "\u6d6e\u5ca9\u5929\u8def", true),
            new StageData("\u7075\u589f\u7ec8\u9635", "\u5341\u7ae0\u56e0\u679c\u6c47\u4e8e\u6700\u540e\u4e00\u5251", "\u65e0\u76f8\u5929\u9b54", -13621169, "\u516d\u5668\u9547\u9b54", "\u5b64\u5251\u65a9\u5fc3", true)
    };

    /**
     * Supplies highestChapter and clearCount, and its prefs object is cast to SharedPreferences
     * for every save, clear and rescue record written here.
     */
    public final GameProgress app;
    /**
     * May be null. The enemy, boss, player and sword-bolt drawing each check it and fall back to
     * simple shapes drawn with this class's own paints.
     */
    public final RaidBattleView spriteRenderer;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. This paint is shared by every draw method here, so any code
     * that sets a shader on it must set it back to null before text or panels are drawn; drawText
     * also resets style and bold for the same reason.
     */
    public final Paint fillPaint = new Paint(1);
    /**
     * Set to round caps and joins in the constructor. Callers set color and width before each use,
     * so no width carries over on purpose.
     */
    public final Paint strokePaint = new Paint(1);
    public final Random random = new Random();
    /**
     * Live battlefield objects. update only marks entries done, hit or collected while it loops
     * over them, and prunes the lists with removeIf after every loop has finished. Removing from
     * an ArrayList inside a for-each would throw ConcurrentModificationException.
     */
    public final ArrayList<Enemy> enemies = new ArrayList<>();
    public final ArrayList<Bullet> bullets = new ArrayList<>();
    /**
     * Hazards told apart by kind: 0 is the ground lance at y 354, 1 is a hanging seal at y 202 or
     * 315, and 2 is a stone at a random height.
     */
    public final ArrayList<Trail> spikes = new ArrayList<>();
    /**
     * Pickups whose kind 0..4 selects heal, guard, speed, pierce or a thunderBlast. Both update
     * and drawHud index a five-color array with that kind.
     */
    public final ArrayList<Ripple> orbs = new ArrayList<>();
    /**
     * Capped at 110 entries by spawnParticles. The dash in handleTouch adds its 18 particles
     * directly, so it does not go through that cap.
     */
    public final ArrayList<Particle> particles = new ArrayList<>();

    /**
     * 0 is chapter select, 1 the chapter briefing, 2 the battle, 3 the branch choice and 4 the
     * chapter-clear overlay. drawScreen and handleTouch both branch on this value.
     */
    public int screen = 0;
    /**
     * Zero-based chapter of the current run, always in 0..9 because startChapter is the only
     * writer and it clamps.
     */
    public int stageIndex = 0;
    /**
     * Zero-based chapter shown on the select screen. The next-chapter button stops it at
     * highestChapter() - 1.
     */
    public int selectedChapter = 0;
    /**
     * 0, 1 or 2. update raises it as progress passes 34% and 68% of the goal. The save button
     * stores it, and the battle start converts it back into a starting progress.
     */
    public int checkpoint = 0;
    /**
     * -1 until a route is chosen, then 0 or 1. Route 0 adds 2 units per second to the scroll
     * speed.
     */
    public int branch = -1;
    /**
     * Per-run tallies shown in the HUD and on the clear screen. The battle-start button zeroes
     * deathCount and spirit, and also rescueCount.
     */
    public int deathCount = 0;
    public int spirit = 0;
    public int rescueCount = 0;

    /**
     * Distance scrolled toward progressGoal. It only grows while the touch is held, no boss is
     * active and no parked cage blocks the way.
     */
    public float progress = 0.0f;
    /**
     * Set to 2380 + 145 per chapter when battle starts. Stage 4, for example, needs 2380 + 580 =
     * 2960.
     */
    public float progressGoal;
    /**
     * Once true, the branch screen cannot appear again in this run. The battle start sets it true
     * when a branch is already known or the chapter has no branching.
     */
    public boolean branchDone = false;
    public boolean inBossFight = false;
    public boolean bossDefeated = false;
    public float spawnScale;
    /**
     * Seconds until the next enemy, hazard and orb spawn. They only count down inside the
     * scrolling block of update, so they pause during the boss fight and while the player is not
     * holding.
     */
    public float enemySpawnTimer;
    public float spikeSpawnTimer;
    public float orbSpawnTimer;
    /**
     * Limits each run to one rescue cage. rescueTarget keeps the cage until the boss fight starts,
     * where it is set back to null.
     */
    public boolean rescueSpawned = false;
    public Spark rescueTarget = null;

    /**
     * The player starts at (105, 326). The dash clamps x to 72..224, and a hazard hit knocks x
     * back by 22 but never below 62.
     */
    public float playerX = 105.0f;
    public float playerY = 326.0f;
    public float hp;
    public float maxHp;
    /**
     * While above zero, takeDamage ignores hits. It is set to 0.5 after a hit lands, to 0.85 by
     * the dash and to 1.3 at battle start.
     */
    public float hitCooldown = 0.0f;
    /**
     * Set to 4.5 on death. While above zero the player cannot be hit, cannot cast either skill,
     * and is drawn as a shadow with a countdown instead of a sprite.
     */
    public float deathTimer = 0.0f;

    /**
     * Style index for colors. Styles 6, 7 and 8 have their own bolt color in getSwordColor, and
     * style 10 adds orbiting dots to the sprite.
     */
    public int swordStyle = 0;
    public int swordPower = 0;
    /**
     * vitality cuts incoming damage by 0.055 per level and adds 20 max HP per level. homingLevel
     * bends player bolts toward targets, and from level 3 on it also makes new bolts pierce.
     */
    public int vitality = 0;
    public int homingLevel = 0;
    /**
     * 1 draws the companion oval below the player; 0 and any other value draw a shape above the
     * player, 25 units to the left.
     */
    public int companionType = 0;
    /**
     * Indices used here: 0 raises skill and boss damage and unlocks the triple bolt; 1 cuts damage
     * and adds max HP; 2 scales thunderBlast; 3 shortens skill A's cooldown; 4 gives the echo
     * chance; 5 adds max HP.
     */
    public final int[] talents = new int[6];
    /**
     * Remaining cooldowns in seconds. The skill buttons show the number with one decimal until it
     * reaches zero.
     */
    public float skillCdA = 0.0f;
    public float skillCdB = 0.0f;
    /**
     * Counts skill A casts in this run. Every third cast fires the extra triple bolt when
     * talents[0] is above zero.
     */
    public int shotCount = 0;
    /**
     * Pickup buff timers. guardBuff above zero absorbs whole hits, and pierceBuff above zero makes
     * newly fired bolts pierce. Pickups use Math.max, so a shorter pickup never cuts an active
     * longer buff.
     */
    public float guardBuff = 0.0f;
    public float speedBuff = 0.0f;
    public float pierceBuff = 0.0f;
    /**
     * Shown in a panel under the HUD while messageTimer is above zero. showMessage sets 2.8
     * seconds, and the boss clear sets 5.
     */
    public String message = "";
    public float messageTimer = 0.0f;

    /**
     * Boss health, rolled when the boss fight starts. The HUD bar divides by bossMaxHp, so that
     * value is only meaningful once inBossFight is true.
     */
    public float bossHp;
    public float bossMaxHp;
    /**
     * Vertical center of the boss, which stays at x 350. update keeps it clamped to 175..340.
     */
    public float bossY = 270.0f;
    /**
     * Countdown of the boss's telegraph. While it is above zero, drawPatternWarning shows where
     * the next pattern lands, and the pattern fires on the frame the countdown crosses zero.
     */
    public float bossPatternTimer = 0.0f;
    public float bossVolleyTimer;
    public float bossSkillTimer;
    /**
     * The player's y captured when the telegraph starts. The pattern therefore lands where the
     * player stood at the warning, not where they stand when it fires.
     */
    public float patternCenterY;

    /**
     * Lines of the current conversation. While hasDialogue is true, handleTouch spends every touch
     * on advancing the index, and drawHud paints the dialogue box on top of everything.
     */
    public String[] dialogueLines = new String[0];
    public int dialogueIndex = 0;
    public boolean hasDialogue = false;

    public float slowFactor;
    public boolean hitThisFrame = false;

    /**
     * Phase source for the pulses, bobbing, the boss sway and the player's swing cycle.
     */
    public float animTime = 0.0f;

    /**
     * Opens the select screen on the highest unlocked chapter. highestChapter() must return at
     * least 1, because drawScreen indexes stages with this value.
     */
    public StoryBattleView(GameProgress app, RaidBattleView spriteRenderer) {
        this.app = app;
        this.spriteRenderer = spriteRenderer;
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.selectedChapter = app.highestChapter() - 1;
    }

    /**
     * Clamps before indexing, so 0 or a negative number gives the first numeral and anything above
     * 10 gives the tenth.
     */
    public static String chapterNumeral(int number) {
        String[] digits = {"\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341"};
        int clamped = clampInt(number, 1, 10);
        return digits[clamped - 1];
    }

    /**
     * Assumes min <= max. If min is greater than max, min is returned, because Math.max is applied
     * last.
     */
    public static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Subtracts the same amount from each channel and clamps each to 0..255. For example, channels
     * (40, 60, 90) darkened by 28 become (12, 32, 62). A negative amount lightens, which the
     * fallback boss body uses with -44. The result is always opaque, because Color.rgb drops any
     * alpha.
     */
    public static int darken(int color, int amount) {
        return Color.rgb(clampInt(Color.red(color) - amount, 0, 255), clampInt(Color.green(color) - amount, 0, 255), clampInt(Color.blue(color) - amount, 0, 255));
    }

    /**
     * Euclidean distance. Every circular hit test in update compares this against a fixed radius.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt((double) ((dx * dx) + (dy * dy)));
    }

    public final void drawCenteredText(Canvas canvas, String text, float x, float y, float size, int color, boolean bold) {
        drawText(x, y, size, color, canvas, Paint.Align.CENTER, text, bold);
    }

    /**
     * With talents[2] at 2, the boss takes 300 before damageBoss applies its own talent scaling,
     * and every enemy loses 176 hp. This path lowers enemy hp directly and does not award spirit
     * or roll an orb drop, as the bolt kill in update does.
     */
    public final void thunderBlast() {
        if (inBossFight) {
            damageBoss(210 + (talents[2] * 45));
        }
        for (Enemy shot : enemies) {
            shot.hp -= 120 + (talents[2] * 28);
        }
        spawnParticles(300.0f, 210.0f, -2574849, 34);
    }

    /**
     * Advances the battle by dt seconds, with touchHeld as the only forward input. The steps run
     * in a fixed order: scrolling and spawning, then moving every object by the shared scroll,
     * boss AI, bullet flight and hits, and last the pruning. Reaching the branch point returns at
     * once, so nothing else moves on that frame.
     */
    public final void update(float dt, boolean touchHeld) {
        StageData stage = stages[this.stageIndex];
        // A cage that is still sealed and has reached its stop at x 326 blocks the run. Progress,
        // spawning and the shared scroll all halt until its seals are broken.
        boolean rescueActive = this.rescueTarget != null && !this.rescueTarget.burst && this.rescueTarget.x <= 326.0f;
        if (!this.inBossFight && touchHeld && !rescueActive) {
            // For stage 3 on route 0 at dt 0.016, this is 0.016 × (6.6 + 42 + 2) = 0.81 units per
            // frame.
            float scrollSpeed = dt * (((float) this.stageIndex) * 2.2f + 42.0f + ((float) (this.branch == 0 ? 2 : 0)));
            this.progress = Math.min(this.progressGoal, this.progress + scrollSpeed);
            // With the stage 0 goal of 2380, checkpoint 1 begins at 809.2 and checkpoint 2 at
            // 1618.4.
            this.checkpoint = this.progress >= this.progressGoal * 0.68f ? 2 : this.progress >= this.progressGoal * 0.34f ? 1 : 0;
            // Fires at 47% of the goal, which is 1118.6 on stage 0. The run then waits on screen 3
            // until chooseBranch puts it back on screen 2.
            if (stage.branching && !this.branchDone && this.progress >= this.progressGoal * 0.47f) {
                this.branchDone = true;
                this.screen = 3;
                return;
            }
            this.enemySpawnTimer -= dt;
            this.spikeSpawnTimer -= dt;
            this.orbSpawnTimer -= dt;
            if (this.enemySpawnTimer <= 0.0f) {
                // On stage 0, 18% of spawns are tier 2. Of the rest, 34% are tier 1, about 27.9%
                // overall, and the remaining 54.1% are tier 0. On stage 9 the tier 2 chance rises
                // to 31.5%.
                int tier = this.random.nextFloat() < 0.18f + (this.stageIndex * 0.015f) ? 2 : this.random.nextFloat() < 0.34f ? 1 : 0;
                // Tier 2 appears in a higher band, because its y then drifts in a sine wave.
                float y = tier == 2 ? IntOptions.randomRange(this.random, 125.0f, 170.0f) : IntOptions.randomRange(this.random, 92.0f, 275.0f);
                // A tier 1 enemy on stage 2 gets 55 + 24 + 28 = 107 hp.
                float hp = 55 + (this.stageIndex * 12) + (tier * 28);
                float x = IntOptions.randomRange(this.random, 35.0f, 500.0f);
                this.enemies.add(new Enemy(x, y, hp, tier));
                // The lower bound of the interval falls by 0.045 per stage, from 1.42 on stage 0
                // to 1.015 on stage 9. The 0.72 floor is never reached within ten stages.
                this.enemySpawnTimer = IntOptions.randomRange(this.random, 0.5f, Math.max(0.72f, 1.42f - (this.stageIndex * 0.045f)));
            }
            if (this.spikeSpawnTimer <= 0.0f) {
                // Group 0 is the ground lance, group 1 a seal at y 202 or 315, and group 2 a stone
                // anywhere in 105..250.
                int group = this.random.nextInt(3);
                float spikeY = group == 0 ? 354.0f : group == 1 ? this.random.nextBoolean() ? 202 : 315 : IntOptions.randomRange(this.random, 105.0f, 250.0f);
                Trail spike = new Trail();
                spike.x = 510.0f;
                spike.y = spikeY;
                spike.kind = group;
                spike.width = group == 0 ? 66.0f : group == 1 ? 52.0f : 54.0f;
                // For a group 1 seal, height is its vertical gap. The upper seal (y 202) gets
                // 174 and the lower one (y 315) gets 146.
                spike.height = group == 0 ? 48.0f : group == 1 ? spikeY < 260.0f ? 174 : 146 : 54.0f;
                this.spikes.add(spike);
                // The next hazard comes 2.35 to 4.5 seconds later.
                this.spikeSpawnTimer = (this.random.nextFloat() * 2.15f) + 2.35f;
            }
            if (this.orbSpawnTimer <= 0.0f) {
                float orbY = IntOptions.randomRange(this.random, 170.0f, 205.0f);
                int kind = this.random.nextInt(5);
                this.orbs.add(new Ripple(500.0f, orbY, kind));
                // The next orb comes 6.5 to 12 seconds later.
                this.orbSpawnTimer = (this.random.nextFloat() * 5.5f) + 6.5f;
            }
            // Starting the boss empties the enemy, hazard and orb lists and drops the cage. The
            // bullets list is left as it is.
            if (this.progress >= this.progressGoal) {
                this.inBossFight = true;
                this.enemies.clear();
                this.spikes.clear();
                this.orbs.clear();
                this.rescueTarget = null;
                // On a first attempt at stage 0 the boss has 2650 hp. Stage 9 after two earlier
                // clears has 240 + 4590 + 2650 = 7480.
                this.bossHp = app.clearCount(this.stageIndex + 1) * 120 + (this.stageIndex * 510 + 2650);
                this.bossMaxHp = this.bossHp;
                this.bossVolleyTimer = 1.2f;
                this.bossSkillTimer = 4.4f;
                this.bossPatternTimer = 0.0f;
                StageData bossStage = stages[this.stageIndex];
                // Stage 6 has its own boss dialogue. Every other chapter builds the first line
                // from its bossName.
                if (this.stageIndex == 6) {
                    showDialogue(new String[]{"\u90aa\u5251\u00b7\u987e\u7384\u821f\uff1a\u62d4\u5251\uff01\u8ba9\u6211\u770b\u770b\u8c01\u624d\u914d\u6d3b\u4e0b\u53bb\uff01", "\u767d\u8863\u5251\u4fee\uff1a\u8fd9\u4e00\u5251\u4e0d\u6740\u6545\u53cb\uff0c\u53ea\u65a9\u4f60\u5fc3\u4e2d\u90aa\u5ff5\u3002"});
                } else {
                    showDialogue(new String[]{bossStage.bossName.concat("\uff1a\u95ef\u5230\u8fd9\u91cc\uff0c\u4e5f\u4e0d\u8fc7\u662f\u9001\u6765\u4e00\u7f15\u751f\u9b42\u3002"), "\u767d\u8863\u5251\u4fee\uff1a\u5996\u9635\u5df2\u7834\uff0c\u4f60\u5df2\u65e0\u8def\u53ef\u9000\u3002"});
                }
            }
            // The trigger point depends only on stageIndex % 3 and the goal, so chapters 0, 3, 6
            // and 9 share the same fraction, and so on.
            if (!this.rescueSpawned && this.progress >= IntOptions.scaleLinear(this.stageIndex % 3, 0.055f, 0.27f, this.progressGoal)) {
                this.rescueSpawned = true;
                Spark cage = new Spark();
                // The cage enters from x 510.
                cage.x = 510.0f;
                cage.y = IntOptions.cycleStep(this.stageIndex, 2, 92, 238);
                // Stages 0-3 have 4 seals, stages 4-7 have 5, and stages 8-9 have 6. Each hit by a
                // player bolt removes one.
                cage.seals = (this.stageIndex / 4) + 4;
                this.rescueTarget = cage;
                showDialogue(new String[]{"\u53d7\u56f0\u6751\u6c11\uff1a\u4ed9\u957f\u6551\u547d\uff01\u5996\u7269\u628a\u6211\u4eec\u5c01\u5728\u8fd9\u91cc\uff01", "\u767d\u8863\u5251\u4fee\uff1a\u9000\u5230\u7262\u7b3c\u4e2d\u592e\uff0c\u6211\u5148\u7834\u9664\u5c01\u5370\u3002"});
            }
        }
        // This shared scroll moves every object, even while the touch is released. It is zero
        // during the boss fight and while a parked cage blocks the run, which freezes all of them
        // in place.
        float scrollSpeed2 = 0.0f;
        if (!this.inBossFight && !rescueActive) {
            scrollSpeed2 = IntOptions.scaleLinear(this.stageIndex, 2.2f, 42.0f, dt);
        }
        // Enemies only move by the shared scroll; they have no speed of their own.
        for (Enemy enemy : this.enemies) {
            enemy.x -= scrollSpeed2;
            enemy.age += dt;
            // Only tier 2 bobs, with its phase taken from its own age.
            if (enemy.tier == 2) {
                enemy.y = IntOptions.addWave((float) Math.sin(enemy.age * 3.2f), 18.0f, dt, enemy.y);
            }
            // An enemy that passes the player deals its contact damage only once.
            if (enemy.x < this.playerX + 12.0f && !enemy.passedPlayer) {
                enemy.passedPlayer = true;
                // Passing the player costs 24 for tier 1 and 17 for tiers 0 and 2. takeDamage may
                // still ignore it during cooldown, guard or death.
                takeDamage(enemy.tier == 1 ? 24.0f : 17.0f);
            }
        }
        for (Trail spike : this.spikes) {
            spike.x -= scrollSpeed2;
            // Seals use their full half gap, while other hazards use 42% of their height. A ground
            // lance of height 48 therefore has a half-height of 20.16, and with the margin the hit
            // reaches 38.16 vertically and 42.7 horizontally.
            float halfHeight = spike.kind == 1 ? spike.height * 0.5f : spike.height * 0.42f;
            // Each spike hits at most once. The hit
            // box is about half the spike's width plus 13 across, and its half-height plus 18 up
            // and down.
            if (!spike.hit && Math.abs(spike.x - this.playerX) < (spike.width * 0.45f) + 13.0f && Math.abs(spike.y - this.playerY) < halfHeight + 18.0f) {
                spike.hit = true;
                // Stones cost 34, and the other hazards cost 24.
                takeDamage(spike.kind == 2 ? 34.0f : 24);
                this.playerX = Math.max(62.0f, this.playerX - 22.0f);
                showMessage(spike.kind == 0 ? "\u649e\u4e0a\u5730\u523a \u00b7 \u5411\u4e0a\u8eb2\u907f" : spike.kind == 1 ? "\u89e6\u78b0\u60ac\u7a7a\u5c01\u5370 \u00b7 \u6539\u8d70\u4e0b\u8def" : "\u6eda\u77f3\u51b2\u649e \u00b7 \u6ce8\u610f\u6362\u9053");
            }
        }
        for (Ripple ripple : this.orbs) {
            ripple.x -= scrollSpeed2;
            ripple.age += dt;
            // Each orb pays out once.
            if (!ripple.collected && distance(ripple.x, ripple.y, this.playerX, this.playerY) < 32.0f) {
                ripple.collected = true;
                int kind = ripple.kind;
                if (kind == 0) {
                    // With maxHp 250, this adds 70 and stops at 250.
                    this.hp = Math.min(this.maxHp, this.hp + (this.maxHp * 0.28f));
                    showMessage("\u56de\u6625\u4e39 \u00b7 \u6c14\u8840\u6062\u590d");
                }
                if (kind == 1) {
                    this.guardBuff = Math.max(this.guardBuff, 5.5f);
                    showMessage("\u62a4\u5fc3\u7b26 \u00b7 \u62b5\u5fa1\u4f24\u5bb3");
                }
                if (kind == 2) {
                    this.speedBuff = Math.max(this.speedBuff, 7.0f);
                    showMessage("\u75be\u98ce\u7b26 \u00b7 \u5251\u6c14\u52a0\u901f");
                }
                if (kind == 3) {
                    this.pierceBuff = Math.max(this.pierceBuff, 7.0f);
                    showMessage("\u7834\u9635\u7b26 \u00b7 \u5251\u6c14\u8d2f\u7a7f");
                }
                if (kind == 4) {
                    thunderBlast();
                    showMessage("\u96f7\u9e23\u73e0 \u00b7 \u5929\u96f7\u8361\u654c");
                }
                // The five colors match the orb colors in drawHud, so both arrays must change
                // together. The clamp keeps an unexpected kind inside the array.
                spawnParticles(ripple.x, ripple.y, (new int[]{-7412051, -6299649, -11398, -25736, -3036929})[clampInt(kind, 0, 4)], 18);
            }
        }
        if (this.rescueTarget != null && !this.rescueTarget.burst) {
            this.rescueTarget.x -= scrollSpeed2;
            // The cage stops at x 326 and its two guards spawn exactly once, guarded by stopped.
            if (this.rescueTarget.x <= 326.0f && !this.rescueTarget.stopped) {
                this.rescueTarget.x = 326.0f;
                this.rescueTarget.stopped = true;
                // On stage 0 the guards have 92 hp (tier 1, above the cage) and 78 hp (tier 0,
                // below it). Both are placed to the right of the cage.
                this.enemies.add(new Enemy(382.0f, this.rescueTarget.y - 54.0f, 92 + (this.stageIndex * 12), 1));
                this.enemies.add(new Enemy(418.0f, this.rescueTarget.y + 35.0f, 78 + (this.stageIndex * 10), 0));
                showMessage("\u51fb\u9000\u5b88\u536b \u00b7 \u5bf9\u51c6\u7262\u7b3c\u7834\u9664\u5c01\u5370");
            }
        }
        // Boss AI runs only until the defeat flag is set. After that, damageBoss has already
        // marked every bullet done.
        if (this.inBossFight && !this.bossDefeated) {
            this.bossVolleyTimer -= dt;
            this.bossSkillTimer -= dt;
            // The boss drifts on a sine of animTime, with the chapter feeding the phase scale. The
            // result stays clamped to 175..340.
            this.bossY = clampFloat(IntOptions.addWave((float) Math.sin(IntOptions.scaleLinear(this.stageIndex, 0.04f, 1.25f, this.animTime)), 22.0f, dt, this.bossY), 175.0f, 340.0f);
            // The boss works in two phases. A running telegraph is counted down and fires when it
            // crosses zero; a new telegraph can only start once none is pending. The aimed volley
            // below runs on its own timer in both phases.
            if (this.bossPatternTimer > 0.0f) {
                this.bossPatternTimer -= dt;
                if (this.bossPatternTimer <= 0.0f) {
                    // Stage 6 is tested first. Since 6 % 5 is 1, it would otherwise get the fan
                    // pattern.
                    int pattern = this.stageIndex % 5;
                    if (this.stageIndex == 6) {
                        for (int lane = -1; lane <= 1; lane++) {
                            // Three thrusts 42 units apart around the captured center, starting at
                            // x 366, 390 and 414 and moving left at 178 per second with a fixed 34
                            // damage.
                            this.bullets.add(new Bullet(lane * 24 + 390, this.patternCenterY + (lane * 42), -178.0f, 0.0f, 34.0f, true, false));
                        }
                    } else if (pattern == 0 || pattern == 3) {
                        for (int lane = 0; lane < 5; lane++) {
                            // Five lanes from 70 above the captured center to 70 below, 35 apart,
                            // each dealing stageIndex + 27.
                            float laneY = this.patternCenterY - 70.0f + (lane * 35);
                            // The middle lane stays open when the player stands in it
                            if (!(Math.abs(laneY - this.playerY) < 18.0f) || lane != 2) {
                                float x = 440 + (lane * 18);
                                this.bullets.add(new Bullet(x, laneY, -150.0f - (this.stageIndex * 2), 0.0f, this.stageIndex + 27, true, false));
                            }
                        }
                    } else if (pattern == 1) {
                        for (int ray = 0; ray < 6; ray++) {
                            // The angles run from 0.72π to 1.32π, about 129.6° to 237.6°. Every
                            // cosine there is negative, so the whole fan heads left from the boss.
                            // drawPatternWarning draws its lines with the same formula.
                            double angle = (float) (ray * 3.141592653589793 * 0.12 + 2.261946710584651);
                            this.bullets.add(new Bullet(350.0f, this.bossY, (float) Math.cos(angle) * 125.0f, (float) Math.sin(angle) * 125.0f, this.stageIndex + 25, true, false));
                        }
                    } else {
                        for (int lane = 0; lane < 4; lane++) {
                            // Bullets alternate 48 above and below the captured center. Even lanes
                            // start above with vy +10 and odd lanes below with vy -10, so each
                            // drifts toward the center as it flies left.
                            this.bullets.add(new Bullet(438 + (lane * 32), this.patternCenterY + (lane % 2 == 0 ? -48 : 48), -185.0f, lane % 2 == 0 ? 10.0f : -10.0f, this.stageIndex + 29, true, false));
                        }
                    }
                    spawnParticles(350.0f, this.bossY, getSwordColor(), 24);
                }
            } else if (this.bossSkillTimer <= 0.0f) {
                // Gives the player 1.25 seconds of warning before the pattern fires.
                this.bossPatternTimer = 1.25f;
                this.patternCenterY = this.playerY;
                // Stage 9 waits 9.2 - 1.62 = 7.58 seconds between patterns. The 6.8 floor would
                // need a stage index of 14 or more.
                this.bossSkillTimer = Math.max(6.8f, 9.2f - (this.stageIndex * 0.18f));
                showMessage(stage.bossName.concat(" \u00b7 \u9b54\u52bf\u51dd\u805a"));
            }
            if (this.bossVolleyTimer <= 0.0f) {
                // Aims from just left of the boss center toward the player's current position.
                float baseAngle = (float) Math.atan2(this.playerY - this.bossY, this.playerX - 352.0f);
                int count = this.stageIndex >= 6 ? 3 : 2;
                for (int s = 0; s < count; s++) {
                    // For three shots the offsets are -0.18, 0 and +0.18 radians; for two they are
                    // -0.09 and +0.09.
                    double angle2 = baseAngle + ((s - ((count - 1) * 0.5f)) * 0.18f);
                    this.bullets.add(new Bullet(342.0f, this.bossY, (float) Math.cos(angle2) * 92.0f, (float) Math.sin(angle2) * 92.0f, this.stageIndex + 14, true, false));
                }
                // Stage 0 fires every 1.45 seconds and stage 9 every 1.045. The 0.78 floor is
                // never reached within ten stages.
                this.bossVolleyTimer = Math.max(0.78f, 1.45f - (this.stageIndex * 0.045f));
            }
        }
        for (Bullet bullet : this.bullets) {
            if (!bullet.done) {
                // Only player bolts steer, and only vertically, by changing vy.
                if (!bullet.enemy && this.homingLevel > 0) {
                    float targetY;
                    if (this.inBossFight) {
                        targetY = this.bossY;
                    } else {
                        targetY = bullet.y;
                        float best = Float.MAX_VALUE;
                        // Picks the live enemy with the smallest Manhattan distance. With none
                        // alive, targetY stays equal to the bolt's own y, so the pull is zero.
                        for (Enemy enemy : this.enemies) {
                            float score = Math.abs(enemy.x - bullet.x) + Math.abs(enemy.y - bullet.y);
                            if (!enemy.done && score < best) {
                                best = score;
                                targetY = enemy.y;
                            }
                        }
                    }
                    // A target 60 units below gives 42, which is clamped to 35. With dt 0.02 and
                    // homingLevel 2, vy grows by 1.4 that frame.
                    bullet.vy += clampFloat((targetY - bullet.y) * 0.7f, -35.0f, 35.0f) * dt * this.homingLevel;
                }
                bullet.x += bullet.vx * dt;
                bullet.y += bullet.vy * dt;
                float damage = bullet.damage;
                if (bullet.enemy) {
                    // Enemy bullets only hit a living player within 19 units. The bullet is spent
                    // even when takeDamage ignores the hit because of cooldown or guard.
                    if (this.deathTimer <= 0.0f && distance(bullet.x, bullet.y, this.playerX, this.playerY) < 19.0f) {
                        bullet.done = true;
                        takeDamage(damage);
                    }
                } else if (this.inBossFight && !this.bossDefeated && distance(bullet.x, bullet.y, 350.0f, this.bossY) < 45.0f) {
                    damageBoss(damage);
                    if (!bullet.pierce) {
                        bullet.done = true;
                    }
                } else if (this.rescueTarget != null && !this.rescueTarget.burst && distance(bullet.x, bullet.y, this.rescueTarget.x, this.rescueTarget.y) < 31.0f) {
                    Spark cage = this.rescueTarget;
                    cage.seals--;
                    spawnParticles(this.rescueTarget.x, this.rescueTarget.y, -2972161, 12);
                    // The burst flag makes the rescue reward run once, even if more bolts arrive
                    // on the same frame.
                    if (this.rescueTarget.seals <= 0 && !this.rescueTarget.burst) {
                        this.rescueTarget.burst = true;
                        this.rescueCount++;
                        int chapter = Math.max(1, Math.min(10, this.stageIndex + 1));
                        SharedPreferences prefs = (SharedPreferences) app.prefs;
                        int mask = prefs.getInt("story_rescue_mask", 0);
                        // Each chapter owns one bit: stage 3 is chapter 4, so it uses bit value 8.
                        int bit = 1 << chapter - 1;
                        boolean firstSave;
                        if ((mask & bit) != 0) {
                            firstSave = false;
                        } else {
                            // Only the first rescue in a chapter writes the mask and adds one
                            // merit, capped at 10. apply() queues the write without blocking the
                            // frame.
                            prefs.edit().putInt("story_rescue_mask", mask | bit)
                                    .putInt("story_rescue_merit",
                                            Math.min(10, Math.max(0, Math.min(10, ((SharedPreferences) app.prefs).getInt("story_rescue_merit", 0))) + 1))
                                    .apply();
                            firstSave = true;
                        }
                        // Stage 7 gives kind 2, the speed buff. Stages 4 and 9 give kind 4.
                        int rewardKind = this.stageIndex % 5;
                        String rewardName;
                        if (rewardKind == 0) {
                            this.hp = Math.min(this.maxHp, this.hp + (this.maxHp * 0.35f));
                            rewardName = "\u56de\u6625\u7075\u836f";
                        } else if (rewardKind == 1) {
                            this.guardBuff = Math.max(this.guardBuff, 8.0f);
                            rewardName = "\u62a4\u6751\u7075\u7b26";
                        } else if (rewardKind == 2) {
                            this.speedBuff = Math.max(this.speedBuff, 10.0f);
                            rewardName = "\u75be\u98ce\u5251\u7b26";
                        } else if (rewardKind == 3) {
                            this.pierceBuff = Math.max(this.pierceBuff, 10.0f);
                            rewardName = "\u7834\u9635\u5251\u7b26";
                        } else {
                            // Stage 9 adds 28 + 36 = 64 spirit before the blast.
                            this.spirit += 28 + (this.stageIndex * 4);
                            thunderBlast();
                            rewardName = "\u7075\u8574\u4e0e\u96f7\u7b26";
                        }
                        spawnParticles(this.rescueTarget.x, this.rescueTarget.y, -10105, 34);
                        // The second line tells whether this rescue was the chapter's first.
                        showDialogue(new String[]{"\u6751\u6c11\uff1a\u591a\u8c22\u4ed9\u957f\uff01\u8fd9\u662f\u6751\u4e2d\u4ec5\u5b58\u7684" + rewardName + "\u3002", firstSave ? "\u65c1\u767d\uff1a\u672c\u7ae0\u9996\u6b21\u6551\u63f4\u5b8c\u6210\uff0c\u5584\u7f18\u589e\u52a0\u4e00\u70b9\u3002" : "\u65c1\u767d\uff1a\u6751\u6c11\u8865\u7ed9\u5df2\u751f\u6548\u3002"});
                    }
                    if (!bullet.pierce) {
                        bullet.done = true;
                    }
                } else {
                    Iterator<Enemy> it = this.enemies.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Enemy target = it.next();
                        // Each sword bolt strikes at most one enemy per frame
                        if (!target.done && distance(bullet.x, bullet.y, target.x, target.y) < target.radius + 8.0f) {
                            target.hp -= damage;
                            spawnParticles(bullet.x, bullet.y, getSwordColor(), 5);
                            if (target.hp <= 0.0f) {
                                target.done = true;
                                // A kill on stage 5 gives 7 spirit. A 16% roll then drops an orb
                                // of random kind where the enemy stood.
                                this.spirit += this.stageIndex + 2;
                                if (this.random.nextFloat() < 0.16f) {
                                    this.orbs.add(new Ripple(target.x, target.y, this.random.nextInt(5)));
                                }
                            }
                            if (!bullet.pierce) {
                                bullet.done = true;
                            }
                            break;
                        }
                    }
                }
                // Bullets leaving x -40..520 or y 80..440 are retired. The HUD bar covers y 0..82.
                if (bullet.x < -40.0f || bullet.x > 520.0f || bullet.y < 80.0f || bullet.y > 440.0f) {
                    bullet.done = true;
                }
            }
        }
        // Pruning runs only after every loop above has finished, so entries flagged during
        // iteration are removed in one pass.
        this.bullets.removeIf(new EntityFilter(15));
        this.enemies.removeIf(new EntityFilter(12));
        this.spikes.removeIf(new EntityFilter(13));
        this.orbs.removeIf(new EntityFilter(14));
    }

    /**
     * Styles 6, 7 and 8 have fixed bolt colors. All others use the palette in getStyleColor.
     */
    public final int getSwordColor() {
        return this.swordStyle == 6 ? -33995 : this.swordStyle == 7 ? -11397 : this.swordStyle == 8 ? -4396289 : getStyleColor();
    }

    /**
     * Combines talents[0] with a swordPower multiplier of 1 + 0.08 per level and a chapter base of
     * 29 + 1.8 per stage, through IntOptions.scaleLinear.
     */
    public final float getSkillDamage() {
        return IntOptions.scaleLinear(this.talents[0], 0.035f, (((float) this.swordPower) * 0.08f) + 1.0f, (((float) this.stageIndex) * 1.8f) + 29.0f);
    }

    public final void spawnParticles(float x, float y, int color, int count) {
        // Caps the total at 110. With 100 particles alive, a request for 34 adds only 10, and at
        // 110 or more it adds none.
        int limit = Math.max(0, 110 - this.particles.size());
        for (int i = 0; i < Math.min(limit, count); i++) {
            // The angle covers a full circle, 2π rounded to 6.283.
            float angle = this.random.nextFloat() * 6.283f;
            float speed = IntOptions.randomRange(this.random, 75.0f, 25.0f);
            this.particles.add(new Particle(x, y, ((float) Math.cos(angle)) * speed, ((float) Math.sin(angle)) * speed, color));
        }
    }

    /**
     * An inactive button gets dimmer fill, border and text colors. Skill and chapter buttons use
     * it to show that they cannot be pressed yet.
     */
    public final void drawButton(Canvas canvas, RectF rect, String text, boolean active) {
        drawPanel(canvas, rect, 13.0f, active ? -14133938 : -14076618, active ? -9908809 : -12167339);
        drawCenteredText(canvas, text, rect.centerX(), rect.centerY() + 5.0f, 14.0f, active ? -851973 : -9140606, true);
    }

    /**
     * Route 0 brings enemies within 0.35 seconds and delays hazards to 4.2 seconds. Route 1 brings
     * a hazard within 0.8 seconds and an orb within 2.6 seconds. Route 0 leaves the orb timer as
     * it was.
     */
    public final void chooseBranch(int choice) {
        this.branch = choice;
        this.screen = 2;
        showMessage("\u5df2\u9009\u62e9 \u00b7 ".concat(choice == 0 ? stages[this.stageIndex].optionA : stages[this.stageIndex].optionB));
        if (choice == 0) {
            this.enemySpawnTimer = 0.35f;
            this.spikeSpawnTimer = 4.2f;
        } else {
            this.enemySpawnTimer = 1.2f;
            this.spikeSpawnTimer = 0.8f;
            this.orbSpawnTimer = 2.6f;
        }
    }

    public final void damageBoss(float damage) {
        // The raw damage is scaled by talents[0] before it is subtracted. The remaining health
        // never goes below zero.
        float result = IntOptions.scaleLinear(this.talents[0], 0.035f, 1.0f, damage);
        this.bossHp = Math.max(0.0f, this.bossHp - result);
        spawnParticles(350.0f, this.bossY, -6243, result > 80.0f ? 10 : 4);
        // The flag makes the defeat steps run once, even though piercing bolts may call this again
        // on the same frame.
        if (this.bossHp <= 0.0f && !this.bossDefeated) {
            this.bossDefeated = true;
            // Marks every bullet done, so nothing lands after the boss falls and pruning clears
            // the field.
            Iterator<Bullet> it = this.bullets.iterator();
            while (it.hasNext()) {
                it.next().done = true;
            }
            spawnParticles(350.0f, this.bossY, -7261, 70);
            int chapter = Math.max(1, Math.min(10, this.stageIndex + 1));
            SharedPreferences.Editor editor = ((SharedPreferences) app.prefs).edit()
                    .putInt(TextUtil.join(chapter, "story_clear_"), app.clearCount(chapter) + 1);
            // Unlocks the next chapter without ever lowering an existing unlock. Chapter 10 has no
            // successor.
            if (chapter < 10) {
                editor.putInt("story_highest_chapter", Math.max(app.highestChapter(), chapter + 1));
            }
            // A cleared chapter drops any saved continue point, so the select screen hides the
            // continue button.
            editor.remove("story_saved_chapter").remove("story_saved_checkpoint").remove("story_saved_branch").apply();
            // Stage 6 uses its own line. Every other stage builds the message from its bossName,
            // and it stays up for 5 seconds on the clear screen.
            this.message = this.stageIndex == 6 ? "\u987e\u7384\u821f\uff1a\u591a\u8c22\u4f60\u2026\u2026\u66ff\u6211\u65a9\u65ad\u90aa\u5ff5\u3002" : stages[this.stageIndex].bossName.concat(" \u5df2\u4f0f\u8bdb");
            this.messageTimer = 5.0f;
            this.screen = 4;
        }
    }

    /**
     * Paints the full 466 by 466 view. The select screen uses a fixed base color and every other
     * screen uses the chapter's color. awake adds a ring around the edge.
     */
    public final void drawScreen(Canvas canvas, boolean awake) {
        int base = this.screen == 0 ? -16181990 : stages[this.stageIndex].color;
        // The gradient runs from the base color lightened by 28 at the top to the base darkened by
        // 28 at the bottom.
        this.fillPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, 466.0f, Color.rgb(clampInt(Color.red(base) + 28, 0, 255), clampInt(Color.green(base) + 28, 0, 255), clampInt(Color.blue(base) + 28, 0, 255)), darken(base, 28), Shader.TileMode.CLAMP));
        canvas.drawRect(0.0f, 0.0f, 466.0f, 466.0f, this.fillPaint);
        // Clears the gradient so that later flat fills on fillPaint are not shaded by it.
        this.fillPaint.setShader(null);
        this.fillPaint.setColor(587202559);
        for (int c = 0; c < 9; c++) {
            // Each circle scrolls at 0.08, 0.11 or 0.14 of progress. The double modulo keeps x
            // positive, because Java's % keeps the sign. For c 1 at progress 1000: 73 - 110 = -37,
            // then 523 after +560 and %560, so x is 483.
            canvas.drawCircle((((((c * 73) - (this.progress * (0.08f + ((c % 3) * 0.03f)))) % 560.0f) + 560.0f) % 560.0f) - 40.0f, IntOptions.cycleStep(c, 4, 41, 110), 32 + ((c % 3) * 13), this.fillPaint);
        }
        Path hills = IntOptions.startPath(this.fillPaint, -1442311914, 0, 342);
        // Builds a zigzag that alternates between y 282 and 320 every 55 units.
        for (int x = 0; x <= 500; x += 55) {
            hills.lineTo(x, 282 + ((x / 55) % 2 * 38));
        }
        IntOptions.finishPath(hills, 500, 466, 0, 466);
        canvas.drawPath(hills, this.fillPaint);
        this.fillPaint.setColor(-15260633);
        canvas.drawRect(0.0f, 382.0f, 466.0f, 466.0f, this.fillPaint);
        this.fillPaint.setColor(1430115773);
        for (int r = 0; r < 10; r++) {
            int sx = r * 58;
            // Ground stripes repeat every 58 units and shift with progress, which gives the
            // impression of motion while scrolling.
            canvas.drawRect(sx - (this.progress % 58.0f), 382.0f, sx + 25 - (this.progress % 58.0f), 384.0f, this.fillPaint);
        }
        if (this.screen == 0) {
            drawCenteredText(canvas, "\u7075\u589f\u884c\u4f20", 233.0f, 55.0f, 30.0f, -8294, true);
            // The merit count is clamped to 0..10 before display.
            drawCenteredText(canvas, TextUtil.concat(new StringBuilder("\u5341\u7ae0\u6a2a\u5411\u6218\u5f79 \u00b7 \u5584\u7f18 "), Math.max(0, Math.min(10, ((SharedPreferences) app.prefs).getInt("story_rescue_merit", 0))), "/10"), 233.0f, 78.0f, 13.0f, -4663344, false);
            StageData chapter = stages[this.selectedChapter];
            drawPanel(canvas, new RectF(52.0f, 105.0f, 414.0f, 278.0f), 22.0f, -585684950, -10514813);
            drawCenteredText(canvas, "\u7b2c" + chapterNumeral(this.selectedChapter + 1) + "\u7ae0", 233.0f, 137.0f, 14.0f, -7870513, true);
            drawCenteredText(canvas, chapter.name, 233.0f, 172.0f, 25.0f, -7003, true);
            drawCenteredText(canvas, chapter.subtitle, 233.0f, 199.0f, 13.0f, -3021857, false);
            drawCenteredText(canvas, "Boss \u00b7 ".concat(chapter.bossName), 233.0f, 228.0f, 15.0f, -23162, true);
            // Shows the clear count when the chapter has been beaten. Otherwise it compares the
            // chapter against highestChapter().
            drawCenteredText(canvas, app.clearCount(this.selectedChapter + 1) > 0 ? "\u5df2\u901a\u5173 " + app.clearCount(this.selectedChapter + 1) + " \u6b21" : this.selectedChapter < app.highestChapter() ? "\u53ef\u6311\u6218" : "\u65b0\u7ae0\u5f85\u7834", 233.0f, 255.0f, 12.0f, -7226190, false);
            drawButton(canvas, new RectF(45.0f, 292.0f, 139.0f, 335.0f), "\u4e0a\u4e00\u7ae0", this.selectedChapter > 0);
            // Enabled only while another unlocked chapter follows. handleTouch applies the same
            // test.
            drawButton(canvas, new RectF(327.0f, 292.0f, 421.0f, 335.0f), "\u4e0b\u4e00\u7ae0", this.selectedChapter + 1 < app.highestChapter());
            drawButton(canvas, new RectF(145.0f, 286.0f, 321.0f, 341.0f), "\u8fdb\u5165\u672c\u7ae0", true);
            SharedPreferences prefs = (SharedPreferences) app.prefs;
            // The continue row appears only when a chapter was saved. The stored checkpoint 0..2
            // is shown as 1..3.
            if (prefs.getInt("story_saved_chapter", 0) > 0) {
                drawCenteredText(canvas, "\u5df2\u6709\u8fdb\u5ea6 \u00b7 \u7b2c" + chapterNumeral(Math.max(1, Math.min(10, prefs.getInt("story_saved_chapter", 1)))) + "\u7ae0 \u00b7 \u68c0\u67e5\u70b9" + (Math.max(0, Math.min(2, prefs.getInt("story_saved_checkpoint", 0))) + 1), 233.0f, 363.0f, 13.0f, -12422, true);
                drawButton(canvas, new RectF(120.0f, 374.0f, 346.0f, 418.0f), "\u7ee7\u7eed\u4e0a\u6b21\u8fdb\u5ea6", true);
            } else {
                drawCenteredText(canvas, "\u9635\u4ea1\u539f\u5730\u590d\u6d3b \u00b7 \u79bb\u5f00\u65f6\u4ece\u6700\u8fd1\u68c0\u67e5\u70b9\u4fdd\u5b58", 233.0f, 388.0f, 11.5f, -7559008, false);
            }
            drawButton(canvas, new RectF(193.0f, 425.0f, 273.0f, 454.0f), "\u4e3b\u9875", true);
        } else if (this.screen == 1) {
            StageData stage = stages[this.stageIndex];
            drawCenteredText(canvas, "\u7b2c" + chapterNumeral(this.stageIndex + 1) + "\u7ae0 \u00b7 " + stage.name, 233.0f, 58.0f, 22.0f, -8288, true);
            drawPanel(canvas, new RectF(55.0f, 91.0f, 411.0f, 322.0f), 20.0f, -585882841, -11697801);
            // Stages 4, 5 and 6 have their own briefing lines. Every other chapter shows its
            // subtitle, fixed tips and the boss name.
            String[] text = this.stageIndex == 4 ? new String[]{"\u987e\u7384\u821f\uff1a\u524d\u8def\u51f6\u9669\uff0c\u6211\u4e0e\u4f60\u540c\u53bb\u3002", "\u4ed6\u81ea\u79f0\u53d7\u56f0\u4e8e\u77ff\u7a9f\u7684\u6563\u4fee", "\u8fd9\u4e00\u7ae0\u5c06\u4f5c\u4e3a\u5b9e\u4f53\u540c\u884c\u8005\u53c2\u6218", "\u516d\u5668\u4e0e\u65e7\u9053\u57fa\u88c5\u5907\u5747\u53ef\u751f\u6548"}
                    : this.stageIndex == 5 ? new String[]{"\u987e\u7384\u821f\uff1a\u5251\u5173\u4e4b\u540e\uff0c\u4fbf\u662f\u7075\u589f\u8179\u5730\u3002", "\u53cc\u5251\u5408\u51fb\u53ef\u5feb\u901f\u51fb\u7834\u5173\u95e8", "\u6b64\u7ae0\u5b58\u5728\u4e24\u6761\u8fdb\u653b\u8def\u7ebf", "\u4fdd\u5b58\u79bb\u5f00\u53ea\u8bb0\u5f55\u6700\u8fd1\u68c0\u67e5\u70b9"}
                    : this.stageIndex == 6 ? new String[]{"\u987e\u7384\u821f\uff1a\u522b\u9760\u8fd1\u2026\u2026\u8fd9\u4e0d\u662f\u6211\u7684\u5251\u610f\uff01", "\u90aa\u5ff5\u4fb5\u5165\u8bc6\u6d77\uff0c\u6545\u53cb\u62d4\u5251\u76f8\u5411", "\u51fb\u8d25\u4ed6\u4e0d\u662f\u80cc\u53db\uff0c\u800c\u662f\u6700\u540e\u7684\u76f8\u6551", "Boss\u4f1a\u53d1\u52a8\u90aa\u5251\u4e09\u6bb5\u7a81\u523a"}
                    : new String[]{stage.subtitle, "\u6e05\u9664\u6cbf\u9014\u5996\u7269\u4e0e\u673a\u5173\u969c\u788d", "\u62fe\u53d6\u7b26\u7b93\u53ef\u83b7\u5f97\u4e34\u65f6\u6218\u6597\u5f3a\u5316", "\u62b5\u8fbe\u7ec8\u70b9\u540e\u6311\u6218 ".concat(stage.bossName)};
            for (int i = 0; i < text.length; i++) {
                drawCenteredText(canvas, text[i], 233.0f, 127 + (i * 32), i == 0 ? 16.0f : 13.0f, i == 0 ? -7540522 : -2627356, i == 0);
            }
            int active = 0;
            // Counts talents with any level, for the "of 6" figure.
            for (int level : this.talents) {
                if (level > 0) {
                    active++;
                }
            }
            drawCenteredText(canvas, "\u9053\u57fa \u5251" + this.swordPower + "\u00b7\u4f69" + this.vitality + "\u00b7\u5323" + this.homingLevel + "   \u516d\u5668 " + active + "/6 \u5df2\u751f\u6548", 233.0f, 262.0f, 10.5f, -6301494, true);
            drawCenteredText(canvas, "\u53cc\u4eba\u5f3a\u5ea6Boss \u00b7 \u53ef\u539f\u5730\u590d\u6d3b\u591a\u6b21", 233.0f, 292.0f, 12.0f, -18037, true);
            drawButton(canvas, new RectF(111.0f, 345.0f, 355.0f, 401.0f), "\u8e0f\u5165\u6218\u573a", true);
            drawButton(canvas, new RectF(183.0f, 418.0f, 283.0f, 450.0f), "\u8fd4\u56de", true);
        } else {
            // Screens 2, 3 and 4 all draw the full battlefield first. The branch and clear screens
            // then lay a translucent overlay below the HUD bar.
            drawHud(canvas);
            if (this.screen == 3) {
                this.fillPaint.setColor(-872017901);
                canvas.drawRect(0.0f, 82.0f, 466.0f, 466.0f, this.fillPaint);
                drawCenteredText(canvas, "\u524d\u65b9\u9053\u8def\u5206\u5c94", 233.0f, 137.0f, 24.0f, -8800, true);
                drawCenteredText(canvas, "\u672c\u6b21\u9009\u62e9\u5c06\u6539\u53d8\u673a\u5173\u4e0e\u654c\u7fa4\u7ec4\u5408", 233.0f, 162.0f, 12.0f, -4730421, false);
                drawButton(canvas, new RectF(64.0f, 190.0f, 402.0f, 263.0f), stages[this.stageIndex].optionA, true);
                drawButton(canvas, new RectF(64.0f, 282.0f, 402.0f, 355.0f), stages[this.stageIndex].optionB, true);
                drawCenteredText(canvas, "\u7ec4\u961f\u7248\u5c06\u5141\u8bb8\u961f\u53cb\u9009\u62e9\u4e0d\u540c\u8def\u7ebf", 233.0f, 391.0f, 11.0f, -8149089, false);
            } else if (this.screen == 4) {
                this.fillPaint.setColor(-586805229);
                canvas.drawRect(0.0f, 82.0f, 466.0f, 466.0f, this.fillPaint);
                drawCenteredText(canvas, this.stageIndex == 9 ? "\u5341\u7ae0\u7ec8\u9635\u5df2\u7834" : "\u672c\u7ae0\u5b8c\u6210", 233.0f, 143.0f, 28.0f, -8303, true);
                drawCenteredText(canvas, this.message, 233.0f, 181.0f, 14.0f, -4196889, true);
                drawCenteredText(canvas, "\u5012\u5730 " + this.deathCount + " \u6b21 \u00b7 \u7075\u8574 " + this.spirit, 233.0f, 218.0f, 13.0f, -3876653, false);
                drawCenteredText(canvas, "\u5956\u52b1\u5c06\u5728\u8054\u7f51\u7ec4\u961f\u9636\u6bb5\u63a5\u5165\u4e2a\u4eba\u6389\u843d\u7ed3\u7b97", 233.0f, 249.0f, 11.5f, -7230812, false);
                if (this.stageIndex < 9) {
                    drawButton(canvas, new RectF(111.0f, 286.0f, 355.0f, 343.0f), "\u8fdb\u5165\u4e0b\u4e00\u7ae0", true);
                }
                drawButton(canvas, new RectF(136.0f, 364.0f, 330.0f, 410.0f), "\u8fd4\u56de\u7ae0\u8282", true);
            }
        }
        // A wide translucent ring inset 5 units from the edge of the view.
        if (awake) {
            this.strokePaint.setColor(1141907492);
            this.strokePaint.setStrokeWidth(16.0f);
            canvas.drawCircle(233.0f, 233.0f, 228.0f, this.strokePaint);
        }
    }

    /**
     * Must choose the same pattern as the firing code in update, in the same order: stage 6 first,
     * then stageIndex % 5. Otherwise the warning would show a different attack from the one that
     * fires.
     */
    public final void drawPatternWarning(Canvas canvas) {
        int kind = this.stageIndex % 5;
        // The alpha pulses between 70 and 140.
        int alpha = (int) (Math.abs(Math.sin(this.animTime * 11.0f)) * 70.0d) + 70;
        if (this.stageIndex == 6) {
            for (int lane = -1; lane <= 1; lane++) {
                drawWarningBand(this.patternCenterY + (lane * 42), 14.0f, alpha, canvas);
            }
        } else if (kind == 0 || kind == 3) {
            for (int lane = 0; lane < 5; lane++) {
                if (lane != 2) {
                    drawWarningBand(this.patternCenterY - 70.0f + (lane * 35), 10.0f, alpha, canvas);
                }
            }
        } else if (kind == 1) {
            this.strokePaint.setStrokeWidth(4.0f);
            for (int i = 0; i < 6; i++) {
                // The pulsing alpha goes in the top byte of a fixed RGB.
                this.strokePaint.setColor(alpha << 24 | 0xff5967);
                double angle = (float) (i * 3.141592653589793 * 0.12 + 2.261946710584651);
                canvas.drawLine(350.0f, this.bossY, 350.0f + (((float) Math.cos(angle)) * 330.0f), (((float) Math.sin(angle)) * 330.0f) + this.bossY, this.strokePaint);
            }
        } else {
            drawWarningBand(this.patternCenterY - 48.0f, 13.0f, alpha, canvas);
            drawWarningBand(this.patternCenterY + 48.0f, 13.0f, alpha, canvas);
        }
        // The label comes from the same choice: stage 6 first, then kind 1, and all other kinds
        // share one label.
        drawCenteredText(canvas, this.stageIndex == 6 ? "\u90aa\u5251\u4e09\u88ad" : kind == 1 ? "\u5996\u5149\u6247\u5c04" : "\u9501\u5b9a\u67aa\u675f", 233.0f, 101.0f, 11.0f, -23642, true);
    }

    /**
     * Dims the view below the HUD and shows one line at a time, with a counter of the current line
     * over the total.
     */
    public final void drawDialogue(Canvas canvas) {
        this.fillPaint.setColor(-872281844);
        canvas.drawRect(0.0f, 82.0f, 466.0f, 466.0f, this.fillPaint);
        drawPanel(canvas, new RectF(48.0f, 266.0f, 418.0f, 394.0f), 18.0f, -300800470, -9914715);
        // The index is clamped because handleTouch can raise it to the array length on the same
        // touch that hides the box.
        String full = this.dialogueLines[Math.min(this.dialogueIndex, this.dialogueLines.length - 1)];
        // Splits at the first occurrence of character 65306. Text before it becomes the speaker.
        // With no match, or a match at index 0, a default speaker label is used and the whole line
        // becomes the body.
        int colon = full.indexOf(65306);
        String speaker = colon > 0 ? full.substring(0, colon) : "\u65c1\u767d";
        String body = colon > 0 ? full.substring(colon + 1) : full;
        drawText(72.0f, 301.0f, 15.0f, -11130, canvas, Paint.Align.LEFT, speaker, true);
        // Bodies longer than 17 characters use a smaller font so they fit the panel.
        drawText(72.0f, 340.0f, body.length() > 17 ? 12.5f : 14.0f, -1443596, canvas, Paint.Align.LEFT, body, false);
        drawText(387.0f, 378.0f, 10.5f, -7360086, canvas, Paint.Align.RIGHT, "\u8f7b\u89e6\u7ee7\u7eed  " + (this.dialogueIndex + 1) + "/" + this.dialogueLines.length, false);
    }

    /**
     * Fallback figure used when there is no sprite renderer, and for the extra figure on stages 4
     * and 5. hurt swaps two colors and omits the last stroke.
     */
    public final void drawPlayer(Canvas canvas, float cx, float cy, int cloth, boolean hurt) {
        this.fillPaint.setColor(1142417359);
        canvas.drawOval(cx - 30.0f, cy + 20.0f, cx + 30.0f, 29.0f + cy, this.fillPaint);
        this.fillPaint.setColor(-2557455);
        canvas.drawOval(cx - 23.0f, 17.0f + cy, cx + 25.0f, 23.0f + cy, this.fillPaint);
        this.fillPaint.setColor(cloth);
        canvas.drawOval(cx - 12.0f, cy - 16.0f, cx + 13.0f, 17.0f + cy, this.fillPaint);
        this.fillPaint.setColor(-10579);
        canvas.drawCircle(cx + 3.0f, cy - 22.0f, 8.0f, this.fillPaint);
        this.fillPaint.setColor(hurt ? -14338481 : -14798796);
        canvas.drawOval(cx - 7.0f, cy - 32.0f, 10.0f + cx, cy - 20.0f, this.fillPaint);
        this.strokePaint.setColor(hurt ? -6309665 : -4672);
        this.strokePaint.setStrokeWidth(4.0f);
        canvas.drawLine(9.0f + cx, cy - 8.0f, 28.0f + cx, cy - 24.0f, this.strokePaint);
        canvas.drawLine(28.0f + cx, cy - 24.0f, 38.0f + cx, cy - 28.0f, this.strokePaint);
        if (!hurt) {
            this.strokePaint.setColor(-1509132);
            this.strokePaint.setStrokeWidth(3.0f);
            canvas.drawLine(cx - 5.0f, 14.0f + cy, 10.0f + cx, 23.0f + cy, this.strokePaint);
        }
    }

    /**
     * Draws more than the status bar. It paints the entire battlefield in a fixed order: orbs,
     * hazards, cage, enemies, boss, player and companion, bullets, particles, warnings, messages,
     * buttons, and the dialogue last on top.
     */
    public final void drawHud(Canvas canvas) {
        this.fillPaint.setColor(-871820264);
        canvas.drawRect(0.0f, 0.0f, 466.0f, 82.0f, this.fillPaint);
        drawText(18.0f, 24.0f, 13.0f, -8288, canvas, Paint.Align.LEFT, "\u7b2c" + chapterNumeral(this.stageIndex + 1) + "\u7ae0 " + stages[this.stageIndex].name, true);
        // The percent is truncated to an int, so it shows 99 until progress reaches the goal.
        drawText(448.0f, 24.0f, 12.0f, -6366257, canvas, Paint.Align.RIGHT, this.inBossFight ? "Boss\u6218" : TextUtil.concat(new StringBuilder("\u8fdb\u5ea6 "), (int) ((this.progress / this.progressGoal) * 100.0f), "%"), true);
        this.fillPaint.setColor(-14075075);
        canvas.drawRoundRect(20.0f, 41.0f, 278.0f, 57.0f, 8.0f, 8.0f, this.fillPaint);
        this.fillPaint.setColor(-10168408);
        // The bar is 258 wide at full health and is clamped so it never has a negative width.
        canvas.drawRoundRect(20.0f, 41.0f, Math.max(0.0f, this.hp / this.maxHp) * 258.0f + 20.0f, 57.0f, 8.0f, 8.0f, this.fillPaint);
        drawCenteredText(canvas, ((int) this.hp) + "/" + ((int) this.maxHp), 149.0f, 54.0f, 10.0f, -1, true);
        drawText(446.0f, 54.0f, 10.5f, -2560793, canvas, Paint.Align.RIGHT, "\u7075\u8574 " + this.spirit + "  \u6551\u63f4 " + this.rescueCount + "  \u5012\u5730 " + this.deathCount, false);
        if (this.inBossFight) {
            this.fillPaint.setColor(-12966612);
            canvas.drawRoundRect(72.0f, 65.0f, 394.0f, 77.0f, 6.0f, 6.0f, this.fillPaint);
            this.fillPaint.setColor(-38802);
            // The boss bar is 322 wide. The boss fight sets bossMaxHp before the first frame draws
            // it.
            canvas.drawRoundRect(72.0f, 65.0f, this.bossHp * 322.0f / this.bossMaxHp + 72.0f, 77.0f, 6.0f, 6.0f, this.fillPaint);
        }
        for (Ripple orb : this.orbs) {
            // Uses the same five colors as the pickup burst in update.
            this.fillPaint.setColor((new int[]{-7412051, -6299649, -11398, -25736, -3036929})[clampInt(orb.kind, 0, 4)]);
            canvas.drawCircle(orb.x, orb.y, 13.0f + (((float) Math.sin(orb.age * 4.0f)) * 2.0f), this.fillPaint);
            drawCenteredText(canvas, orb.kind == 0 ? "\u4e39" : orb.kind == 1 ? "\u76fe" : orb.kind == 2 ? "\u75be" : orb.kind == 3 ? "\u7834" : "\u96f7", orb.x, orb.y + 5.0f, 12.0f, -15522520, true);
        }
        for (Trail spike : this.spikes) {
            // A 0..1 wave that also depends on x, so neighboring seals pulse out of step.
            float wave = 0.5f + (((float) Math.sin((spike.x * 0.02f) + (this.animTime * 6.0f))) * 0.5f);
            this.fillPaint.setColor(spike.kind == 0 ? -7648190 : spike.kind == 1 ? -8040541 : -7903672);
            if (spike.kind == 0) {
                // Draws five spikes 13 units apart. The outer tips are 2 and 4 units shorter than
                // the center tip.
                for (int li = -2; li <= 2; li++) {
                    Path lancePath = new Path();
                    lancePath.moveTo((spike.x + (li * 13)) - 8.0f, spike.y + (spike.height / 2.0f));
                    lancePath.lineTo(spike.x + (li * 13), (spike.y - (spike.height / 2.0f)) - (Math.abs(li) * 2));
                    lancePath.lineTo((spike.x + (li * 13)) + 8.0f, spike.y + (spike.height / 2.0f));
                    lancePath.close();
                    canvas.drawPath(lancePath, this.fillPaint);
                }
                drawCenteredText(canvas, "\u5730\u523a", spike.x, (spike.y - (spike.height / 2.0f)) - 8.0f, 9.0f, -19299, true);
            } else if (spike.kind == 1) {
                // A seal fills its whole gap. handleHeight in update uses the same half gap for
                // the hit test.
                float halfGap = spike.height / 2.0f;
                float topEdge = spike.y - halfGap;
                float bottomEdge = spike.y + halfGap;
                float barHalfWidth = spike.width / 2.0f;
                this.fillPaint.setShader(new LinearGradient(spike.x - barHalfWidth, 0.0f, spike.x + barHalfWidth, 0.0f, new int[]{293429247, -1433705000, 293429247}, null, Shader.TileMode.CLAMP));
                canvas.drawRect(spike.x - barHalfWidth, topEdge, spike.x + barHalfWidth, bottomEdge, this.fillPaint);
                this.fillPaint.setShader(null);
                this.strokePaint.setColor(-3102465);
                this.strokePaint.setStrokeWidth(2.6f);
                canvas.drawLine(spike.x - barHalfWidth, topEdge, spike.x - barHalfWidth, bottomEdge, this.strokePaint);
                canvas.drawLine(spike.x + barHalfWidth, topEdge, spike.x + barHalfWidth, bottomEdge, this.strokePaint);
                for (int seal = 1; seal <= 3; seal++) {
                    float sealY = IntOptions.splitAt(spike.height, seal, 4.0f, topEdge);
                    canvas.drawCircle(spike.x, sealY, 12.0f + (wave * 2.0f), this.strokePaint);
                    drawCenteredText(canvas, "\u5c01", spike.x, sealY + 5.0f, 11.0f, -6657, true);
                }
                this.strokePaint.setColor(-1716679425);
                this.strokePaint.setStrokeWidth(1.2f);
                for (int beam = 1; beam < 6; beam++) {
                    float beamY = IntOptions.splitAt(spike.height, beam, 6.0f, topEdge);
                    canvas.drawLine((spike.x - barHalfWidth) + 3.0f, beamY, (spike.x + barHalfWidth) - 3.0f, beamY, this.strokePaint);
                }
                // The label sits below the upper seal and above the lower one, using the same 260
                // split as the height choice in update.
                drawCenteredText(canvas, spike.y < 260.0f ? "\u4e0a\u8def\u5c01\u5370" : "\u4e0b\u8def\u5c01\u5370", spike.x, spike.y < 260.0f ? bottomEdge + 14.0f : topEdge - 8.0f, 9.0f, -1915137, true);
            } else {
                this.fillPaint.setColor(1150052172);
                // A translucent halo larger than the stone, with a rotating arc at 190 degrees per
                // second of animTime.
                canvas.drawCircle(spike.x, spike.y, 8.0f + (spike.width * 0.72f), this.fillPaint);
                this.fillPaint.setColor(-7903672);
                canvas.drawOval(spike.x - (spike.width / 2.0f), spike.y - (spike.height / 2.0f), spike.x + (spike.width / 2.0f), spike.y + (spike.height / 2.0f), this.fillPaint);
                this.strokePaint.setColor(-3892373);
                this.strokePaint.setStrokeWidth(3.0f);
                canvas.drawArc(new RectF(spike.x - 14.0f, spike.y - 14.0f, spike.x + 14.0f, spike.y + 14.0f), this.animTime * 190.0f, 210.0f, false, this.strokePaint);
                drawCenteredText(canvas, "\u6eda\u77f3", spike.x, (spike.y - (spike.height / 2.0f)) - 8.0f, 9.0f, -11878, true);
            }
        }
        // Drawn only while sealed. The seal count is clamped at zero for display.
        if (this.rescueTarget != null && !this.rescueTarget.burst) {
            float pulse = 0.5f + (((float) Math.sin(this.animTime * 5.0f)) * 0.5f);
            this.fillPaint.setShader(new RadialGradient(this.rescueTarget.x, this.rescueTarget.y, 42.0f, new int[]{1433358248, 577720232, 7294888}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(this.rescueTarget.x, this.rescueTarget.y, 42.0f, this.fillPaint);
            this.fillPaint.setShader(null);
            this.strokePaint.setColor(-4352786);
            this.strokePaint.setStrokeWidth(2.4f);
            canvas.drawRoundRect(new RectF(this.rescueTarget.x - 27.0f, this.rescueTarget.y - 36.0f, this.rescueTarget.x + 27.0f, this.rescueTarget.y + 35.0f), 8.0f, 8.0f, this.strokePaint);
            for (int bar = -2; bar <= 2; bar++) {
                canvas.drawLine(this.rescueTarget.x + (bar * 10), this.rescueTarget.y - 34.0f, this.rescueTarget.x + (bar * 10), this.rescueTarget.y + 33.0f, this.strokePaint);
            }
            this.fillPaint.setColor(-6441559);
            canvas.drawOval(this.rescueTarget.x - 10.0f, this.rescueTarget.y - 3.0f, this.rescueTarget.x + 10.0f, this.rescueTarget.y + 25.0f, this.fillPaint);
            this.fillPaint.setColor(-11603);
            canvas.drawCircle(this.rescueTarget.x, this.rescueTarget.y - 10.0f, 7.0f, this.fillPaint);
            this.fillPaint.setColor(-13617870);
            canvas.drawArc(new RectF(this.rescueTarget.x - 8.0f, this.rescueTarget.y - 18.0f, this.rescueTarget.x + 8.0f, this.rescueTarget.y - 3.0f), 180.0f, 180.0f, true, this.fillPaint);
            drawCenteredText(canvas, "\u53d7\u56f0\u6751\u6c11", this.rescueTarget.x, this.rescueTarget.y - 48.0f, 10.0f, -8292, true);
            drawCenteredText(canvas, "\u5c01\u5370 " + Math.max(0, this.rescueTarget.seals), this.rescueTarget.x, this.rescueTarget.y + 53.0f, 10.0f, -2508289, true);
            // The outline alpha pulses between 130 and 210.
            this.strokePaint.setColor((clampInt(((int) (pulse * 80.0f)) + 130, 0, 255) << 24) | 0xe1c2ff);
            this.strokePaint.setStrokeWidth(1.2f);
            canvas.drawCircle(this.rescueTarget.x, this.rescueTarget.y, 36.0f + (pulse * 3.0f), this.strokePaint);
        }
        for (Enemy enemy : this.enemies) {
            if (this.spriteRenderer != null) {
                // The save and restoreToCount pair undoes the translate, so the health bar below
                // is drawn in view coordinates.
                int save = canvas.save();
                canvas.translate(enemy.x, enemy.y);
                // Sprite variants cycle 1..6 across chapters, and the tier is clamped to the three
                // drawn tiers.
                int variant = Math.max(0, this.stageIndex) % 6 + 1;
                int tier = Math.max(0, Math.min(2, enemy.tier));
                this.spriteRenderer.drawEnemy(canvas, variant, tier, enemy.radius);
                canvas.restoreToCount(save);
                this.fillPaint.setColor(-14274000);
                canvas.drawRect(enemy.x - enemy.radius, (enemy.y - enemy.radius) - 8.0f, enemy.x + enemy.radius, (enemy.y - enemy.radius) - 4.0f, this.fillPaint);
                this.fillPaint.setColor(-32657);
                // The health bar is as wide as the enemy's diameter, scaled by hp over maxHp and
                // never below zero.
                canvas.drawRect(enemy.x - enemy.radius, (enemy.y - enemy.radius) - 8.0f, (enemy.x - enemy.radius) + ((enemy.radius * 2.0f) * Math.max(0.0f, enemy.hp / enemy.maxHp)), (enemy.y - enemy.radius) - 4.0f, this.fillPaint);
            } else {
                this.fillPaint.setColor(enemy.tier == 2 ? -6522684 : enemy.tier == 1 ? -6600385 : -10712477);
                canvas.drawOval(enemy.x - enemy.radius, enemy.y - enemy.radius, enemy.x + enemy.radius, enemy.y + enemy.radius, this.fillPaint);
                this.fillPaint.setColor(-928092);
                canvas.drawCircle(enemy.x - 6.0f, enemy.y - 4.0f, 3.0f, this.fillPaint);
                canvas.drawCircle(enemy.x + 6.0f, enemy.y - 4.0f, 3.0f, this.fillPaint);
                this.strokePaint.setColor(-13360086);
                this.strokePaint.setStrokeWidth(3.0f);
                canvas.drawLine(enemy.x - 5.0f, enemy.y + 8.0f, enemy.x + 7.0f, enemy.y + 8.0f, this.strokePaint);
                this.fillPaint.setColor(-14274000);
                canvas.drawRect(enemy.x - enemy.radius, (enemy.y - enemy.radius) - 8.0f, enemy.x + enemy.radius, (enemy.y - enemy.radius) - 4.0f, this.fillPaint);
                this.fillPaint.setColor(-32657);
                canvas.drawRect(enemy.x - enemy.radius, (enemy.y - enemy.radius) - 8.0f, (enemy.x - enemy.radius) + ((enemy.radius * 2.0f) * Math.max(0.0f, enemy.hp / enemy.maxHp)), (enemy.y - enemy.radius) - 4.0f, this.fillPaint);
            }
        }
        // Once defeated, the boss is not drawn, leaving the clear overlay over an empty arena.
        if (this.inBossFight && !this.bossDefeated) {
            if (this.spriteRenderer != null) {
                int save = canvas.save();
                canvas.translate(350.0f, this.bossY);
                float breath = (float) Math.sin(this.animTime * 3.0f) * 0.5f + 0.5f;
                // Chapters share sprite themes in a six-step cycle. Stages 6 to 9 then pass fixed
                // colors instead of the theme.
                int theme = RaidBattleView.themeColor(Math.max(0, this.stageIndex) % 6 + 1);
                Paint bossPaint = this.spriteRenderer.fillPaint;
                bossPaint.setShader(new RadialGradient(0.0f, 0.0f, 57.0f, new int[]{RaidBattleView.withAlpha(theme, 80), RaidBattleView.withAlpha(theme, 15), 0}, null, Shader.TileMode.CLAMP));
                canvas.drawCircle(0.0f, 0.0f, 57.0f, bossPaint);
                // Clears the shader on the renderer's shared paint before its boss drawing uses
                // it.
                bossPaint.setShader(null);
                if (this.stageIndex == 0) {
                    this.spriteRenderer.drawWolfKing(canvas, theme);
                } else if (this.stageIndex == 1) {
                    this.spriteRenderer.drawScorpionKing(canvas, theme, breath);
                } else if (this.stageIndex == 2) {
                    this.spriteRenderer.drawCrocodileAncestor(canvas, theme, breath);
                } else if (this.stageIndex == 3) {
                    this.spriteRenderer.drawPuppetGeneral(canvas, theme, breath);
                } else if (this.stageIndex == 4) {
                    this.spriteRenderer.drawGhostMother(canvas, theme, breath);
                } else if (this.stageIndex == 5) {
                    this.spriteRenderer.drawDemonApe(canvas, theme, breath);
                } else if (this.stageIndex == 6) {
                    this.spriteRenderer.drawEvilSword(canvas, -2862734, breath);
                } else if (this.stageIndex == 7) {
                    this.spriteRenderer.drawNineHeadedLord(canvas, -4737971, breath);
                } else if (this.stageIndex == 8) {
                    this.spriteRenderer.drawStarColossus(canvas, -8024871, breath);
                } else {
                    // Stage 9 reuses the stage 5 drawing with a fixed color.
                    this.spriteRenderer.drawDemonApe(canvas, -5010433, breath);
                }
                canvas.restoreToCount(save);
            } else {
                // Fallback boss: a radial glow, a body in the chapter color lightened by 44, and a
                // fixed face and hat.
                this.fillPaint.setShader(new RadialGradient(350.0f, this.bossY, 70.0f, -1996531351, 1052688, Shader.TileMode.CLAMP));
                canvas.drawCircle(350.0f, this.bossY, 72.0f, this.fillPaint);
                this.fillPaint.setShader(null);
                this.fillPaint.setColor(this.stageIndex == 6 ? -5619620 : darken(stages[this.stageIndex].color, -44));
                canvas.drawOval(315.0f, this.bossY - 44.0f, 385.0f, 48.0f + this.bossY, this.fillPaint);
                this.fillPaint.setColor(-737119);
                canvas.drawCircle(350.0f, this.bossY - 31.0f, 15.0f, this.fillPaint);
                this.fillPaint.setColor(-14410455);
                Path hat = new Path();
                float baseY = this.bossY - 40.0f;
                hat.moveTo(333.0f, baseY + 6.0f);
                hat.lineTo(322.0f, baseY - 20.0f);
                hat.lineTo(345.0f, baseY - 8.0f);
                hat.lineTo(357.0f, baseY - 11.0f);
                hat.lineTo(379.0f, baseY - 22.0f);
                hat.lineTo(367.0f, baseY + 7.0f);
                hat.close();
                canvas.drawPath(hat, this.fillPaint);
                this.strokePaint.setColor(-10598);
                this.strokePaint.setStrokeWidth(5.0f);
                canvas.drawLine(331.0f, this.bossY - 3.0f, 379.0f, this.bossY - 49.0f, this.strokePaint);
            }
            drawCenteredText(canvas, stages[this.stageIndex].bossName, 350.0f, this.bossY + 70.0f, 12.0f, -10592, true);
        }
        // Stages 4 and 5 draw a second figure 48 units above the player, with the hurt colors.
        if (this.stageIndex == 4 || this.stageIndex == 5) {
            drawPlayer(canvas, this.playerX - 2.0f, this.playerY - 48.0f, -4732696, true);
        }
        if (this.deathTimer <= 0.0f) {
            if (this.spriteRenderer != null) {
                int style = this.swordStyle;
                float time = this.animTime;
                int save = canvas.save();
                // Bobs by 1.2 units and scales the sprite to 72%.
                canvas.translate(this.playerX, (float) Math.sin(time * 5.2f) * 1.2f + this.playerY);
                canvas.scale(0.72f, 0.72f);
                // Each swing cycle lasts about 0.61 seconds, and the first 34% of it is the swing.
                // At time 0.7 the phase is 0.155, so swing is 0.456 and the sword turns to 0.456 ×
                // 70 + 52 = 83.9 degrees.
                float phase = 1.65f * time % 1.0f;
                boolean swinging = phase < 0.34f;
                float swing = swinging ? phase / 0.34f : 0.0f;
                float sway = (float) Math.sin(time * 6.2f) * 2.1f;
                int robe = RaidBattleView.robeColor(style);
                int innerRobe = RaidBattleView.innerRobeColor(style);
                int accent = RaidBattleView.accentColor(style);
                int hair = RaidBattleView.hairColor(style);
                Paint paint = this.spriteRenderer.fillPaint;
                if (style == 10) {
                    // Seven dots orbit on the renderer's own clock, alternating two colors and two
                    // radii.
                    for (int i = 0; i < 7; i++) {
                        float orbit = i * 3.1415927f * 2.0f / 7.0f + this.spriteRenderer.clock * 1.7f;
                        int parity = i % 2;
                        paint.setColor(RaidBattleView.withAlpha(parity == 0 ? -14757 : -47060, 105));
                        double angle = orbit;
                        canvas.drawCircle((float) Math.cos(angle) * (parity * 5 + 25), (float) Math.sin(angle) * 20.0f + 2.0f, i % 3 + 1.8f, paint);
                    }
                }
                paint.setShader(new LinearGradient(-48.0f, 0.0f, -8.0f, 0.0f, new int[]{1563074, RaidBattleView.withAlpha(accent, 38), RaidBattleView.withAlpha(accent, 105)}, null, Shader.TileMode.CLAMP));
                Path trailPath = new Path();
                trailPath.moveTo(-50.0f, 31.0f);
                IntOptions.finishPath(trailPath, -10.0f, 24.0f, -10.0f, 34.0f);
                canvas.drawPath(trailPath, paint);
                paint.setShader(null);
                Paint stroke = this.spriteRenderer.strokePaint;
                IntOptions.applyStroke(accent, 58, stroke, 11.0f);
                canvas.drawLine(-28.0f, 30.0f, 39.0f, 30.0f, stroke);
                // Each save and restore pair keeps the rotation for one sword from leaking into
                // the rest of the figure.
                canvas.save();
                canvas.translate(-24.0f, 30.0f);
                canvas.rotate(90.0f);
                this.spriteRenderer.drawSword(66.0f, 7.4f, 0.0f, style, canvas, false);
                canvas.restore();
                stroke.setColor(-2103326);
                stroke.setStrokeWidth(6.2f);
                canvas.drawLine(-5.0f, 8.0f, -7.0f, 24.0f, stroke);
                int footX = (swinging ? 4 : 0) + 14;
                canvas.drawLine(4.0f, 8.0f, footX, 20.0f, stroke);
                stroke.setColor(-14274254);
                stroke.setStrokeWidth(3.5f);
                canvas.drawLine(-10.0f, 24.0f, -1.0f, 24.0f, stroke);
                canvas.drawLine(12.0f, 20.0f, (swinging ? 4 : 0) + 23, 20.0f, stroke);
                stroke.setColor(hair);
                stroke.setStrokeWidth(4.2f);
                Path hairPath = new Path();
                hairPath.moveTo(-2.0f, -18.0f);
                hairPath.cubicTo(-16.0f, -10.0f, -18.0f, 4.0f, sway + -20.0f, 18.0f);
                hairPath.moveTo(2.0f, -18.0f);
                hairPath.cubicTo(-9.0f, -7.0f, -8.0f, 7.0f, sway + -11.0f, 20.0f);
                canvas.drawPath(hairPath, stroke);
                paint.setColor(robe);
                Path robePath = new Path();
                robePath.moveTo(-8.0f, -8.0f);
                robePath.quadTo(-17.0f, -1.0f, -18.0f, 10.0f);
                robePath.lineTo(sway + -14.0f, 24.0f);
                robePath.lineTo(3.0f, 17.0f);
                robePath.lineTo(0.35f * sway + 15.0f, 23.0f);
                robePath.lineTo(11.0f, 7.0f);
                robePath.quadTo(9.0f, -5.0f, 2.0f, -9.0f);
                robePath.close();
                canvas.drawPath(robePath, paint);
                paint.setColor(innerRobe);
                Path innerPath = new Path();
                innerPath.moveTo(-3.0f, -9.0f);
                innerPath.lineTo(8.0f, 1.0f);
                IntOptions.finishPath(innerPath, 2.0f, 17.0f, -7.0f, 7.0f);
                canvas.drawPath(innerPath, paint);
                paint.setColor(RaidBattleView.scaleColor(accent, 0.52f));
                canvas.drawRect(-10.0f, 4.0f, 12.0f, 7.2f, paint);
                paint.setColor(-2572939);
                canvas.drawRect(1.0f, 4.0f, 4.0f, 8.0f, paint);
                this.spriteRenderer.drawSash(-3.0f, 1.0f, sway, style, canvas);
                stroke.setColor(-10051);
                stroke.setStrokeWidth(5.2f);
                // The arm rises and the sword's pivot shifts up by 5 units during the swing.
                canvas.drawLine(5.0f, -4.0f, 20.0f, swinging ? -1.0f : 4.0f, stroke);
                canvas.save();
                canvas.translate(20.0f, swinging ? -1.0f : 4.0f);
                canvas.rotate(swinging ? swing * 70.0f + 52.0f : 88.0f);
                this.spriteRenderer.drawSword(42.0f, 6.3f, swing, style, canvas, false);
                canvas.restore();
                paint.setColor(-10051);
                canvas.drawCircle(4.0f, -17.0f, 7.2f, paint);
                Path nosePath = new Path();
                nosePath.moveTo(9.0f, -19.0f);
                IntOptions.finishPath(nosePath, 15.0f, -16.0f, 9.0f, -14.0f);
                canvas.drawPath(nosePath, paint);
                paint.setColor(hair);
                canvas.drawArc(new RectF(-4.0f, -26.0f, 11.0f, -12.0f), 165.0f, 190.0f, true, paint);
                canvas.drawOval(new RectF(-2.0f, -31.0f, 6.0f, -22.0f), paint);
                paint.setColor(-13621982);
                canvas.drawCircle(10.0f, -19.0f, 1.25f, paint);
                stroke.setColor(-2572939);
                stroke.setStrokeWidth(1.4f);
                canvas.drawLine(-3.0f, -27.0f, 8.0f, -27.0f, stroke);
                paint.setColor(-2572939);
                canvas.drawCircle(2.0f, -30.0f, 1.6f, paint);
                this.spriteRenderer.drawHeadTrim(3.0f, -18.0f, 1.0f, sway, style, canvas);
                // Returns the canvas to its state before the translate and scale.
                canvas.restoreToCount(save);
            } else {
                drawPlayer(canvas, this.playerX, this.playerY, getStyleColor(), false);
            }
        } else {
            // While dead, a shadow and the remaining seconds, with one decimal in US format,
            // replace the figure.
            this.fillPaint.setColor(-1427573520);
            canvas.drawOval(this.playerX - 24.0f, this.playerY + 11.0f, this.playerX + 24.0f, this.playerY + 22.0f, this.fillPaint);
            drawCenteredText(canvas, String.format(Locale.US, "%.1f", Float.valueOf(this.deathTimer)), this.playerX, this.playerY - 15.0f, 25.0f, -11907, true);
        }
        // The companion is hidden while the player is dead.
        if (!(this.deathTimer > 0.0f)) {
            float cx = this.playerX - 25.0f;
            float cyc = this.playerY + (this.companionType == 1 ? 23 : -34);
            this.fillPaint.setColor(this.companionType == 0 ? -8920117 : this.companionType == 1 ? -7357535 : -7520);
            if (this.companionType == 0) {
                Path petPath = new Path();
                petPath.moveTo(cx, cyc);
                petPath.lineTo(cx - 12.0f, cyc + 6.0f);
                petPath.lineTo(cx - 3.0f, cyc - 7.0f);
                petPath.lineTo(cx + 10.0f, cyc + 5.0f);
                petPath.close();
                canvas.drawPath(petPath, this.fillPaint);
            } else if (this.companionType == 1) {
                canvas.drawOval(cx - 10.0f, cyc - 6.0f, cx + 12.0f, cyc + 7.0f, this.fillPaint);
            } else {
                canvas.drawCircle(cx, cyc, 7.0f, this.fillPaint);
                canvas.drawCircle(cx + 7.0f, cyc - 6.0f, 3.0f, this.fillPaint);
            }
        }
        for (Bullet bullet : this.bullets) {
            if (bullet.enemy) {
                this.fillPaint.setColor(1442796135);
                canvas.drawCircle(bullet.x, bullet.y, 11.0f, this.fillPaint);
                this.fillPaint.setColor(-34174);
                canvas.drawCircle(bullet.x, bullet.y, 5.0f, this.fillPaint);
            } else if (bullet.bolt || this.spriteRenderer == null) {
                this.strokePaint.setColor(bullet.bolt ? -4601345 : getSwordColor());
                this.strokePaint.setStrokeWidth(bullet.pierce ? 6.0f : 4.0f);
                canvas.drawLine(bullet.x - 16.0f, bullet.y + 4.0f, bullet.x + 13.0f, bullet.y - 4.0f, this.strokePaint);
                this.strokePaint.setColor(-524289);
                this.strokePaint.setStrokeWidth(2.0f);
                canvas.drawLine(bullet.x - 7.0f, bullet.y + 2.0f, bullet.x + 14.0f, bullet.y - 4.0f, this.strokePaint);
            } else {
                int blade = RaidBattleView.bladeColor(this.swordStyle);
                int glow = RaidBattleView.glowColor(this.swordStyle);
                // Otherwise the renderer draws the bolt along its current velocity with the
                // style's blade and glow colors.
                this.spriteRenderer.drawSwordBolt(canvas, new BoltSpec(bullet.x, bullet.y, bullet.vx, bullet.vy, 4.5f, 0.0f, false, blade, glow));
            }
        }
        for (Particle particleItem : this.particles) {
            this.fillPaint.setColor(particleItem.color);
            // Particle strength, clamped to 0..1, sets both alpha and size. Alpha is reset
            // afterward because fillPaint is shared.
            this.fillPaint.setAlpha((int) (clampFloat(particleItem.strength, 0.0f, 1.0f) * 255.0f));
            canvas.drawCircle(particleItem.x, particleItem.y, 2.5f + (particleItem.strength * 2.0f), this.fillPaint);
            this.fillPaint.setAlpha(255);
        }
        // Drawn over the entities so the danger zones stay visible.
        if (this.bossPatternTimer > 0.0f) {
            drawPatternWarning(canvas);
        }
        if (this.guardBuff > 0.0f && this.deathTimer <= 0.0f) {
            this.strokePaint.setColor(-5966337);
            this.strokePaint.setStrokeWidth(4.0f);
            canvas.drawCircle(this.playerX, this.playerY, 30.0f, this.strokePaint);
        }
        if (this.messageTimer > 0.0f) {
            drawPanel(canvas, new RectF(70.0f, 91.0f, 396.0f, 126.0f), 14.0f, -586145241, -11563907);
            drawCenteredText(canvas, this.message, 233.0f, 114.0f, 12.5f, -4670, true);
        }
        // Each skill button shows its label when ready and the remaining seconds otherwise. The
        // inactive style marks it as unavailable.
        drawButton(canvas, new RectF(24.0f, 401.0f, 112.0f, 449.0f), this.skillCdA <= 0.0f ? "\u5251\u8bc0" : String.format(Locale.US, "%.1f", Float.valueOf(this.skillCdA)), this.skillCdA <= 0.0f);
        drawButton(canvas, new RectF(354.0f, 401.0f, 442.0f, 449.0f), this.skillCdB <= 0.0f ? "\u77ac" : String.format(Locale.US, "%.1f", Float.valueOf(this.skillCdB)), this.skillCdB <= 0.0f);
        drawButton(canvas, new RectF(184.0f, 12.0f, 282.0f, 43.0f), "\u4fdd\u5b58\u79bb\u5f00", true);
        // Dialogue is drawn last so that it covers the whole battle, matching handleTouch, which
        // gives it every touch.
        if (this.hasDialogue) {
            drawDialogue(canvas);
        }
    }

    public final void drawWarningBand(float y, float halfHeight, int alpha, Canvas canvas) {
        // The fill alpha never exceeds 115, while the center line alpha is raised by 100 and
        // capped at 255, giving 170..240 for the usual pulse.
        this.fillPaint.setColor((Math.min(115, alpha) << 24) | 0xff4252);
        canvas.drawRect(36.0f, y - halfHeight, 430.0f, y + halfHeight, this.fillPaint);
        this.strokePaint.setColor((Math.min(255, alpha + 100) << 24) | 0xff9a91);
        this.strokePaint.setStrokeWidth(1.8f);
        canvas.drawLine(36.0f, y, 430.0f, y, this.strokePaint);
    }

    public final void fireSkillBolt(float x, float y, float dx, float dy, float power, boolean side) {
        // Direction is multiplied by 196, or 168 when side is set. Pierce is fixed when the bolt
        // is fired, so a pierce buff that runs out leaves bolts already in flight piercing.
        Bullet bullet = new Bullet(x, y, dx * (side ? 168.0f : 196.0f), dy * (side ? 168.0f : 196.0f), power, false, this.pierceBuff > 0.0f || this.homingLevel >= 3);
        bullet.bolt = side;
        this.bullets.add(bullet);
    }

    public final void takeDamage(float amount) {
        // Ignores hits while dead or in hit cooldown.
        if (!(this.deathTimer > 0.0f) && !(this.hitCooldown > 0.0f)) {
            if (this.guardBuff > 0.0f) {
                // Guard absorbs the whole hit and only shortens the buff by 0.65. No cooldown is
                // set, so a stream of hits drains the guard quickly.
                this.guardBuff = Math.max(0.0f, this.guardBuff - 0.65f);
                spawnParticles(this.playerX, this.playerY, -6361089, 12);
                return;
            }
            // The reduction is capped at 34%. With vitality 3 and talents[1] at 2 it is 0.165 +
            // 0.07 = 0.235, so a 24 hit costs 18.36.
            float reduce = Math.min(0.34f, (this.vitality * 0.055f) + (this.talents[1] * 0.035f));
            this.hp -= amount * (1.0f - reduce);
            this.hitCooldown = 0.5f;
            spawnParticles(this.playerX, this.playerY, -33936, 12);
            // Death clamps hp at 0 and starts the 4.5 second deathTimer. No run state is reset,
            // and the message tells the player they recover where they fell.
            if (this.hp <= 0.0f) {
                this.hp = 0.0f;
                this.deathCount++;
                this.deathTimer = 4.5f;
                this.hitThisFrame = false;
                showMessage("\u5251\u5fc3\u672a\u706d \u00b7 \u539f\u5730\u8c03\u606f");
            }
        }
    }

    /**
     * Returns 1 only for the home button on the select screen and 0 for everything else. The
     * caller is expected to leave this mode on 1.
     */
    public final int handleTouch(float x, float y) {
        this.hitThisFrame = false;
        // An open dialogue takes every touch. Each touch advances one line, and the box closes
        // after the last one.
        if (this.hasDialogue) {
            this.dialogueIndex++;
            if (this.dialogueIndex >= this.dialogueLines.length) {
                this.hasDialogue = false;
            }
            return 0;
        }
        if (this.screen == 0) {
            if (new RectF(193.0f, 425.0f, 273.0f, 454.0f).contains(x, y)) {
                return 1;
            }
            if (new RectF(45.0f, 292.0f, 139.0f, 335.0f).contains(x, y) && this.selectedChapter > 0) {
                this.selectedChapter--;
            } else if (new RectF(327.0f, 292.0f, 421.0f, 335.0f).contains(x, y) && this.selectedChapter + 1 < app.highestChapter()) {
                this.selectedChapter++;
            } else if (new RectF(145.0f, 286.0f, 321.0f, 341.0f).contains(x, y)) {
                startChapter(this.selectedChapter, 0, -1);
            } else if (((SharedPreferences) app.prefs).getInt("story_saved_chapter", 0) > 0 && new RectF(120.0f, 374.0f, 346.0f, 418.0f).contains(x, y)) {
                SharedPreferences prefs = (SharedPreferences) app.prefs;
                this.selectedChapter = Math.max(1, Math.min(10, prefs.getInt("story_saved_chapter", 1))) - 1;
                startChapter(this.selectedChapter, Math.max(0, Math.min(2, prefs.getInt("story_saved_checkpoint", 0))), Math.max(-1, Math.min(1, prefs.getInt("story_saved_branch", -1))));
            }
        } else if (this.screen == 1) {
            // Entering battle resets every per-run list, counter, buff and timer, so nothing
            // carries over from a previous run.
            if (new RectF(111.0f, 345.0f, 355.0f, 401.0f).contains(x, y)) {
                this.enemies.clear();
                this.bullets.clear();
                this.spikes.clear();
                this.orbs.clear();
                this.particles.clear();
                this.rescueTarget = null;
                this.rescueSpawned = false;
                this.rescueCount = 0;
                this.progressGoal = 2380.0f + (this.stageIndex * 145);
                // The run starts at its checkpoint's share of the goal. On stage 0, checkpoint 2
                // starts at 1618.4.
                this.progress = this.checkpoint == 0 ? 0.0f : this.progressGoal * (this.checkpoint == 1 ? 0.34f : 0.68f);
                // A restored branch, or a chapter without branching, never shows the route choice
                // again.
                this.branchDone = this.branch >= 0 || !stages[this.stageIndex].branching;
                // With vitality 2, talents[1] at 1 and talents[5] at 3, maxHp is 220 + 40 + 10 +
                // 18 = 288.
                this.maxHp = 220 + (this.vitality * 20) + (this.talents[1] * 10) + (this.talents[5] * 6);
                this.hp = this.maxHp;
                this.playerX = 105.0f;
                this.playerY = 326.0f;
                // Gives 1.3 seconds of grace before the first hit can land.
                this.hitCooldown = 1.3f;
                this.deathTimer = 0.0f;
                this.deathCount = 0;
                this.spirit = 0;
                this.shotCount = 0;
                this.inBossFight = false;
                this.bossDefeated = false;
                this.slowFactor = 0.25f;
                this.skillCdA = 0.0f;
                this.skillCdB = 0.0f;
                this.guardBuff = 0.0f;
                this.speedBuff = 0.0f;
                this.pierceBuff = 0.0f;
                this.enemySpawnTimer = 0.5f;
                this.spikeSpawnTimer = 2.6f;
                this.orbSpawnTimer = 4.5f;
                this.spawnScale = 0.5f;
                this.messageTimer = 3.5f;
                this.message = this.stageIndex == 6 ? "\u987e\u7384\u821f\u5df2\u88ab\u90aa\u5ff5\u4fb5\u5360" : "\u5411\u53f3\u7a81\u8fdb \u00b7 \u6e05\u9664\u6cbf\u9014\u5996\u7269";
                this.screen = 2;
                // Each chapter opens with its own two-line dialogue, shown over the battle before
                // play starts.
                String[] intro = this.stageIndex == 0 ? new String[]{"\u5b88\u5c71\u5f1f\u5b50\uff1a\u5996\u96fe\u7a81\u7136\u6f2b\u8fc7\u5c71\u95e8\uff01", "\u767d\u8863\u5251\u4fee\uff1a\u5b88\u4f4f\u9000\u8def\uff0c\u6211\u53bb\u65a9\u90a3\u5996\u738b\u3002"}
                        : this.stageIndex == 1 ? new String[]{"\u9a7f\u5352\uff1a\u7075\u7b26\u82e5\u5931\uff0c\u4e09\u57ce\u7ed3\u754c\u90fd\u4f1a\u7184\u706d\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u7b26\u5728\u4eba\u5728\uff0c\u8d64\u7802\u62e6\u4e0d\u4f4f\u8fd9\u4e00\u5251\u3002"}
                        : this.stageIndex == 2 ? new String[]{"\u8239\u7075\uff1a\u6c89\u821f\u4e4b\u4e0b\uff0c\u6709\u4e1c\u897f\u5728\u62d6\u62fd\u94c1\u94fe\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u6c34\u8def\u5df2\u7edd\uff0c\u90a3\u4fbf\u5fa1\u5251\u6e21\u6c5f\u3002"}
                        : this.stageIndex == 3 ? new String[]{"\u5e78\u5b58\u8005\uff1a\u57ce\u4e2d\u5080\u5121\u4f1a\u6a21\u4eff\u6d3b\u4eba\u7684\u58f0\u97f3\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u4e0d\u542c\u5176\u58f0\uff0c\u53ea\u8fa8\u5176\u5251\u3002"}
                        : this.stageIndex == 4 ? new String[]{"\u987e\u7384\u821f\uff1a\u5728\u4e0b\u987e\u7384\u821f\uff0c\u613f\u52a9\u9053\u53cb\u7834\u6b64\u77ff\u7a9f\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u53ef\u540c\u884c\uff0c\u4f46\u83ab\u89e6\u78b0\u90a3\u679a\u90aa\u6676\u3002"}
                        : this.stageIndex == 5 ? new String[]{"\u987e\u7384\u821f\uff1a\u53ea\u8981\u8fc7\u4e86\u5251\u5173\uff0c\u4e00\u5207\u90fd\u4f1a\u7ed3\u675f\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u4f60\u7684\u5251\u610f\u2026\u2026\u4e3a\u4f55\u6cbe\u4e86\u9b54\u606f\uff1f"}
                        : this.stageIndex == 6 ? new String[]{"\u987e\u7384\u821f\uff1a\u522b\u518d\u5411\u524d\uff01\u6211\u5df2\u538b\u4e0d\u4f4f\u5b83\uff01", "\u767d\u8863\u5251\u4fee\uff1a\u987e\u7384\u821f\uff0c\u5b88\u4f4f\u672c\u5fc3\uff0c\u6211\u4f1a\u5e26\u4f60\u56de\u6765\u3002"}
                        : this.stageIndex == 7 ? new String[]{"\u65a5\u5019\uff1a\u4e07\u5996\u884c\u5bab\u6b63\u5728\u91cd\u7ed8\u7075\u589f\u9635\u56fe\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u593a\u56de\u9635\u56fe\uff0c\u4e0d\u80fd\u8ba9\u7384\u821f\u767d\u767d\u8d74\u6b7b\u3002"}
                        : this.stageIndex == 8 ? new String[]{"\u5929\u673a\u6b8b\u5f71\uff1a\u53e4\u9b54\u501f\u9668\u661f\u91cd\u5851\u771f\u8eab\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u90a3\u4fbf\u5728\u5b83\u9192\u6765\u4e4b\u524d\uff0c\u65a9\u65ad\u661f\u8109\u3002"}
                        : new String[]{"\u65e0\u76f8\u5929\u9b54\uff1a\u5341\u7ae0\u56e0\u679c\uff0c\u7686\u662f\u672c\u5ea7\u5e03\u4e0b\u7684\u68cb\u3002", "\u767d\u8863\u5251\u4fee\uff1a\u68cb\u5c40\u5230\u6b64\u4e3a\u6b62\uff0c\u4eca\u65e5\u53ea\u95ee\u8fd9\u4e00\u5251\u3002"};
                showDialogue(intro);
            } else if (new RectF(183.0f, 418.0f, 283.0f, 450.0f).contains(x, y)) {
                this.screen = 0;
            }
        } else if (this.screen == 3) {
            if (new RectF(64.0f, 190.0f, 402.0f, 263.0f).contains(x, y)) {
                chooseBranch(0);
            } else if (new RectF(64.0f, 282.0f, 402.0f, 355.0f).contains(x, y)) {
                chooseBranch(1);
            }
        } else if (this.screen == 2) {
            if (new RectF(184.0f, 12.0f, 282.0f, 43.0f).contains(x, y)) {
                ((SharedPreferences) app.prefs).edit().putInt("story_saved_chapter", Math.max(1, Math.min(10, this.stageIndex + 1)))
                        .putInt("story_saved_checkpoint", Math.max(0, Math.min(2, this.checkpoint)))
                        .putInt("story_saved_branch", Math.max(-1, Math.min(1, this.branch))).apply();
                showMessage("\u5df2\u4fdd\u5b58\u81f3\u6700\u8fd1\u68c0\u67e5\u70b9");
                this.screen = 0;
            } else if (new RectF(24.0f, 401.0f, 112.0f, 449.0f).contains(x, y)) {
                // Skill A needs a living player and no cooldown.
                if (this.screen == 2 && !(this.deathTimer > 0.0f) && !(this.skillCdA > 0.0f)) {
                    this.shotCount++;
                    // Five bolts spread from -0.26 to +0.26 radians, each dealing 72% of the skill
                    // damage.
                    for (int s = -2; s <= 2; s++) {
                        fireSkillBolt(this.playerX + 20.0f, this.playerY - 7.0f, (float) Math.cos(s * 0.13f), (float) Math.sin(s * 0.13f), getSkillDamage() * 0.72f, false);
                    }
                    // On every third cast, with talents[0] above zero, three extra straight bolts
                    // fly 13 units apart.
                    if (this.talents[0] > 0 && this.shotCount % 3 == 0) {
                        for (int wing = -1; wing <= 1; wing++) {
                            fireSkillBolt(16 + this.playerX, (wing * 13) + (this.playerY - 8.0f), 1.0f, wing * 0.09f, IntOptions.scaleLinear(this.talents[0], 0.06f, 0.55f, getSkillDamage()), false);
                        }
                        showMessage("\u8d64\u9704\u5251\u5323 \u00b7 \u4e09\u5251\u9f50\u51fa");
                    }
                    // With talents[4] at 2, the echo has a 16% chance per cast.
                    if (this.talents[4] > 0 && this.random.nextFloat() < 0.06f + (this.talents[4] * 0.05f)) {
                        for (int echo = -1; echo <= 1; echo++) {
                            fireSkillBolt(10 + this.playerX, (echo * 18) + (this.playerY - 25.0f), 1.0f, echo * 0.06f, getSkillDamage() * 0.62f, false);
                        }
                        showMessage("\u661f\u6cb3\u53e4\u955c \u00b7 \u5251\u8bc0\u590d\u6620");
                    }
                    // talents[3] at 5 gives a cooldown of 4.45 seconds. From level 7 the floor of
                    // 3.8 applies.
                    this.skillCdA = Math.max(3.8f, 6.2f - (this.talents[3] * 0.35f));
                    spawnParticles(this.playerX + 24.0f, this.playerY - 8.0f, getSwordColor(), 18);
                }
            } else if (new RectF(354.0f, 401.0f, 442.0f, 449.0f).contains(x, y) && this.screen == 2 && !(this.deathTimer > 0.0f) && !(this.skillCdB > 0.0f)) {
                float before = this.playerX;
                // From x 180 the dash stops at 224 instead of 252.
                this.playerX = clampFloat(before + 72.0f, 72.0f, 224.0f);
                this.hitCooldown = 0.85f;
                this.skillCdB = 3.5f;
                for (int i = 0; i < 18; i++) {
                    this.particles.add(new Particle(IntOptions.randomRange(this.random, 72.0f, before), this.random.nextFloat() * 28.0f + this.playerY - 14.0f, -20.0f, 0.0f, getSwordColor()));
                }
            }
        } else if (this.screen == 4) {
            // Starts the next chapter from its first checkpoint with no branch. The clear screen
            // has no next button after stage 9.
            if (this.stageIndex < 9 && new RectF(111.0f, 286.0f, 355.0f, 343.0f).contains(x, y)) {
                this.selectedChapter = this.stageIndex + 1;
                startChapter(this.selectedChapter, 0, -1);
            } else if (new RectF(136.0f, 364.0f, 330.0f, 410.0f).contains(x, y)) {
                // Points the select screen at the next chapter, or stays on the last one after
                // stage 9. The value never exceeds the highest unlocked chapter.
                this.selectedChapter = Math.min(app.highestChapter() - 1, this.stageIndex + (this.stageIndex >= 9 ? 0 : 1));
                this.screen = 0;
            }
        }
        return 0;
    }

    /**
     * Only records which chapter to run and where to resume, then shows the briefing. The run
     * itself is reset when the briefing's enter button is pressed. savedBranch is stored as given,
     * so callers pass -1 or a clamped value.
     */
    public final void startChapter(int chapter, int savedCheckpoint, int savedBranch) {
        this.stageIndex = clampInt(chapter, 0, 9);
        this.checkpoint = clampInt(savedCheckpoint, 0, 2);
        this.branch = savedBranch;
        this.screen = 1;
    }

    /**
     * Sets the fill style explicitly, since fillPaint is shared, then draws the rounded fill and a
     * 1.5-wide outline.
     */
    public final void drawPanel(Canvas canvas, RectF rect, float radius, int fill, int stroke) {
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(fill);
        canvas.drawRoundRect(rect, radius, radius, this.fillPaint);
        this.strokePaint.setColor(stroke);
        this.strokePaint.setStrokeWidth(1.5f);
        canvas.drawRoundRect(rect, radius, radius, this.strokePaint);
    }

    /**
     * Replaces any current message and shows the new one for 2.8 seconds.
     */
    public final void showMessage(String text) {
        this.message = text;
        this.messageTimer = 2.8f;
    }

    /**
     * An empty array leaves hasDialogue false, so nothing is shown and touches are not captured.
     */
    public final void showDialogue(String[] lines) {
        this.dialogueLines = lines;
        this.dialogueIndex = 0;
        this.hasDialogue = lines.length > 0;
    }

    /**
     * Uses modulo 10, so style 10 shares the first palette color.
     */
    public final int getStyleColor() {
        int i = this.swordStyle % 10;
        return (new int[]{-1247759, -929155, -7219201, -2579457, -24727, -7278378, -36787, -3939890, -3746561, -6999})[i];
    }

    /**
     * Clears the shader and sets fill style before drawing, so leftover gradients do not tint the
     * text. Fake bold is turned off afterward so it does not carry into later text.
     */
    public final void drawText(float x, float y, float size, int color, Canvas canvas, Paint.Align align, String text, boolean bold) {
        this.fillPaint.setShader(null);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(color);
        this.fillPaint.setTextSize(size);
        this.fillPaint.setTextAlign(align);
        this.fillPaint.setFakeBoldText(bold);
        canvas.drawText(text, x, y, this.fillPaint);
        this.fillPaint.setFakeBoldText(false);
    }
}
