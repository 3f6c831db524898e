package com.zentario.desktop.app.clipboard.model;

/**
 * Keeps width == right - left and height == bottom - top, with each setter updating its partner.
 * The inequality checks stop the mutual calls. With left 10, setWidth(5) sets right to 15, whose
 * setWidth(5) call then stops.
 */
public class SizedRectangle extends Rectangle2 {
    int width = 0;
    int height = 0;

    @Override
    public String toString() {
        return super.toString() + " ,width=" + getWidth() + " ,height=" + getHeight();
    }
    
    public void setDimension(int index, int value) {
        //0=left
        if(index == 0) {
            // Changing left or top does not move right, bottom, width or height.
            setLeft(value);
        }
        
        //1=top
        else if (index == 1) {
            setTop(value);
        }
        //2 width
        else if (index == 2) {
            setWidth(value);
        }
        //3 = height
        else if (index == 3) {
            setHeight(value);
        }
    }
    
    /**
     * Indexes outside 0–3 return 0, and setDimension ignores them.
     */
    public int getDimension(int index) {
        int result = 0;
        
        //0=left
        if(index == 0) {
            result = getLeft();
        }
        
        //1=top
        else if (index == 1) {
            result = getTop();
        }
        //2 width
        else if (index == 2) {
            result = getWidth();
        }
        //3 = height
        else if (index == 3) {
            result = getHeight();
        }
        
        return result;
    }
    
    @Override
    public void setRight(int right) {
        if (right != getRight()) {
            super.setRight(right);
            setWidth(getRight() - getLeft());
        }
    }

    @Override
    public void setBottom(int bottom) {
        if (bottom != getBottom()) {
            super.setBottom(bottom);
            setHeight(getBottom() - getTop());
        }
    }
    
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        if (width != this.width) {
            this.width = width;
            setRight(getLeft() + this.width);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        if (height != this.height) {
            this.height = height;
            setBottom(getTop() + this.height);
        }
    }
    
}
