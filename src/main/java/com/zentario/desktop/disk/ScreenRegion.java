/*
 * Mutable region with public edge fields; setBounds takes its arguments in top, right, height,
 * left order.
 */
package com.zentario.desktop.disk;

public class ScreenRegion {

    public int left;
    public int top;
    public int right;
    public int height;

    public void setBounds(int top, int right, int height, int left) {
        this.top = top;
        this.right = right;
        this.height = height;
        this.left = left;
    }

}
