/*
 * Static Android Canvas helpers: they turn a polyline into a smoothed Path, draw single hexagons,
 * draw a ring-ordered honeycomb around a center, tile a rectangle with squares or hexagons colored
 * by callbacks, and snapshot a View into a Bitmap. Hexagon tiling goes through a DrawHexagonUnit
 * strategy for each orientation. getCenterBounds snaps the view to the grid and picks a start
 * direction, getLineStart steps from one zigzag line to the next, getNextDirInLine alternates
 * directions 0 and 5, and getRelatedCenter moves between neighbor centers. Every scratch Path,
 * PointF and RectF is static and is returned directly, so a result holds only until the next call,
 * and concurrent calls would share them.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.android.SBuild;

import java.util.List;

public class SCanvas {
    private static final String TAG = "SCanvas";
    private static final boolean DEBUG = false;

    private static void log(String str) {
        if (DEBUG) Log.d(TAG, str);
    }

    /**
     * Calls the five-argument saveLayer when SBuild.isLollipop() holds, and otherwise the overload
     * taking Canvas.ALL_SAVE_FLAG; either way the returned save count is what the caller later
     * passes to restoreToCount.
     */
    public static int saveLayer(Canvas c, float l, float t, float r, float b, Paint paint) {
        if (SBuild.isLollipop()) {
            return c.saveLayer(l, t, r, b, paint);
        }
        return c.saveLayer(l, t, r, b, paint, Canvas.ALL_SAVE_FLAG);
    }

    /**
     * Smooths the polyline: each earlier point is the quadratic control point and the midpoint to
     * the next point is the curve end, then a straight segment reaches the final point. For
     * (0,0),(10,0),(10,10) this gives moveTo (0,0), quadTo control (0,0) to (5,0), quadTo control
     * (10,0) to (10,5), then lineTo (10,10). Null or fewer than two points gives null.
     */
    public static Path getDoodlePath(List<PointF> points) {
        if (points != null && points.size() > 1) {
            sDoodlePath.reset();
            PointF ptLast = points.get(0);
            for (int i = 0; i < points.size(); i++) {
                PointF pt = points.get(i);
                if (i == 0) {
                    sDoodlePath.moveTo(pt.x, pt.y);
                } else {
                    sDoodlePath.quadTo(ptLast.x, ptLast.y, (pt.x + ptLast.x) / 2, (pt.y + ptLast.y) / 2);
                }
                ptLast = pt;
            }
            sDoodlePath.lineTo(ptLast.x, ptLast.y);
            return sDoodlePath;
        }
        return null;
    }

    /**
     * Reset and returned by every getDoodlePath call, so a caller keeping a path across calls must
     * copy it.
     */
    private static final Path sDoodlePath = new Path();

    //-------------------------- Hexagon --------------------------
    private static final Path sHexagonUnitPath = new Path();
    /**
     * With circumradius r a hexagon is r*SQRT3 across its flats, and adjacent centers are r*SQRT3
     * apart, which drives all the step sizes below.
     */
    private static final float SQRT3 = (float)Math.sqrt(3);
    /**
     * Directions 0 to 5 index the six neighbors. The view-rect drawHoneycomb calls getCenterBounds
     * once, then getLineStart until it returns null, walking each line with getNextDirInLine and
     * getRelatedCenter.
     */
    private interface DrawHexagonUnit {
        void draw(Canvas canvas, float size, float centerX, float centerY, Paint paint);
        PointF getRelatedCenter(float centerX, float centerY, float size, int dir, int len);
        int getCenterBounds(RectF dstRect, RectF boundsRect, float oX, float oY, float unit);
        PointF getLineStart(RectF rectCenters, PointF lineStart, int dir, float unit);
        int getNextDirInLine(int dir);
    }
    /**
     * Returned by getLineStart and handed back to it as lineStart; the old coordinates are read
     * before the new ones are written.
     */
    private static final PointF sLineStartCenter = new PointF();
    /**
     * Pointy-top layout: rows are 3/2 radius apart and every other row shifts half a cell width,
     * so lines zigzag downward.
     */
    private static final DrawHexagonUnit sDrawHexagonUnitVertical = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float size, float centerX, float centerY, Paint paint) {
            // Starts at the top vertex and runs clockwise on screen through the six corners, each
            // half-width being size*SQRT3/2.
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(centerX, centerY - size);
            sHexagonUnitPath.lineTo(centerX + size * SQRT3 / 2, centerY - size / 2);
            sHexagonUnitPath.lineTo(centerX + size * SQRT3 / 2, centerY + size / 2);
            sHexagonUnitPath.lineTo(centerX, centerY + size);
            sHexagonUnitPath.lineTo(centerX - size * SQRT3 / 2, centerY + size / 2);
            sHexagonUnitPath.lineTo(centerX - size * SQRT3 / 2, centerY - size / 2);
            sHexagonUnitPath.lineTo(centerX, centerY - size);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public PointF getRelatedCenter(float centerX, float centerY, float size, int dir, int len) {
            // Moves len cells along dir: 0 down-left, 1 left, 2 up-left, 3 up-right, 4 right, 5
            // down-right, with y growing downward. A len of zero or less returns the center
            // unchanged; an unknown dir with positive len returns null. With size 10 and len 2,
            // dir 4 adds about 34.64 to x.
            if (len > 0) {
                switch (dir) {
                    case 0:
                        centerX -= SQRT3 * size * len / 2;
                        centerY += 3 * size * len / 2;
                        break;
                    case 1:
                        centerX -= SQRT3 * size * len;
                        break;
                    case 2:
                        centerX -= SQRT3 * size * len / 2;
                        centerY -= 3 * size * len / 2;
                        break;
                    case 3:
                        centerX += SQRT3 * size * len / 2;
                        centerY -= 3 * size * len / 2;
                        break;
                    case 4:
                        centerX += SQRT3 * size * len;
                        break;
                    case 5:
                        centerX += SQRT3 * size * len / 2;
                        centerY += 3 * size * len / 2;
                        break;
                    default:
                        return null;
                }
            }
            // The result is the shared sPointF, so callers read or copy it before calling again.
            sPointF.set(centerX, centerY);
            return sPointF;
        }

        @Override
        public int getCenterBounds(RectF dstRect, RectF boundsRect, float oX, float oY, float unit) {
            // Columns are counted in half-cell steps (size*SQRT3/2), and the parity of the first
            // column plus the first row decides which zigzag direction the lines start with.
            int centerNumX = (int)Math.floor((oX + boundsRect.left) / (unit * SQRT3 / 2));
            float centerNumY = (float)Math.floor((oY + boundsRect.top) / (3 * unit / 2));
            // Snaps in world coordinates (view plus offset), extends one step past right and
            // bottom, and converts back to view coordinates. With unit 10, no offset and bounds
            // left and top 20: half-column 8.66 gives centerNumX 2, row 15 gives centerNumY 1, so
            // dstRect starts at (17.32, 15) and the odd sum returns 0.
            dstRect.set(centerNumX * (unit * SQRT3 / 2) - oX,
                    centerNumY * (3 * unit / 2) - oY,
                    (int)Math.ceil((oX + boundsRect.right) / (unit * SQRT3 / 2) + 1) * (unit * SQRT3 / 2) - oX,
                    (float)Math.ceil((oY + boundsRect.bottom) / (3 * unit / 2) + 1) * (3 * unit / 2) - oY);
            return ((centerNumX + (int) centerNumY) % 2 == 0) ? 5 : 0;
        }

        @Override
        public PointF getLineStart(RectF rectCenters, PointF lineStart, int dir, float unit) {
            float x, y;
            // The first line starts at the top-left grid point, moved right half a cell when dir
            // is 0 so it lands on a cell (25.98 in the example above). Later lines sit one full
            // cell width to the right, each covering two half-columns, and null ends the sweep
            // past the right bound.
            if (lineStart == null) {
                x = rectCenters.left;
                y = rectCenters.top;
                if (dir == 0) {
                    x += unit * SQRT3 / 2;
                }
            } else {
                x = lineStart.x + unit * SQRT3;
                y = lineStart.y;
            }
            if (x > rectCenters.right) {
                return null;
            }
            sLineStartCenter.set(x, y);
            return sLineStartCenter;
        }

        @Override
        public int getNextDirInLine(int dir) {
            // Alternates the zigzag between down-left (0) and down-right (5); any other input
            // yields 0.
            return (dir == 0) ? 5 : 0;
        }
    };

    /**
     * Flat-top layout: the same scheme turned a quarter, with columns 3/2 radius apart, rows in
     * half steps of size*SQRT3/2, and lines zigzagging rightward.
     */
    private static final DrawHexagonUnit sDrawHexagonUnitHorizontal = new DrawHexagonUnit() {
        @Override
        public void draw(Canvas canvas, float size, float centerX, float centerY, Paint paint) {
            // Starts at the left vertex and walks the six corners, each half-height being
            // size*SQRT3/2.
            sHexagonUnitPath.reset();
            sHexagonUnitPath.moveTo(centerX - size, centerY);
            sHexagonUnitPath.lineTo(centerX - size / 2, centerY + size * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX + size / 2, centerY + size * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX + size, centerY);
            sHexagonUnitPath.lineTo(centerX + size / 2, centerY - size * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX - size / 2, centerY - size * SQRT3 / 2);
            sHexagonUnitPath.lineTo(centerX - size, centerY);
            canvas.drawPath(sHexagonUnitPath, paint);
        }

        @Override
        public PointF getRelatedCenter(float centerX, float centerY, float size, int dir, int len) {
            // Directions here are 0 right-down, 1 down, 2 left-down, 3 left-up, 4 up and 5
            // right-up; len and null handling match the vertical layout.
            if (len > 0) {
                switch (dir) {
                    case 0:
                        centerX += 3 * size * len / 2;
                        centerY += SQRT3 * size * len / 2;
                        break;
                    case 1:
                        centerY += SQRT3 * size * len;
                        break;
                    case 2:
                        centerX -= 3 * size * len / 2;
                        centerY += SQRT3 * size * len / 2;
                        break;
                    case 3:
                        centerX -= 3 * size * len / 2;
                        centerY -= SQRT3 * size * len / 2;
                        break;
                    case 4:
                        centerY -= SQRT3 * size * len;
                        break;
                    case 5:
                        centerX += 3 * size * len / 2;
                        centerY -= SQRT3 * size * len / 2;
                        break;
                    default:
                        return null;
                }
            }
            sPointF.set(centerX, centerY);
            return sPointF;
        }

        @Override
        public int getCenterBounds(RectF dstRect, RectF boundsRect, float oX, float oY, float unit) {
            // Steps are 3/2 unit across and unit*SQRT3/2 down; as in the vertical layout, the rect
            // reaches one step beyond right and bottom and is returned in view coordinates.
            float left = (float)Math.floor((oX + boundsRect.left) / (3 * unit / 2)) * (3 * unit / 2);
            float top = (float) Math.floor((oY + boundsRect.top) / (unit * SQRT3 / 2)) * (unit * SQRT3 / 2);
            dstRect.set(left - oX, top - oY,
                    ((float)Math.ceil((oX + boundsRect.right) / (3 * unit / 2) + 1)) * (3 * unit / 2) - oX,
                    ((int)Math.ceil((oY + boundsRect.bottom) / (unit * SQRT3 / 2) + 1)) * (unit * SQRT3 / 2) - oY);
            // Column and row parity together pick the starting direction, as in the vertical layout;
            // here a cell sits at odd sums, so the line starts one half-cell lower on even sums.
            return (((int) Math.floor((oX + boundsRect.left) / (3 * unit / 2))
                    + (int) Math.floor((oY + boundsRect.top) / (unit * SQRT3 / 2))) % 2 == 0) ? 0 : 5;
        }

        @Override
        public PointF getLineStart(RectF rectCenters, PointF lineStart, int dir, float unit) {
            float x, y;
            // The first line starts at the top-left grid point, moved down half a step when dir is
            // 0. Later lines are unit*SQRT3 lower, and null ends the sweep past the bottom bound.
            if (lineStart == null) {
                x = rectCenters.left;
                y = rectCenters.top;
                if (dir == 0) {
                    y += unit * SQRT3 / 2;
                }
            } else {
                x = lineStart.x;
                y = lineStart.y + unit * SQRT3;
            }
            if (y > rectCenters.bottom) {
                return null;
            }
            sLineStartCenter.set(x, y);
            return sLineStartCenter;
        }

        @Override
        public int getNextDirInLine(int dir) {
            // Alternates between right-down (0) and right-up (5).
            return (dir == 0) ? 5 : 0;
        }
    };

    //orientationV: true: vertical, false: horizontal
    public static void drawHexagon(Canvas canvas, float size, float centerX, float centerY, boolean orientationV, Paint paint) {
        // Builds the same outline as the matching DrawHexagonUnit.draw in the shared path; a null
        // canvas or paint draws nothing.
        if (canvas != null && paint != null) {
            sHexagonUnitPath.reset();
            if (orientationV) {
                sHexagonUnitPath.moveTo(centerX, centerY - size);
                sHexagonUnitPath.lineTo(centerX + size * SQRT3 / 2, centerY - size / 2);
                sHexagonUnitPath.lineTo(centerX + size * SQRT3 / 2, centerY + size / 2);
                sHexagonUnitPath.lineTo(centerX, centerY + size);
                sHexagonUnitPath.lineTo(centerX - size * SQRT3 / 2, centerY + size / 2);
                sHexagonUnitPath.lineTo(centerX - size * SQRT3 / 2, centerY - size / 2);
                sHexagonUnitPath.lineTo(centerX, centerY - size);
            } else {
                sHexagonUnitPath.moveTo(centerX - size, centerY);
                sHexagonUnitPath.lineTo(centerX - size / 2, centerY + size * SQRT3 / 2);
                sHexagonUnitPath.lineTo(centerX + size / 2, centerY + size * SQRT3 / 2);
                sHexagonUnitPath.lineTo(centerX + size, centerY);
                sHexagonUnitPath.lineTo(centerX + size / 2, centerY - size * SQRT3 / 2);
                sHexagonUnitPath.lineTo(centerX - size / 2, centerY - size * SQRT3 / 2);
                sHexagonUnitPath.lineTo(centerX - size, centerY);
            }
            canvas.drawPath(sHexagonUnitPath, paint);
        }
    }

    //-------------------------- Square matrix --------------------------
    private static final RectF sCenterBounds = new RectF();
    /**
     * Finds the first square center, in world coordinates, at or after left minus half a pitch, so
     * a partly visible cell is included, and returns it in view coordinates. With pitch 10, offset
     * 0 and view left 23, ceil(18/10)*10 gives 20. The far bounds are the view edges plus half a
     * pitch, used as exclusive loop limits.
     */
    private static RectF getSquareMatrixBoundsCenter(RectF viewRect, float offsetX, float offsetY, float sSize) {
        float left = viewRect.left + offsetX;
        float top = viewRect.top + offsetY;
        float startX = ((float)Math.ceil((left - sSize / 2.0f) / sSize)) * sSize - offsetX;
        float startY = ((float)Math.ceil((top - sSize / 2.0f) / sSize)) * sSize - offsetY;
        sCenterBounds.set(startX, startY, viewRect.right + (sSize / 2.0f), viewRect.bottom + (sSize / 2.0f));
        return sCenterBounds;
    }

    /**
     * Receives a cell center in world coordinates (view position plus offset), rounded to int, and
     * returns the color to fill with.
     */
    public interface ColorByCenterCallback {
        int getColor(int x, int y);
    }
    /**
     * Tiles viewRect with squares of side size at a pitch of size plus spacing; negative spacing
     * adds nothing. Centers lie on multiples of the pitch in world space, so changing offsetX and
     * offsetY scrolls the pattern. Edge squares are clipped to viewRect, and all edges are rounded
     * to whole pixels.
     */
    public static void drawSquareMatrix(Canvas canvas, RectF viewRect, float offsetX, float offsetY, float size, float spacing, Paint paint, ColorByCenterCallback callback) {
        if (canvas != null && viewRect != null && size > 0 && paint != null) {
            float sSize = size;
            if (spacing >= 0) {
                sSize += spacing;
            }
            RectF centerBounds = getSquareMatrixBoundsCenter(viewRect, offsetX, offsetY, sSize);
            for (float y = centerBounds.top; y < centerBounds.bottom; y += sSize) {
                for (float x = centerBounds.left; x < centerBounds.right; x += sSize) {
                    float left = x - size / 2;
                    if (left < viewRect.left) {
                        left = viewRect.left;
                    }
                    float top = y - size / 2;
                    if (top < viewRect.top) {
                        top = viewRect.top;
                    }
                    float right = x + size / 2;
                    if (right > viewRect.right) {
                        right = viewRect.right;
                    }
                    float bottom = y + size / 2;
                    if (bottom > viewRect.bottom) {
                        bottom = viewRect.bottom;
                    }
                    // Without a callback every square is black; after the call the paint keeps the
                    // last cell's color.
                    int color = Color.BLACK;
                    if (callback != null) {
                        color = callback.getColor((int)(x + offsetX + 0.5f), (int)(y + offsetY + 0.5f));
                    }
                    paint.setColor(color);
                    canvas.drawRect((int)(left + 0.5f), (int)(top + 0.5f), (int)(right + 0.5f), (int)(bottom + 0.5f), paint);
                }
            }
        }
    }

    //-------------------------- Honeycomb --------------------------
    public interface ColorByIdCallback {
        /**
         * Numbers cells outward from the center: 0 is the center, and ring k holds ids 1 + 3k(k-1)
         * through 3k(k+1), for example 7 to 18 for ring 2.
         */
        int getColor(int id);
    }
    //built-in id will be 0, 1, 2, ... if callback present
    public static void drawHoneycomb(Canvas canvas, float size, float centerX, float centerY, boolean orientationV, float spacing, int ringNum, Paint paint, ColorByIdCallback callback) {
        // Ring 0 is the center cell alone and ring k has 6k cells. Centers are placed with radius
        // size plus half the spacing, while each hexagon is drawn with size, which leaves the gap.
        if (canvas != null && ringNum >= 1 && size > 0 && paint != null) {
            float sSize = size;
            if (spacing >= 0) {
                sSize += spacing / 2;
            }
            DrawHexagonUnit hexagonUnit = orientationV ? sDrawHexagonUnitVertical : sDrawHexagonUnitHorizontal;
            paint.setColor((callback != null) ? callback.getColor(0) : Color.BLACK);
            hexagonUnit.draw(canvas, size, centerX, centerY, paint);
            for (int k = 1; k < ringNum; k++) {
                // Each ring starts k cells away in direction 4, which is right in the vertical
                // layout and up in the horizontal one.
                PointF pt = hexagonUnit.getRelatedCenter(centerX, centerY, sSize, 4, k);
                if (pt == null) {
                    Log.d(TAG, "drawHoneycomb found wrong parameters!");
                    return;
                }
                float maxPtX = pt.x;
                float maxPtY = pt.y;
                for (int cellId = 0; cellId < 6 * k; cellId++) {
                    // Counts the 1 + 6*(1+...+(k-1)) cells of the inner rings; (k-1)*k is always
                    // even, so the division is exact.
                    int id = 1 + (k - 1) * k / 2 * 6 + cellId;
                    paint.setColor((callback != null) ? callback.getColor(id) : Color.BLACK);
                    hexagonUnit.draw(canvas, size, pt.x, pt.y, paint);
                    if (cellId < 6 * k - 1) {
                        // Walks the ring side by side: side cellId/k runs from the last corner
                        // maxPt, 1 + cellId%k cells along. For k 2, cellIds 0 and 1 step 1 and 2
                        // cells along direction 0 from the starting cell. The last cell computes
                        // no next point, since the ring closes there.
                        pt = hexagonUnit.getRelatedCenter(maxPtX, maxPtY, sSize, cellId / k, 1 + cellId % k);
                        if (pt == null) {
                            Log.d(TAG, "drawHoneycomb found wrong parameters!");
                            return;
                        }
                        // A step of length k lands on a corner, which becomes the base for the
                        // next side.
                        if (1 + cellId % k >= k) {
                            maxPtX = pt.x;
                            maxPtY = pt.y;
                        }
                    }
                }
            }
        }
    }

    private static final PointF sPointF = new PointF();
    private static final PointF sCenter = new PointF();
    /**
     * Tiles viewRect with hexagons fixed in world space. The canvas is clipped to viewRect,
     * getCenterBounds snaps the area into sCenterBounds, and each line from getLineStart is walked
     * in a zigzag until a center passes the right or bottom bound. Cells are blue when no callback
     * is given.
     */
    public static void drawHoneycomb(Canvas canvas, RectF viewRect, boolean orientationV, float offsetX, float offsetY, float size, float spacing, Paint paint, ColorByCenterCallback callback) {
        if (canvas != null && viewRect != null && size > 0 && paint != null) {
            float sSize = size;
            if (spacing >= 0) {
                sSize += spacing / 2;
            }
            DrawHexagonUnit hexagonUnit = orientationV ? sDrawHexagonUnitVertical : sDrawHexagonUnitHorizontal;
            canvas.clipRect(viewRect);
            int lineDir = hexagonUnit.getCenterBounds(sCenterBounds, viewRect, offsetX, offsetY, sSize);
            PointF lineStart = null;
            // lineStart is the shared sLineStartCenter. The inner walk writes only sPointF and
            // sCenter, so it still holds this line's start when the next one is computed.
            while ((lineStart = hexagonUnit.getLineStart(sCenterBounds, lineStart, lineDir, sSize)) != null) {
                // every line starts zigzagging from the same direction
                int dir = lineDir;
                PointF pt = lineStart;
                while (pt != null) {
                    int colorV = Color.BLUE;
                    if (callback != null) {
                        colorV = callback.getColor((int)(pt.x + offsetX + 0.5f), (int)(pt.y + offsetY + 0.5f));
                    }
                    paint.setColor(colorV);
                    hexagonUnit.draw(canvas, size, pt.x, pt.y, paint);
                    dir = hexagonUnit.getNextDirInLine(dir);
                    // The first step uses getNextDirInLine(lineDir), so with lineDir 5 the
                    // vertical walk goes down-left, down-right, down-left and so on.
                    pt = hexagonUnit.getRelatedCenter(pt.x, pt.y, sSize, dir, 1);
                    if (pt != null && (pt.x > sCenterBounds.right || pt.y > sCenterBounds.bottom)) {
                        pt = null;
                    }
                    if (pt != null) {
                        sCenter.set(pt.x, pt.y);
                        pt = sCenter;
                    }
                }
            }
        }
    }

    /**
     * Renders the view with its current layout into a new ARGB_8888 bitmap of the given size;
     * content outside width by height is cut off, and the view is not measured or laid out here.
     */
    public static Bitmap convertViewToBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
