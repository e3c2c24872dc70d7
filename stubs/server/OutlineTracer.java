// Stands in for the animation server, which can't be had: its tracing of a picture's dark outlines into point paths.
package server;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the dark pixels of a picture (luminance under THRESHOLD) that lie on an outline, and follows the connected
 * outline pixels into ordered polylines. Each point is {x, y, type}: type 0 starts a path, 1 continues it.
 */
public final class OutlineTracer {

    public static final int THRESHOLD = 128;

    // the 8 neighbours in turning order, so that a walk can prefer to keep its direction
    private static final int[][] STEPS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final int[] TURNS = {0, 1, -1, 2, -2, 3, -3, 4};

    private OutlineTracer() {
    }

    public static List<int[]> trace(BufferedImage image) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        boolean[][] dark = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                int r = (argb >> 16) & 0xff;
                int g = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                // transparent pixels are background
                dark[y][x] = (argb >>> 24) >= 128 && 0.299 * r + 0.587 * g + 0.114 * b < THRESHOLD;
            }
        }
        // an outline pixel is a dark pixel with a light (or missing) 4-neighbour
        boolean[][] outline = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                outline[y][x] = dark[y][x] && !(isDark(dark, x - 1, y) && isDark(dark, x + 1, y)
                        && isDark(dark, x, y - 1) && isDark(dark, x, y + 1));
            }
        }
        List<int[]> points = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!outline[y][x]) {
                    continue;
                }
                outline[y][x] = false;
                List<int[]> path = new ArrayList<>();
                path.add(new int[] {x, y});
                int cx = x;
                int cy = y;
                int dir = 0;
                boolean moved = true;
                while (moved) {
                    moved = false;
                    for (int turn : TURNS) {
                        int d = (dir + turn + STEPS.length) % STEPS.length;
                        int nx = cx + STEPS[d][0];
                        int ny = cy + STEPS[d][1];
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && outline[ny][nx]) {
                            outline[ny][nx] = false;
                            path.add(new int[] {nx, ny});
                            cx = nx;
                            cy = ny;
                            dir = d;
                            moved = true;
                            break;
                        }
                    }
                }
                if (path.size() < 2) {
                    continue;
                }
                // close a loop that ended beside its start
                if (path.size() > 2 && Math.abs(cx - x) <= 1 && Math.abs(cy - y) <= 1) {
                    path.add(new int[] {x, y});
                }
                for (int i = 0; i < path.size(); i++) {
                    points.add(new int[] {path.get(i)[0], path.get(i)[1], i == 0 ? 0 : 1});
                }
            }
        }
        return points;
    }

    private static boolean isDark(boolean[][] dark, int x, int y) {
        return y >= 0 && y < dark.length && x >= 0 && x < dark[y].length && dark[y][x];
    }
}
