package game;

public final class RetreatCallback implements RequestCallback {
    public final RaidBattleView activity;
    public final String action;
    public final int retreatCount;

    public RetreatCallback(RaidBattleView activity, String action, int retreatCount) {
        this.activity = activity;
        this.action = action;
        this.retreatCount = retreatCount;
    }

    /**
     * Nothing is sent when report is false, and the state argument is not read.
     */
    @Override public final void onResult(boolean report, Object raw, String message) {
        BossBattleState state = (BossBattleState) raw;
        RaidBattleView view = activity;
        if (report) {
            String player = view.progress.getNickname();
            int round = view.currentRound();
            // The action is sent with the fixed values 500 and 780 and no extra payload.
            view.raidClient.sendMoonRealmState("retreat", action, player, round, 0, retreatCount, 500, 780, 0, null,
                    new CallbackRouter(view, 9));
        }
    }
}
