/*
 * Bitmap font drawn one pixel at a time. load reads a glyph-count byte, a height byte and count ×
 * height row bytes. drawChar fills a 1×1 rectangle for each set bit (bit 7 leftmost) in the colour
 * setStyle chose, then restores the caller's colour. The static height follows the tallest font
 * loaded, plus 2 pixels. Any load error is swallowed, leaving rows unset.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Font {
    public static int height;
    private static final int[] colors;
    private byte[] rows;
    private int glyphHeight;
    private int color;
    
    static {
        colors = new int[] { 16777215, 16769088, 10543264, 16736352, 16777215, 16756800 };
    }
    
    public final void load(final String file) {
        try {
            final DataInputStream stream = new DataInputStream(file.getClass().getResourceAsStream(file));
            final int count = stream.readUnsignedByte();
            this.glyphHeight = stream.readUnsignedByte();
            this.rows = new byte[count * this.glyphHeight];
            stream.readFully(this.rows);
            stream.close();
            if (Font.height < this.glyphHeight + 2) {
                Font.height = this.glyphHeight + 2;
            }
        }
        catch (Exception ex) {}
    }
    
    public final void setStyle(final int style) {
        this.color = Font.colors[style];
    }
    
    public final void drawChar(final int glyph, final int x, final int y, final Graphics target) {
        final int previous = target.getColor();
        target.setColor(this.color);
        for (int r = 0; r < this.glyphHeight; ++r) {
            final int bits = this.rows[glyph * this.glyphHeight + r];
            for (int c = 0; c < 8; ++c) {
                if ((bits & 128 >> c) != 0x0) {
                    target.fillRect(x + c, y + r, 1, 1);
                }
            }
        }
        target.setColor(previous);
    }
}
