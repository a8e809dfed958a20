public class SpriteState {
    public boolean active;           
    public byte state = 0;              
    public int startX;               
    public int startY;
    public int endX = 1;
    public int endY = 2;
    public int width = 1;
    public int initialWidth = 1; 
    public int offset = 0;
    public int anchorX = 0;
    public int initialAnchor = 0; 
    public int anchorY = 0;          
    public byte mode = 0;             
    public byte direction = 1;

    public SpriteState() {
        reset();
    }

    /**
     * This only clears active and state. The coordinates and widths keep their last configured
     * values until configure runs again.
     */
    public void reset() {
        this.active = false;
        this.state = 0;
    }

    public void deactivate() {
        this.active = false;
        this.state = 0;
    }

    /**
     * The endY field receives the duration argument, and anchorY receives paletteShift. The
     * initial copies keep the configured width and anchor, even if width or anchorX change later.
     */
    public void configure(int x, int y, int endX, int duration, int width, int offset, int anchor, int paletteShift) {
        this.active = true;
        this.startX = x;
        this.startY = y;
        this.endX = endX;
        this.endY = duration;
        this.width = width;
        this.initialWidth = width;
        this.offset = offset;
        this.anchorX = anchor;
        this.initialAnchor = anchor;
        this.anchorY = paletteShift;
    }
}
