/*
 * Holds a run token and climb HP until a request reports success. It then sends a retreat state
 * for that run, with the nickname and current round, and routes the reply to CallbackRouter mode
 * 9, which closes the run.
 */
package game;

public final class RetreatCallback implements RequestCallback {
    public final RaidBattleView view;
    public final String runToken;
    public final int climbHp;

    public RetreatCallback(RaidBattleView view, String runToken, int climbHp) {
        this.view = view;
        this.runToken = runToken;
        this.climbHp = climbHp;
    }

    /**
     * Nothing is sent when success is false, and the state argument is not read.
     */
    @Override public final void onResult(boolean success, Object value, String message) {
        BossBattleState state = (BossBattleState) value;
        if (success) {
            String player = view.progress.getNickname();
            int round = view.currentRound();
            view.raidClient.sendMoonRealmState("retreat", runToken, player, round, 0, climbHp, 500, 780, 0, null,
                    new CallbackRouter(view, 9));
        }
    }
}
