/*
 * An immutable camera-image rectangle, given by its top-left corner, width and height, that
 * round-trips through text. toString joins the four ints with commas, and parse splits them back
 * apart.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 摄像头图像裁剪区域, stored as its toString text "x,y,w,h".
 */
public class CropArea {

    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public CropArea(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Reads back the text of toString; null for null or malformed text.
     */
    public static CropArea parse(String text) {
        if (text == null) {
            return null;
        }
        // split drops trailing empty strings, so "1,2,3," yields three parts and fails the length
        // check. " 1, 2,3 ,4" passes, because each part is trimmed before parsing.
        String[] parts = text.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            return new CropArea(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + w + "," + h;
    }
}
