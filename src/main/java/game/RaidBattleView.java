/*
 * Drives and draws every screen of the game on a 466x466 logical square that is scaled to fit the
 * view. A self-posting Runnable ticks all timers about every 16 ms, onDraw picks a painter by the
 * screen number, and onTouchEvent maps a touch-down back to logical units and dispatches it by the
 * same number. Story play is delegated to StoryBattleView. The raid, guixu, beast, moon, mail and
 * activation screens send requests through raidClient or licenseClient, each with a callback
 * object built with this view, and keep their state in public fields. Busy flags such as raidBusy,
 * lobbyBusy and mailBusy are set when a request goes out and checked before the next one of that
 * kind starts.
 */
package game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.license.RaidClient;

import data.GameProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own frame Runnable: run posts itself again, so attaching starts the loop and
 * detaching removes the pending run.
 */
public class RaidBattleView extends View implements Runnable {
    // ---- core: frame loop, drawing, home, story ----
    // Screens: 0 home, 1 story; the other numbers come from the callbacks.
    public int screen;
    public final GameProgress progress;
    /**
     * The story gets the same progress object and this view as its owner, so both read one set of
     * preferences.
     */
    public final StoryBattleView story;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Seconds since the view started; sprites animate from it.
    public float clock;
    /**
     * True while a finger is down or moving; the story's update reads it every frame.
     */
    public boolean fingerDown;
    // Maps the 466x466 logical space onto the view: x = offsetX + logical * scale.
    public float scale = 1.0f;
    public float offsetX;
    public float offsetY;
    public String bannerText = "";
    /**
     * Seconds the banner stays up: showBanner sets 3, tick counts down to 0, and onDraw shows the
     * banner while it is above 0.
     */
    public float bannerTime;

    // Home buttons, in the order of onHomeButton's cases.
    public static final String[] HOME_LABELS = {"剧情模式", "设置昵称", "灵兽地图", "中秋登月", "邮箱", "风行模式", "更新说明", "同心秘境", "归墟"};

