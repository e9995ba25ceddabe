/*
 * Decides whether a point lies inside a convex quadrangle whose corners are given in order, by
 * comparing areas. The four triangles that p forms with each edge add up to the quadrangle's own
 * area only when p is inside or on an edge, and exceed it when p is outside. containsPointF
 * truncates float coordinates to ints and applies the same test. Both methods rely on triangleArea
 * for the shoelace formula.
 */
package com.velritia.collage.ui.custom.text;

import android.graphics.Point;
import android.graphics.PointF;

// 凸四边形，判断点内部
public class QuadrangleUtils {
    //a,b,c,d分别为按顺序排列的四边形的四个顶点坐标
    public static boolean containsPoint(Point a, Point b, Point c, Point d, Point p) {
        String s = "Quadrangle:" +
                "new Point(" + a.x + "," + a.y + ")," +
                "new Point(" + b.x + "," + b.y + ")," +
                "new Point(" + c.x + "," + c.y + ")," +
                "new Point(" + d.x + "," + d.y + ")," +
                "new Point(" + p.x + "," + p.y + ")," +
                "";
        //返回使p落在abcd内部
        double area_quadrangle = 0;
        // With a(0,0) b(2,0) c(2,2) d(0,2) and p(1,1), each of the four triangles has area 1,
        // summing to 4, which equals the check below, so the result is true; with p(3,1) the areas
        // are 1, 1, 1 and 3, summing to 6, so the result is false.
        area_quadrangle += triangleArea(a, b, p);
        area_quadrangle += triangleArea(b, c, p);
        area_quadrangle += triangleArea(c, d, p);
        area_quadrangle += triangleArea(d, a, p);


        // The quadrangle is split along diagonal ac into triangles abc and cda, which cover it
        // exactly only when the shape is convex and its vertices are in order.
        double area_quadrangle_check = 0;
        area_quadrangle_check += triangleArea(a, b, c);
        area_quadrangle_check += triangleArea(c, d, a);
        // Integer coordinates make every area a multiple of 0.5, so for moderate coordinates the
        // two sums compare exactly with ==.
        return area_quadrangle == area_quadrangle_check;
    }
    public static boolean containsPointF(PointF a, PointF b, PointF c, PointF d, PointF p) {
        // The casts truncate toward zero, so 1.9 becomes 1 and -0.5 becomes 0; a point within a
        // pixel of an edge can therefore test differently than its float value would.
        Point pointA = new Point((int)a.x, (int)a.y);
        Point pointB = new Point((int)b.x, (int)b.y);
        Point pointC = new Point((int)c.x, (int)c.y);
        Point pointD = new Point((int)d.x, (int)d.y);
        Point pointP = new Point((int)p.x, (int)p.y);
        String s = "Quadrangle:" +
                "a(" + pointA.x + "," + pointA.y + ")," +
                "b(" + pointB.x + "," + pointB.y + ")," +
                "b(" + pointC.x + "," + pointC.y + ")," +
                "d(" + pointD.x + "," + pointD.y + ")," +
                "p(" + pointP.x + "," + pointP.y + ")," +
                "";
        //返回使p落在abcd内部
        double area_quadrangle = 0;
        area_quadrangle += triangleArea(pointA, pointB, pointP);
        area_quadrangle += triangleArea(pointB, pointC, pointP);
        area_quadrangle += triangleArea(pointC, pointD, pointP);
        area_quadrangle += triangleArea(pointD, pointA, pointP);


        double area_quadrangle_check = 0;
        area_quadrangle_check += triangleArea(pointA, pointB, pointC);
        area_quadrangle_check += triangleArea(pointC, pointD, pointA);
        return area_quadrangle == area_quadrangle_check;
    }
    /**
     * Takes half the absolute cross-product sum of the three corners; dropping the sign, which
     * depends on winding order, gives a positive area for either order.
     */
    private static double triangleArea(Point a, Point b, Point c) {
        //三角形面积 S=|(x1y2+x2y3+x3y1-x2y1-x3y2-x1y3)/2|
        return Math.abs((a.x * b.y + b.x * c.y + c.x * a.y - b.x * a.y - c.x * b.y - a.x * c.y) / 2.0);
    }
}
