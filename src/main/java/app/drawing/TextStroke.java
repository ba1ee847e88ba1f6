package app.drawing;

import android.graphics.Paint;

/**
 * One SVG path of a letter drawing and whether it is filled or stroked.
 */
public class TextStroke {
    public String path;
    public Paint.Style style;

    public void setPath(String path) { this.path = path; }

    public String getPath() { return path; }

    public void setStyle(Paint.Style style) { this.style = style; }

    public Paint.Style getStyle() { return style; }
}
