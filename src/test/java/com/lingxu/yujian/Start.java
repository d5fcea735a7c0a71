package com.lingxu.yujian;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import app.license.RaidClient;
import game.RaidBattleView;
import game.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): opens MainActivity under Robolectric, plays the steps of
 * -Dsteps, saves the screen as target/start/step-NN.png after each step and prints the screen
 * number and status text. Steps, separated by ";": "tap X,Y" (466x466 space), "type TEXT" (into
 * the open dialog, then OK), "press yes|no|cancel" (a button of the open message dialog, or its
 * cancel), "hold N" (a finger at 233,177, off every button, for N frames).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w466dp-h466dp-round-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The game-server stand-in runs for as long as the command does.
        game.StandIn.start();
        play(open(), System.getProperty("steps", ""));
    }

    public static MainActivity open() {
        StandIn.start();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void play(MainActivity activity, String steps) throws IOException {
        RaidBattleView view = activity.view;
        File[] old = new File("target/start").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        int n = 0;
        report(view, n++, "start");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            String arg = step.indexOf(' ') < 0 ? "" : step.substring(step.indexOf(' ') + 1).trim();
            if (step.startsWith("tap ")) {
                String[] xy = arg.split(",");
                touch(view, Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()), 1);
            } else if (step.startsWith("type")) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) shadowOf(dialog).getView()).setText(arg);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                frames(1);
            } else if (step.startsWith("press ")) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                if ("cancel".equals(arg)) {
                    dialog.cancel();
                } else {
                    dialog.getButton("no".equals(arg) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                }
            } else if (step.startsWith("hold ")) {
                touch(view, 233.0f, 177.0f, Integer.parseInt(arg));
            } else {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            settle(activity);
            report(view, n++, step);
        }
    }

    // Lets the requests a step started reach the stand-in and their replies reach the view: waits
    // for every client's executors to run what they hold, then runs what they posted back.
    public static void settle(MainActivity activity) {
        for (int round = 0; round < 3; round++) {
            for (RaidClient client : new RaidClient[] {activity.view.raidClient, activity.view.licenseClient, activity.noticeStore}) {
                for (Object executor : new Object[] {client.executor, client.inFlight}) {
                    if (executor instanceof ExecutorService) {
                        try {
                            ((ExecutorService) executor).submit(() -> { }).get(20, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // A finger down at x,y of the 466 space, kept there for the given frames, then lifted.
    public static void touch(RaidBattleView view, float x, float y, int frames) {
        float vx = view.offsetX + x * view.scale;
        float vy = view.offsetY + y * view.scale;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        frames(frames);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, vx, vy, 0));
    }

    public static void frames(int frames) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * frames));
    }

    public static void report(RaidBattleView view, int n, String step) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start", String.format("step-%02d.png", n));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + "：" + shadowOf(dialog).getMessage() : "";
        int screen = view.screen;
        // The status line of the screen on show.
        String status = screen == 1 ? view.story.message : screen == 31 ? view.mapStatus : screen == 32 ? view.climbMessage
                : screen == 24 || screen == 15 ? view.mailStatus : screen == 8 ? view.activationMessage : screen == 9 ? view.updateMessage
                : screen >= 22 && screen <= 27 && screen != 24 ? view.lobbyMessage : screen >= 19 ? view.raidStatus : "";
        System.out.println(String.format("%02d %-24s screen=%d story=%d banner=%s status=%s dialog=%s  %s", n, step, screen,
                view.story.screen, view.bannerTime > 0.0f ? view.bannerText : "", status, shown, file));
    }
}
