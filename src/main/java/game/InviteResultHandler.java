/*
 * Applies replies from two kinds of request to a RaidBattleView: a season-state poll in mode 0 and
 * a slot upgrade in any other mode. The poll branch refreshes the stored state and party. It scans
 * party messages for the pending invite target's answer and sets the next poll interval. It also
 * shows new incoming invites and, on one screen, requests a status refresh. Each branch clears its
 * pending flag first, so a failed request can be sent again.
 */
package game;

import java.util.ArrayList;

/** Processes companion-session polling results and slot upgrade replies. */
public final class InviteResultHandler implements RequestCallback {
	public final RaidBattleView view;
	public final int depth;
	public final int mode; // 0 = session refresh, otherwise slot upgrade reply

	public InviteResultHandler(RaidBattleView view, int depth, int mode) {
		this.view = view;
		this.depth = depth;
		this.mode = mode;
	}

	@Override
	public final void onResult(boolean success, Object value, String message) {
		switch (mode) {
			case 0: {
				SeasonState state = (SeasonState) value;
				// Cleared before the success check, so a failed or empty poll still lets the next
				// poll be sent.
				view.partyRefreshPending = false;
				if (success && state != null) {
					view.seasonState = state;
					int screen = view.screen;
					RaidParty party = state.party;
					// On screen 19 the returned party is always adopted, even a null one.
					// Elsewhere it only replaces the current party when both have the same party
					// code.
					if (screen == 19) {
						view.currentParty = party;
					} else if (party != null) {
						RaidParty known = view.currentParty;
						if (known != null && party.partyCode.equals(known.partyCode)) {
							view.currentParty = party;
						}
					}
					view.applyProfile(state.profile);
					RaidParty current = view.currentParty;
					if (current != null && party != null && current.partyCode.equals(party.partyCode)) {
						RaidParty joined = view.currentParty;
						if (joined != null && !view.pendingInviteTarget.isEmpty() && !view.battleStarting) {
							ArrayList messages = joined.messages;
							// Walks from the newest message backwards and stops at the first
							// decline or battle_ready from the invited member. Their latest answer
							// wins and older ones are ignored.
							for (int index = messages.size() - 1; index >= 0; index--) {
								MemberInfo entry = (MemberInfo) messages.get(index);
								boolean declined = entry.phraseKey.startsWith("decline_");
								String type = entry.phraseKey;
								String senderName = entry.displayName;
								boolean fromSelf = entry.self;
								String senderId = entry.memberId;
								if (declined && !fromSelf && view.pendingInviteTarget.equals(senderId)) {
									view.pendingInviteTarget = "";
									view.pendingInviteName = "";
									view.raidStatus = senderName + "\u56de\u590d\uff1a" + RaidBattleView.declineText(type);
									break;
								}
								if ("battle_ready".equals(type) && !fromSelf && view.pendingInviteTarget.equals(senderId)) {
									// The key joins the sender id and the message time, so a ready
									// message seen again on a later poll breaks out without
									// starting the battle a second time.
									String readyKey = senderId + "|" + entry.createdAt;
									if (readyKey.equals(view.lastReadyKey)) {
										break;
									}
									view.lastReadyKey = readyKey;
									view.pendingInviteTarget = "";
									view.raidStatus = senderName
											+ "\u5df2\u63a5\u53d7\u9080\u6218 \u00b7 \u6b63\u5728\u540c\u65f6\u8fdb\u5165";
									// Only the target is cleared, not the name. The DelayedAction
									// runs 450 ms later.
									view.postDelayed(new DelayedAction(view, 0), 450L);
									break;
								}
							}
						}
					}
					// Polls every 0.75 s while an invite still awaits an answer, and every 3 s
					// otherwise.
					view.pollInterval = view.pendingInviteTarget.isEmpty() ? 3.0F : 0.75F;
					PartyInvite invite = view.latestInvite();
					// An invite is shown once per invite key. Showing it records the key, so
					// repeated polls of the same invite do nothing.
					if (invite != null && !invite.inviteKey().equals(view.shownInviteKey)) {
						view.showInvite(invite);
						view.raidStatus = "\u6536\u5230\u5251\u53cb\u9080\u8bf7 \u00b7 \u8bf7\u9009\u62e9\u63a5\u53d7\u6216\u62d2\u7edd";
						// The construction-time depth picks whether the view jumps to screen 19
						// for the invite: only for 20, 23, 25, 26 or 27.
						if (depth == 20 || depth == 23 || depth == 25 || depth == 26 || depth == 27) {
							view.screen = 19;
						}
						view.vibrate(18L);
					}
					if (depth == 25 && view.screen == 25 && party != null && "guixu".equals(party.realmId)) {
						LobbyState lobby = view.lobbyState;
						// With no lobby state the key mask sent along is 0 and secretAvailable is
						// false.
						int keyMask = lobby == null ? 0 : lobby.partyKeyMask;
						boolean secretAvailable = lobby != null && lobby.secretAvailable;
						RaidRewardCallback callback = new RaidRewardCallback(keyMask, view, secretAvailable);
						view.raidClient.sendEquipmentAction("guixu_status", "", -1, "", 0, callback);
					}
					view.invalidate();
				}
				return;
			}
			default: {
				// The message is stored even on failure, so the view can show why the upgrade
				// failed.
				PlayerProfile profile = (PlayerProfile) value;
				view.upgradePending = false;
				view.upgradeMessage = message;
				if (success && profile != null) {
					view.applyProfile(profile);
					// Here depth is used as the index into SLOT_NAMES for the banner text.
					view.showBanner(RaidBattleView.SLOT_NAMES[depth] + "\u5347\u7ea7\u6210\u529f");
					view.vibrate(32L);
				}
				view.invalidate();
				return;
			}
		}
	}
}
