/*
 * Draws text with fixed-size glyphs cut from one sheet image onto an OffscreenCanvas or a Graphics
 * context. Each character goes through mapCase and the firstChar offset to a cell index. drawGlyph
 * turns that index into a pixel origin in the sheet and copies the cell. drawText lays glyphs in a
 * single row, while drawWrapped breaks rows at spaces, newlines or the box width and can centre or
 * right-align them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pixel font rendered from a spritesheet image.
 *
 * The source image is a grid of glyph cells.
 * Glyphs are drawn by slicing the appropriate cell and blitting it
 * to the target OffscreenCanvas via {@link OffscreenCanvas#drawInto}
 * or to a Graphics context.
 *
 * Supports fixed-width rendering, word-wrapped text boxes, and
 * optional upper/lower case mapping.
 */
public final class BitmapFont
{
    public int cellWidth;
    public int cellHeight;
    public int columns;
    public int rows;
    private int firstChar;
    private int caseMode;
    private int glyphCount; // rows*columns
    
    public OffscreenCanvas sheet;

    // construct ------------------------------------------------------------------------------------------------------
    public BitmapFont(String path, int columns, int rows, int caseMode, int firstChar) {
        this.rows       = rows;
        this.columns    = columns;
        this.firstChar  = firstChar;
        this.caseMode   = caseMode;

        sheet           = new OffscreenCanvas(path);
        glyphCount      = rows * columns;
        // Integer division: a 130-pixel sheet with 16 columns gives 8-pixel cells, and the 2 spare
        // pixels on the right are never read.
        cellWidth       = sheet.width  / columns;
        cellHeight      = sheet.height / rows;
    }

    // ---------------------------------------------------------------------------------------------------------------
    public final void drawText(Object o, int dx, int dy, TextBuffer txt, int nLen)
    {   
        int dRight          = cellWidth;
        int dBottom         = cellHeight;

        TextBuffer szTxt = txt;
        // The nLen argument is overwritten, so the whole buffer is drawn.
        nLen                = txt.length;

        for (int i = 0; i < nLen; i++)
        {
            int ch      = mapCase(szTxt.charAt(i));

            // Cells count from firstChar: with firstChar 32, 'A' (65) uses cell 33, and characters
            // outside the grid fall back to cell 0.
            int sIndex  = ch - firstChar;

            if (sIndex < 0 || sIndex >= this.glyphCount)
                sIndex = 0;

            // Spaces draw nothing but still advance the pen by one cell.
            if (ch != ' ')
                drawGlyph(o, sIndex, dx, dy, dRight, dBottom);

            dx += dRight;
        }
    }

    /**
     * Lays out txt in a box dRight wide and dBottom high. nLastSpace holds the start index of the
     * current row, nAlignment 1 centres each row and 2 right-aligns it.
     */
    public final void drawWrapped(Object o, int dx, int dy,
                                  int dRight, int dBottom,
                                  TextBuffer txt, int unused, int nAlignment)
    {
        int nLineWidth      = 0;
        int nLastSpace      = 0;

        int borderLeft      = dx;
        int bottomExtent    = dy+dBottom;

        int dCellRight      = this.cellWidth;
        int dCellBottom     = this.cellHeight;

        int right           = dCellRight;

        TextBuffer string= txt;
        int nStringLen      = txt.length;

        for (int dstOffset = 0; dstOffset < nStringLen; dstOffset++)
        {
            // check if the line is too long
            nLineWidth += dCellRight;

            boolean bNewLine = string.charAt(dstOffset) == '\n';

            // The width already includes the current character: with dRight 50 and 10-pixel cells,
            // the sixth character gives 60 > 50 and breaks the row.
            boolean wrapText = (nLineWidth > dRight);
            if (wrapText || dstOffset == (nStringLen-1) || bNewLine)
            {
                if (wrapText && !bNewLine)
                {
                    int oldPos = dstOffset;

                    // Backs up to the last space or control character in the row; the row then
                    // ends just after it, so the space stays on this row.
                    while ((dstOffset > nLastSpace) && (string.charAt(dstOffset) > ' '))
                        dstOffset--;

                    // With no break point, the word is cut at the overflowing character, which
                    // starts the next row.
                    if (dstOffset == nLastSpace)
                        dstOffset = oldPos;
                    else
                        dstOffset++;
                }

                if (dstOffset == (nStringLen - 1))
                    dstOffset++;

                if (dstOffset != nLastSpace)
                {
                    // Spare width: dRight 100 with 8 glyphs of 10 pixels leaves 20, so centring
                    // shifts by 10 and right alignment by 20.
                    int calcWidth = (dRight - ((dstOffset - nLastSpace) * dCellRight));

                    if (nAlignment == 1)
                        dx += calcWidth >> 1;
                    else if (nAlignment == 2)
                        dx += calcWidth;

                    for (int i = nLastSpace; i < dstOffset; i++)
                    {
                        int ch = mapCase(string.charAt(i));
                        int sIndex = ch - firstChar;

                        if (sIndex < 0 || sIndex >= this.glyphCount)
                            sIndex = 0;

                        if (ch != ' ')
                            drawGlyph(o ,sIndex, dx, dy, right, dCellBottom);

                        dx += dCellRight;
                    }
                }

                // A wrapped line starts with the character at dstOffset, which the loop does not
                // count again.
                nLineWidth = bNewLine ? 0 : dCellRight;
                nLastSpace = dstOffset;

                // Steps past the newline so it is never drawn as a glyph.
                if (bNewLine)
                    nLastSpace++;

                dx = borderLeft;
                dy += dCellBottom;

                // Stops once the next row would start at or below dy + dBottom.
                if (dstOffset == (nStringLen - 1) || dy >= bottomExtent)
                    break;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    private void drawGlyph(Object o, int sIndex, int dx, int dy, int dRight, int dBottom)
    {
        // With 16 columns, cell 35 sits at column 3, row 2.
        int gx = (sIndex % columns) * this.cellWidth;
        int gy = (sIndex / columns) * this.cellHeight;

        // Cells in the sheet's last row copy one pixel row less.
        int corr = gy + this.cellHeight == sheet.height ? 1 : 0;

        // Both branches copy cellWidth by cellHeight - corr pixels. A target that is not an
        // OffscreenCanvas is cast to Graphics, so any other type throws ClassCastException.
        if (dRight == cellWidth && dBottom == cellHeight)
        {
            if(o instanceof OffscreenCanvas)
                OffscreenCanvas.copyPixels ((OffscreenCanvas)o, sheet, dx, dy, gx, gy, cellWidth, cellHeight - corr);
            else
                sheet.drawRegion((Graphics)o, dx, dy, gx, gy, cellWidth, cellHeight-corr);
        }
        else
        {
            if(o instanceof OffscreenCanvas)
                OffscreenCanvas.copyPixels ((OffscreenCanvas)o, sheet, dx, dy, gx, gy,
                                        cellWidth, cellHeight - corr);
            else
                sheet.drawRegion((Graphics)o, dx, dy, gx, gy,
                                        cellWidth, cellHeight - corr);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    private int mapCase(char ch)
    {
             // Mode 1 upper-cases and mode 2 lower-cases ASCII letters: 'a' (97) plus -32 gives
             // 'A' (65). Other modes and characters pass through unchanged.
             if (this.caseMode == 1 && ch >= 'a' && ch <= 'z') ch += 'A' - 'a';
        else if (this.caseMode == 2 && ch >= 'A' && ch <= 'Z') ch += 'a' - 'A';

        return ch;
    }
}
