/*
 * Holds a mutable pair of int coordinates, with copy helpers, value equality and a debug string.
 */
package com.solsatra.android.GAND.core;

public final class Point2
{
    public int x;
    public int y;
    
    public Point2() {
    }
    
    public Point2(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public Point2(final Point2 point2) {
        this.x = point2.x;
        this.y = point2.y;
    }
    
    public final int getX() {
        return this.x;
    }
    
    public final int getY() {
        return this.y;
    }
    
    public final void set(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    @Override
    public final boolean equals(final Object o) {
        // Matches another Point2 on both coordinates. Anything else falls to Object.equals, which
        // compares identity, so null and other types compare false.
        if (o instanceof Point2) {
            final Point2 point2 = (Point2)o;
            return point2.x == this.x && point2.y == this.y;
        }
        return super.equals(o);
    }
    
    public final void copyFrom(final Point2 point2) {
        this.x = point2.x;
        this.y = point2.y;
    }
    
    @Override
    public final String toString() {
        return "Point [m_x=" + this.x + ", m_y=" + this.y + "]";
    }
}
