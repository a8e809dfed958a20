/**
 * One unit on the battlefield, hero or enemy, standing at (startX, startY). facing is 1, 4, 7 or
 * 10; classId picks the reach rules and, for enemies, the gold a kill pays.
 */
public class SpriteState {
    public boolean active;
    public byte facing = 0;
    public int startX;
    public int startY;
    public int attack = 1;
    public int defense = 2;
    public int maxHp = 1;
    public int hp = 1;
    public int moveRange = 0;
    public int maxMp = 0;
    public int mp = 0;
    public int exp = 0;
    public byte classId = 0;
    public byte level = 1;

    public SpriteState() {
        reset();
    }

    /**
     * This only clears active and facing. The position and stats keep their last configured
     * values until configure runs again.
     */
    public void reset() {
        this.active = false;
        this.facing = 0;
    }

    public void deactivate() {
        this.active = false;
        this.facing = 0;
    }

    /**
     * Starts the unit at full hit points and magic.
     */
    public void configure(int x, int y, int attack, int defense, int maxHp, int moveRange, int maxMp, int exp) {
        this.active = true;
        this.startX = x;
        this.startY = y;
        this.attack = attack;
        this.defense = defense;
        this.maxHp = maxHp;
        this.hp = maxHp;
        this.moveRange = moveRange;
        this.maxMp = maxMp;
        this.mp = maxMp;
        this.exp = exp;
    }
}
