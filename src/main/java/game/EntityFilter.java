/*
 * A removal test over several entity types, where the mode given at construction decides which
 * class each tested object is cast to and which condition counts as done. Modes 0, 1, 6, 7, 8 and
 * 11 read a flag on BulletDrawParams, and modes 2, 3, 12, 13 and 14 also test an x or y screen
 * bound. Each filter instance must only see objects of its mode's type, or the cast throws
 * ClassCastException.
 */
package game;

import java.util.function.Predicate;

/** Tests whether an entity is finished or out of bounds. */
public final class EntityFilter implements Predicate {
	public final int mode;

	public EntityFilter(int mode) {
		this.mode = mode;
	}

	@Override
	public final boolean test(Object entity) {
		switch (mode) {
			case 0: return ((BulletDrawParams) entity).removed;
			case 1: return ((BulletDrawParams) entity).removed;
			// Any of these is enough: life at or below zero, x outside 19 to 402, or y outside -80
			// to 460. For example, x = 410 returns true even when life is left.
			case 2: {
				Position p = (Position) entity;
				return p.life <= 0.0f || p.x < 19.0f || p.x > 402.0f || p.y < -80.0f || p.y > 460.0f;
			}
			case 3: {
				Shot s = (Shot) entity;
				// Only the lower y edge goes unchecked here: y = -200 alone does not remove a
				// shot, while y = 501 does.
				return s.life <= 0.0f || s.x < -30.0f || s.x > 496.0f || s.y > 500.0f;
			}
			case 4: return ((Gauge) entity).life <= 0.0f;
			case 5: return ((Timer) entity).remaining <= 0.0f;
			case 6: return ((BulletDrawParams) entity).expired;
			case 7: return ((BulletDrawParams) entity).removed;
			case 8: return ((BulletDrawParams) entity).removed;
			case 9: return ((Flag) entity).finished;
			case 10: {
				HudPopup p = (HudPopup) entity;
				// A finished popup stays until its alpha has also faded to zero, so the fade can
				// still be drawn.
				return p.finished && p.alpha <= 0.0f;
			}
			case 11: return ((BulletDrawParams) entity).expired;
			case 12: {
				Enemy s = (Enemy) entity;
				return s.done || s.x < -60.0f;
			}
			case 13: return ((Trail) entity).x < -70.0f;
			case 14: {
				Ripple r = (Ripple) entity;
				return r.collected || r.x < -50.0f;
			}
			// Every mode outside 0 to 14 lands here, so it must be used only with Bullet objects.
			default: return ((Bullet) entity).done;
		}
	}
}
