/*
 * Reads a font description from a resource when constructed, then draws strings as cells cut from
 * one strip image, which load() must fetch before any draw call. Each character of the text is
 * found by its position in the characters string, and that index times the cell width gives its
 * offset in the strip. drawLine wraps words at spaces to the screen width and draws each line
 * through drawText. The other drawText and drawTextAt overloads only forward to the four-argument
 * drawText.
 */
package kof;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-cell font: every character is charWidth x lineHeight, read from one horizontal strip.
 * The data file holds the cell width and height on its first line and the strip's characters, in
 * order, on the second.
 */
class BitmapFont {
    int charWidth;
    int lineHeight;
    String characters = "";
    String imagePath;
    Image glyphs;

    BitmapFont(String imagePath, String dataPath) {
        this.imagePath = imagePath;
        try {
            InputStream in = getClass().getResourceAsStream(dataPath);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
            String data = text.toString();
            int space = data.indexOf(' ');
            int newline = data.indexOf('\n');
            // Width is the text before the first space, height the text from there to the first
            // newline, trimmed so a trailing carriage return is dropped; "8 10\nABC" gives width
            // 8, height 10 and characters "ABC".
            this.charWidth = Integer.parseInt(data.substring(0, space));
            this.lineHeight = Integer.parseInt(data.substring(space + 1, newline).trim());
            this.characters = data.substring(newline + 1).trim();
        } catch (Exception ex) {
            System.out.println("Exception e: " + ex);
        }
    }

    final void load() {
        this.glyphs = Stage.loadImage(this.imagePath);
    }

    /**
     * The anchor is always TOP | LEFT here. A character not in the font is left blank; the clip is
     * left at the full screen, as Stage.drawSprite leaves it.
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y);
    }

    final void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            // The index is the glyph's column in the strip, so 'C' in "ABC" is cut from x 2 *
            // charWidth; a character not found still takes its cell, because the screen x comes
            // from i.
            int index = this.characters.indexOf(text.charAt(i));
            if (index >= 0) {
                Stage.drawSprite(g, this.glyphs, this.charWidth, this.lineHeight, index * this.charWidth, 0, x + i * this.charWidth, y, 0);
            }
        }
    }

    final void drawTextAt(Graphics g, String text, int x, int y) {
        drawText(g, text, x, y);
    }

    /**
     * Draws a paragraph from x 0, wrapped at spaces to the screen width, and returns the y one
     * blank line below it.
     */
    final int drawLine(Graphics g, String text, int y) {
        // Whole cells that fit across the screen; a 176-pixel screen with 8-pixel cells gives 22.
        int perLine = Stage.screenWidth / this.charWidth;
        String line = "";
        int start = 0;
        // The test is <= so the last word is still read: with no space left, end becomes the
        // length and start moves one past it, which ends the loop.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            // A leading space or a run of spaces yields empty words, which are skipped so they add
            // no extra spaces.
            if (word.length() == 0) {
                continue;
            }
            // A word is never split: one longer than perLine is placed alone on a line when line
            // is empty, and drawn past the screen edge.
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                drawText(g, line, 0, y);
                y += this.lineHeight;
                line = word;
            } else {
                line = line.length() == 0 ? word : line + " " + word;
            }
        }
        if (line.length() > 0) {
            drawText(g, line, 0, y);
            y += this.lineHeight;
        }
        // One extra lineHeight leaves the blank line; empty text draws nothing and returns y +
        // lineHeight.
        return y + this.lineHeight;
    }
}
