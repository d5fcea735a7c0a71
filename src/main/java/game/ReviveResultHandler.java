/*
 * Applies async replies to a RaidBattleView: a secret-event sync in mode 0 and a teammate revive
 * otherwise. Both branches check the run token first and ignore replies whose token no longer
 * matches the view's. The sync branch also needs the view to still hold the same SecretEvent
 * instance. It updates team HP, banners, the choice prompt and the resolved choice. The revive
 * branch records the rescued member and finishes the rescue once every target is saved while the
 * player is at the exit.
 */
package game;

import java.util.HashSet;

import data.TextUtil;

/** Reconciles asynchronous battle-flow results with current battle state. */
public final class ReviveResultHandler implements RequestCallback {
	public final RaidBattleView view;
	public final String runToken;
	public final Object payload;
	public final int mode; // 0 = secret event sync, otherwise teammate revive

	public ReviveResultHandler(RaidBattleView view, String runToken, Object payload, int mode) {
		this.view = view;
		this.runToken = runToken;
		this.payload = payload;
		this.mode = mode;
	}

	@Override
	public final void onResult(boolean success, Object value, String message) {
		switch (mode) {
			case 0: {
				PactStatus status = (PactStatus) value;
				String token = view.runToken;
				// runToken is the one captured when the request was made; replies from an earlier
				// run are dropped whole.
				if (runToken.equals(token)) {
					SecretEvent current = view.secretEvent;
					SecretEvent event = (SecretEvent) payload;
					// Compared by identity: a reply for a replaced event object is dropped even if
					// its contents are equal.
					if (current == event) {
						view.secretSyncPending = false;
						if (view.secretEventActive && current == event) {
							if (success && status != null) {
								// Damage is subtracted and floored at zero: teamHp 100 with 150
								// applied gives 0. The saved damage only ever grows.
								view.teamHp = Math.max(0L, view.teamHp - status.appliedDamage);
								view.savedDamage = Math.max(view.savedDamage, status.savedDamage);
								String triggerName = status.triggeredByName;
								// The reply's trigger name wins, and the event's own name is the
								// fallback.
								if (triggerName.isEmpty()) {
									triggerName = event.triggeredByName;
								}
								if (!triggerName.isEmpty()) {
									view.secretTriggerName = triggerName;
								}
								boolean publicEvent = status.publicEvent;
								boolean firstTrigger = status.firstTrigger;
								boolean triggeredBySelf = status.triggeredBySelf;
								// Picks one of three banner texts: self and first trigger, self
								// but earlier, or a teammate named by triggerName. Each one is
								// shown for 4.5 s.
								if (publicEvent) {
									String banner;
									if (triggeredBySelf) {
										StringBuilder builder;
										String eventName;
										if (firstTrigger) {
											builder = new StringBuilder("\u4f60\u53d1\u73b0\u4e86\u516c\u5171\u5f02\u8c61\u3010");
											eventName = event.name;
										} else {
											builder = new StringBuilder("\u4f60\u6b64\u524d\u4e3a\u961f\u4f0d\u5f00\u542f\u4e86\u3010");
											eventName = event.name;
										}
										banner = TextUtil.concat(builder, eventName, "\u3011");
									} else {
										banner = TextUtil.concat(new StringBuilder("\u5251\u53cb\u300c").append(triggerName)
												.append("\u300d\u4e3a\u961f\u4f0d\u5f00\u542f\u4e86\u3010"), event.name, "\u3011");
									}
									view.bannerText = banner;
									view.bannerTime = 4.5F;
								}
								boolean resolved = status.resolved;
								if (!resolved && !event.resolved) {
									// While unresolved, the prompt appears after 0.8 s only when
									// someone else triggered an event that already existed. The
									// trigger's own side hides it.
									if (!firstTrigger && !triggeredBySelf) {
										view.secretPromptVisible = true;
										view.secretPromptDelay = 0.8F;
									} else {
										view.secretPromptVisible = false;
									}
								} else {
									if (status.yinYangComplete) {
										view.yinYangComplete = true;
									}
									// When the reply is not resolved, the event's stored accepted
									// and choice values are used instead.
									boolean accepted = resolved ? status.accepted : event.accepted;
									int choice = resolved ? status.choice : event.choice;
									String resolverName = status.resolvedByName;
									if (resolverName.isEmpty()) {
										resolverName = event.resolvedByName;
									}
									boolean resolvedBySelf = status.resolvedBySelf;
									if (!resolvedBySelf && !resolverName.isEmpty()) {
										view.bannerText = TextUtil.concat(new StringBuilder("\u5251\u53cb\u300c").append(resolverName)
												.append("\u300d\u4e3a\u961f\u4f0d\u51b3\u5b9a\u4e86\u3010"), event.name, "\u3011");
										view.bannerTime = 4.5F;
									}
									// The third argument is true when a teammate made the choice.
									view.applySecretChoice(accepted, choice, !resolvedBySelf);
								}
								view.invalidate();
							} else {
								// On a failed or empty reply the prompt is hidden only when the
								// event was never triggered.
								if (!event.triggered) {
									view.secretPromptVisible = false;
								}
								view.invalidate();
							}
						}
					}
				}
				return;
			}
			default: {
				LobbyState lobby = (LobbyState) value;
				String token = view.runToken;
				if (runToken.equals(token)) {
					view.revivePending = false;
					if (!success) {
						// The hold timer restarts 1.5 s short of the full hold time, floored at
						// zero. A 4.0 s hold leaves 2.5, and a 1.0 s hold leaves 0.
						view.reviveTimer = Math.max(0.0F, view.reviveHoldTime - 1.5F);
						view.showBanner(message == null || message.isEmpty()
								? "\u5f15\u9b42\u6682\u672a\u540c\u6b65\uff0c\u7a0d\u540e\u7ee7\u7eed" : message);
					} else {
						HashSet rescued = view.rescuedTargets;
						RescueTask task = (RescueTask) payload;
						// A HashSet, so a repeated reply for the same member does not raise the
						// count checked below.
						rescued.add(task.memberId);
						view.reviveTarget = null;
						view.reviveChanneling = false;
						view.reviveTimer = 0.0F;
						if (lobby != null) {
							view.applyProfile(lobby.profile);
						}
						view.spawnBurst(view.reviveX, view.reviveY, -10104, 48, 100.0F);
						view.showBanner("\u5251\u53cb\u300c" + task.name
								+ "\u300d\u5df2\u83b7\u6551\uff0c\u53ef\u4ee5\u7ee7\u7eed\u63a2\u7d22");
						view.vibrate(32L);
						// The rescue finishes here only when the player is already at the exit.
						// Otherwise allRescued stays set for later.
						if (rescued.size() >= view.rescueTargets.size()) {
							view.allRescued = true;
							if (view.atRescueExit) {
								view.finishRescue();
							}
						}
					}
				}
				return;
			}
		}
	}
}
