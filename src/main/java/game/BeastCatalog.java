/*
 * Static lookup tables and helpers for twelve beasts. The first group of arrays runs in parallel,
 * twelve entries each, indexed by the position that indexOfBeast finds from an id. The combo,
 * flourish, awaken, taunt and victory arrays hold six entries each. pulse turns an effect's
 * remaining timer into a display intensity between 0 and 1, using rangeOf as the duration of
 * ultimate effects.
 */
package game;

public abstract class BeastCatalog {
    public static final String[] beastIds = {"qingluan", "xuanwu", "baize", "leilin", "jiuweihu", "pixiu", "linglu", "bingjiao", "chiyanhu", "yinglong", "zhulong", "qilin"};
    public static final String[] beastTitles = {"青鸾", "玄武", "白泽", "雷麟", "九尾灵狐", "貔貅", "灵鹿", "冰蛟", "赤焰虎", "应龙·苍溟", "烛龙·昼夜", "麒麟·瑞世"};
    public static final String[] skillNames = {"三叠青焰", "玄甲镇域", "灵息回转", "奔雷连锁", "九尾狐火", "吞灵纳宝", "清露回春", "霜息封途", "赤焰三爪", "苍溟潮汐", "日蚀回轮", "瑞世护命"};
    public static final int[] beastColors = {0xff61e4cf, 0xff79b8df, 0xffffe3a0, 0xffb695ff, 0xffffa8c8, 0xffffd76b, 0xffa1efb4, 0xff91dfff, 0xffff8651, 0xff93e9ff, 0xffffbc77, 0xffffeabb};
    public static final float[] beastScales = {38.0f, 42.0f, 40.0f, 40.0f, 42.0f, 42.0f, 42.0f, 43.0f, 40.0f, 43.0f, 43.0f, 44.0f};
    public static final String[] skillDescs = {"青焰命中敌人，协助远程攻击。", "截取消除附近一枚光球，短暂护持角色。", "短暂提高剑气频率；冷却剑技模式额外回气。", "电弧攻击目标，并附带短暂迟滞。", "远程狐火攻击目标，不必冲到敌人身旁。", "金光攻击敌人，短时吸引附近掉落物。", "清露恢复少量生命；满血或禁疗时改为短暂护持。", "冰刺攻击目标，附带短暂迟滞。", "靠近敌人后挥出火爪，距离过远不会发动。", "水息攻击目标，协助远程输出。", "回轮缩短瞬移冷却，帮助重新调整位置。", "瑞光恢复少量生命；满血或禁疗时短暂护持。"};
    public static final String[] ultimateDescs = {"飞起后连续三次俯冲攻击，后两段在半空完成。", "展开镇域，限量清除光球并短暂护持，并非持续无敌。", "强化剑气频率并恢复生命；冷却剑技模式额外减少冷却。禁疗时改为护持。", "原地引雷，三段连锁攻击并迟滞敌人。", "九尾展开施法，连续六段狐火攻击范围内敌人。", "吞灵爆发攻击附近敌人，并持续吸引掉落物。", "清露分三次恢复生命；禁止回血时改为短暂护持。", "释放三段冰息；秘境与归墟中额外短暂冰封Boss。", "有限距离扑向敌人，连续三次近身爪击。", "展翼释放四重范围潮汐，召灵时呈现苍溟主题天幕。", "重置瞬移冷却，释放三重日蚀，并展开昼夜主题天幕。", "恢复部分生命，六秒内提供两次半伤护命印，并展开瑞世主题天幕。禁疗不回血。"};
    public static final String[] comboNames = {"雷势护体 · 待雷狱结束", "三重狐影 · 连击驱散", "聚宝金珠 · 连击破珠", "四枚灵芽 · 连击清除", "冰鳞轮换 · 顺亮侧攻击", "烈爪蓄势 · 待连爪结束"};
    public static final String[] flourishNames = {"惊雷双闪", "惑心狐火", "吞金吐珠", "青藤飞叶", "寒鳞冰息", "赤焰爪风"};
    public static final String[] awakenNames = {"三叠雷狱", "九尾流火", "聚宝金潮", "森罗鹿鸣", "冰河交锋", "三连裂地爪"};
    public static final String[] tauntLines = {"雷泽不容怯者，试试追上我的雷光！", "九尾映心，分清狐火再来结契。", "想取灵契？先穿过我的聚宝金潮！", "莫折林中草木，以剑意换我相随。", "冰河沉睡千年，谁敢唤醒寒潮？", "听见虎啸了吗？躲开这三记烈爪！"};
    public static final String[] victoryLines = {"你已踏过雷泽，这缕雷契赠你。", "幻火未乱你心，灵狐愿记住你。", "身法不错！带走这份金契吧。", "林风认得你的剑，灵契赠予你。", "寒冰亦识剑心，今日试炼已成。", "能接我的烈爪，你配得这份灵契！"};

    // Sine envelope over the effect's duration, modulated by a number of waves.
    public static float pulse(int value, float timer, boolean ultimate) {
        int waves = 3;
        // Progress runs from 0 to 1 as timer falls from the duration to 0. For ultimates the
        // duration is rangeOf; otherwise it is 1.2 for values of 3 or more and 0.62 below. A timer
        // above the duration clamps progress to 0, and the result is then 0.
        float progress = Math.max(0.0f, Math.min(1.0f, 1.0f - (timer / (ultimate ? rangeOf(value) : value >= 3 ? 1.2f : 0.62f))));
        if (timer <= 0.0f) {
            return 0.0f;
        }
        if (ultimate) {
            if (value == 4) {
                waves = 6;
            } else if (value == 9) {
                waves = 4;
            } else if (value == 5 || value == 11) {
                waves = 1;
            }
        } else {
            waves = 1;
        }
        double phase = progress * Math.PI;
        float envelope = (float) Math.sin(phase);
        // Example: ultimate value 4 with timer 2.2 gives progress 0.5, envelope 1 and sin(3π)=0,
        // so the result is 0.45. A non-ultimate value 0 with timer 0.31 gives 1.0.
        return envelope * (0.45f + (Math.abs((float) Math.sin(phase * ((double) waves))) * 0.55f));
    }

    /**
     * Shifts by 3 and clamps to 0..5, which matches the length of the six-entry arrays. An input
     * of 3 or below gives 0, and 8 or above gives 5.
     */
    public static int clampLevel(int value) {
        return Math.max(0, Math.min(5, value - 3));
    }

    /**
     * Linear scan with a fixed bound of 12. An unknown or null id returns -1.
     */
    public static int indexOfBeast(String id) {
        for (int i = 0; i < 12; i++) {
            if (beastIds[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also serves as the ultimate duration in pulse. Any value other than 4, 6, 9, 10 and 11 gets
     * 2.15.
     */
    public static float rangeOf(int value) {
        return value == 4 ? 4.4f : (value == 6 || value == 11) ? 4.2f : value == 9 ? 3.2f : value == 10 ? 3.0f : 2.15f;
    }

    public static boolean isLateBeast(int level) {
        return level >= 9 && level < 12;
    }

    public static boolean isSpecial(int level) {
        return level == 1 || level == 2 || level == 6 || level == 11;
    }
}
