import javax.microedition.lcdui.Graphics;

/** A graphics that keeps the placeholder boxes (fillRect) it is given, on the screen. */
class Boxes extends Graphics
{
    /**
     * Each entry is { screen x, screen y, w, h, colour }, the colour being the last one passed to
     * setColor.
     */
    final java.util.List<int[]> boxes = new java.util.ArrayList<int[]>();
    private int rgb;

    public void setColor(int rgb)
    {
        this.rgb = rgb;
    }

    public void drawRect(int x, int y, int w, int h)
    {
    }

    public void fillArc(int x, int y, int w, int h, int from, int arc)
    {
    }

    public void fillRect(int x, int y, int w, int h)
    {
        // The translation is added so boxes are kept in screen coordinates, whatever origin the
        // painter had set.
        boxes.add(new int[] { x + getTranslateX(), y + getTranslateY(), w, h, rgb });
    }

    /** True if a box of colour rgb covers the screen point (x, y). */
    boolean drew(int rgb, int x, int y)
    {
        for(int b[] : boxes)
            if(rgb == b[4] && b[0] <= x && x < b[0] + b[2] && b[1] <= y && y <= b[1] + b[3])
                return true;
        return false;
    }
}
