package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
 * Text Rendering Class
 */
public final class TextRenderer {

	public static void drawText(Graphics g, TextBuffer text, int x, int y) {
		g.drawChars(text.chars, text.offset, text.length, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	//justification: 1 centered, 2 flush right, otherwise left
	public static void drawWrappedText(Graphics g, TextBuffer text, Font font
			, int textX, int textY
			, int width, int height //maxWidth, maxHeight (for wrapping settings)
			, int justification
			) {
		int lineHeight = font.getHeight();
		int lineStart=0, lineWidth=0;
		int rowX = textX;
		int charCount = text.length;
		int y = textY;
		char[] data = text.chars;
		int offset = text.offset;
		//lines
		drawingLines: for(int i=0; i<charCount; i++) {
			//chars for current line
			char c = text.charAt(i);
			boolean forceBreak = (c=='\n');
			lineWidth+= font.charWidth(c);
			//line break, forced (paragraph) or word wrapped or end of text
			if(lineWidth>=width-1||i==charCount-1||forceBreak) {
				//line wrapping
				if(lineWidth>=width-1&&!forceBreak) {
					//don't break words
					int scanTo = i;
					for(int j=i; j>lineStart; j--) {
						if(text.charAt(j)<=' ') {
							// Restarts the line after the space, so the loop's increment skips the
							// first char of the next word only when i is later reused; lineStart
							// takes this i.
							i=j+1; //offset plus break char
							break;
						}
					}
					// No space found in the line, so the break stays at the overflowing character.
					if(i==lineStart) i=scanTo;
				}
				int lineEnd = (i==charCount-1? i+1 : i); //include the last char
				if(lineEnd!=lineStart) {
					lineWidth = font.charsWidth(data, offset+lineStart, lineEnd-lineStart);
					if(justification==1) { //horizontally centered
						rowX = textX+((width-lineWidth)>>1);
					} else if(justification==2) { //flush right
						rowX = textX+width-lineWidth;
					}
					g.drawChars(data, offset+lineStart, lineEnd-lineStart, rowX, y, Graphics.LEFT | Graphics.TOP);
				}
				lineWidth = 0;
				lineStart = i;
				// The newline itself is not drawn on the next line.
				if(forceBreak) lineStart++; //exclude end of line
				rowX = textX; //always start from left
				y+= lineHeight;
				if(i==charCount-1
						|| y>=textY+height) {
					break drawingLines; //done, break out of loop
				}
			}
		}
	}
	
}
