package game;

/**
 * Posted with postDelayed once both sides of a battle invite are ready, so the accepted status is
 * seen first; mode 0 starts the raid attempt of the current party, answered by CallbackRouter 6.
 */
public final class DelayedAction implements Runnable {
    public final RaidBattleView view;
    public final int mode;

    public DelayedAction(RaidBattleView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void run() {
        RaidBattleView v = view;
        // The party may have been left during the delay; then there is nothing to start.
        if (v.currentParty == null) return;
        // Marks the raid busy, so the party buttons ignore presses until the reply comes.
        v.raidBusy = true;
        // Until CallbackRouter 6 answers, a ready seen in the session poll starts nothing more.
        v.battleStarting = true;
        // Depth 0 and route -1 start a party attempt rather than a guixu depth.
        v.raidClient.startAttempt(v.currentParty.partyCode, 0, -1, new CallbackRouter(v, 6));
    }
}
