/*
 * Builds a render-ready entry from one LiveMember snapshot. It copies identity and combat state,
 * maps the member's position and target into screen coordinates, and stamps the arrival time.
 * blend is the only mutable field.
 */
package game;

import android.os.SystemClock;

import app.common.IntOptions;

public final class LiveEntry {

    public final String memberId;

    public final String displayName;

    public final long sequence;

    public final float x;

    public final float y;

    public final String styleKey;

    public final String stateLabel;

    public final int level;

    public final int combo;

    public final float targetX;

    public final float targetY;

    public float blend;

    public final boolean attacking;

    public final int damage;

    public final boolean downed;

    public final boolean reviving;

    public final boolean shielded;

    public final long receivedAt;

    public LiveEntry(LiveMember liveMember) {
        this.memberId = liveMember.memberId;
        this.displayName = liveMember.displayName;
        this.sequence = liveMember.sequence;
        this.x = IntOptions.mapRange(liveMember.x, 278.0f, 1000.0f, 94.0f);
        // y is scaled by 466/1000 and clamped to 110..392; for example 500 gives 233, while 100
        // gives 46.6, which is raised to 110.
        this.y = Math.max(110.0f, Math.min(392.0f, (liveMember.y * 466.0f) / 1000.0f));
        this.styleKey = liveMember.styleKey;
        this.stateLabel = liveMember.stateLabel;
        this.level = liveMember.level;
        this.combo = liveMember.combo;
        this.targetX = IntOptions.mapRange(liveMember.targetX, 278.0f, 1000.0f, 94.0f);
        // The target uses the wider 35..430 clamp; for example 80 gives 37.28 and is kept.
        this.targetY = Math.max(35.0f, Math.min(430.0f, (liveMember.targetY * 466.0f) / 1000.0f));
        this.attacking = liveMember.attacking;
        this.damage = liveMember.damage;
        this.downed = liveMember.downed;
        this.reviving = liveMember.reviving;
        this.shielded = liveMember.shielded;
        // elapsedRealtime counts from boot and ignores wall-clock changes, so receivedAt can be
        // compared only with later elapsedRealtime readings.
        this.receivedAt = SystemClock.elapsedRealtime();
    }
}
