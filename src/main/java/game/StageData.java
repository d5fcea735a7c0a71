package game;

/** One story chapter: its names, colour, the two routes of its fork and whether it has one. */
public final class StageData {
    public final String name;
    public final String subtitle;
    public final String bossName;
    public final int color;
    public final String optionA;
    public final String optionB;
    public final boolean branching;

    /**
     * The fork flag is set apart from the option fields, so a chapter can carry route names
     * without forking.
     */
    public StageData(String name, String subtitle, String bossName, int color, String optionA, String optionB, boolean branching) {
        this.name = name;
        this.subtitle = subtitle;
        this.bossName = bossName;
        this.color = color;
        this.optionA = optionA;
        this.optionB = optionB;
        this.branching = branching;
    }
}
