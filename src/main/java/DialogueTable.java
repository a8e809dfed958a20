/**
 * Holds one chapter's scripted dialogue as two parallel arrays, where speakerIds[i] says who
 * speaks lines[i] and size counts the filled entries. loadChapter first empties the table through
 * reset and then fills it for chapters 1 to 4. Any other chapter number leaves the arrays null and
 * size at zero. position is set to zero on every load and nothing here changes it afterwards.
 */
public class DialogueTable {
    /**
     * After a chapter loads, size equals the length of both arrays; for an unknown chapter it
     * stays 0 while the arrays stay null, so check size before indexing.
     */
    public int size = 0;
    public int position = 0;
    public int[] speakerIds;
    public String[] lines;

    /**
     * Gives an empty table that loadChapter can fill later.
     */
    public DialogueTable() {
        reset();
    }

    /**
     * An unknown chapter number here gives the same empty state as the no-argument constructor.
     */
    public DialogueTable(int chapter) {
        loadChapter(chapter);
    }

    public void reset() {
        speakerIds = null;
        lines = null;
        size = 0;
        position = 0;
        // Only asks the VM to reclaim the arrays just dropped; collection is not guaranteed.
        System.gc();
    }

    public void loadChapter(int chapter) {
        // Clearing first means an unknown chapter cannot keep the previous chapter's entries, and
        // loading chapter 2 after chapter 4 replaces 21 entries with 8.
        reset();
        
        switch (chapter) {
            case 1:
                // size is set before allocation because both arrays are sized from it, and every
                // index from 0 to size-1 then gets a speaker and a line.
                size = 4;
                speakerIds = new int[size];
                lines = new String[size];
                speakerIds[0] = 1;
                lines[0] = "这是怎么回事，毫无防守！已经深入到这里，却一个人也没有";
                speakerIds[1] = 2;
                lines[1] = "先发的本队应该已经攻入这里，已经转移了吗";
                speakerIds[2] = 1;
                lines[2] = "虽然奇怪，大家还是慎重行动吧！";
                speakerIds[3] = 2;
                lines[3] = "那是什么？伏兵！果然，是陷阱！";
                break;

            case 2:
                size = 8;
                speakerIds = new int[size];
                lines = new String[size];
                // Speaker ids across all chapters run from 0 to 5, and id 5 appears only in
                // chapter 4.
                speakerIds[0] = 0;
                lines[0] = "死里逃生的众人迪亚为了完成信使的使命，继续前往陌生神秘的大陆。于此同时帝国内部出现了政变，这次异国之旅艰难重重。就在这种得不到帝国高层的指示与支持的情况下迪亚决定继续前进……";
                speakerIds[1] = 1;
                lines[1] = "虽然和帝国失去了联络，我们应该继续前进！";
                speakerIds[2] = 4;
                lines[2] = "这里应该有着什么联系，我们刚一起程帝国就发生政变";
                speakerIds[3] = 3;
                lines[3] = "正如少主所说，也许到了目的地就可以了解真相";
                speakerIds[4] = 2;
                lines[4] = "由一路上的埋伏和追兵来看，回程想必不是明智之举";
                speakerIds[5] = 1;
                lines[5] = "既然大家没有异议那我下令继续前进！";
                speakerIds[6] = 4;
                lines[6] = "少主，发现敌兵！";
                speakerIds[7] = 3;
                lines[7] = "是沙漠中的强盗，准备战斗！";
                break;

            case 3:
                size = 5;
                speakerIds = new int[size];
                lines = new String[size];
                speakerIds[0] = 3;
                lines[0] = "在众人的努力下，终于渡过了难关。";
                speakerIds[1] = 4;
                lines[1] = "看来帝国的政变和这次的任务有着密切的联系。";
                speakerIds[2] = 2;
                lines[2] = "少主，刚才的尸体上的……。";
                speakerIds[3] = 1;
                lines[3] = "没错，是帝国禁卫军的纹身！";
                speakerIds[4] = 3;
                lines[4] = "现别说了，赶紧出发，此地不易久留";
                break;

            case 4:
                size = 21;
                speakerIds = new int[size];
                lines = new String[size];
                speakerIds[0] = 1;
                lines[0] = "莉提亚，公主真的是你？";
                speakerIds[1] = 2;
                lines[1] = "公主？";
                speakerIds[2] = 4;
                lines[2] = "公主你怎么在这，竟然比我们从帝国到这里";
                speakerIds[3] = 3;
                lines[3] = "……";
                speakerIds[4] = 1;
                lines[4] = "公主,出了什么事吗？";
                speakerIds[5] = 5;
                lines[5] = "迪亚终于见到你了，罗斯宰相背叛了父王，他控制了禁卫军和整个帝国。";
                speakerIds[6] = 1;
                lines[6] = "莉提亚，你没受什么伤吧，你是怎么逃出来的";
                speakerIds[7] = 4;
                lines[7] = "而且公主比我们先到这里，不可思议";
                speakerIds[8] = 2;
                lines[8] = "现在可以肯定，宰相大人不希望我们顺利到达西大陆";
                speakerIds[9] = 3;
                lines[9] = "也许，罗斯本人和那边也存在某种联系……";
                speakerIds[10] = 1;
                lines[10] = "难道，公主？";
                speakerIds[11] = 5;
                lines[11] = "是的，我被宰相押送前往西大陆，在水路中船舰遇难，我漂流到这里。";
                speakerIds[12] = 2;
                lines[12] = "少主！我们不能饶恕那个混蛋！他让我们吃了很多苦";
                speakerIds[13] = 3;
                lines[13] = "少主眼下我们应该怎么办，想必西大陆也会有罗斯的人。";
                speakerIds[14] = 1;
                lines[14] = "……";
                // One speaker can hold consecutive entries, as entries 14 and 15 both use id 1.
                speakerIds[15] = 1;
                lines[15] = "继续，罗斯既然阻拦我们，就证明我们有坚持到底必要，还好我们遇到公主。";
                speakerIds[16] = 4;
                lines[16] = "也就是说，形势还没有完全落入宰相的掌握？";
                speakerIds[17] = 2;
                lines[17] = "这样也好，公主是我们复国的西方";
                speakerIds[18] = 5;
                lines[18] = "那好就让我也加入你们吧。";
                speakerIds[19] = 3;
                lines[19] = "……";
                speakerIds[20] = 0;
                lines[20] = "此时，在帝国首都……宰相罗斯正紧稠密股的布署他的下一步计划。";
                break;

            // Leaves the empty state that reset produced.
            default:
                break;
        }
    }
}
