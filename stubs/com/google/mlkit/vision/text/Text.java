/* STAND-IN for ML Kit's recognized text: blocks of lines, each with its text and its box in pixels. */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        for (TextBlock block : blocks) {
            for (Line line : block.getLines())
                text.append(text.length() > 0 ? "\n" : "").append(line.getText());
        }
        return text.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * ML Kit's TextBlock also has its own getText and bounding box; this one has only its lines.
     */
    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        final StringBuilder text = new StringBuilder();
        Rect box = null;

        public String getText() {
            return text.toString();
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
