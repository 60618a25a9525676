/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.data;

import java.util.ArrayList;
import java.util.List;

/** The lines a chart draws. */
public class Lines {
    private final List<Line> lines = new ArrayList<>();

    public void addLine(Line line) {
        lines.add(line);
    }

    public List<Line> getLines() {
        return lines;
    }
}
