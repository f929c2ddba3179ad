package engine;

/**
 * The texts of the message codes the server sends (20012, failure replies, trade events).
 */
public final class TextTable {

    private static final short[] CODES = {
        1, 2, 10, 11, 12, 13, 20, 21, 22, 23, 24, 25, 26, 27, 30, 31, 40, 41, 42, 43, 20513
    };

    private static final String[] TEXTS = {
        "帐号或密码错误！",
        "该帐号已经在游戏中！",
        "角色名已被使用！",
        "角色已满，最多三个！",
        "角色名不能为空！",
        "没有这个角色！",
        "不能装备这件物品！",
        "背包已满！",
        "这件物品不能使用！",
        "这件物品不能出售！",
        "金钱不足！",
        "仓库已满！",
        "合成材料不对！",
        "没有这个目的地！",
        "没有这个任务！",
        "不能学习这个法术！",
        "对方不在线！",
        "对方正在交易中！",
        "交易物品不在背包中！",
        "背包已满，交易失败！",
        "对方拒绝了交易！"
    };

    // the text of a code, or null for a code with no text
    public static final String get(final short code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return TEXTS[i];
            }
        }
        return null;
    }
}
