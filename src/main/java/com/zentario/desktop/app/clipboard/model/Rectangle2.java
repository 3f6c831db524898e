package com.zentario.desktop.app.clipboard.model;

public class Rectangle2 {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;

    public Rectangle2() {
    }

    /**
     * top comes before left here, unlike toString. Going through the setters means subclass
     * overrides run during construction.
     */
    public Rectangle2(int top, int left, int right, int bottom) {
        setTop(top);
        setLeft(left);
        setRight(right);
        setBottom(bottom); 
    }
    
    @Override
    public String toString() {
        return "Rectangle: left=" + getLeft() + " ,top=" + getTop() + " ,right=" + getRight() + " ,bottom=" + getBottom();
    }
    
    public Rectangle2 copy() {
        // Always builds a plain Rectangle2, even when called on a subclass.
        Rectangle2 clone = new Rectangle2();
        
        // left and top are set first so that right and bottom measure from them.
        clone.setLeft(getLeft());
        clone.setTop(getTop());
        clone.setRight(getRight());
        clone.setBottom(getBottom());
        
        return clone;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
    
    
}
