import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared random source and sine table, and a pool of particles. Particle positions and spreads are
 * in 1/256 px, velocities in 1/256 px per second, times in ms.
 */
public final class MathUtil {
    public static Random random = new Random();
    // One sine period in 256 steps with amplitude 1024, so callers scale by * 32 / 1024 and the like.
    public static int[] waveTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            waveTable[i] = (int) (Math.sin(i * Math.PI / 128) * 1024);
        }
    }

    public Image[] frames;
    private int size;
    private int gravity;
    private int scale;
    private int count = 0;
    // Per particle: x, y, vx, vy, age, life, first frame, frames run through over the life
    private int[][] particles;

    /**
     * size: side of the square drawn for a particle whose frame image is missing; gravity: added to
     * the vertical velocity each ms; scale: multiplies the velocities; capacity: particles kept at
     * once, further spawns are dropped.
     */
    public MathUtil(int size, int gravity, int scale, int capacity) {
        this.size = size;
        this.gravity = gravity;
        this.scale = scale;
        particles = new int[capacity][8];
    }

    /**
     * Adds n particles around (x, y) within spreadX/spreadY, moving at (vx, vy) give or take
     * vSpreadX/vSpreadY, living life give or take lifeSpread ms. The frame shown runs from
     * firstFrame through frameRun more frames over the life. delay ms pass before they move and show.
     */
    public void spawn(int n, int x, int y, int spreadX, int spreadY, int vx, int vy, int vSpreadX, int vSpreadY,
            int life, int lifeSpread, int firstFrame, int frameRun, int delay) {
        for (int i = 0; i < n && count < particles.length; i++) {
            int[] p = particles[count++];
            p[0] = (x << 8) + spread(spreadX);
            p[1] = (y << 8) + spread(spreadY);
            p[2] = (vx + spread(vSpreadX)) * scale;
            p[3] = (vy + spread(vSpreadY)) * scale;
            p[4] = -delay;
            p[5] = life + spread(lifeSpread);
            if (p[5] <= 0) p[5] = 1;
            p[6] = firstFrame;
            p[7] = frameRun;
        }
    }

    // A random offset in -range/2 .. range/2
    private static int spread(int range) {
        if (range <= 0) return 0;
        return (random.nextInt() & 0x7fffffff) % (range + 1) - range / 2;
    }

    public void update(long ms) {
        for (int i = 0; i < count; i++) {
            int[] p = particles[i];
            p[4] += (int) ms;
            if (p[4] >= p[5]) {
                // Dead: the last live particle takes its place
                count--;
                particles[i] = particles[count];
                particles[count] = p;
                i--;
                continue;
            }
            if (p[4] <= 0) continue;
            p[0] += (int) (p[2] * ms / 1000);
            p[1] += (int) (p[3] * ms / 1000);
            p[3] += (int) (gravity * ms);
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            int[] p = particles[i];
            if (p[4] < 0) continue;
            int f = p[6] + p[7] * p[4] / p[5];
            Image img = null;
            if (frames != null && frames.length > 0) {
                if (f < 0) f = 0;
                if (f >= frames.length) f = frames.length - 1;
                img = frames[f];
            }
            if (img != null) {
                g.drawImage(img, p[0] >> 8, p[1] >> 8, 3);
            } else {
                g.fillRect((p[0] >> 8) - size / 2, (p[1] >> 8) - size / 2, size, size);
            }
        }
    }

    public void clear() {
        count = 0;
    }
}
