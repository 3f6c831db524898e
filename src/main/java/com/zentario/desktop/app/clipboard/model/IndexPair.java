package com.zentario.desktop.app.clipboard.model;

import com.zentario.desktop.protocol.contracts.Bounds;

/**
 * getWidth returns first and getHeight returns second.
 */
public class IndexPair implements Bounds {
    int first = -1;
    int second = -1;
    
    /**
     * Leaves second at -1.
     */
    public IndexPair() {
        setFirst(0);
    }
    
    public IndexPair(int index) {
        first = index;
        second = -1;
    }
    
    public IndexPair(int index1, int index2) {
        this(index1);
        setSecond(index2);
    }
    
    /**
     * set and withSecond return this so calls can be chained.
     */
    public Bounds set(int index1, int index2) {
        setFirst(index1);
        setSecond(index2);
        return this;
    }
    
    public Bounds withSecond(int index) {
        setSecond(index);
        return this;
    }
    
    @Override
    public int getWidth() {
        return first;
    }
    
    @Override
    public int getHeight() {
        return second;
    }
    
    public void setSecond(int index) {
        second = index;
    }
    
    public void setFirst(int index) {
        first = index;
    }
}
