package game;

/** 异兽页的结果回调。kind 0：盟约结果；其余：地图同步。 */
public final class MapCallback implements RequestCallback {
    public final int kind;
    public final RaidBattleView owner;
    public final String first;
    public final String second;

    public MapCallback(RaidBattleView owner, String first, String second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onResult(boolean ok, Object result, String message) {
        switch (kind) {
            case 0:
                // Kind 0 hands the pact result, together with first and second, to the shared
                // static handler.
                RaidBattleView.applyPactResult(owner, first, second, ok, (PactStatus) result, message);
                break;
            default:
                ScoutReport report = (ScoutReport) result;
                RaidBattleView o = owner;
                // mapLoading is cleared before the screen check, so the spinner stops even if the
                // user has left the map.
                o.mapLoading = false;
                // The rest applies only while the map page (screen 31) is shown. A late reply on
                // another page changes nothing else.
                if (o.screen != 31) break;
                o.mapStatus = message == null || message.isEmpty()
                ? (ok ? "地图已同步 · 可闲逛或响应位置" : "连接失败，请稍后刷新") : message;
                if (ok && report != null) {
                    // The selected position's party code is remembered before the report is
                    // replaced, so the selection survives reordering. If the code is gone, or
                    // nothing was selected, the index becomes -1.
                    String selectedCode = null;
                    if (o.scoutReport != null
                        && o.selectedBeastIndex >= 0
                        && o.selectedBeastIndex < o.scoutReport.positions.size()) {
                selectedCode = ((BeastPosition) o.scoutReport.positions.get(o.selectedBeastIndex)).partyCode;
            }
            o.scoutReport = report;
            o.progress.setBeasts(report.beasts);
            if ("redeem".equals(first) && report.ownsBeast(second)) {
                o.highlightedBeast = BeastCatalog.indexOfBeast(second);
                o.highlightDuration = 3.5f;
            }
            RaidParty inv = report.party;
            // A party whose realm id lacks the "beast-" prefix is not adopted. Instead the user is
            // asked to update the server plugin.
            if (inv != null && !inv.realmId.startsWith("beast-")) {
                o.mapStatus = "请更新服务器插件后刷新灵兽队伍";
            } else if (inv != null
                    || o.currentParty == null
                    || !o.currentParty.realmId.startsWith("beast-")
                    || o.currentParty.isFinished()) {
                o.currentParty = inv;
                o.partyCode = inv == null ? "" : inv.partyCode;
            }
            o.selectedBeastIndex = -1;
            for (int i = 0; i < report.positions.size(); i++) {
                if (((BeastPosition) report.positions.get(i)).partyCode.equals(selectedCode)) {
                    o.selectedBeastIndex = i;
                }
            }
            // The scroll offset is clamped to 0..(n-1)/2, in rows of two. For example, 7 positions
            // allow offsets 0..3.
            o.scrollOffset =
                    Math.max(
                            0,
                            Math.min(
                                    o.scrollOffset,
                                    Math.max(0, (report.positions.size() - 1) / 2)));
                }
                o.invalidate();
                break;
        }
    }
}
