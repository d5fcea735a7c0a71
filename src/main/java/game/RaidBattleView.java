package game;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import data.GameProgress;

import java.util.Iterator;

public class RaidBattleView extends View implements Runnable {
    // ---- core: frame loop, drawing, home, story (issue 3) ----
    // Screens: 0 home, 1 story; the other numbers come from the callbacks.
    public int screen;
    public final GameProgress progress;
    public final StoryBattleView story;
    public final Paint fillPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    // Seconds since the view started; sprites animate from it.
    public float clock;
    public boolean fingerDown;
    // Maps the 466x466 logical space onto the view: x = offsetX + logical * scale.
    public float scale = 1.0f;
    public float offsetX;
    public float offsetY;
    public String bannerText = "";
    public float bannerTime;

    // Home buttons, in order; each area adds its label here and its case in onHomeButton.
    public static final String[] HOME_LABELS = {"剧情模式", "设置昵称"};

    public RaidBattleView(Context context) {
        super(context);
        this.progress = new GameProgress(context);
        this.story = new StoryBattleView(progress, this);
        this.strokePaint.setStyle(Paint.Style.STROKE);
    }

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
        post(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    /** One frame, about every 16 ms while the view is attached. */
    @Override
    public void run() {
        tick(0.016f);
        invalidate();
        postDelayed(this, 16L);
    }

    public void tick(float dt) {
        clock += dt;
        bannerTime = Math.max(0.0f, bannerTime - dt);
        if (screen == 1) {
            tickStory(dt);
        }
    }

    /**
     * The story runs only on its battle screen with no dialogue open. Its timers count down here,
     * and a fallen player rises in place when the death timer runs out.
     */
    public void tickStory(float dt) {
        StoryBattleView s = story;
        s.animTime += dt;
        s.messageTimer = Math.max(0.0f, s.messageTimer - dt);
        if (s.screen == 2 && !s.hasDialogue) {
            s.update(dt, fingerDown);
            s.hitCooldown = Math.max(0.0f, s.hitCooldown - dt);
            s.skillCdA = Math.max(0.0f, s.skillCdA - dt);
            s.skillCdB = Math.max(0.0f, s.skillCdB - dt);
            s.guardBuff = Math.max(0.0f, s.guardBuff - dt);
            s.speedBuff = Math.max(0.0f, s.speedBuff - dt);
            s.pierceBuff = Math.max(0.0f, s.pierceBuff - dt);
            if (s.deathTimer > 0.0f && (s.deathTimer -= dt) <= 0.0f) {
                s.deathTimer = 0.0f;
                s.hp = s.maxHp;
            }
        }
        Iterator<Particle> it = s.particles.iterator();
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
        scale = Math.min(w, h) / 466.0f;
        offsetX = (w - 466.0f * scale) / 2.0f;
        offsetY = (h - 466.0f * scale) / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        switch (screen) {
            case 0:
                drawHome(canvas);
                break;
            case 1:
                story.drawScreen(canvas, true);
                break;
            default:
                break;
        }
        if (bannerTime > 0.0f) {
            story.drawPanel(canvas, new RectF(70.0f, 386.0f, 396.0f, 426.0f), 14.0f, -586145241, -11563907);
            story.drawCenteredText(canvas, bannerText, 233.0f, 411.0f, 14.0f, -4670, true);
        }
        canvas.restore();
    }

    public void drawHome(Canvas canvas) {
        fillPaint.setColor(-16181990);
        canvas.drawRect(0.0f, 0.0f, 466.0f, 466.0f, fillPaint);
        story.drawCenteredText(canvas, "主页", 233.0f, 95.0f, 30.0f, -8294, true);
        for (int i = 0; i < HOME_LABELS.length; i++) {
            story.drawButton(canvas, homeButton(i), HOME_LABELS[i], true);
        }
    }

    // Two columns of buttons from y 130, five rows fit inside the round screen.
    public static RectF homeButton(int i) {
        float x = 40.0f + (i % 2) * 196.0f;
        float y = 130.0f + (i / 2) * 52.0f;
        return new RectF(x, y, x + 190.0f, y + 42.0f);
    }

    public void onHomeButton(int i) {
        switch (i) {
            case 0:
                screen = 1;
                break;
            case 1:
                showNicknameDialog();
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
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        int action = event.getActionMasked();
        fingerDown = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        if (action != MotionEvent.ACTION_DOWN) {
            return true;
        }
        switch (screen) {
            case 0:
                for (int i = 0; i < HOME_LABELS.length; i++) {
                    if (homeButton(i).contains(x, y)) {
                        onHomeButton(i);
                    }
                }
                break;
            case 1:
                if (story.handleTouch(x, y) == 1) {
                    screen = 0;
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    // Sprites of the story: plain shapes in the colour given; the canvas sits at the sprite centre.
    public void drawEnemy(Canvas canvas, int variant, int tier, float radius) {
        fillPaint.setColor(themeColor(variant + tier));
        canvas.drawCircle(0.0f, 0.0f, radius, fillPaint);
    }

    public void drawWolfKing(Canvas canvas, int color) {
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

    public void drawBoss(Canvas canvas, int color, float breath) {
        fillPaint.setColor(color);
        canvas.drawOval(-34.0f, -44.0f - breath * 3.0f, 34.0f, 44.0f, fillPaint);
    }

    public void drawSword(float length, float width, float swing, int style, Canvas canvas, boolean glow) {
        fillPaint.setColor(bladeColor(style));
        canvas.drawRect(-width / 2.0f, -length, width / 2.0f, 0.0f, fillPaint);
    }

    public void drawSash(float x, float y, float sway, int style, Canvas canvas) {
        fillPaint.setColor(accentColor(style));
        canvas.drawRect(x - 3.0f, y, x + 3.0f + sway, y + 14.0f, fillPaint);
    }

    public void drawHeadTrim(float x, float y, float size, float sway, int style, Canvas canvas) {
        fillPaint.setColor(accentColor(style));
        canvas.drawCircle(x, y - 10.0f, 2.5f * size, fillPaint);
    }

    public void drawSwordBolt(Canvas canvas, BoltSpec bolt) {
        float speed = Math.max(1.0f, (float) Math.hypot(bolt.vx, bolt.vy));
        strokePaint.setColor(bolt.bladeColor);
        strokePaint.setStrokeWidth(bolt.width);
        canvas.drawLine(bolt.x - bolt.vx / speed * 22.0f, bolt.y - bolt.vy / speed * 22.0f, bolt.x, bolt.y, strokePaint);
    }

    public static final int[] THEME_COLORS = {-7412051, -6299649, -11398, -25736, -3036929, -4663344, -38802};

    public static int themeColor(int variant) {
        return THEME_COLORS[Math.abs(variant) % THEME_COLORS.length];
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0xFFFFFF) | (alpha << 24);
    }

    public static int scaleColor(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor), (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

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
        return withAlpha(bladeColor(style), 120);
    }

    // ---- state and callbacks (issue 5) ----

    // ---- raid map and party room (issue 6) ----

    // ---- guixu (issue 7) ----

    // ---- beasts and moon event (issue 8) ----

    // ---- mail, activation, update notes (issue 9) ----
}
