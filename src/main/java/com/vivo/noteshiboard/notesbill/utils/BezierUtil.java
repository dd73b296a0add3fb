/*
 * Builds the two-segment Path that an interpolator curve needs, running from the origin to (1,1);
 * callers supply the five intermediate points.
 */
package com.vivo.noteshiboard.notesbill.utils;

import android.graphics.Path;
import android.graphics.PointF;

public class BezierUtil {

    /**
     * Two cubic Béziers joined at p3: from (0,0) with controls p1 and p2 to p3, then with
     * controls p4 and p5 to (1,1). The path suits PathInterpolator while the x values rise.
     */
    public static Path buildPath(PointF p1, PointF p2, PointF p3, PointF p4, PointF p5) {
        Path path = new Path();
        path.moveTo(0f, 0f);
        path.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
        path.cubicTo(p4.x, p4.y, p5.x, p5.y, 1f, 1f);
        return path;
    }
}
