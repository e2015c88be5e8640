/*
 * Holds one sprite sheet: read parses frame rectangles and animation byte lists from a stream, the
 * image is taken lazily from GameCanvas.images on first draw and dropped by release, and
 * drawClipped blits one frame with optional flips, clipped to a vertical band.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite {
    public byte[] frameData;
    public byte[][] anims;
    public Image image;
    private int imageSlot;
    private int anchor;
    
    public final void read(final DataInputStream stream) throws IOException {
        this.imageSlot = stream.readUnsignedByte();
        this.anchor = stream.readUnsignedByte();
        // Each frame takes four bytes, read unsigned: source x, source y, width, height.
        this.frameData = new byte[stream.readUnsignedByte() << 2];
        stream.readFully(this.frameData);
        this.anims = new byte[stream.readUnsignedByte()][];
        for (int i = 0; i < this.anims.length; ++i) {
            this.anims[i] = new byte[stream.readUnsignedByte()];
            stream.readFully(this.anims[i]);
        }
    }
    
    public final void release() {
        this.image = null;
    }
    
    public final void load() {
        this.image = GameCanvas.images[this.imageSlot];
    }
    
    public final void draw(final int frame, final int x, final int y, final boolean flipX, final boolean flipY) {
        this.drawClipped(frame, x, y, flipX, flipY, 0, 160);
    }
    
    public final void drawClipped(final int frame, int x, int y, final boolean flipX, final boolean flipY, final int top, final int bottom) {
        if (this.image == null) {
            this.load();
            if (this.image == null) {
                return;
            }
        }
        final int f = frame << 2;
        final int w = this.frameData[f + 2] & 0xFF;
        final int h = this.frameData[f + 3] & 0xFF;
        // Anchor 0 draws from the top-left, 1 centers the frame, and any other value centers it
        // horizontally with its bottom edge at y.
        if (this.anchor != 0) {
            x -= w >> 1;
            y -= ((this.anchor == 1) ? (h >> 1) : h);
        }
        final int clipTop = (y < top) ? top : y;
        // Only rows are clipped: with y=150, h=20 and bottom 160, 10 rows are kept.
        final int clipHeight = ((y + h > bottom) ? bottom : (y + h)) - clipTop;
        if (clipHeight <= 0) {
            return;
        }
        GameCanvas.graphics.setClip(x, clipTop, w, clipHeight);
        GameCanvas.graphics.drawRegion(this.image, this.frameData[f] & 0xFF, this.frameData[f + 1] & 0xFF, w, h, (flipX ? 2 : 0) | (flipY ? 1 : 0), x, y, 20);
    }
}
