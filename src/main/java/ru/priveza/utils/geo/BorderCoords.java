package ru.priveza.utils.geo;

/**
 * позиция нарисованной на границе надписи
 * top left - координаты начала текста надписи с учетом расположения надписи на границе или внутри
 * <p/>
 * ---------------------------
 * R| |
 * I| |
 * G| |
 * H| |
 * T| |
 * <p/>
 * </p>
 * <p/>
 * ---------------------------
 * TOP
 * </p>
 * <p/>
 * ---------------------------
 * L| |
 * E| |
 * F| |
 * T| |
 * <p/>
 * </p>
 * --------------------------
 * IN (width of area >> width of text)
 * <p/>
 * --------------------------
 * BOTTOM
 */

public class BorderCoords {
    /**
     * верхняя позиция надписи на границе
     */
    public int top;

    /**
     * левая позиция текста относительно границы
     */
    public int left;

    /**
     * расположение текста
     */
    public Align align;

    public BorderCoords() {
    }

    public BorderCoords(int top, int left, Align align) {
        this.top = top;
        this.left = left;
        this.align = align;
    }

    /**
     * Builds the label position from findBorderCoords. Fractional coordinates are cut toward zero
     * by the int casts.
     */
    public static BorderCoords find(int p1x, int p1y, int p2x, int p2y, int txtWidth, int txtHeight) {
        BorderCoords out = null;
        float[] res = findBorderCoords(p1x, p1y, p2x, p2y, txtWidth, txtHeight);
        if (res != null && res.length == 3) {
            out = new BorderCoords();
            out.left = (int) res[0];
            out.top = (int) res[1];

            // Each code is the side index plus one from findBorderCoords, so this mapping follows
            // the side order there, not the declaration order of Align.
            switch ((int) res[2]) {
                case 0: {
                    out.align = Align.IN;
                    break;
                }
                case 1: {
                    out.align = Align.LEFT;
                    break;
                }
                case 2: {
                    out.align = Align.RIGHT;
                    break;
                }
                case 3: {
                    out.align = Align.TOP;
                    break;
                }
                case 4: {
                    out.align = Align.BOTTOM;
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "BorderCoords{" +
                "top=" + top +
                ", left=" + left +
                ", align=" + align +
                '}';
    }

    /**
     * функция поиска координат для вставки надписи чтобы она расположилась на границе (снизу, сбоку или наложилась на значок.
     *
     * @param p1x       - координаты начала стрелки
     * @param p1y       - координаты начала стрелки
     * @param p2x       - координаты конца стрелки
     * @param p2y       - координаты конца стрелки
     * @param txtWidth  - ширина текста
     * @param txtHeight - высота текста
     * @return - ожидаемые координаты вставки
     */
    private static float[] findBorderCoords(float p1x, float p1y, float p2x, float p2y, float txtWidth, float txtHeight) {
        float rx = 0;
        float ry = 0;


        // The text box sits at the origin. Sides go left, right, top, bottom, which gives codes 1
        // to 4.
        float[][] rectLines = new float[4][];
        rectLines[0] = new float[]{rx, ry, rx, ry + txtHeight};                 //left
        rectLines[1] = new float[]{rx + txtWidth, ry, rx + txtWidth, ry + txtHeight};   //right
        rectLines[2] = new float[]{rx, ry, rx + txtWidth, ry};                   //top
        rectLines[3] = new float[]{rx, ry + txtHeight, rx + txtWidth, ry + txtHeight};   // down

        float[] directLine = {p1x, p1y, p2x, p2y};
        float[] directLineCoefs = getLineCoefs(p1x, p1y, p2x, p2y);

        float[][] coords = new float[5][3];
        // The arrow end is always a candidate, with code 0, and is used when the arrow crosses no
        // side.
        coords[0] = new float[]{p2x, p2y, 0};
        int cc = 1;
        for (int i = 0; i < rectLines.length; i++) {
            float[] line = rectLines[i];
            float[] lineCoefs = getLineCoefs(line[0], line[1], line[2], line[3]);
            float[] cross = intersect(directLineCoefs, lineCoefs);
            // Only crossings lying on the arrow segment count. A side parallel to the arrow makes
            // intersect divide by zero, which gives NaN or infinite coordinates, and such a
            // candidate never wins in nearest.
            if (classify(cross[0], cross[1], directLine[0], directLine[1], directLine[2], directLine[3]).equals("between")) {
                coords[cc] = new float[]{cross[0], cross[1], i + 1};
                cc++;
            }
        }
        // The candidate closest to the arrow start is taken.
        return nearest(p1x, p1y, coords);
    }

    private static float[] nearest(float x, float y, float[][] coords) {
        float[] out = coords[0];
        double minDist = Float.MAX_VALUE;
        for (int i = 0; i < coords.length; i++) {
            float[] c = coords[i];
            if (c != null) {
                double d = distQuad(x, y, c[0], c[1]);
                // Squared distances are compared. On a tie the earlier candidate stays.
                if (d < minDist) {
                    minDist = d;
                    out = c;
                }
            }
        }
        return out;
    }

    /**
     * Assumes the point lies on the line through the segment. For the segment (0,0)-(10,0), (5,0)
     * is between, (12,0) is beyond and (-1,0) is behind. The end point itself counts as between.
     */
    private static String classify(float x, float y, float lx1, float ly1, float lx2, float ly2) {
        float ax = lx2 - lx1;
        float ay = ly2 - ly1;
        float bx = x - lx1;
        float by = y - ly1;
        if (ax * bx < 0 || ay * by < 0) {
            return "behind";
        }
        if (length(ax, ay) < length(bx, by)) {
            return "beyond";
        } else {
            return "between";
        }
    }

    private static boolean equals(float x1, float y1, float x2, float y2) {
        return x1 == x2 && y1 == y2;
    }

    private static double length(float x, float y) {
        return Math.sqrt(x * x + y * y);
    }

    private static double distQuad(double ax, double ay, double bx, double by) {
        double dx = ax - bx;
        double dy = ay - by;
        return dx * dx + dy * dy;
    }

    //нахождение точки пересечения прямых
    private static float[] intersect(float[] coef1, float[] coef2) {
        float a1 = coef1[0];
        float b1 = coef1[1];
        float c1 = coef1[2];
        float a2 = coef2[0];
        float b2 = coef2[1];
        float c2 = coef2[2];
        // Cramer's rule. Both denominators are zero when the lines are parallel.
        return new float[]{(c2 * b1 - c1 * b2) / (a1 * b2 - a2 * b1), (c2 * a1 - c1 * a2) / (b1 * a2 - b2 * a1)};
    }

    /**
     * Coefficients a, b, c of a*x + b*y + c = 0, which holds at both points. For example,
     * (0,0)-(10,0) gives (0, -10, 0).
     */
    private static float[] getLineCoefs(float x1, float y1, float x2, float y2) {
        return new float[]{y2 - y1, x1 - x2, y1 * x2 - x1 * y2};
    }

    public enum Align {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT,
        IN
    } ;
}
