package game;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class RaidBattleView extends View {
    // ---- core: frame loop, drawing, home, story (issue 3) ----
    public int screen;

    public RaidBattleView(Context context) {
        super(context);
    }

    public void switchScreen(long next) {
        screen = (int) next;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (screen) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (screen) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
        return true;
    }

    // ---- state and callbacks (issue 5) ----

    // ---- raid map and party room (issue 6) ----

    // ---- guixu (issue 7) ----

    // ---- beasts and moon event (issue 8) ----

    // ---- mail, activation, update notes (issue 9) ----
}
