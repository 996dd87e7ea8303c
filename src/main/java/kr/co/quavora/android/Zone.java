/*
 * Reads a zone from fixed offsets 12 to 19 of a byte array and paints it as a filled rectangle
 * into a row-major int framebuffer. The zone's coordinates are scaled from its own max grid to the
 * target screen size.
 */
package kr.co.quavora.android;

import java.util.Arrays;

public class Zone {
	public int channel;
	public int mode;
	public int maxWidth;
	public int maxHeight;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	
	public Zone(byte[] data) {
		// Each byte is sign-extended, so stored values above 127 read as negative numbers.
		this.channel = data[12];
		this.mode = data[13];
		this.maxWidth = data[14];
		this.maxHeight = data[15];
		this.startX = data[16];
		this.startY = data[17];
		this.endX = data[18];
		this.endY = data[19];
	}
	
	public void fillZone(int[] framebuffer, int width, int height, int backcolor) {
		// A zero max would divide by zero below, and a zone whose start equals its end on both
		// axes has nothing to paint.
		if(this.maxWidth > 0 && this.maxHeight > 0) {
			if(this.startX != this.endX || this.startY != this.endY) {
				// Float math keeps the fraction until the final cast; with width 640, startX 25
				// and maxWidth 100 this gives 160.
				int screenStartX = (int)((float)width * this.startX / this.maxWidth);
				int screenStartY = (int)((float)height * this.startY / this.maxHeight);
				int screenEndX = (int)((float)width * this.endX / this.maxWidth);
				int screenEndY = (int)((float)height * this.endY / this.maxHeight);
				
				if(screenStartX >= 0 && screenStartY >= 0 && screenEndX >= screenStartX && screenEndY >= screenStartY) {
					// The end is clamped to the screen so row fills stay inside the buffer; the
					// end index is exclusive.
					if(screenEndX > width) screenEndX = width;
					if(screenEndY > height) screenEndY = height;
					
					for(int line=screenStartY;line<screenEndY && line < height;line++) {
						Arrays.fill(framebuffer, (line * width) + screenStartX, (line * width) + screenEndX, backcolor);
					}
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return "PZONE:CH="+this.channel+",mode="+this.mode+",max("+this.maxWidth+","+this.maxHeight+"),start=("+this.startX+","+this.startY+"),end=("+this.endX+","+this.endY+")";
	}
}
