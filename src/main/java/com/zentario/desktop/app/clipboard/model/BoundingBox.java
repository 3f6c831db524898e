package com.zentario.desktop.app.clipboard.model;

public class BoundingBox {
    int originX = 0;
    int originY = 0;
    int extentX = 0;
    int extentY = 0;

    public BoundingBox(int originX, int originY, int extentX, int extentY) {
        setOriginX(originX);
        setOriginY(originY);
        setExtentX(extentX);
        setExtentY(extentY);
    }

    public BoundingBox(int[] bounds) {
        // Needs at least four entries: origin x, origin y, extent x, extent y.
        this(bounds[0], bounds[1], bounds[2], bounds[3]);
    }
    
    //Grows this box so that it also covers the given one
    public void expandTo(int originX, int originY, int extentX, int extentY) {
        // Far edges are taken before the origin moves, because the extents are then measured from
        // the new origin. For box (10,10,5,5) and input (0,20,4,4), the origin becomes (0,10) and
        // the extents become 15 and 14.
        int xDiff = getOriginX() + getExtentX();
        int yDiff = getOriginY() + getExtentY();        
        
        if(originX < getOriginX()) {
            setOriginX(originX);
        }
        
        if(originY < getOriginY()) {
            setOriginY(originY);
        }
        
        setExtentX(Math.max(originX + extentX, xDiff) - getOriginX());
        setExtentY(Math.max(originY + extentY, yDiff) - getOriginY());
    }

    public int getOriginX() {
        return originX;
    }

    public void setOriginX(int originX) {
        this.originX = originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public int getExtentX() {
        return extentX;
    }

    public void setExtentX(int extentX) {
        this.extentX = extentX;
    }

    public int getExtentY() {
        return extentY;
    }

    public void setExtentY(int extentY) {
        this.extentY = extentY;
    }
}
