package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A small vector animation read from the resource /name.
 *
 * The file holds its frames one after another. A frame is an unsigned byte, the number of its
 * shapes, then each shape as a kind byte, a 4-byte 0xRRGGBB colour and big-endian 2-byte
 * coordinates: kind 0 a filled rectangle (x, y, width, height), kind 1 a filled triangle (x1, y1,
 * x2, y2, x3, y3).
 */
public final class BvgImage {

    // frames stepped by advance; RhythmScreen sets it per track
    public int speed = 1;
    // x shift of every shape when drawn
    public int offset;
    private short[][][] shapes;
    private int[][] colours;
    private int frame;
    private boolean mirrored;
    private boolean reverse;

    public BvgImage(String name, int frames) {
        shapes = new short[frames][][];
        colours = new int[frames][];
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name));
            for (int f = 0; f < frames; f++) {
                int count = in.readUnsignedByte();
                shapes[f] = new short[count][];
                colours[f] = new int[count];
                for (int s = 0; s < count; s++) {
                    short[] shape = new short[in.readByte() == 0 ? 4 : 6];
                    colours[f][s] = in.readInt();
                    for (int i = 0; i < shape.length; i++) {
                        shape[i] = in.readShort();
                    }
                    shapes[f][s] = shape;
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + name);
        }
    }

    /**
     * Draws the current frame shifted by offset and, when mirrored, mirrored about x = 66.
     */
    public void draw(Graphics g) {
        for (int s = 0; s < shapes[frame].length; s++) {
            short[] p = shapes[frame][s];
            g.setColor(colours[frame][s]);
            if (p.length == 4) {
                int x = mirrored ? 132 - p[0] - p[2] : p[0];
                g.fillRect(x + offset, p[1], p[2], p[3]);
            } else {
                g.fillTriangle(mirrorX(p[0]), p[1], mirrorX(p[2]), p[3], mirrorX(p[4]), p[5]);
            }
        }
    }

    private int mirrorX(int x) {
        return (mirrored ? 132 - x : x) + offset;
    }

    /**
     * Steps speed frames, backwards when reversed, and wraps around; true when it has passed the
     * last frame.
     */
    public boolean advance() {
        int frames = shapes.length;
        frame += reverse ? -speed : speed;
        if (frame >= 0 && frame < frames) {
            return false;
        }
        frame = (frame % frames + frames) % frames;
        return true;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void dispose() {
        shapes = null;
        colours = null;
    }
}
