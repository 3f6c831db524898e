/*
 * Maps pixel rectangles to cells of a grid of 32 by 32 pixel tiles, 128 columns by 100 rows, and
 * maps cells back to rectangles. ofIndex hands out one shared instance per cell, so cells can be
 * matched by identity. compareTo orders cells by row first, then by column.
 */
package com.zentario.desktop.cmdstats;

import java.awt.Rectangle;

public class Config implements Comparable
{

    public static int tileWidth = 32;
    public static int tileHeight = 32;

    public static int gridCols = 128;
    public static int gridRows = 100;

    /**
     * Sized once from gridRows and gridCols when the class loads and filled lazily. Indices must
     * lie within those bounds or the array access throws.
     */
    private static Config[][] cache = new Config[gridRows][gridCols];

    public byte column;
    public byte row;
   

    private Config(int c, int r)
    {
        column = (byte) c;
        row = (byte) r;
    }

    public static Config ofIndex(int c, int r)
    {
        Config obj = cache[r][c];
        if (obj == null)
        {
            obj = new Config(c, r);
            cache[r][c] = obj;
        }
        return obj;
    }

    @Override
    public int compareTo(Object obj)
    {
        if (obj instanceof Config)
        {
            Config v = (Config) obj;
            return (row != v.row) ? (row - v.row) : (column - v.column);
        }
        return 0;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("(");
        builder.append("").append(row);
        builder.append(", ").append(column);
        builder.append(')');
        return builder.toString();
    }

    /**
     * With 32-pixel tiles, x=40 and width=20 give left 1 and right ceil(60/32)=2, which is one
     * column, so the cell (1, top) is returned. x=20 and width=20 give left 0 and right 2, which
     * is two columns, so it throws.
     */
    static public Config fromRectangle(Rectangle r)
    {
        int left = r.x / tileWidth, right = r.x + r.width;
        int top = r.y / tileHeight, bottom = r.y + r.height;

        right = (int) Math.ceil(1.0 * right / tileWidth);
        bottom = (int) Math.ceil(1.0 * bottom / tileHeight);

        if (right - left > 1 || bottom - top > 1) throw new RuntimeException("src rect is large than one region! " + r);

        return Config.ofIndex(left, top);
    }

    static public Rectangle toRectangle(Config ci)
    {
        return new Rectangle(ci.column * tileWidth, ci.row * tileHeight, tileWidth, tileHeight);
    }

}
