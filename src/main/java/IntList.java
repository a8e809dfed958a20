/**
 * Growable list of ints backed by an array, where count marks how many leading slots are in use.
 * add grows the array through ensureCapacity when it is full, and removeAt shifts later items left
 * by one. get returns -1 for any index outside 0 to count-1.
 */
public class IntList {
    private int[] items;
    private int count;

    public IntList() {
        this(10);
    }

    public IntList(int initialCapacity) {
        this.items = new int[initialCapacity];
        this.count = 0;
    }

    public void add(int element) {
        ensureCapacity(this.count + 1);
        this.items[this.count] = element;
        this.count++;
    }

    public void removeAt(int index) {
        // The non-short-circuit | evaluates both tests, and an out-of-range index is ignored.
        if ((index >= this.count) | (index < 0)) {
            return;
        }
        
        // With count 3, removeAt(0) sets count to 2 and copies items[1] to items[0] and items[2]
        // to items[1].
        this.count--;
        for (int i = index; i < this.count; i++) {
            this.items[i] = this.items[i + 1];
        }
    }

    private void ensureCapacity(int minCapacity) {
        int currentCapacity = this.items.length;
        if (minCapacity > currentCapacity) {
            // Capacity doubles, so 10 becomes 20, and is at least minCapacity, so 0 becomes 1.
            // Only the first count items are copied.
            int newCapacity = Math.max(currentCapacity * 2, minCapacity);
            int[] newArray = new int[newCapacity];
            System.arraycopy(this.items, 0, newArray, 0, this.count);
            this.items = newArray;
        }
    }

    public int get(int index) {
        if (index < 0) return -1;
        if (index >= this.count) return -1;
        return this.items[index];
    }

    public int size() {
        return this.count;
    }

    public void clear() {
        // Only count resets, so the array keeps its capacity and its old values until later adds
        // overwrite them.
        this.count = 0;
    }
}
