package game;

/** Handles the party preview refresh and the rescue entry responses of the battle view. */
public final class ResponseHandler implements RequestCallback {
	public final RaidBattleView view;
	public final Object payload;
	public final int mode; // 0 = party preview refresh, otherwise rescue entry

	/**
	 * mode picks the branch in onResult; payload must be a BattleResult when mode is 0 and a
	 * RescueTask otherwise, or the casts there throw.
	 */
	public ResponseHandler(RaidBattleView view, Object payload, int mode) {
		this.view = view;
		this.payload = payload;
		this.mode = mode;
	}

	@Override
	public final void onResult(boolean success, Object value, String message) {
		switch (mode) {
			case 0: {
				SeasonState state = (SeasonState) value;
				view.partyPreviewLoading = false;
				// A reply that arrives after the view has left screen 21 only clears the loading
				// flag and changes nothing else.
				if (view.screen == 21) {
					BattleResult selected = view.selectedListing;
					BattleResult listing = (BattleResult) payload;
					// Reference equality drops replies for a listing that is no longer the
					// selected one, so a slow older request cannot overwrite a newer preview.
					if (selected == listing && success && state != null) {
						RaidParty party = state.party;
						if (party != null) {
							String partyId = listing.party.partyCode;
							// The returned party must still match the listing's party id; a
							// different party in the reply is ignored.
							if (party.partyCode.equals(partyId)) {
								view.previewParty = party;
								PlayerProfile profile = view.previewProfile = state.profile;
								view.currentParty = party;
								view.applyProfile(profile);
								view.invalidate();
							}
						}
					}
				}
				return;
			}
			default: {
				LobbyState lobby = (LobbyState) value;
				// The entering flag is cleared before the outcome is checked, so a failed reply
				// still allows another attempt.
				view.rescueEntering = false;
				if (success && lobby != null) {
					view.applyLobbyState(lobby);
					RescueTask task = (RescueTask) payload;
					view.rescueDepth = task.depth;
					view.rescueRoute = task.route;
					view.rescueChanneling = false;
					view.rescueTarget = null;
					view.startRescueRun();
				} else {
					// A null or empty server message falls back to the built-in text, so the error
					// line is never blank.
					view.rescueError = message == null || message.isEmpty() ? "\u6682\u65f6\u65e0\u6cd5\u524d\u5f80\u6551\u63f4" : message;
					view.invalidate();
				}
				return;
			}
		}
	}
}