    public RaidBattleView(Context context) {
        super(context);
        this.progress = new GameProgress(context);
        this.story = new StoryBattleView(progress, this);
        // Set once here; the sword bolt and the beast highlight outline draw with this paint.
        this.strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The long argument is narrowed to the int screen number; the redraw happens at once instead
     * of on the next frame.
     */
    public void switchScreen(long next) {
        screen = (int) next;
        invalidate();
    }

    public void showBanner(String text) {
        bannerText = text;
        bannerTime = 3.0f;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // post puts the first run on the UI thread's queue, and every run after that posts the
        // next one.
        post(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending run stops the loop, so nothing ticks while the view is off screen.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    /** One frame, about every 16 ms while the view is attached. */
    @Override
    public void run() {
        // The step is a fixed 16 ms of game time whatever the real delay was, so a slow device
        // plays slower instead of skipping ahead.
        tick(0.016f);
        invalidate();
        postDelayed(this, 16L);
    }

    /**
     * The clock and banner go first, then the home bursts and the guixu timers; the story ticks
     * only on screen 1. The climb and raid timers run on every screen, so a revive channel, a
     * climb or an attempt sync keeps going while another page is open.
     */
    public void tick(float dt) {
        clock += dt;
        bannerTime = Math.max(0.0f, bannerTime - dt);
        tickParticles(bursts, dt);
        tickGuixu(dt);
        if (screen == 1) {
            tickStory(dt);
        }
        tickBeastsAndMoon(dt);
        tickRaid(dt);
    }

    /**
     * The story runs only on its battle screen with no dialogue open. Its timers count down here,
     * and a fallen player rises in place when the death timer runs out.
     */
    public void tickStory(float dt) {
        StoryBattleView s = story;
        // Only the animation clock and the message timer run with a dialogue open or outside the
        // battle; everything below them waits.
        s.animTime += dt;
        s.messageTimer = Math.max(0.0f, s.messageTimer - dt);
        // Story screen 2 is its battle; on its other screens, or while dialogue shows, the fight
        // and all its cooldowns stand still.
        if (s.screen == 2 && !s.hasDialogue) {
            s.update(dt, fingerDown);
            s.hitCooldown = Math.max(0.0f, s.hitCooldown - dt);
            s.skillCdA = Math.max(0.0f, s.skillCdA - dt);
            s.skillCdB = Math.max(0.0f, s.skillCdB - dt);
            s.guardBuff = Math.max(0.0f, s.guardBuff - dt);
            s.speedBuff = Math.max(0.0f, s.speedBuff - dt);
            s.pierceBuff = Math.max(0.0f, s.pierceBuff - dt);
            // The subtraction happens inside the test and only while the timer is positive; with
            // 0.01 s left, one 0.016 s frame gives -0.006, which is reset to 0 before hp is
            // refilled.
            if (s.deathTimer > 0.0f && (s.deathTimer -= dt) <= 0.0f) {
                s.deathTimer = 0.0f;
                s.hp = s.maxHp;
            }
        }
        // Story sparks keep fading even while the fight is paused.
        tickParticles(s.particles, dt);
    }

    /**
     * Strength falls 1.6 per second, so a particle that starts at 1 lives 0.625 s and is removed
     * on its 40th frame of 0.016 s; removal goes through the iterator so the list can shrink
     * during the loop.
     */
    public static void tickParticles(ArrayList<Particle> particles, float dt) {
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.strength -= dt * 1.6f;
            if (p.strength <= 0.0f) {
                it.remove();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The smaller side fixes the scale so the square fits, centred along the other axis; e.g.
        // a 480x400 view gives scale 400/466 ≈ 0.858, offsetX (480 - 400) / 2 = 40 and offsetY 0.
        scale = Math.min(w, h) / 466.0f;
        offsetX = (w - 466.0f * scale) / 2.0f;
        offsetY = (h - 466.0f * scale) / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore wrap the translate and scale so each frame starts again from the view's
        // own coordinates.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        // A screen number without a case draws nothing of its own; the bursts and banner below
        // still appear.
        switch (screen) {
            case 0:
                drawHome(canvas);
                break;
            case 1:
                story.drawScreen(canvas, true);
                break;
            case 31:
                drawBeastMap(canvas);
                break;
            case 32:
                drawMoonEvent(canvas);
                break;
            case 24:
                drawMailbox(canvas);
                break;
            case 15:
                drawMail(canvas);
                break;
            case 8:
                drawActivation(canvas);
                break;
            case 9:
                drawUpdateNotes(canvas);
                break;
            case 19:
                drawRaidMap(canvas);
                break;
            case 20:
                drawPartyRoom(canvas);
                break;
            case 21:
                drawRaidResult(canvas);
                break;
            case 22:
                drawGuixuRun(canvas);
                break;
            case 25:
                drawGuixuLobby(canvas);
                break;
            case 26:
                drawGuixuParty(canvas);
                break;
            case 27:
                drawGuixuRallies(canvas);
                break;
            default:
                break;
        }
        // Bursts and the banner come after the page, so they sit on top of every screen.
        drawBursts(canvas);
        if (bannerTime > 0.0f) {
            story.drawPanel(canvas, new RectF(70.0f, 386.0f, 396.0f, 426.0f), 14.0f, -586145241, -11563907);
            story.drawCenteredText(canvas, bannerText, 233.0f, 411.0f, 14.0f, -4670, true);
        }
        canvas.restore();
    }

    public void drawHome(Canvas canvas) {
        fillPaint.setColor(-16181990);
        canvas.drawRect(0.0f, 0.0f, 466.0f, 466.0f, fillPaint);
        story.drawCenteredText(canvas, "\u4e3b\u9875", 233.0f, 95.0f, 30.0f, -8294, true);
        // One button per label, laid out by homeButton so drawing and touch use the same boxes.
        for (int i = 0; i < HOME_LABELS.length; i++) {
            story.drawButton(canvas, homeButton(i), HOME_LABELS[i], true);
        }
    }

    // Two columns of buttons from y 130, five rows fit inside the round screen.
    public static RectF homeButton(int i) {
        // e.g. button 5: column 1 gives x 236 and row 2 gives y 234, a 190x42 box.
        float x = 40.0f + (i % 2) * 196.0f;
        float y = 130.0f + (i / 2) * 52.0f;
        return new RectF(x, y, x + 190.0f, y + 42.0f);
    }

    /**
     * Each case either sets a screen and starts its first request, or opens a dialog; the map and
     * mailbox show their pages before the replies arrive.
     */
    public void onHomeButton(int i) {
        switch (i) {
            case 0:
                screen = 1;
                break;
            case 1:
                showNicknameDialog();
                break;
            case 2:
                screen = 31;
                // The beast map opens with a status sync, the same request as its first button.
                onBeastButton(0);
                break;
            case 3:
                // The screen is left unchanged here; only the reply to the status request can move
                // to the moon page.
                refreshMoonEvent();
                break;
            case 4:
                screen = 24;
                requestMail("list", 0);
                break;
            case 5:
                screen = 8;
                // Access is checked again from the stored tokens each time the page opens, not
                // taken from an earlier result.
                windUnlocked = windAccess();
                break;
            case 6:
                openUpdateNotes();
                break;
            case 7:
                screen = 19;
                refreshRaidMap();
                break;
            case 8:
                screen = 25;
                // The guixu lobby opens with no request; its first state comes from lobby button
                // 0.
                break;
            default:
                break;
        }
    }

    /** The leaderboard nickname: DialogShowListener wires OK so a bad name keeps the dialog open. */
    public void showNicknameDialog() {
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setText(progress.getNickname());
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("排行榜昵称").setView(input)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        dialog.setOnShowListener(new DialogShowListener(dialog, input, this));
        dialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go back through the same offset and scale as drawing; e.g. a raw x of 240 with
        // offsetX 40 and scale 0.858 gives logical (240 - 40) / 0.858 ≈ 233.
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        int action = event.getActionMasked();
        // fingerDown is set from every event, so up and cancel clear it; only a down goes on to
        // the screen handlers, and moves are consumed here.
        fingerDown = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        if (action != MotionEvent.ACTION_DOWN) {
            return true;
        }
        switch (screen) {
            case 0:
                // The home boxes do not overlap, so one tap fires at most one button.
                for (int i = 0; i < HOME_LABELS.length; i++) {
                    if (homeButton(i).contains(x, y)) {
                        onHomeButton(i);
                    }
                }
                break;
            case 1:
                // A result of 1 from the story's touch handler means leave the story for home.
                if (story.handleTouch(x, y) == 1) {
                    screen = 0;
                }
                break;
            case 31:
                onBeastMapTouch(x, y);
                break;
            case 32:
                onMoonEventTouch(x, y);
                break;
            case 24:
                onMailboxTouch(x, y);
                break;
            case 15:
                onMailTouch(x, y);
                break;
            case 8:
                onActivationTouch(x, y);
                break;
            case 9:
                onUpdateNotesTouch(x, y);
                break;
            case 19:
                // raidButtonAt gives -1 off the buttons, which none of the three button handlers
                // acts on.
                onMapButton(raidButtonAt(x, y, MAP_LABELS.length));
                break;
            case 20:
                onPartyButton(raidButtonAt(x, y, PARTY_LABELS.length));
                break;
            case 21:
                onResultButton(raidButtonAt(x, y, RESULT_LABELS.length));
                break;
            case 22:
            case 25:
            case 26:
            case 27:
                onGuixuTouch(x, y);
                break;
            default:
                break;
        }
        // Any touch-down redraws at once rather than waiting for the next frame.
        invalidate();
        return true;
    }

    // Sprites of the story: plain shapes in the colour given; the canvas sits at the sprite centre.
    public void drawEnemy(Canvas canvas, int variant, int tier, float radius) {
        // variant + tier picks a theme colour, so the same tier of the next variant takes the next
        // colour in the table.
        fillPaint.setColor(themeColor(variant + tier));
        canvas.drawCircle(0.0f, 0.0f, radius, fillPaint);
    }

    public void drawWolfKing(Canvas canvas, int color) {
        // The wolf king is drawn with no breath, so its oval does not move.
        drawBoss(canvas, color, 0.0f);
    }

    public void drawScorpionKing(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    public void drawCrocodileAncestor(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    public void drawPuppetGeneral(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    public void drawGhostMother(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    public void drawDemonApe(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    public void drawEvilSword(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    public void drawNineHeadedLord(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    public void drawStarColossus(Canvas canvas, int color, float breath) {
        drawBoss(canvas, color, breath);
    }

    /**
     * All nine bosses share this oval; its top rises 3 units per unit of breath while its bottom
     * stays at 44, e.g. breath 1 spans -47..44.
     */
    public void drawBoss(Canvas canvas, int color, float breath) {
        fillPaint.setColor(color);
        canvas.drawOval(-34.0f, -44.0f - breath * 3.0f, 34.0f, 44.0f, fillPaint);
    }

    public void drawSword(float length, float width, float swing, int style, Canvas canvas, boolean glow) {
        // The blade runs up length units from the origin, width centred on x 0, in the style's
        // blade colour.
        fillPaint.setColor(bladeColor(style));
        canvas.drawRect(-width / 2.0f, -length, width / 2.0f, 0.0f, fillPaint);
    }

    public void drawSash(float x, float y, float sway, int style, Canvas canvas) {
        fillPaint.setColor(accentColor(style));
        // sway widens the sash to the right only; the left edge stays at x - 3.
        canvas.drawRect(x - 3.0f, y, x + 3.0f + sway, y + 14.0f, fillPaint);
    }

    public void drawHeadTrim(float x, float y, float size, float sway, int style, Canvas canvas) {
        fillPaint.setColor(accentColor(style));
        // The trim is a dot 10 units above (x, y) with radius 2.5 per unit of size.
        canvas.drawCircle(x, y - 10.0f, 2.5f * size, fillPaint);
    }

    public void drawSwordBolt(Canvas canvas, BoltSpec bolt) {
        // The speed is floored at 1 so a bolt at rest does not divide by zero; the line trails 22
        // units behind (x, y) against the direction of travel, e.g. vx 3, vy 4 gives speed 5 and a
        // tail at (x - 13.2, y - 17.6).
        float speed = Math.max(1.0f, (float) Math.hypot(bolt.vx, bolt.vy));
        strokePaint.setColor(bolt.bladeColor);
        strokePaint.setStrokeWidth(bolt.width);
        canvas.drawLine(bolt.x - bolt.vx / speed * 22.0f, bolt.y - bolt.vy / speed * 22.0f, bolt.x, bolt.y, strokePaint);
    }

    /**
     * Seven entries; every style colour below indexes it through themeColor.
     */
    public static final int[] THEME_COLORS = {-7412051, -6299649, -11398, -25736, -3036929, -4663344, -38802};

    public static int themeColor(int variant) {
        // abs before modulo keeps negative variants in range, e.g. -9 gives 9 % 7 = 2 and 10 gives
        // 3.
        return THEME_COLORS[Math.abs(variant) % THEME_COLORS.length];
    }

    public static int withAlpha(int color, int alpha) {
        // The colour's own alpha is dropped and alpha (0..255) fills the top byte instead.
        return (color & 0xFFFFFF) | (alpha << 24);
    }

    public static int scaleColor(int color, float factor) {
        // Each channel is multiplied and cut toward 0 by the int cast, e.g. red 200 at 0.7 gives
        // 140; alpha is kept.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor), (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /**
     * The style offsets into the theme table keep a style's parts apart: robe +0, blade +1, accent
     * +3, hair +5 darkened to 35 %.
     */
    public static int robeColor(int style) {
        return themeColor(style);
    }

    public static int innerRobeColor(int style) {
        return scaleColor(robeColor(style), 0.7f);
    }

    public static int accentColor(int style) {
        return themeColor(style + 3);
    }

    public static int hairColor(int style) {
        return scaleColor(themeColor(style + 5), 0.35f);
    }

    public static int bladeColor(int style) {
        return themeColor(style + 1);
    }

    public static int glowColor(int style) {
        // The blade colour at alpha 120 of 255.
        return withAlpha(bladeColor(style), 120);
    }

    // ---- state and callbacks ----
    // Screen 22 is the run screen of an attempt in progress.

    public static final int[] ARTIFACT_COLORS = {0xFF7FD8FF, 0xFFFFC86B, 0xFF9DF29A, 0xFFFF8A8A, 0xFFC9A2FF, 0xFFF2F2F2};
    public static final String[] HINTS = {};
    /**
     * The three gear slots, indexed by guixuPlace - 1 in the lobby.
     */
    public static final String[] SLOT_NAMES = {"\u5251", "\u4f69", "\u5323"};

    /**
     * Every map, party, guixu, beast, moon, mail and unlock request goes through this client; only
     * the activation page uses licenseClient.
     */
    public RaidClient raidClient;
    /** The payment-form RaidClient; its verifyLicense alone decides access to the paid mode. */
    public RaidClient licenseClient;
    /**
     * Built with the view; the activity takes this same object as its store of pending events.
     */
    public AnalyticsContext analytics = new AnalyticsContext(getContext());
    /**
     * Field initializers run after super(context), so getContext() is already set; unlockStore
     * wraps this same instance, and skinKept reads it directly.
     */
    public final SharedPreferences prefs = getContext().getSharedPreferences("lingxu_raid", Context.MODE_PRIVATE);
    public final UnlockStore unlockStore = new UnlockStore(prefs);
    /**
     * Every read and write of its items here happens inside synchronized (mailbox).
     */
    public final Mailbox mailbox = new Mailbox();
    public final Random random = new Random();
    /**
     * Screen-wide sparks in logical units, ticked and drawn on every screen.
     */
    public final ArrayList<Particle> bursts = new ArrayList<>();

    public PlayerProfile profile, previewProfile, resultProfile, planProfile;
    public RaidParty currentParty, previewParty, resultParty;
    public SeasonState seasonState;
    public LobbyState lobbyState;
    public BattleResult battleResult, selectedListing;
    /**
     * raidStatus is the status line of the raid, guixu and rally pages; the lobby hides
     * guixuJoinError while it equals raidStatus so the text is not shown twice.
     */
    public String raidStatus = "", partyCode = "", guixuJoinError = "", hintText = "";
    /**
     * raidBusy blocks new raid requests from the map and party room; partyRefreshPending blocks
     * the next session poll until the current one is answered.
     */
    public boolean raidBusy, partyRefreshPending, partyPreviewLoading, battleStarting;
    /**
     * Seconds of game time between session polls.
     */
    public float pollInterval = 3f;
    /**
     * selectedNode indexes the season's realms; rallyPage shows four public rallies per page.
     */
    public int selectedNode, nodeOffset, rallyPage;
    /**
     * noticeTarget is the party code the map's rescue button joins while the notice is set.
     */
    public String noticeTitle = "", noticeText = "", noticeTarget = "", shownInviteKey = "";
    public float noticeTimer;
    /**
     * pendingInviteTarget is non-empty while a battle invite awaits its answer; the party room
     * then shows the waiting line instead of raidStatus.
     */
    public String pendingInviteTarget = "", pendingInviteName = "", lastReadyKey = "";
    public String inviteCode = "", inviteLabel = "";
    public float inviteAlpha;

    // Raid attempt (CallbackRouter 6).
    public boolean raidActive, raidPaused, raidFinished, paused, gameOver, victory, frozen;
    /**
     * The attempt times are System.currentTimeMillis values; a submission sends their difference
     * in whole seconds.
     */
    public long raidStartTime, attemptStartedAt, attemptSubmittedAt, attemptSeed, displaySeed, lastFrameTime;
    public float raidProgress, raidShake, raidFlash, raidComboTimer;
    public int raidComboCount, raidHitCount, score, stage, frameCount, killCount, missCount, waveIndex, modifierIndex;
    public Object raidResult, selectedModifier, activeEvent, pendingBeast, selectedUpdateEntry;
    /**
     * An empty attemptToken means no attempt of this player's own: the run screen then acts as a
     * rescue, and refreshState shows the lobby.
     */
    public String attemptToken = "", excludedMemberId = "", pendingAction = "move", pendingActionTarget = "", pendingActionData = "";
    public boolean echoMode, bossDefeated;
    /**
     * bossPoolHp is what the current attempt strikes at; bossDamageDealt is the running total sent
     * with each sync and with the submission, and pendingDamage grows by the same hits.
     */
    public long bossPoolHp, bossBaseHp, bossDamageDealt, bossMaxHp = 1L, echoHp, echoDamageDealt, pendingDamage;
    public long echoSentAt, echoAckedAt, echoDamageSent, echoDamageAcked;
    public float bossHitFlash, bossShake;
    public final ArrayList<Integer> activeSkills = new ArrayList<>();
    public final ArrayList raidModifiers = new ArrayList(), activeModifiers = new ArrayList();
    public boolean skillReady, skillActive, ultimateReady, ultimateActive, recruitOpen, recruitBusy, recruitDone, relicPicked;
    public float skillCooldown, ultimateCooldown;
    public String skillMessage = "", recruitHint = "", auraLabel = "";
    public int recruitCount, dodgeCount, lootCount, lootValue, relicCount, auraColor, auraLevel, auraStacks, echoIndex;
    public float dashTimer, dashCooldown, shieldTimer, shieldCooldown, slowTimer, targetX, targetY, velocityX, velocityY;
    public float knockbackX, knockbackY, cameraX, cameraY, cameraShake, cameraZoom, swordAngle, swordSpin, swordCharge;
    /**
     * The player's start point, which resetPlayer puts back.
     */
    public float playerX = 233f, playerY = 142f, playerMaxHp = 100f, playerHp = 100f;
    public boolean auraActive, auraBurst;
    public final boolean[] skillSlotsUsed = new boolean[5], slotUnlocked = new boolean[5];
    public final ArrayList<Unit> shadowUnits = new ArrayList<>();
    public final ArrayList shadowEffects = new ArrayList(), projectiles = new ArrayList(), enemyProjectiles = new ArrayList();
    public final ArrayList hitMarks = new ArrayList(), enemies = new ArrayList(), pickups = new ArrayList();
    public final ArrayList explosions = new ArrayList(), damageNumbers = new ArrayList(), floatingTexts = new ArrayList();
    /**
     * Sent whole with the party room's submission.
     */
    public final JSONArray pendingReports = new JSONArray();
    /**
     * syncInterval: while an attempt runs, its state goes out every 0.35 s of game time.
     */
    public float spawnTimer, syncTimer, syncInterval = 0.35f, peerSyncTimer;
    public boolean syncPending, actionQueued, actionSent, pendingActionReady, pendingActionSent;
    /**
     * Raised before each sync, so the first sync of a session sends 1.
     */
    public int syncSequence;
    public String lastAction = "move", lastActionTarget = "", lastPeerState = "";
    public final Object[] peerSnapshots = new Object[3], slotFrames = new Object[5];

    // Guixu lobby and run (ResultHandler, ResponseHandler, ReviveResultHandler, PartyChoiceCallback).
    public boolean lobbyBusy, guixuHintVisible;
    public String lobbyMessage = "", runToken = "";
    /**
     * currentRoute is 0-based and pages show it plus 1; currentDepth starts at 1.
     */
    public int selectedArtifact, keyStep, currentDepth = 1, currentRoute, durationSeconds;
    public float keyProgress;
    public MechanismState mechanism;
    public final ArrayList<RescueTask> rescueTargets = new ArrayList<>();
    /**
     * Member ids of fallen teammates already brought back; a rescue can end at the exit once it
     * holds as many ids as rescueTargets has tasks.
     */
    public final HashSet<String> rescuedTargets = new HashSet<>();
    public boolean reviveAvailable, reviveExhausted, revivePending, reviveChanneling, allRescued, atRescueExit;
    public String reviveName = "";
    public int reviveCount, rescueDepth, rescueRoute;
    /**
     * reviveHoldTime is the seconds the channel must run before tickGuixu sends the revive;
     * reviveX and reviveY are where it happens.
     */
    public float reviveTimer, reviveHoldTime = 3f, reviveX = 233f, reviveY = 300f;
    public RescueTask reviveTarget, rescueTarget;
    public boolean rescueEntering, rescueChanneling;
    public String rescueError = "";
    public float actionCooldown, actionProgress, frameClock, eventProgress, eventAlpha;
    public boolean actionLocked, currentActionStarted, currentActionFinished, queuedActionStarted, queuedActionFinished;
    public int actionCombo, eventIndex;
    public String currentAction = "move", currentActionTarget = "", currentActionSkill = "", queuedAction = "move", queuedActionTarget = "";
    public final ArrayList pendingFrames = new ArrayList(), sentFrames = new ArrayList(), frameQueue = new ArrayList();
    public final ArrayList hitEffects = new ArrayList(), battleEvents = new ArrayList(), shadowHits = new ArrayList(), shadowDefeats = new ArrayList();
    public boolean eventShown, eventAcknowledged, eventCompleted, eventSkipped;
    public String eventText = "";
    public SecretEvent secretEvent;
    /**
     * secretSyncPending lets one choice or checkpoint request at a time leave the run screen.
     */
    public boolean secretEventActive, secretSyncPending, secretPromptVisible, yinYangComplete, secretAccepted;
    /**
     * The secret prompt is neither drawn nor touchable until this delay has counted down to 0.
     */
    public float secretPromptDelay;
    public String secretTriggerName = "", secretError = "";
    public long teamHp, savedDamage;

    // Beasts, moon event, climb (MapCallback, CallbackRouter 7, 8 and default).
    public boolean beastBusy, mapLoading, eventLoading, climbLoading;
    public String beastStatus = "", mapStatus = "", eventMessage = "", climbMessage = "";
    public ScoutReport scoutReport;
    /**
     * -1 means no beast position chosen; the answer button then asks for one.
     */
    public int selectedBeastIndex = -1, highlightedBeast = -1, scrollOffset;
    /**
     * Seconds the pact's beast stays outlined on the beast map.
     */
    public float highlightDuration;
    public BossBattleState eventInfo, climbState;
    public String climbRunToken = "", climbReward = "";
    public int climbFloor, climbHp, climbScore, climbRound, climbJumpCount, climbPerfectCount, climbMaxCombo, climbCombo, climbLives, climbSeed;
    /**
     * climbProgress is in floors from 0 to 10; 10 is the top, where the climb turns into the
     * battle.
     */
    public float climbProgress, climbSpeed, climbAcceleration, climberX, climberY, climbJumpPower, climbCameraY, climbTimer;
    public float climbFlash, climbShake, climbVelocityX, climbVelocityY, timeScale = 1f;
    public boolean climbFinished, climbFalling, climbLanded, climbSubmitted, climbPaused;
    public final int[] climbLaneHits = new int[6];
    public final float[] climbLaneTimers = new float[6];
    // The battle's hits since its state last went out (combat_frames).
    public JSONArray climbFrames = new JSONArray();
    public final ArrayList climbPlatforms = new ArrayList(), climbClouds = new ArrayList(), climbStars = new ArrayList();
    public final ArrayList climbItems = new ArrayList(), climbEnemies = new ArrayList(), climbParticles = new ArrayList();

    // Mail, unlocks, activation, update notes.
    public boolean mailBusy, unlockBusy, upgradePending, activating, payloadReady, windUnlocked, updateLoading;
    public String mailStatus = "", unlockStatus = "", upgradeMessage = "", activationMessage = "", updateMessage = "";
    public MailItem selectedMail;
    /**
     * mailIndex is the cursor into the mailbox: the mail page moves it, shows the mail under it
     * and claims that mail.
     */
    public int mailIndex;
    public UpdateInfo updateInfo;
    public ArrayList updateItems = new ArrayList();

    public void applyProfile(PlayerProfile next) {
        // A null profile is ignored, so a reply without one keeps the last profile and the story's
        // loadout.
        if (next == null) return;
        profile = next;
        // The story's loadout follows the profile: its three gear levels and its six artifacts.
        story.swordPower = next.gearAttackLevel;
        story.vitality = next.gearGuardLevel;
        story.homingLevel = next.gearTrackingLevel;
        for (int i = 0; i < ARTIFACT_NAMES.length; i++) {
            story.talents[i] = next.getLevel(ARTIFACT_NAMES[i]);
        }
    }

    /** The guixu lobby as the server last sent it; its run token is what later replies must match. */
    public void applyLobbyState(LobbyState state) {
        lobbyState = state;
        runToken = state.runToken;
        // The lobby's profile replaces the current one only when the state carries one.
        applyProfile(state.profile);
    }

    public void applyEventInfo(BossBattleState info) {
        eventInfo = info;
    }

    public void showMessage(String message) {
        showBanner(message);
    }

    public void showStatus(String text, boolean leaveRun) {
        raidStatus = text;
        // leaveRun also puts the player back on the guixu lobby, screen 25.
        if (leaveRun) screen = 25;
        invalidate();
    }

    public void vibrate(long ms) {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator are skipped; VibrationEffect needs API level 26 or later.
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /** Count particles fly out from (x, y) in every direction, about radius far (tick moves them). */
    public void spawnBurst(float x, float y, int color, int count, float radius) {
        for (int i = 0; i < count; i++) {
            // 6.283 is about 2π, so the angles cover the whole circle.
            float angle = random.nextFloat() * 6.283f;
            // Speeds run from radius to 1.6 × radius per second; over a 0.625 s life each particle
            // travels between 0.625 and 1.0 radius.
            float speed = radius * (1f + random.nextFloat() * 0.6f);
            bursts.add(new Particle(x, y, (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed, color));
        }
        invalidate();
    }

    public void drawBursts(Canvas canvas) {
        for (Particle p : bursts) {
            // Alpha follows strength clamped to 0..1, and the dot shrinks from 4.5 units to 2.5 as
            // it fades.
            fillPaint.setColor(withAlpha(p.color, (int) (Math.max(0f, Math.min(1f, p.strength)) * 255f)));
            canvas.drawCircle(p.x, p.y, 2.5f + p.strength * 2f, fillPaint);
        }
    }

    public void showEffect(int id) {
        // Sixty particles from the centre of the square, in the artifact colour of id modulo six.
        spawnBurst(233f, 233f, ARTIFACT_COLORS[id % ARTIFACT_COLORS.length], 60, 130f);
    }

    /** The newest invite to a party the player is not already in, or null. */
    public PartyInvite latestInvite() {
        PartyInvite latest = null;
        if (seasonState != null) {
            for (PartyInvite invite : seasonState.recentPlayers) {
                // Invites without a party code and invites to the current party are skipped;
                // invitedAt is compared with compareTo, and a tie keeps the one listed first.
                if (!invite.invitedPartyCode.isEmpty()
                        && (currentParty == null || !currentParty.partyCode.equals(invite.invitedPartyCode))
                        && (latest == null || invite.invitedAt.compareTo(latest.invitedAt) > 0)) latest = invite;
            }
        }
        return latest;
    }

    /** Shows the invite as the map notice; its key keeps later polls from showing it again. */
    public void showInvite(PartyInvite invite) {
        shownInviteKey = invite.inviteKey();
        noticeTitle = "\u6536\u5230\u5251\u53cb\u9080\u8bf7";
        noticeText = invite.displayName + " · " + invite.intent;
        noticeTarget = invite.invitedPartyCode;
        // The notice shows for 8 s of game time; tickRaid counts it down.
        noticeTimer = 8.0f;
        invalidate();
    }

    public void setNoticeExpanded(boolean expanded) {
        invalidate();
    }

    /** Public guixu rallies, the list of screen 27. */
    public ArrayList<PartySummary> visibleRallies() {
        ArrayList<PartySummary> rallies = new ArrayList<>();
        if (seasonState != null) {
            for (PartySummary summary : seasonState.rallies) {
                // Only guixu parties that are public rallies make the list; private rooms and
                // other realms are left out.
                if ("guixu".equals(summary.realmId) && summary.publicRally) rallies.add(summary);
            }
        }
        return rallies;
    }

    /** Keeps the map selection inside the realms of the refreshed season. */
    public void refreshPlan() {
        // Needs seasonState; an empty realm list gives max(0, min(n, -1)) = 0.
        selectedNode = Math.max(0, Math.min(selectedNode, seasonState.realms.size() - 1));
        invalidate();
    }

    public void showPartyLobby() {
        guixuJoinError = "";
        lobbyMessage = raidStatus;
        // A fresh party starts its key step and key progress from 0, and the lobby message takes
        // the current status.
        keyStep = 0;
        keyProgress = 0f;
    }

    public int currentRound() {
        // A known climb's round wins over the event's; with neither known the round is 0.
        return climbState != null ? climbRound : eventInfo != null ? eventInfo.roundNumber : 0;
    }

    /** Puts the player back at the start of an attempt; skills are kept only when asked. */
    public void resetPlayer(boolean keepSkills, boolean refill) {
        // Skills go unless keepSkills is set; hp is refilled only when refill is set.
        if (!keepSkills) activeSkills.clear();
        if (refill) playerHp = playerMaxHp;
        playerX = 233f;
        playerY = 142f;
    }

    /** Lays the shadow units out in the order they are listed, two to a row beside the player. */
    public void refreshRaidLayout() {
        for (int i = 0; i < shadowUnits.size(); i++) {
            Unit unit = shadowUnits.get(i);
            // Setting the target equal to the position keeps units from gliding there; even
            // indexes stand 44 left of centre and odd 44 right, and each unit sits 18 lower than
            // the last, e.g. unit 3 at (277, 384).
            unit.posX = unit.targetX = 233f + (i % 2 == 0 ? -44f : 44f);
            unit.posY = unit.targetY = 330f + i * 18f;
        }
    }

    /** Shows the run while an attempt holds its token and nobody waits for a revive, else the lobby. */
    public void refreshState() {
        screen = attemptToken.isEmpty() || (lobbyState != null && lobbyState.waiting) ? 25 : 22;
        invalidate();
    }

    /**
     * A run can resume only when the lobby says it is active, nobody waits for a revive, and this
     * client still holds the attempt token.
     */
    public boolean canResumeAttempt() {
        return lobbyState != null && lobbyState.runActive && !lobbyState.waiting && !attemptToken.isEmpty();
    }

    public void resumeAttempt() {
        // Any revive wait is cleared so the run screen opens without a channel.
        revivePending = false;
        reviveTimer = 0f;
        screen = 22;
        invalidate();
    }

    /** Enters the rescue destination with the fallen members waiting there. */
    public void startRescueRun() {
        currentDepth = rescueDepth;
        currentRoute = rescueRoute;
        rescueTargets.clear();
        rescuedTargets.clear();
        if (lobbyState != null) {
            for (RescueTask task : lobbyState.rescueTasks) {
                // Only tasks at the chosen depth and route are targets here; the others wait for a
                // rescue of their own place.
                if (task.depth == rescueDepth && task.route == rescueRoute) rescueTargets.add(task);
            }
        }
        // With nobody waiting at this place, revive stays off and the run offers only its exit.
        reviveAvailable = !rescueTargets.isEmpty();
        allRescued = false;
        atRescueExit = false;
        screen = 22;
        invalidate();
    }

    /** Every fallen member is back and the exit reached: the rescue ends in the lobby. */
    public void finishRescue() {
        rescueTargets.clear();
        rescuedTargets.clear();
        allRescued = false;
        atRescueExit = false;
        reviveAvailable = false;
        screen = 25;
        invalidate();
    }

    /** Closes the open secret event with its outcome. */
    public void applySecretChoice(boolean accepted, int choice, boolean byPeer) {
        secretEventActive = false;
        secretPromptVisible = false;
        secretError = "";
        secretAccepted = accepted;
        // Only the player's own choice shows a banner; a teammate's choice closes the prompt
        // without one.
        if (!byPeer && secretEvent != null) showBanner("【" + secretEvent.name + "】" + (accepted ? secretEvent.optionA : secretEvent.optionB));
    }

    /** The choice did not reach the server: the prompt stays open with the error. */
    public void showSecretError(String message) {
        secretError = message;
        secretPromptVisible = true;
    }

    public static void applyPactResult(RaidBattleView owner, String first, String second, boolean ok, PactStatus status, String message) {
        owner.mapLoading = false;
        owner.mapStatus = message;
        // Only an accepted pact outlines its beast, for 3.5 s with a 32 ms buzz; the message shows
        // either way, and an unknown key gives -1, which matches no cell.
        if (ok && status != null && status.accepted) {
            owner.highlightedBeast = BeastCatalog.indexOfBeast(second);
            owner.highlightDuration = 3.5f;
            owner.vibrate(32L);
        }
        owner.invalidate();
    }

    public static String declineText(String type) {
        // Unknown decline types fall back to a plain refusal text.
        return "decline_busy".equals(type) ? "正忙，暂不能同行" : "decline_later".equals(type) ? "稍后再一同御剑" : "婉拒了邀请";
    }

    /** A party message's phrase key as text; a phrase that is no key is shown as written. */
    public static String formatMessage(String content) {
        return content.startsWith("decline_") ? declineText(content) : "battle_ready".equals(content) ? "已准备好，一同进入秘境" : content;
    }

    public static String skinName(int index) {
        // Only skins 6 and 8 have names; any other index reads as a numbered skin.
        return index == 6 ? "秘境星罗" : index == 8 ? "青霄剑仙" : "皮肤" + index;
    }

    public int mailCount() {
        synchronized (mailbox) {
            return mailbox.items.size();
        }
    }

    /** Keeps a skin a mail granted (its index is the mail's amount) and returns it, else -1. */
    public int applyMailReward(MailItem item, boolean explicitClaim) {
        // Other reward types return -1 and store nothing here.
        if (!"raid_skin".equals(item.rewardType)) return -1;
        unlockStore.unlock(item.amount);
        // The burst shows only when explicitClaim is set; the skin is kept either way.
        if (explicitClaim) spawnBurst(233f, 233f, ARTIFACT_COLORS[item.amount % ARTIFACT_COLORS.length], 48, 110f);
        return item.amount;
    }

    public static String activationErrorText(DispatchEvent event) {
        // An empty server message is replaced by the default contact text.
        return event.message == null || event.message.isEmpty() ? "激活失败，请联系作者核对" : event.message;
    }

    /**
     * Keeps the token of a reply only when verifyLicense accepts it: a permanent one here, a trial
     * one through storeTrialToken. A reply's success alone grants nothing.
     */
    public void recordActivation(DispatchEvent event) {
        // A missing licence client or token skips the check; verifyLicense returning null means
        // the token is rejected and nothing is kept.
        JSONObject license = licenseClient == null || event.token == null ? null : licenseClient.verifyLicense(event.token);
        if (license == null) return;
        // A permanent token goes into licenseClient's prefs under wind_license, where windAccess
        // reads it back.
        if (license.optBoolean("permanent", false)) ((SharedPreferences) licenseClient.prefs).edit().putString("wind_license", event.token).apply();
        else licenseClient.storeTrialToken(event.token);
    }

    /** Access to the paid mode: a stored token that verifyLicense accepts again now. */
    public boolean windAccess() {
        if (licenseClient == null) return false;
        // The stored permanent token is verified again on every call, so access follows the check
        // now and not the day the token was saved.
        JSONObject permanent = licenseClient.verifyLicense(((SharedPreferences) licenseClient.prefs).getString("wind_license", ""));
        // Without a valid permanent token, a trial expiry above 0 opens the mode.
        return (permanent != null && permanent.optBoolean("permanent", false)) || licenseClient.getTrialExpiry() > 0;
    }

    public void onActivated() {
        windUnlocked = windAccess();
        // The message follows the local check, not the server's reply.
        activationMessage = windUnlocked ? "激活成功" : "激活码未通过本机校验，请联系作者核对";
        invalidate();
    }

    /** A trial or purchase reply: like an activation, only a verified token opens the mode. */
    public void handlePayload(DispatchEvent event, boolean announce) {
        recordActivation(event);
        windUnlocked = windAccess();
        activationMessage = windUnlocked ? "" : activationErrorText(event);
        if (announce && windUnlocked) showBanner("激活成功");
        invalidate();
    }

    // ---- raid map and party room ----
    // Screen 19 raid map, 20 party room (the attempt runs there), 21 attempt result and preview.

    public static final String[] MAP_LABELS = {"上一节点", "下一节点", "刷新", "张贴召集", "响应召集", "队伍码", "接受邀请", "前往救援", "称号", "返回"};
    /**
     * Eleven buttons; label 8 becomes the strike button while an attempt runs.
     */
    public static final String[] PARTY_LABELS = {"传音", "致谢", "邀请", "结契", "邀战", "准备", "剑友", "刷新", "开始讨伐", "提交战报", "返回"};
    public static final String[] RESULT_LABELS = {"刷新队伍", "返回队伍", "返回地图"};
    // The phrase a party message sends; formatMessage shows a phrase that is no key as written.
    public static final String CHEER_PHRASE = "同心御剑，共斩妖王";
    /**
     * Seconds since the last session poll went out.
     */
    public float pollTimer;
    // Index into the season's recent players: the member thanks, invites, bonds and battle invites go to.
    public int selectedCompanion;

    /** Rows of three buttons above a lone back button at the bottom; count includes the back button. */
    public static RectF raidButton(int i, int count) {
        if (i == count - 1) {
            return new RectF(173.0f, 418.0f, 293.0f, 450.0f);
        }
        float x = 71.0f + (i % 3) * 108.0f;
        // Rows stack upward from the back button: count 10 gives (10 + 1) / 3 = 3 rows, so row 0
        // starts at 416 - 126 = 290 and button 4 lands at (179, 332); count 18 gives six rows from
        // y 164.
        float y = 416.0f - ((count + 1) / 3) * 42.0f + (i / 3) * 42.0f;
        return new RectF(x, y, x + 104.0f, y + 36.0f);
    }

    public static int raidButtonAt(float x, float y, int count) {
        // The first box holding the point wins; -1 means none did.
        for (int i = 0; i < count; i++) {
            if (raidButton(i, count).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public void drawRaidButtons(Canvas canvas, String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            // While raidBusy, every button but the last (back) is drawn with the inactive flag.
            story.drawButton(canvas, raidButton(i, labels.length), labels[i], !raidBusy || i == labels.length - 1);
        }
    }

    public void drawRaidText(Canvas canvas, String text, float y, float size, int color) {
        story.drawCenteredText(canvas, text == null ? "" : text, 233.0f, y, size, color, false);
    }

    public static int percent(long hp, long max) {
        // The max keeps a zero max from dividing by zero; e.g. 1 of 3 gives 33.33, rounded to 33.
        return Math.round(hp * 100.0f / Math.max(1L, max));
    }

    /** The equipped title's name, sent as the display title; empty when there is none. */
    public String titleName() {
        return profile == null ? "" : profile.equippedTitleName;
    }

    /** Loads the season into the map (RaidResultHandler 18 answers only while screen 19 is open). */
    public void refreshRaidMap() {
        raidStatus = "正在感应秘境地图…";
        raidClient.sendMapUpdate(progress.getNickname(), titleName(), new RaidResultHandler(this, 18));
    }

    /** The rally posted at the selected node, newest first, or null. */
    public PartySummary selectedRally() {
        if (seasonState == null || seasonState.realms.isEmpty()) {
            return null;
        }
        String realmId = seasonState.realms.get(selectedNode).realmId;
        // Scanning from the end returns the last-listed rally of the realm.
        for (int i = seasonState.rallies.size() - 1; i >= 0; i--) {
            if (realmId.equals(seasonState.rallies.get(i).realmId)) {
                return seasonState.rallies.get(i);
            }
        }
        return null;
    }

    public PartyInvite selectedCompanion() {
        if (seasonState == null || seasonState.recentPlayers.isEmpty()) {
            return null;
        }
        // selectedCompanion only grows, by party button 6; the modulo wraps it over the current
        // list, e.g. 7 with 3 players picks index 1.
        return seasonState.recentPlayers.get(selectedCompanion % seasonState.recentPlayers.size());
    }

    /** An input dialog: OK closes it and hands the text to the listener (DialogButtonListener mode 1). */
    public void showTextDialog(String title, MessageListener listener) {
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(title).setView(input)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        dialog.show();
        // The listener is set after show because getButton returns the button only once the dialog
        // is shown; it replaces the builder's dismiss-on-click, so the dialog closes only when
        // DialogButtonListener closes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogButtonListener(input, dialog, listener));
    }

    /** The raid timers of a frame: the notice, the session poll and the attempt sync. */
    public void tickRaid(float dt) {
        noticeTimer = Math.max(0.0f, noticeTimer - dt);
        bossHitFlash = Math.max(0.0f, bossHitFlash - dt);
        tickSessionPoll(dt);
        // The && chain means the sync timer grows only while an attempt is active and holds its
        // token.
        if (raidActive && !attemptToken.isEmpty() && (syncTimer += dt) >= syncInterval) {
            syncTimer = 0.0f;
            JSONObject state = new JSONObject();
            try {
                // Each sync carries running totals (all damage so far, the current combo), not the
                // change since the last one.
                state.put("damage", bossDamageDealt).put("combo", raidComboCount).put("attacking", bossHitFlash > 0.0f);
            } catch (JSONException e) {
                // put fails only for non-finite numbers, which these are not
            }
            raidClient.syncAttempt(attemptToken, ++syncSequence, state, false, new ModelFactory(1));
        }
    }

    /**
     * The session poll: on the raid and guixu screens a season refresh every pollInterval, with the
     * screen as depth; InviteResultHandler 0 reads replies, invites and battle readiness from it.
     */
    public void tickSessionPoll(float dt) {
        // Every other screen leaves the poll timer untouched.
        if (screen != 19 && screen != 20 && screen != 23 && screen != 25 && screen != 26 && screen != 27) {
            return;
        }
        pollTimer += dt;
        // While a poll is pending the timer keeps counting, so once partyRefreshPending is cleared
        // the next poll can go out on the very next frame.
        if (partyRefreshPending || pollTimer < pollInterval) {
            return;
        }
        pollTimer = 0.0f;
        partyRefreshPending = true;
        raidClient.sendMapUpdate(progress.getNickname(), titleName(), new InviteResultHandler(this, screen, 0));
    }

    public void drawRaidMap(Canvas canvas) {
        fillPaint.setColor(-16181990);
        canvas.drawRect(0.0f, 0.0f, 466.0f, 466.0f, fillPaint);
        SeasonState s = seasonState;
        story.drawCenteredText(canvas, "同心秘境", 233.0f, 52.0f, 22.0f, -8294, true);
        drawRaidText(canvas, s == null ? "" : "讨伐次数 " + s.attemptsRemaining + " · 额外 " + s.bonusAttemptsRemaining
                + (titleName().isEmpty() ? "" : " · 称号 " + titleName()), 74.0f, 12.0f, -6366257);
        RectF map = new RectF(60.0f, 84.0f, 406.0f, 192.0f);
        story.drawPanel(canvas, map, 14.0f, -15326142, -12167339);
        PartySummary rally = selectedRally();
        if (s != null && !s.realms.isEmpty()) {
            for (int i = 0; i < s.realms.size(); i++) {
                RealmEvent node = s.realms.get(i);
                // Nodes scale mapX by 3.14 and mapY by 0.8 inside the panel, e.g. mapX 100, mapY
                // 100 gives (76 + 314, 98 + 80) = (390, 178).
                float x = map.left + 16.0f + node.mapX * 3.14f;
                float y = map.top + 14.0f + node.mapY * 0.8f;
                fillPaint.setColor(i == selectedNode ? -11130 : -9908809);
                canvas.drawCircle(x, y, i == selectedNode ? 9.0f : 6.0f, fillPaint);
                story.drawCenteredText(canvas, node.regionName, x, y + 22.0f, 10.0f, -2560793, false);
            }
            RealmEvent node = s.realms.get(selectedNode);
            drawRaidText(canvas, node.regionName + " · " + node.bossName, 212.0f, 14.0f, -851973);
            // The rally's durability joins hp and shield, e.g. 300 + 100 of 800 + 200 shows 40 %.
            drawRaidText(canvas, rally == null ? "此节点暂无召集"
                    : rally.leaderName + "的召集 · " + rally.memberCount + "/3人 · 耐久" + percent(rally.bossHp + rally.bossShield, rally.bossMaxHp + rally.bossShieldMax) + "%", 232.0f, 12.0f, -2560793);
        }
        drawRaidText(canvas, raidStatus, 252.0f, 11.0f, -6366257);
        if (noticeTimer > 0.0f) {
            story.drawPanel(canvas, new RectF(46.0f, 258.0f, 420.0f, 286.0f), 10.0f, -586145241, -11563907);
            drawRaidText(canvas, "【" + noticeTitle + "】" + noticeText, 277.0f, 11.0f, -4670);
        }
        drawRaidButtons(canvas, MAP_LABELS);
    }

    public void onMapButton(int i) {
        int nodes = seasonState == null ? 0 : seasonState.realms.size();
        if (i < 0) {
            return;
        } else if (i < 2 && nodes > 0) {
            // Adding nodes - 1 steps back without going negative, e.g. node 0 of 4 goes to 3.
            selectedNode = (selectedNode + (i == 0 ? nodes - 1 : 1)) % nodes;
        } else if (i == 2) {
            refreshRaidMap();
        } else if (i == 9) {
            screen = 0;
        } else if (!raidBusy) {
            String name = progress.getNickname(), title = titleName();
            PartySummary rally = selectedRally();
            PartyInvite invite = latestInvite();
            if (i == 3 && nodes > 0) {
                raidBusy = true;
                raidStatus = "正在张贴召集令…";
                raidClient.createRally(seasonState.realms.get(selectedNode).realmId, name, title, false, new RaidResultHandler(this, 9));
            } else if (i == 4 && rally != null) {
                raidBusy = true;
                raidStatus = "正在响应 " + rally.leaderName + " 的召集…";
                raidClient.joinRally(rally.partyCode, name, title, "normal", new CallbackRouter(this, 3));
            } else if (i == 5) {
                showTextDialog("输入6位队伍码", new CallbackRouter(this, 3));
            } else if (i == 6 && invite != null) {
                // The attempt starts in the party room once the invite is accepted.
                raidBusy = true;
                screen = 20;
                raidClient.sendSocialAction("battle_ready", invite.memberId, invite.invitedPartyCode, new RaidResultHandler(this, 2));
            } else if (i == 7 && !noticeTarget.isEmpty()) {
                raidBusy = true;
                raidStatus = "正在前往救援 " + noticeTarget + "…";
                raidClient.joinRally(noticeTarget, name, title, "normal", new RaidResultHandler(this, 24));
            } else if (i == 8 && profile != null && !profile.titleIds.isEmpty()) {
                // The next of the profile's titles, in their order; none equipped gives the first.
                raidBusy = true;
                // titleNames and titleIds are read as parallel lists: the equipped name's index
                // picks the id that follows it.
                int next = (profile.titleNames.indexOf(profile.equippedTitleName) + 1) % profile.titleIds.size();
                raidClient.equipTitle((String) profile.titleIds.get(next), new RaidResultHandler(this, 12));
            }
        }
    }

    public void drawPartyRoom(Canvas canvas) {
        fillPaint.setColor(-16181990);
        canvas.drawRect(0.0f, 0.0f, 466.0f, 466.0f, fillPaint);
        RaidParty p = currentParty;
        story.drawCenteredText(canvas, p == null ? "我的队伍" : "我的队伍 " + p.partyCode, 233.0f, 44.0f, 20.0f, -8294, true);
        if (p != null) {
            drawRaidText(canvas, p.regionName + " · " + p.bossName + " · 次数" + p.attemptsRemaining
                    + (p.remainingCooldownSeconds() > 0 ? " · 冷却" + p.remainingCooldownSeconds() + "秒" : ""), 64.0f, 12.0f, -6366257);
            // During an attempt the bar shows the attempt's pool minus the damage dealt; otherwise
            // the party's hp plus shield.
            long hp = raidActive ? Math.max(0L, bossPoolHp - bossDamageDealt) : p.bossHp + p.bossShield;
            long max = Math.max(1L, raidActive ? bossPoolHp : p.bossMaxHp + p.bossShieldMax);
            story.drawPanel(canvas, new RectF(80.0f, 72.0f, 386.0f, 84.0f), 5.0f, -14076618, -12167339);
            // The bar turns to the flash colour for the 0.15 s after each strike.
            fillPaint.setColor(bossHitFlash > 0.0f ? -1 : -38802);
            // The fill is 302 × hp / max, e.g. 500 of 1000 fills 151 units.
            canvas.drawRect(82.0f, 74.0f, 82.0f + 302.0f * hp / max, 82.0f, fillPaint);
            drawRaidText(canvas, "耐久 " + p.bossHp + "/" + p.bossMaxHp + " · 护盾 " + p.bossShield + "/" + p.bossShieldMax, 100.0f, 11.0f, -2560793);
            // At most three members are listed, one line each.
            for (int i = 0; i < p.members.size() && i < 3; i++) {
                RankEntry m = (RankEntry) p.members.get(i);
                drawRaidText(canvas, m.displayName + (m.title.isEmpty() ? "" : "「" + m.title + "」") + (m.isSelf ? "（我）" : "") + " · 伤害" + m.totalDamage + " · " + m.attempts + "次"
                        + (m.thanked ? " · 已致谢" : ""), 118.0f + i * 16.0f, 11.0f, -851973);
            }
            // Only the last two messages show, older on top.
            for (int i = Math.max(0, p.messages.size() - 2), row = 0; i < p.messages.size(); i++, row++) {
                MemberInfo m = (MemberInfo) p.messages.get(i);
                drawRaidText(canvas, m.displayName + "：" + formatMessage(m.phraseKey), 170.0f + row * 16.0f, 11.0f, -4670);
            }
        }
        PartyInvite companion = selectedCompanion();
        drawRaidText(canvas, raidActive ? "讨伐中 · 已造成伤害 " + bossDamageDealt + " · 连击" + raidComboCount
                : "剑友：" + (companion == null ? "暂无" : companion.displayName + (companion.bonded ? " · 已结契" : "")), 206.0f, 12.0f, -11130);
        drawRaidText(canvas, pendingInviteTarget.isEmpty() ? raidStatus : "邀战 " + inviteLabel + " · 等待" + pendingInviteName + "回应", 226.0f, 11.0f, -6366257);
        // A copy is relabelled so the shared PARTY_LABELS keeps its labels.
        String[] labels = PARTY_LABELS.clone();
        if (raidActive) {
            labels[8] = "出剑";
        }
        drawRaidButtons(canvas, labels);
    }

    public void onPartyButton(int i) {
        RaidParty p = currentParty;
        PartyInvite companion = selectedCompanion();
        String target = companion == null ? "" : companion.memberId;
        String[] kinds = {"message", "thanks", "invite", "bond", "battle_invite", "battle_ready"};
        // Back goes to the guixu lobby for a guixu party, else to the raid map with a refresh.
        if (i == 10 && p != null && "guixu".equals(p.realmId)) {
            screen = 25;
        } else if (i == 10) {
            screen = 19;
            refreshRaidMap();
        } else if (i == 6) {
            // Switching companion and striking work even while a request is in flight.
            selectedCompanion++;
        } else if (i == 8 && raidActive) {
            raidStrike();
        } else if (i < 0 || raidBusy || p == null) {
            return;
        } else if (i < 6) {
            // A battle invite waits for the companion's battle_ready or decline in the session poll.
            if (i == 4) {
                // The invite's target and name stay set so the party room can show the wait until
                // an answer comes.
                pendingInviteTarget = target;
                pendingInviteName = companion == null ? "" : companion.displayName;
            }
            raidBusy = true;
            // The second argument depends on the kind: the cheer phrase for a message, the inviter
            // for battle_ready, the selected companion for the rest.
            raidClient.sendSocialAction(kinds[i], i == 0 ? CHEER_PHRASE : i == 5 ? p.battleInviterMemberId : target, p.partyCode,
                    new PartyChoiceCallback(this, false, kinds[i], p.partyCode));
        } else if (i == 7) {
            raidBusy = true;
            raidClient.sendSocialAction("status", "", p.partyCode, new RaidResultHandler(this, 25));
        } else if (i == 8) {
            // Starts the attempt at once, the same step DelayedAction runs after an accepted
            // invite.
            new DelayedAction(this, 0).run();
        } else if (i == 9 && raidActive) {
            // The attempt ends locally before the reply: screen 21 shows the wait, and the
            // duration sent is whole seconds since the start.
            raidActive = false;
            raidFinished = true;
            raidBusy = true;
            battleResult = null;
            attemptSubmittedAt = System.currentTimeMillis();
            raidStatus = "正在提交战报…";
            screen = 21;
            raidClient.submitAttempt(attemptToken, bossDamageDealt, echoDamageDealt, 0L,
                    (int) ((attemptSubmittedAt - attemptStartedAt) / 1000L), "", pendingReports, new RaidResultHandler(this, 6));
        }
    }

    /** One sword strike of the running attempt on the boss pool. */
    public void raidStrike() {
        // A strike takes at most 1500 and no more than what is left, e.g. 2000 left takes 1500,
        // then 500, then 0.
        long hit = Math.min(1500L, Math.max(0L, bossPoolHp - bossDamageDealt));
        bossDamageDealt += hit;
        pendingDamage += hit;
        raidHitCount++;
        raidComboCount++;
        bossHitFlash = 0.15f;
        bossDefeated = bossDamageDealt >= bossPoolHp;
    }

    public void drawRaidResult(Canvas canvas) {
        fillPaint.setColor(-16181990);
        canvas.drawRect(0.0f, 0.0f, 466.0f, 466.0f, fillPaint);
        story.drawCenteredText(canvas, "讨伐结果", 233.0f, 60.0f, 22.0f, -8294, true);
        BattleResult r = battleResult;
        if (r != null) {
            drawRaidText(canvas, (r.cleared ? "妖王已被讨伐 · " : "") + "认可伤害 " + r.acceptedDamage, 100.0f, 15.0f, -851973);
            drawRaidText(canvas, "灵蕴 +" + r.rewardSpirit + (r.rewardFragments > 0 ? " · 碎片 +" + r.rewardFragments : "")
                    + (r.rewardTitle.isEmpty() ? "" : " · " + r.rewardTitle), 126.0f, 13.0f, -4670);
            drawRaidText(canvas, "当前灵蕴 " + (resultProfile == null ? 0 : resultProfile.spirit), 148.0f, 12.0f, -2560793);
            // A fresh party preview wins over the party the result came with.
            RaidParty p = previewParty != null ? previewParty : resultParty;
            if (p != null) {
                drawRaidText(canvas, "队伍 " + p.partyCode + " · 妖王耐久 " + (p.bossHp + p.bossShield) + "/" + (p.bossMaxHp + p.bossShieldMax), 176.0f, 12.0f, -2560793);
            }
        }
        drawRaidText(canvas, partyPreviewLoading ? "正在刷新队伍…" : raidStatus, 210.0f, 12.0f, -6366257);
        drawRaidButtons(canvas, RESULT_LABELS);
    }

    public void onResultButton(int i) {
        // A refresh needs a result and runs one at a time; the result it refers to is kept in
        // selectedListing.
        if (i == 0 && battleResult != null && !partyPreviewLoading) {
            selectedListing = battleResult;
            partyPreviewLoading = true;
            raidClient.sendMapUpdate(progress.getNickname(), titleName(), new ResponseHandler(this, selectedListing, 0));
        } else if (i == 1 && currentParty != null) {
            screen = 20;
        } else if (i == 2) {
            screen = 19;
            refreshRaidMap();
        }
    }


    // ---- guixu ----
    // Screens: 25 the guixu lobby, 26 a joined guixu party, 27 the public guixu rallies, 22 a guixu
    // run or rescue. The lobby acts on the selected artifact and the selected place (1..3): the
    // resonance slot, the refine branch, the gear slot and the route of the next depth.
    public static final String[] ARTIFACT_NAMES = {"苍璧", "黄琮", "青圭", "赤璋", "玄璜", "白琥"};
    /**
     * The selected place, 1..3, cycled by lobby button 4.
     */
    public int guixuPlace = 1;

    public static RectF rallyRow(int k) {
        // Four rows 34 units high, 40 apart from y 100, matching the four rallies of a page.
        return new RectF(83.0f, 100.0f + k * 40.0f, 383.0f, 134.0f + k * 40.0f);
    }

    /** The guixu timers: the delayed secret prompt, and the revive channel, sent once it is full. */
    public void tickGuixu(float dt) {
        secretPromptDelay = Math.max(0.0f, secretPromptDelay - dt);
        // Once revivePending is set the && test stops before the timer, so the revive goes out
        // once per channel.
        if (reviveChanneling && !revivePending && reviveTarget != null && (reviveTimer += dt) >= reviveHoldTime) {
            revivePending = true;
            raidClient.sendEquipmentAction("guixu_revive", runToken, reviveTarget.route, reviveTarget.memberId, reviveTarget.depth,
                    new ReviveResultHandler(this, runToken, reviveTarget, 1));
        }
    }

    /** Background, title and text lines of a guixu screen; lines start below the title. */
    public void drawGuixuText(Canvas canvas, String title, ArrayList<String> lines) {
        drawPage(canvas, title);
        for (int i = 0; i < lines.size(); i++) {
            // Lines are 13 units apart from y 76; the last one takes the highlight colour.
            story.drawCenteredText(canvas, lines.get(i), 233.0f, 76.0f + i * 13.0f, 11.5f, i == lines.size() - 1 ? 0xFFFFC86B : 0xFFD8E0FF, false);
        }
    }

    /** Non-empty texts, one line each (a text with a line break gives two). */
    public static void addLines(ArrayList<String> lines, String... texts) {
        for (String text : texts) {
            // Null and empty texts add nothing.
            if (text != null && !text.isEmpty()) for (String line : text.split("\n")) lines.add(line);
        }
    }

    public String guixuLabel(int i) {
        // The labels follow onGuixuButton's cases; 17 and any higher index read as back.
        switch (i) {
            case 0: return "感应归墟";
            case 1: return "法器·" + ARTIFACT_NAMES[selectedArtifact];
            case 2: return "六器修行";
            case 3: return "悟道";
            case 4: return "第" + guixuPlace + "位";
            case 5: return "共鸣位";
            case 6: return "开启裂隙";
            case 7: return "道途洗炼";
            case 8: return SLOT_NAMES[guixuPlace - 1] + "升级";
            case 9: return "公开召集";
            case 10: return "私人房间";
            case 11: return "再次召集";
            case 12: return "房间号";
            case 13: return "公开队伍";
            case 14: return "深入第" + (lobbyState == null ? 1 : lobbyState.depth) + "层";
            case 15: return "复苏/继续";
            case 16: return "前往救援";
            default: return "返回";
        }
    }

    public void drawGuixuLobby(Canvas canvas) {
        ArrayList<String> lines = new ArrayList<>();
        LobbyState s = lobbyState;
        if (s == null) {
            lines.add("灵墟深处 · 先感应归墟");
        } else {
            lines.add("第" + s.depth + "层 · 最深" + profile.guixuBestDepth + "层 · 道悟" + profile.guixuInsight + " · 收藏" + profile.guixuCollections);
            StringBuilder keys = new StringBuilder("秘钥" + s.partyKeyCount + "/3");
            for (int k = 0; k < 3; k++) {
                // Bit k of partyKeyMask marks key k as held, e.g. mask 5 lists keys 0 and 2 with
                // their owners.
                if ((s.partyKeyMask & 1 << k) != 0) keys.append(" ").append(s.keyNames.get(k)).append("「").append(s.keyOwners.get(k)).append("」");
            }
            lines.add(keys.toString());
            int[] gear = {profile.gearAttackLevel, profile.gearGuardLevel, profile.gearTrackingLevel};
            lines.add(ARTIFACT_NAMES[selectedArtifact] + profile.getLevel(ARTIFACT_NAMES[selectedArtifact]) + "重 · "
                    + SLOT_NAMES[guixuPlace - 1] + gear[guixuPlace - 1] + "级");
            // The route hint shows only when the lobby has an option for the selected place.
            if (guixuHintVisible && guixuPlace <= s.optionNames.size()) {
                lines.add("路" + guixuPlace + " " + s.optionNames.get(guixuPlace - 1) + " · " + s.optionDetails.get(guixuPlace - 1));
            }
            if (!s.rescueTasks.isEmpty()) {
                RescueTask task = s.rescueTasks.get(0);
                // The first waiting task is shown, with its route 1-based.
                lines.add("待救" + s.rescueTasks.size() + "人 · 「" + task.name + "」第" + task.depth + "层路" + (task.route + 1));
            }
            if (s.waiting) lines.add("等待复苏 · 第" + s.waitingDepth + "层");
        }
        addLines(lines, lobbyMessage, raidStatus, guixuJoinError.equals(raidStatus) ? "" : guixuJoinError, upgradeMessage, rescueError);
        drawGuixuText(canvas, "归墟", lines);
        // Seventeen buttons in rows of three above the back button; count 18 places the rows from
        // y 164.
        for (int i = 0; i < 18; i++) {
            story.drawButton(canvas, raidButton(i, 18), guixuLabel(i), guixuAvailable(i));
        }
    }

    /** Buttons that need a lobby state, or a fallen or running player, or a rescue task. */
    public boolean guixuAvailable(int i) {
        LobbyState s = lobbyState;
        if (i == 15) return s != null && (s.waiting || s.runActive);
        if (i == 16) return s != null && !s.rescueTasks.isEmpty();
        // Buttons 0, 9 to 13 and 17 work without a lobby state; every other button needs one.
        return i == 0 || i > 8 && i < 14 || i == 17 || s != null;
    }

    public void onGuixuButton(int i) {
        LobbyState s = lobbyState;
        // Unavailable buttons are ignored, which also means the cases that read s below only run
        // with a lobby state.
        if (!guixuAvailable(i)) return;
        String name = progress.getNickname(), title = titleName();
        switch (i) {
            case 0: guixuAction("guixu_status", "", -1, "", 0, new RaidResultHandler(this, 16)); break;
            case 1: selectedArtifact = (selectedArtifact + 1) % ARTIFACT_NAMES.length; break;
            case 2: guixuAction("guixu_train", "", -1, ARTIFACT_NAMES[selectedArtifact], 0, new RaidResultHandler(this, 10)); break;
            case 3: guixuAction("guixu_insight", "", -1, "", 0, new RaidResultHandler(this, 15)); break;
            // Cycles 1 → 2 → 3 → 1.
            case 4: guixuPlace = guixuPlace % 3 + 1; break;
            case 5: guixuAction("guixu_slot", "", -1, ARTIFACT_NAMES[selectedArtifact], guixuPlace, new RaidResultHandler(this, 21)); break;
            case 6: guixuAction("guixu_rift", "", -1, "", 0, new RaidResultHandler(this, 23)); break;
            case 7: guixuAction("guixu_refine", "", -1, "", guixuPlace, new RaidResultHandler(this, 26)); break;
            case 8:
                // One gear upgrade at a time; the slot goes out 0-based.
                if (!upgradePending) {
                    upgradePending = true;
                    raidClient.sendProfileAction("upgrade_gear", guixuPlace - 1, new InviteResultHandler(this, guixuPlace - 1, 1));
                }
                break;
            case 9:
            case 10:
                if (!raidBusy) {
                    raidBusy = true;
                    // Button 9 posts a public rally, button 10 a private room.
                    raidClient.createRally("guixu", name, title, i == 9, new ActionCallback(1, this, i == 9));
                }
                break;
            case 11:
                if (!raidBusy) {
                    // Calling again also locks the lobby's own requests until its reply.
                    raidBusy = lobbyBusy = true;
                    raidClient.createRally("guixu", name, title, true, new RaidResultHandler(this, 11));
                }
                break;
            case 12: showTextDialog("归墟房间号", this::joinGuixuRoom); break;
            case 13:
                screen = 27;
                refreshRallies();
                break;
            case 14:
                if (!lobbyBusy) {
                    lobbyBusy = true;
                    // A new depth starts with no secret event carried over from the last.
                    secretEvent = null;
                    secretEventActive = yinYangComplete = false;
                    secretTriggerName = "";
                    // The route goes out 0-based: place 1 is route 0.
                    raidClient.startAttempt("", s.depth, guixuPlace - 1, new ResultHandler(this, s.depth, guixuPlace - 1, 0));
                }
                break;
            case 15: guixuAction("guixu_resolve", runToken, s.waitingRoute, "", s.waitingDepth, new ResultHandler(this, s.waitingDepth, s.waitingRoute, 1)); break;
            case 16:
                if (!rescueEntering) {
                    // The first listed task is the one entered.
                    RescueTask task = s.rescueTasks.get(0);
                    rescueEntering = true;
                    // A rescue is no attempt of its own: the run screen offers its exit, not a finish.
                    attemptToken = "";
                    raidClient.sendEquipmentAction("guixu_rescue", "", task.route, "", task.depth, new ResponseHandler(this, task, 1));
                }
                break;
            // Button 17 (back) returns home.
            default: screen = 0;
        }
    }

    /** One lobby request at a time on raid-equipment/action. */
    public void guixuAction(String action, String token, int route, String gear, int value, RequestCallback callback) {
        // A call made while busy is dropped, not queued.
        if (lobbyBusy) return;
        lobbyBusy = true;
        raidClient.sendEquipmentAction(action, token, route, gear, value, callback);
    }

    /** The room number of the text dialog goes into a join that only a guixu party passes. */
    public void joinGuixuRoom(String code) {
        if (raidBusy) return;
        raidBusy = true;
        // The code is trimmed both for the status line and for the join.
        raidStatus = "正在加入归墟房间 " + code.trim() + "…";
        raidClient.joinRally(code.trim(), progress.getNickname(), titleName(), "guixu", new CallbackRouter(this, 4));
    }

    public void refreshRallies() {
        // Shares raidBusy with the map's requests, so a refresh waits until they are answered.
        if (raidBusy) return;
        raidBusy = true;
        raidClient.sendMapUpdate(progress.getNickname(), titleName(), new RaidResultHandler(this, 14));
    }

    public void drawGuixuParty(Canvas canvas) {
        ArrayList<String> lines = new ArrayList<>();
        RaidParty party = currentParty;
        if (party != null) {
            lines.add("房间号 " + party.partyCode + (party.publicRally ? " · 公开召集" : " · 私人房间"));
            for (Object member : party.members) lines.add(((RankEntry) member).displayName);
        }
        addLines(lines, lobbyMessage, guixuJoinError);
        drawGuixuText(canvas, "归墟队伍", lines);
        // Only two buttons, in the boxes of lobby buttons 13 and 17; onGuixuTouch checks the same
        // two indexes on this screen.
        story.drawButton(canvas, raidButton(13, 18), "归墟大厅", true);
        story.drawButton(canvas, raidButton(17, 18), "返回", true);
    }

    public void drawGuixuRallies(Canvas canvas) {
        ArrayList<PartySummary> rallies = visibleRallies();
        ArrayList<String> lines = new ArrayList<>();
        addLines(lines, "第" + (rallyPage + 1) + "页", raidStatus);
        drawGuixuText(canvas, "公开归墟召集", lines);
        // Page p lists rallies 4p to 4p + 3, e.g. page 1 shows rallies 4 to 7.
        for (int k = 0; k < 4 && rallyPage * 4 + k < rallies.size(); k++) {
            PartySummary rally = rallies.get(rallyPage * 4 + k);
            story.drawButton(canvas, rallyRow(k), rally.leaderName + " · " + rally.memberCount + "/3 · " + rally.partyCode, true);
        }
        story.drawButton(canvas, raidButton(12, 18), "上一页", rallyPage > 0);
        story.drawButton(canvas, raidButton(13, 18), "刷新", true);
        // Next page is active only when a rally lies beyond this page.
        story.drawButton(canvas, raidButton(14, 18), "下一页", rallyPage * 4 + 4 < rallies.size());
        story.drawButton(canvas, raidButton(17, 18), "返回", true);
    }

    /** The run: its targets and events, the secret prompt, revive and finish (or a rescue's exit). */
    public void drawGuixuRun(Canvas canvas) {
        ArrayList<String> lines = new ArrayList<>();
        boolean rescue = attemptToken.isEmpty();
        if (!rescue) {
            // Remaining time is the duration minus whole seconds since the start, floored at 0,
            // e.g. 90 s with 95 s gone shows 0.
            lines.add("剩余" + Math.max(0L, durationSeconds - (System.currentTimeMillis() - attemptStartedAt) / 1000L) + "秒 · 异象"
                    + eventIndex + "/" + battleEvents.size());
        }
        StringBuilder targets = new StringBuilder(rescueTargets.isEmpty() ? "此处无待救剑友" : "待救剑友");
        for (RescueTask task : rescueTargets) targets.append(" · ").append(task.name).append(rescuedTargets.contains(task.memberId) ? "(已救)" : "");
        lines.add(targets.toString());
        // The channel percentage is capped at 100, e.g. 1.5 s of 3 shows 50 %.
        if (reviveChanneling) lines.add("引魂中 " + Math.min(100, (int) (reviveTimer * 100.0f / reviveHoldTime)) + "%");
        if (secretEvent != null) {
            lines.add("【" + secretEvent.name + "】" + (secretEventActive ? (secretPromptVisible ? "待抉择" : "等待剑友") : secretAccepted ? secretEvent.optionA : secretEvent.optionB)
                    + (secretTriggerName.isEmpty() ? "" : " · 开启者" + secretTriggerName) + (yinYangComplete ? " · 阴阳相合" : ""));
        }
        drawGuixuText(canvas, (rescue ? "归墟救援 · 第" : "归墟第") + currentDepth + "层 · 路" + (currentRoute + 1), lines);
        // The prompt shows only once secretPromptDelay has run out; the same test gates touches in
        // onGuixuRunTouch.
        if (secretEventActive && secretPromptVisible && secretPromptDelay <= 0.0f) {
            story.drawPanel(canvas, new RectF(70.0f, 222.0f, 396.0f, 332.0f), 14.0f, 0xEE1E2450, -9908809);
            story.drawCenteredText(canvas, secretEvent.name, 233.0f, 246.0f, 15.0f, -8294, true);
            story.drawCenteredText(canvas, secretError.isEmpty() ? secretEvent.detail : secretError, 233.0f, 268.0f, 11.5f, 0xFFD8E0FF, false);
            story.drawButton(canvas, raidButton(9, 18), secretEvent.optionA, true);
            story.drawButton(canvas, raidButton(11, 18), secretEvent.optionB, true);
        }
        // The event button is active during an attempt while an event is open or unplayed events
        // remain.
        story.drawButton(canvas, raidButton(12, 18), secretEventActive ? "同步异象" : "触发异象", !rescue && (secretEventActive || eventIndex < battleEvents.size()));
        story.drawButton(canvas, raidButton(13, 18), "引魂", nextRescue() != null);
        // Without an attempt token the same button is the rescue's exit.
        story.drawButton(canvas, raidButton(14, 18), rescue ? "出口" : "完成", true);
    }

    /** The first fallen teammate of this place who is not yet back. */
    public RescueTask nextRescue() {
        for (RescueTask task : rescueTargets) if (!rescuedTargets.contains(task.memberId)) return task;
        return null;
    }

    public void onGuixuTouch(float x, float y) {
        int hit = raidButtonAt(x, y, 18);
        switch (screen) {
            case 25:
                if (hit >= 0) onGuixuButton(hit);
                break;
            case 26:
                // Only the lobby (13) and back (17) buttons exist on this screen.
                if (hit == 13 || hit == 17) screen = hit == 13 ? 25 : 0;
                break;
            case 27:
                ArrayList<PartySummary> rallies = visibleRallies();
                for (int k = 0; k < 4 && rallyPage * 4 + k < rallies.size(); k++) {
                    // A tapped row joins that room by the same path as typing its number.
                    if (rallyRow(k).contains(x, y)) joinGuixuRoom(rallies.get(rallyPage * 4 + k).partyCode);
                }
                if (hit == 12 && rallyPage > 0) rallyPage--;
                if (hit == 14 && rallyPage * 4 + 4 < rallies.size()) rallyPage++;
                if (hit == 13) refreshRallies();
                if (hit == 17) screen = 25;
                break;
            default:
                // Screen 22 and any other screen sent here use the run handler.
                onGuixuRunTouch(hit);
        }
    }

    public void onGuixuRunTouch(int hit) {
        boolean prompt = secretEventActive && secretPromptVisible && secretPromptDelay <= 0.0f;
        // Choices are taken only while the prompt shows and no other sync is in flight.
        if (prompt && (hit == 9 || hit == 11) && !secretSyncPending) {
            // Option A accepts the event (choice 0), option B leaves it (choice 1).
            secretSyncPending = true;
            raidClient.sendChoice(attemptToken, secretEvent.key, hit == 9, hit == 9 ? 0 : 1, new PartyChoiceCallback(this, runToken, secretEvent, false));
        } else if (hit == 12 && !secretSyncPending && !attemptToken.isEmpty() && (secretEventActive || eventIndex < battleEvents.size())) {
            // With no event open, the next one from battleEvents opens before the checkpoint; an
            // open event just syncs again.
            if (!secretEventActive) {
                secretEvent = (SecretEvent) battleEvents.get(eventIndex++);
                secretEventActive = true;
                secretPromptVisible = false;
                secretError = "";
            }
            secretSyncPending = true;
            raidClient.sendCheckpoint(attemptToken, 0L, echoMode, new ReviveResultHandler(this, runToken, secretEvent, 0));
        } else if (hit == 13 && !reviveChanneling && nextRescue() != null) {
            reviveTarget = nextRescue();
            reviveChanneling = true;
            reviveTimer = 0.0f;
            // The channel sits at the target's death point, scaled from 0..1000 into logical units
            // by 0.466, e.g. 500 gives 233.
            reviveX = reviveTarget.deathX * 0.466f;
            reviveY = reviveTarget.deathY * 0.466f;
        } else if (hit == 14 && attemptToken.isEmpty()) {
            atRescueExit = true;
            // The rescue ends only once every target is back; otherwise atRescueExit stays set.
            if (rescuedTargets.size() >= rescueTargets.size()) finishRescue();
        } else if (hit == 14) {
            String token = attemptToken;
            // The token is cleared before submitting, so a second tap takes the exit branch
            // instead of a second submission.
            attemptToken = "";
            raidClient.submitAttempt(token, 0L, 0L, 0L, (int) ((System.currentTimeMillis() - attemptStartedAt) / 1000L),
                    secretEvent == null ? "" : secretEvent.key, null, new ActionCallback(0, this, true));
        }
    }

    // ---- beasts and moon event ----
    // Screen 31 is the beast map (MapCallback, CallbackRouter 7, RaidResultHandler default), 32 the
    // moon event page (CallbackRouter default, 8 and 9, RetreatCallback). A climb that reaches the top
    // (progress 10) turns into the run's battle.
    public static final String[] BEAST_BUTTONS = {"同步", "探查", "兑换", "结契", "分享位置", "响应位置", "翻页", "返回"};
    public static final String[] MOON_BUTTONS = {"开始登天", "撤退", "刷新", "返回"};

    // Two rows of three from y 300, then two narrower buttons where the round screen narrows.
    public static RectF beastButton(int i) {
        // e.g. button 4 sits at (182, 346) and button 7 at (238, 392).
        float x = i < 6 ? 70.0f + (i % 3) * 112.0f : 150.0f + (i - 6) * 88.0f;
        float y = i < 6 ? 300.0f + (i / 3) * 46.0f : 392.0f;
        return new RectF(x, y, x + (i < 6 ? 102.0f : 80.0f), y + 38.0f);
    }

    // The four visible positions: rows scrollOffset and scrollOffset + 1, two to a row.
    public static RectF positionCell(int slot) {
        // e.g. slot 3 sits at (236, 208).
        float x = 72.0f + (slot % 2) * 164.0f;
        float y = 162.0f + (slot / 2) * 46.0f;
        return new RectF(x, y, x + 158.0f, y + 40.0f);
    }

    public static RectF moonButton(int i) {
        // Two columns 138 wide, rows 50 apart from y 304.
        float x = 90.0f + (i % 2) * 148.0f;
        float y = 304.0f + (i / 2) * 50.0f;
        return new RectF(x, y, x + 138.0f, y + 40.0f);
    }

    public static String beastTitle(String key) {
        int index = BeastCatalog.indexOfBeast(key);
        // An unknown key is shown as the key itself.
        return index < 0 ? key : BeastCatalog.beastTitles[index];
    }

    // The home screen's background with the page title on top.
    public void drawPage(Canvas canvas, String title) {
        fillPaint.setColor(-16181990);
        canvas.drawRect(0.0f, 0.0f, 466.0f, 466.0f, fillPaint);
        story.drawCenteredText(canvas, title, 233.0f, 56.0f, 22.0f, -8294, true);
    }

    public void drawBeastMap(Canvas canvas) {
        StoryBattleView s = story;
        ScoutReport r = scoutReport;
        drawPage(canvas, "灵兽地图");
        if (r != null) {
            s.drawCenteredText(canvas, "探查 " + r.scoutsRemaining + "/3 · 灵气 " + r.spirit, 233.0f, 80.0f, 13.0f, -1, false);
            s.drawCenteredText(canvas, r.latestBeastKey.isEmpty() ? "尚无发现" : "最新发现 " + beastTitle(r.latestBeastKey) + " · "
                    + r.latestEncounterCode + (r.latestResolved ? " · 已结契" : ""), 233.0f, 100.0f, 12.0f, -4670, false);
        }
        // Owned beasts in their colour, the others faint; the count below is the fragments.
        for (int i = 0; i < 12; i++) {
            // Twelve cells 30 units apart from x 53, so the last ends at 383 + 24 = 407.
            float x = 53.0f + i * 30.0f;
            String key = BeastCatalog.beastIds[i];
            fillPaint.setColor(withAlpha(BeastCatalog.beastColors[i], r != null && r.ownsBeast(key) ? 255 : 60));
            canvas.drawRect(x, 112.0f, x + 24.0f, 136.0f, fillPaint);
            if (i == highlightedBeast && highlightDuration > 0.0f) {
                strokePaint.setColor(-1);
                strokePaint.setStrokeWidth(3.0f);
                canvas.drawRect(x - 3.0f, 109.0f, x + 27.0f, 139.0f, strokePaint);
            }
            if (r != null) s.drawCenteredText(canvas, String.valueOf(r.fragments(key)), x + 12.0f, 151.0f, 10.0f, -1, false);
        }
        // Up to four positions from index scrollOffset × 2, stopping at the end of the list.
        for (int slot = 0; r != null && slot < 4 && scrollOffset * 2 + slot < r.positions.size(); slot++) {
            int index = scrollOffset * 2 + slot;
            BeastPosition position = (BeastPosition) r.positions.get(index);
            RectF cell = positionCell(slot);
            s.drawButton(canvas, cell, beastTitle(position.beastKey) + " " + position.memberCount + "/3", index == selectedBeastIndex);
            s.drawCenteredText(canvas, position.partyCode + " · " + position.bossHp + "/" + position.bossMaxHp, cell.centerX(), cell.bottom - 3.0f, 9.0f, -4670, false);
        }
        s.drawCenteredText(canvas, beastBusy ? "灵兽队伍请求中…" : beastStatus, 233.0f, 268.0f, 12.0f, -4670, false);
        s.drawCenteredText(canvas, mapLoading ? "同步中…" : mapStatus, 233.0f, 288.0f, 12.0f, -1, false);
        for (int i = 0; i < BEAST_BUTTONS.length; i++) {
            // Paging (6) and back (7) stay active while a request runs.
            s.drawButton(canvas, beastButton(i), BEAST_BUTTONS[i], i >= 6 || !(mapLoading || beastBusy));
        }
    }

    public void onBeastMapTouch(float x, float y) {
        for (int slot = 0; scoutReport != null && slot < 4; slot++) {
            // A tap selects the position's index in the whole list, not in the page.
            if (scrollOffset * 2 + slot < scoutReport.positions.size() && positionCell(slot).contains(x, y)) {
                selectedBeastIndex = scrollOffset * 2 + slot;
            }
        }
        for (int i = 0; i < BEAST_BUTTONS.length; i++) {
            if (beastButton(i).contains(x, y)) onBeastButton(i);
        }
    }

    /**
     * Sync, scout and redeem are raid-beast actions (redeem names the latest find); the pact is a
     * checkpoint on the latest encounter; sharing opens a party on realm beast-<key>; answering
     * joins the selected position's party.
     */
    public void onBeastButton(int i) {
        ScoutReport r = scoutReport;
        String key = r == null ? "" : r.latestBeastKey;
        String encounter = r == null ? "" : r.latestEncounterCode;
        switch (i) {
            case 0:
            case 1:
            case 2:
                String action = i == 0 ? "status" : i == 1 ? "scout" : "redeem";
                mapLoading = true;
                // Only redeem names a beast; status and scout send an empty key.
                raidClient.sendBeastAction(action, i == 2 ? key : "", new MapCallback(this, action, i == 2 ? key : "", 1));
                break;
            case 3:
                mapLoading = true;
                // The pact goes out as a checkpoint on the latest encounter code, and MapCallback
                // is given both the encounter and the beast key.
                raidClient.sendCheckpoint(encounter, 0L, false, new MapCallback(this, encounter, key, 0));
                break;
            case 4:
                beastBusy = true;
                raidClient.createRally("beast-" + key, progress.getNickname(), titleName(), false, new CallbackRouter(this, 7));
                break;
            case 5:
                if (r == null || selectedBeastIndex < 0) {
                    beastStatus = "请先选择一个灵兽位置";
                    break;
                }
                BeastPosition position = (BeastPosition) r.positions.get(selectedBeastIndex);
                beastBusy = true;
                raidClient.joinRally(position.partyCode, progress.getNickname(), titleName(), "beast-" + position.beastKey,
                        new RaidResultHandler(this, 22));
                break;
            case 6:
                // Paging wraps: with 7 positions the offset runs 0..3, (7 - 1) / 2 = 3, then back
                // to 0; a null report resets it to 0.
                scrollOffset = r == null || scrollOffset >= (r.positions.size() - 1) / 2 ? 0 : scrollOffset + 1;
                break;
            default:
                screen = 0;
                break;
        }
    }

    public void drawMoonEvent(Canvas canvas) {
        StoryBattleView s = story;
        BossBattleState e = eventInfo;
        drawPage(canvas, "中秋 · 望月登天");
        if (e != null) {
            s.drawCenteredText(canvas, e.bossName + " " + e.bossHp + "/" + e.bossMaxHp + (e.killed ? " · 已击退" : ""), 233.0f, 82.0f, 13.0f, -1, true);
            fillPaint.setColor(-12167339);
            canvas.drawRect(103.0f, 90.0f, 363.0f, 97.0f, fillPaint);
            fillPaint.setColor(-4670);
            // The bar is 260 wide, e.g. 3000 of 12000 hp fills 65 units.
            canvas.drawRect(103.0f, 90.0f, 103.0f + 260.0f * e.bossHp / e.bossMaxHp, 97.0f, fillPaint);
            s.drawCenteredText(canvas, "第 " + e.roundNumber + " 轮 · 本轮伤害 " + e.roundDamage + " · 排名 " + e.personalRank + "/" + e.rankCount,
                    233.0f, 118.0f, 12.0f, -1, false);
            // The top three rows, with the player's own row in the highlight colour.
            for (int i = 0; i < 3 && i < e.ranking.size(); i++) {
                RankingEntry row = e.ranking.get(i);
                s.drawCenteredText(canvas, (i + 1) + ". " + row.displayName + " " + row.totalDamage, 233.0f, 138.0f + i * 17.0f, 11.0f,
                        row.self ? -8294 : -4670, false);
            }
            StringBuilder live = new StringBuilder("同登剑友 " + e.liveList.size());
            // Up to three names follow the count.
            for (int i = 0; i < 3 && i < e.liveList.size(); i++) live.append(i == 0 ? " · " : "、").append(e.liveList.get(i).displayName);
            s.drawCenteredText(canvas, live.toString(), 233.0f, 196.0f, 11.0f, -1, false);
            s.drawCenteredText(canvas, "重复奖励 " + e.repeatRewardCount + "/" + e.repeatRewardLimit + " · 剩余 " + e.repeatRewardRemaining
                    + (e.repeatRewardUnlocked ? "" : " · 未解锁"), 233.0f, 214.0f, 11.0f, -4670, false);
        }
        // Three states: no run (the last reward if one was submitted), the battle at progress 10,
        // or the climb with its progress shown × 100.
        s.drawCenteredText(canvas, climbRunToken.isEmpty() ? (climbSubmitted ? climbReward : "未在登天")
                : climbProgress >= 10.0f ? "望月之战 · 伤害 " + climbScore + " · 连击 " + climbCombo : "登天中 · 第 " + climbRound + " 轮 · 第 " + climbFloor + " 层 · 进度 "
                + (int) (climbProgress * 100.0f) + " · 气血 " + climbHp, 233.0f, 240.0f, 12.0f, -8294, false);
        s.drawCenteredText(canvas, climbLoading ? "正在开启登天…" : climbMessage, 233.0f, 262.0f, 12.0f, -1, false);
        s.drawCenteredText(canvas, eventLoading ? "刷新中…" : eventMessage, 233.0f, 284.0f, 12.0f, -4670, false);
        for (int i = 0; i < MOON_BUTTONS.length; i++) {
            s.drawButton(canvas, moonButton(i), i == 0 && !climbRunToken.isEmpty() ? "出剑" : MOON_BUTTONS[i], true);
        }
    }

    public void onMoonEventTouch(float x, float y) {
        for (int i = 0; i < MOON_BUTTONS.length; i++) {
            if (!moonButton(i).contains(x, y)) continue;
            if (i == 0 && !climbRunToken.isEmpty()) {
                // While the run climbs, the strike button deals nothing.
                if (climbProgress >= 10.0f) moonStrike();
            } else if (i == 0) {
                climbLoading = true;
                // Start sends default climber values: progress 0, hp 100, place (500, 780) on the
                // 0..1000 scale, score 0.
                raidClient.sendMoonRealmState("start", "", progress.getNickname(), story.swordStyle, 0, 100, 500, 780, 0, null,
                        new CallbackRouter(this, 8));
            } else if (i == 1) {
                // The last state goes out first; RetreatCallback then sends the retreat itself.
                climbFinished = true;
                climbMessage = "已撤退";
                // The token is passed into RetreatCallback before it is cleared here, and
                // climbFinished has already stopped the climb's ticks.
                sendClimbState(new RetreatCallback(this, climbRunToken, climbHp));
                climbRunToken = "";
            } else if (i == 2) {
                refreshMoonEvent();
            } else {
                screen = 0;
            }
        }
    }

    /** One sword strike of the run's battle on the moon boss. */
    public void moonStrike() {
        climbScore += 1000;
        climbMaxCombo = Math.max(climbMaxCombo, ++climbCombo);
        // Each strike adds one hit of 1000 to the frames sent with the next battle state.
        climbFrames.put(1000);
    }

    /** moon-realm status; the reply opens the event page (CallbackRouter default). */
    public void refreshMoonEvent() {
        eventLoading = true;
        // The same default climber values as a start, with status as the action and no run token.
        raidClient.sendMoonRealmState("status", "", progress.getNickname(), story.swordStyle, 0, 100, 500, 780, 0, null,
                new CallbackRouter(this, 5));
    }

    // progress goes out as floors x 100 (0..1000), the climber's place on the 0..1000 scale; at the
    // top the state is the battle's, with the run's damage so far and the hits since the last one.
    public void sendClimbState(RequestCallback listener) {
        boolean battle = climbProgress >= 10.0f;
        // e.g. progress 3.5 goes out as 350 and a climberX of 233 as 500.
        raidClient.sendMoonRealmState(battle ? "battle" : "climb", climbRunToken, progress.getNickname(), story.swordStyle, (int) (climbProgress * 100.0f),
                climbHp, (int) (climberX * 1000.0f / 466.0f), (int) (climberY * 1000.0f / 466.0f), climbScore, battle ? climbFrames : null, listener);
        // A new array starts after each send, so a hit is reported with one state only.
        climbFrames = new JSONArray();
    }

    /**
     * The beast highlight fades; a running climb rises with its speed and reports itself each
     * second, and at the top its battle does, with the replies on the page (CallbackRouter 9).
     */
    public void tickBeastsAndMoon(float dt) {
        highlightDuration = Math.max(0.0f, highlightDuration - dt);
        // With no token, or finished or paused, the climb holds still.
        if (climbRunToken.isEmpty() || climbFinished || climbPaused) return;
        climbSpeed += climbAcceleration * dt;
        // Speed grows by the acceleration each second and progress is capped at 10; the floor is 1
        // plus the whole floors, e.g. 3.7 gives floor 4.
        climbProgress = Math.min(10.0f, climbProgress + climbSpeed * dt);
        climbFloor = 1 + (int) climbProgress;
        // One state per second of game time, from the accumulated timer.
        if ((climbTimer += dt) >= 1.0f) {
            climbTimer = 0.0f;
            sendClimbState(climbProgress >= 10.0f ? new CallbackRouter(this, 9) : new ModelFactory(0));
        }
    }

    // ---- mail, activation, update notes ----
    // Screens: 24 the mailbox, 15 the selected mail, 8 activation of the paid mode, 9 the update notes.
    public static final String[] MAILBOX_BUTTONS = {"刷新", "查看邮件", "解锁青霄剑仙", "解锁秘境星罗", "返回"};
    public static final String[] MAIL_BUTTONS = {"领取", "返回邮箱", "上一封", "下一封"};
    public static final String[] ACTIVATION_BUTTONS = {"输入激活码", "领取周试用", "购买", "返回"};
    public static final String[] UPDATE_BUTTONS = {"刷新", "返回"};

    // Two columns from y 262, three rows inside the round screen.
    public static RectF pageButton(int i) {
        // e.g. button 3 sits at (240, 306).
        float x = 80.0f + (i % 2) * 160.0f;
        float y = 262.0f + (i / 2) * 44.0f;
        return new RectF(x, y, x + 146.0f, y + 36.0f);
    }

    public void drawPageButtons(Canvas canvas, String[] labels, boolean active) {
        for (int i = 0; i < labels.length; i++) {
            // Back buttons stay active whatever the flag; they are found by their label's prefix.
            story.drawButton(canvas, pageButton(i), labels[i], active || labels[i].startsWith("返回"));
        }
    }

    public int pageButtonAt(String[] labels, float x, float y) {
        for (int i = 0; i < labels.length; i++) {
            // The first box holding the point wins; -1 means none, which every page's switch
            // ignores.
            if (pageButton(i).contains(x, y)) return i;
        }
        return -1;
    }

    public MailItem mailAt(int index) {
        synchronized (mailbox) {
            // null for any index outside the list, including the cursor of an empty mailbox.
            return index >= 0 && index < mailbox.items.size() ? mailbox.items.get(index) : null;
        }
    }

    /**
     * raid-mail: "list" refreshes the mailbox (RaidResultHandler default), "claim" claims the mail
     * under the cursor (mode 4). The reply carries the whole mailbox, which is kept before the
     * handler reads it.
     */
    public void requestMail(String action, int mode) {
        MailItem mail = mailAt(mailIndex);
        // A busy mailbox drops the request, and a claim needs a mail under the cursor.
        if (mailBusy || ("claim".equals(action) && mail == null)) return;
        mailBusy = true;
        mailStatus = "claim".equals(action) ? "正在领取…" : "正在刷新邮箱…";
        RaidResultHandler handler = new RaidResultHandler(this, mode);
        // With no mail under the cursor a list request sends an empty id.
        raidClient.sendMailAction(action, mail == null ? "" : mail.id, (success, value, message) -> {
            MailItem item = (MailItem) value;
            if (success && item != null) {
                synchronized (mailbox) {
                    mailbox.items.clear();
                    // On success with a model the mailbox is replaced, not merged; on failure it
                    // is left as it was.
                    mailbox.items.addAll(item.mails);
                }
            }
            handler.onClaimDone(success, item, message);
        });
    }

    /** raid-profile/action: the server grants the skin, RaidResultHandler 7 or 8 keeps it. */
    public void requestUnlock(String action, int mode) {
        if (unlockBusy) return;
        unlockBusy = true;
        unlockStatus = "正在解锁…";
        raidClient.sendProfileAction(action, -1, new RaidResultHandler(this, mode));
    }

    public boolean skinKept(int skin) {
        // Skins are bits of unlocked_skins, e.g. skin 8 is bit 256.
        return (unlockStore.prefs.getInt("unlocked_skins", 0) & (1 << skin)) != 0;
    }

    public void openUpdateNotes() {
        screen = 9;
        // The page opens at once with its loading line; the result passes a message only on
        // failure.
        updateLoading = true;
        raidClient.fetchUpdateInfo((success, value, message) ->
                new CallbackRouter(this, 0).updateSelection(success, (UpdateInfo) value, success ? null : message));
    }

    public void drawMailbox(Canvas canvas) {
        StoryBattleView s = story;
        drawPage(canvas, "邮箱");
        int count = mailCount();
        s.drawCenteredText(canvas, mailBusy ? "请稍候…" : mailStatus, 233.0f, 84.0f, 13.0f, -4670, false);
        // Five rows around the cursor.
        int first = Math.max(0, Math.min(mailIndex - 2, count - 5));
        for (int i = first; i < first + 5 && i < count; i++) {
            // Each row reads its mail under the lock on its own.
            MailItem mail = mailAt(i);
            s.drawCenteredText(canvas, (i == mailIndex ? "▶ " : "") + mail.title + (mail.claimed ? " · 已领取" : " · 待领取"),
                    233.0f, 110.0f + (i - first) * 22.0f, 13.0f, i == mailIndex ? -8294 : -1, i == mailIndex);
        }
        // Skins 8 and 6 are the ones the two unlock buttons request.
        s.drawCenteredText(canvas, (skinKept(8) ? "青霄剑仙已解锁" : "青霄剑仙未解锁") + " · " + (skinKept(6) ? "秘境星罗已解锁" : "秘境星罗未解锁"),
                233.0f, 226.0f, 12.0f, -1, false);
        s.drawCenteredText(canvas, unlockBusy ? "正在解锁…" : unlockStatus, 233.0f, 246.0f, 12.0f, -4670, false);
        drawPageButtons(canvas, MAILBOX_BUTTONS, !mailBusy && !unlockBusy);
    }

    public void onMailboxTouch(float x, float y) {
        switch (pageButtonAt(MAILBOX_BUTTONS, x, y)) {
            case 0:
                requestMail("list", 0);
                break;
            case 1:
                // The mail page opens only with a mail under the cursor.
                if (mailAt(mailIndex) != null) screen = 15;
                break;
            case 2:
                requestUnlock("unlock_jianxian", 7);
                break;
            case 3:
                requestUnlock("unlock_raid_skin", 8);
                break;
            case 4:
                screen = 0;
                break;
            default:
                break;
        }
    }

    public void drawMail(Canvas canvas) {
        StoryBattleView s = story;
        MailItem mail = mailAt(mailIndex);
        drawPage(canvas, "邮件 " + (mailIndex + 1) + "/" + mailCount());
        if (mail != null) {
            s.drawCenteredText(canvas, mail.title, 233.0f, 100.0f, 16.0f, -1, true);
            s.drawCenteredText(canvas, (mail.rewardName.isEmpty() ? mail.rewardType : mail.rewardName) + " ×" + mail.amount,
                    233.0f, 132.0f, 13.0f, -4670, false);
            s.drawCenteredText(canvas, mail.claimed ? "已领取" : "待领取", 233.0f, 158.0f, 13.0f, mail.claimed ? -9140606 : -8294, true);
        }
        s.drawCenteredText(canvas, mailBusy ? "正在领取…" : mailStatus, 233.0f, 214.0f, 13.0f, -4670, false);
        drawPageButtons(canvas, MAIL_BUTTONS, !mailBusy);
    }

    public void onMailTouch(float x, float y) {
        switch (pageButtonAt(MAIL_BUTTONS, x, y)) {
            case 0:
                requestMail("claim", 4);
                break;
            case 1:
                screen = 24;
                break;
            case 2:
                mailIndex = Math.max(0, mailIndex - 1);
                break;
            case 3:
                // Next stops at the last mail; with an empty mailbox min(-1, …) is lifted to 0.
                mailIndex = Math.max(0, Math.min(mailCount() - 1, mailIndex + 1));
                break;
            default:
                break;
        }
    }

    public void drawActivation(Canvas canvas) {
        StoryBattleView s = story;
        drawPage(canvas, "风行模式");
        long expiry = licenseClient.getTrialExpiry();
        s.drawCenteredText(canvas, "设备码 " + licenseClient.formatDeviceCode(), 233.0f, 96.0f, 14.0f, -1, true);
        // The expiry is in seconds and is formatted in the device's time zone.
        s.drawCenteredText(canvas, expiry > 0L ? "周试用至 " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(expiry * 1000L))
                : "未领取周试用", 233.0f, 126.0f, 13.0f, -4670, false);
        s.drawCenteredText(canvas, windUnlocked ? "风行模式已开启" : "风行模式未开启", 233.0f, 156.0f, 14.0f, windUnlocked ? -8294 : -9140606, true);
        s.drawCenteredText(canvas, activating ? "正在校验激活码…" : activationMessage, 233.0f, 200.0f, 13.0f, -4670, false);
        // All four buttons stay active while a check runs.
        drawPageButtons(canvas, ACTIVATION_BUTTONS, true);
    }

    /**
     * The code goes to license/activate (CallbackRouter 1), the trial and the purchase to
     * license/claim (RaidResultHandler default and 20); only a token verifyLicense accepts opens the mode.
     */
    public void onActivationTouch(float x, float y) {
        switch (pageButtonAt(ACTIVATION_BUTTONS, x, y)) {
            case 0:
                showTextDialog("激活码", code -> {
                    // activating is set when the typed code is sent, and the page redraws to show
                    // the checking line.
                    activating = true;
                    licenseClient.activateLicense(code, new CallbackRouter(this, 1));
                    invalidate();
                });
                break;
            case 1:
                activationMessage = "正在查询周试用…";
                licenseClient.claimLicense("trial", new RaidResultHandler(this, 0));
                break;
            case 2:
                activationMessage = "正在查询支付结果…";
                licenseClient.claimLicense("purchase", new RaidResultHandler(this, 20));
                break;
            case 3:
                screen = 0;
                break;
            default:
                break;
        }
    }

    public void drawUpdateNotes(Canvas canvas) {
        StoryBattleView s = story;
        drawPage(canvas, updateInfo == null ? "更新说明" : "更新说明 · 版本 " + updateInfo.version);
        // At most six entries; the chosen one is found with equals and highlighted.
        for (int i = 0; i < updateItems.size() && i < 6; i++) {
            Object item = updateItems.get(i);
            boolean chosen = item.equals(selectedUpdateEntry);
            s.drawCenteredText(canvas, String.valueOf(item), 233.0f, 96.0f + i * 24.0f, 13.0f, chosen ? -8294 : -1, chosen);
        }
        s.drawCenteredText(canvas, updateLoading ? "正在加载…" : updateMessage == null ? "" : updateMessage, 233.0f, 244.0f, 12.0f, -4670, false);
        drawPageButtons(canvas, UPDATE_BUTTONS, !updateLoading);
    }

    public void onUpdateNotesTouch(float x, float y) {
        for (int i = 0; i < updateItems.size() && i < 6; i++) {
            // Hit rows are centred 5 units above where the text is drawn, 12 either side, between
            // x 70 and 396.
            if (Math.abs(y - (91.0f + i * 24.0f)) < 12.0f && x > 70.0f && x < 396.0f) selectedUpdateEntry = updateItems.get(i);
        }
        int button = pageButtonAt(UPDATE_BUTTONS, x, y);
        if (button == 0) openUpdateNotes();
        else if (button == 1) screen = 0;
    }
}
