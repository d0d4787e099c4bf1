package unnamed;

import com.torretia.framework.GameModel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class GameView extends GameCanvas {
	/**
	 * These defaults stay in place when no key name matches during detection.
	 */
	public static int softKeyLeft, softKeyRight, keyFire=-5, keyUp=-1,
			keyDown=-2,keyLeft=-3,keyRight=-4;

	public static int screenWidth, screenHeight;
	public static int halfWidth, halfHeight;

	public int charSpacing=2;
	public int animStep=1;
	public static byte textOffset=0;

	public static GameModel model;


	/** Constructs new game view.
	 * @param model Game model to bind view with.
	 */
	public GameView( GameModel model ) {
		// Passing false keeps key events flowing to keyPressed.
		super( false );
		this.setFullScreenMode( true );
		// The static fields are shared by all views, so the last constructed view sets them.
		GameView.model = model;
		
		detectSoftKeys();
		// Detect screen dimensions
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		halfWidth = this.getWidth()>>1;
		halfHeight = this.getHeight()>>1;
	}
	
	// Keeps the cached screen dimensions in sync with the canvas size
	public void sizeChanged(int newWidth, int newHeight) {
		screenHeight = newHeight;
		screenWidth = newWidth;
		halfHeight = screenHeight >> 1;
		halfWidth = screenWidth >> 1;
	}

	public void paint( Graphics g ) {
		// Set clipping to whole screen to clean previously used clipping areas
		g.setClip( 0, 0, screenWidth, screenHeight );
		paintContent( g );
	}

	/** Paints content of screen, use instead of paint().
	 * @param g Graphics context.
	 */
	public void paintContent( Graphics g ) {
		
	}

	/** Refreshes screen by calling paint().
	 */
	public final void refreshScreen() {
		this.repaint();
		// serviceRepaints blocks until paint has finished, so the frame is on screen when this
		// returns.
		this.serviceRepaints();
	}

	/** Returns screen width.
	 * @return Screen width in pixels.
	 */
	public final int getWidth() { return super.getWidth(); }

	/** Detects and sets softKeyLeft and softKeyRight key values.
	 */
	public final void detectSoftKeys() {
		// Default soft key codes
		softKeyLeft = -6;
		softKeyRight = -7;
		// Siemens devices provide com.siemens.mp.game.Light and use their own soft key codes
		try {
			// Only the presence of this class is tested. The return keeps these codes and skips
			// all name probing.
			Class.forName( "com.siemens.mp.game.Light" );
			softKeyLeft = -1;
			softKeyRight = -4;
			return;
		} catch( ClassNotFoundException er ) {}
	    // Get actual values of key left and key right
		try {
			// getKeyName can throw for codes the device does not know. If both probes match, -6
			// and -7 win because they are checked second.
			if( this.getKeyName( 21 ).toUpperCase().indexOf( "SOFT" ) >= 0 ) {
				softKeyLeft = 21;
				softKeyRight = 22;
			} if( this.getKeyName( -6 ).toUpperCase().indexOf( "SOFT" ) >= 0 ) {
				softKeyLeft = -6;
				softKeyRight = -7;
			} 
		} catch(Exception e) {
			 e.printStackTrace();
		}
			
		// Detect keys by every generic name
		for( int code=-127; code<127; code++ ) {
			try {
				if( this.getKeyName( code ).toUpperCase().indexOf( "SOFT" ) < 0 
					&& this.getKeyName( code ).toUpperCase().indexOf( "SELECTION" ) < 0 ) {
					if( this.getKeyName( code ).toUpperCase().indexOf( "UP" ) >= 0 )
						keyUp = code;
					else if( this.getKeyName( code ).toUpperCase().indexOf( "DOWN" ) >= 0 ) 
						keyDown = code;
					else if( this.getKeyName( code ).toUpperCase().indexOf( "LEFT" ) >= 0 ) 
						keyLeft = code;
					else if( this.getKeyName( code ).toUpperCase().indexOf( "RIGHT" ) >= 0 ) 
						keyRight = code;
					else if( this.getKeyName( code ).toUpperCase().indexOf( "SELECT" ) >= 0 ||
							 this.getKeyName( code ).toUpperCase().indexOf( "FIRE" ) >= 0 ) 
						keyFire = code;
					continue;
				}
				// A soft-key name containing both "1" and "2", or both LEFT and RIGHT, sets both
				// soft keys to the same code.
				if( this.getKeyName( code ).indexOf( "1" ) >= 0 || this.getKeyName( code ).toUpperCase().indexOf( "LEFT" ) >= 0 ) 
					softKeyLeft = code;
				if( this.getKeyName( code ).indexOf( "2" ) >= 0 || this.getKeyName( code ).toUpperCase().indexOf( "RIGHT" ) >= 0 ) 
					softKeyRight = code;
			} catch(Exception e) {
				 e.printStackTrace();
			}
		}
	}

	public void keyPressed(int keyCode) {
		// Only the latest code is kept, so a press not yet read by the model is overwritten.
		GameModel.pressedKey = keyCode;
		GameModel.newKeyPress = true;
	}
	public void keyReleased(int keyCode) {
	}

	public void hideNotify() {
	}


 
	public static void drawImageRegion( Graphics g, Image img, int x, int y, int anchor, int transform ) {
		// The anchor is applied to the transformed image.
		g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor );
	}

	/** Draws sprite from sprites arrays.
	 * @param g Where to draw.
	 * @param spriteId Sprite ID.
	 * @param state State ID.
	 * @param time Animation time.
	 * @param posx X position.
	 * @param posy Y position.
	 */
	public final void drawSprite( Graphics g, int spriteId, int state, int time, int posx, int posy ) {
		drawSpriteOpt( g, spriteId, state, time, posx, posy, false );
	}

	/** Draws sprite from sprites arrays and allows mirroring.
	 * @param g Where to draw.
	 * @param spriteId Sprite ID.
	 * @param actionId Action ID.
	 * @param time Animation time.
	 * @param posx X position.
	 * @param posy Y position.
	 * @param mirror If true then sprite will be mirrored.
	 */
	public final void drawSpriteOpt( Graphics g, int spriteId, int actionId, int time, int posx, int posy, boolean mirror ) {
		drawTiles( g, spriteId, actionId, time, posx, posy, mirror, null );
	}

	/** Draws tiles - used internally for drawing sprites.
	 * @param g Where to draw.
	 * @param spriteId Sprite ID.
	 * @param actionId Action ID.
	 * @param time Animation time.
	 * @param posx X position.
	 * @param posy Y position.
	 * @param mirror If true then sprite will be mirrored.
	 * @param hackImages Images to draw instead of original.
	 */
    public static void drawTiles( Graphics g, int spriteId, int actionId, int time, int posx, int posy, boolean mirror, Image [] hackImages ) {
		Image [] img;
		// Frame indices are stored as bytes, so negative values wrap to 128..255. For example, -1
		// becomes frame 255.
		int frame = GameModel.spriteActions[spriteId][actionId][time];
		if( frame < 0 ) 
			frame += 256;
		short [] tiles = GameModel.spriteFrameData[spriteId][frame];
		int [] transforms = GameModel.spriteTiles[spriteId];
		int imageId;
		byte offX, offY;
		for( int tile=0; tile<tiles.length; tile++ ) {
			// Each tile entry packs the image id in bits 16 to 23 and signed x and y offsets in
			// the two low bytes. For example, 0x0203FE gives image 2, offX 3 and offY -2.
			imageId = transforms[tiles[tile]]>>16 & 0xFF;
			offX = (byte)(transforms[tiles[tile]]>>8);
			offY = (byte)( transforms[tiles[tile]]);
			// The replacement array is used only where it has a non-null image for this id. The
			// mirrored branch always draws from spriteImages.
			img = hackImages!=null&&hackImages[imageId]!=null?hackImages:GameModel.spriteImages[spriteId];
			if( !mirror ) { 
				
				// Allow to overwrite images just for one sprite
				g.drawImage( img[imageId], posx-offX, posy-offY, Graphics.BOTTOM|Graphics.HCENTER );
				

			} else {
				// Mirrored tiles add offX instead of subtracting it. An even-width image anchored
				// at HCENTER sits one pixel off its mirror image, so offX grows by one.
				if( GameModel.spriteImages[spriteId][imageId].getWidth()%2 == 0 )
					offX++;
				g.drawRegion( GameModel.spriteImages[spriteId][imageId], 0, 0, 
						GameModel.spriteImages[spriteId][imageId].getWidth(),
						GameModel.spriteImages[spriteId][imageId].getHeight(),
						Sprite.TRANS_MIRROR, posx+offX, posy-offY, Graphics.BOTTOM|Graphics.HCENTER );
			}
		}
	} // End function drawTiles()

	public final static int getFontCharHeight() {
		return GameModel.fontHeight;
	}

	/** Returns number of pixels to draw text.
	 * @param text String to calc length of.
	 * @return Pixel length of string.
	 */
	public final static int measureTextWidth( String text ) {
		// n characters take n*(width+gap)-gap pixels. For example, 5 chars at 6+2 give 38. An
		// empty string gives minus the gap.
		return( text.length() * ( GameModel.fontCharWidth + GameModel.fontCharGap ) - GameModel.fontCharGap );
	}

	/** Draws text using internal font.
	 * @param g Where to draw.
	 * @param text What to draw.
	 * @param posx X position.
	 * @param posy Y position.
	 * @param anchor Drawing anchor.
	 */
	public final void drawText( Graphics g, String text, int posx, int posy, int anchor ) {
		drawGlyphs( g, GameModel.fonts, text, posx, posy, GameModel.fontCharGap, anchor );
	}

	/** Draws text, overriding font images.
	 * @param g Where to draw.
	 * @param fontImages Images to use as font symbols.
	 * @param text Text to draw.
	 * @param posx X position.
	 * @param posy Y position.
	 * @param spaceBetween Space between symbols.
	 * @param anchor Drawing anchor.
	 */
	public final void drawTextImages( Graphics g, Image [] fontImages, String text, int posx, int posy, int spaceBetween, int anchor ){
		drawGlyphs( g, fontImages, text, posx, posy, spaceBetween, anchor ); 
	}

	/** Draw simple text by replacing letters with tiles.
	 * @param g Where to draw.
	 * @param fontImages Images to use as font symbols.
	 * @param text String that is needed to draw.
	 * @param posx X position.
	 * @param posy Y position.
	 * @param spaceBetween Space between symbols.
	 * @param anchor Drawing anchor.
	 */
    public static void drawGlyphs( Graphics g, Image [] fontImages, String text, int posx, int posy, int spaceBetween, int anchor ) {
		int strip=0;
		char ch[] = text.toCharArray();
		// Each font image holds 16 glyphs side by side, so a 96-pixel strip gives 6-pixel glyphs.
		int fontWidth = fontImages[0].getWidth()/16, fontHeight = fontImages[0].getHeight();
		int glyphX=0,letter=0, x=0;
		if( (anchor&Graphics.BOTTOM)!=0 ) 
			posy -= fontHeight;
		if( (anchor&Graphics.VCENTER)!=0 ) 
			posy -= fontHeight>>1;

		if( (anchor&Graphics.HCENTER)!=0 )
			posx -= (fontWidth+spaceBetween)*ch.length>>1;
		else if( (anchor&Graphics.RIGHT)!=0 ) 
			posx -= (fontWidth+spaceBetween)*ch.length;

		x = posx;
		for( int symbol=0; symbol<ch.length; symbol++ ) {
			// Each range selects a font strip and a glyph within it. Strip 6 continues at glyph 5
			// for 0xA1..0xBF, so its index runs up to 35. The bullet keeps the strip of the
			// previous character.
			if( ch[symbol]>0x1F && ch[symbol]<0x30 ) {
				strip = 0;
				letter = ch[symbol]-0x20;
			} else if( ch[symbol]>0x2F && ch[symbol]<0x3A ) {
				strip = 1;
				letter = ch[symbol]-0x30;
			} else if( ch[symbol]>0x39 && ch[symbol]<0x41 ) {
				strip = 2;
				letter = ch[symbol]-0x3A;
			} else if( ch[symbol]>0x40 && ch[symbol]<0x5B ) {
				strip = 3;
				letter = ch[symbol]-0x41;
			} else if( ch[symbol]>0x5A && ch[symbol]<0x61 ) {
				strip = 4;
				letter = ch[symbol]-0x5B;
			} else if( ch[symbol]>0x60 && ch[symbol]<0x7B ) {
				strip = 5;
				letter = ch[symbol]-0x61;
			} else if( ch[symbol]>0x7A && ch[symbol]<0x7F ) {
				strip = 6;
				letter = ch[symbol]-0x7B;
			} else if( ch[symbol]>0xA0 && ch[symbol]<0xC0 ) {
				strip = 6;
				letter = 5 + ch[symbol]-0xA1;
			} else if( ch[symbol]>0xBF && ch[symbol]<0xE0 && ch[symbol]!='\u2022' ) {
				strip = 7;
				letter = ch[symbol]-0xC0;
			} else if( ch[symbol]>0xDF && ch[symbol]<0x100 ) {
				strip = 8;
				letter = ch[symbol]-0xE0;
			} else if( ch[symbol]=='\u2022' ) {
				letter = 27;
			}
			// Unsupported characters reuse the previous glyph
			glyphX = letter*fontWidth;

			// Clipping to one cell and shifting the whole strip left by letter*fontWidth shows a
			// single glyph. For example, letter 3 at width 6 draws the strip at x-18.
			g.setClip( x, posy, fontWidth, fontHeight );
			g.drawImage( fontImages[strip], x-glyphX, posy, Graphics.TOP|Graphics.LEFT );
			x += fontWidth;
			x += spaceBetween;
		}
		// The clip is reset to the full screen, so any clip the caller set is lost.
		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	/**
	 * Returns length of text string in pixel if drawn with method drawGlyphs(), 
	 * @param g Graphics to measure text.
	 * @param str String to measure.
	 * @return Length of string in pixels.
	 */
	public final int measureText( Graphics g, String str ) {
		return measureGlyphWidth( str );
	}

	/**
	 * Returns length of text string in pixel if drawn with method drawGlyphs()
	 * @param str String to measure.
	 * @return Length of string in pixels.
	 */
	public static int measureGlyphWidth( String str ) {
		// Unlike measureTextWidth, this ignores spacing and always uses strip 0's glyph width.
		return (GameModel.fonts[0].getWidth()/16)*str.length();
	}

	/**
	 * Draws simple text in several rows. Auto breaks sentences and draws only the rows
	 * of the selected page. Stores the number of rows in GameModel.textLineCount.
	 * @param g Where to draw.
	 * @param fontImages Font symbols.
	 * @param text The String to draw; a word starting with \n begins a new row,
	 * 			a word starting with \r stays on the current row.
	 * @param pageNumber Page of text to draw.
	 * @param posx The position of this rectangle, start posx.
	 * @param posy The position of this rectangle, start posy.
	 * @param rectWidth The with of this rectangle.
	 * @param rectHeight The height of this rectangle.
	 * @param spaceBetween Spaces between text symbols.
	 * @param rowSpace Space between text rows.
	 * @param textPosition Row alignment: HCENTER|TOP centers, RIGHT|TOP aligns right, otherwise left.
	 * @return True if the last word of the text is on the drawn page.
	 */
	public final boolean drawWrappedText( Graphics g, Image [] fontImages, String text, int pageNumber, int posx, int posy, int rectWidth, int rectHeight, int spaceBetween, int rowSpace, int textPosition ) {
		int rowY = 0;
		
		// textOffset shrinks the row pitch below the glyph height.
		int fontSize = fontImages[0].getHeight()-textOffset;	// Height of text - offset, that thinner text as screen size grows
		int glyphWidth = fontImages[0].getWidth()/16;
		boolean full = false;
		String pageText = "";
		String [] words;
		String whatToDraw = "";
		words = splitWords( text );
		int currentLine = 0, lineWidth=0;
		// For example, rectHeight 100 with fontSize 12 and rowSpace 4 fits 6 rows. On page 2 those
		// are rows 12 to 17.
		int linesPerPage = rectHeight/(fontSize+rowSpace);
		int firstLine = 0;
		boolean center = false, right = false;
		if( textPosition == (Graphics.HCENTER|Graphics.TOP) ) center = true;
		if( textPosition == (Graphics.RIGHT|Graphics.TOP) ) right = true;
		boolean lastPage;
		int maxWidth = rectWidth;
		int before=0, after=0;
		for( int readText=0; readText<words.length; readText++ ) {
			boolean br = false, r = false;
			lastPage = readText==(words.length-1); // Last word of text
			// Get word from stringline
			whatToDraw = words[readText];
			// Leading line break forces a new row
			if( whatToDraw.startsWith( "\n" ) ) {
				whatToDraw = whatToDraw.substring( 1, whatToDraw.length() );
				br = true;
			}
			// Leading carriage return keeps the word on the current row
			if( whatToDraw.startsWith( "\r" ) ) {
				whatToDraw = whatToDraw.substring( 1, whatToDraw.length() );
				r = true;
			}
			// First line of the requested page
			firstLine = linesPerPage * pageNumber;

			// Word width includes one gap per character, in the glyph width of fontImages.
			before = glyphWidth*whatToDraw.length();
			after = whatToDraw.length() * spaceBetween;

			// A row ends on a forced break or when the next word would reach maxWidth, unless the
			// word starts with \r. A word wider than the row is never split.
			if( (br || (lineWidth + before + after) >= maxWidth) && r == false ) {	// Word length is limited to row width
				rowY = posy + (fontSize + rowSpace) * (currentLine-firstLine);
				// Display current page:
				if( currentLine>=firstLine && currentLine<(firstLine+linesPerPage) ) {
					if( center ) { // Draw line centered
						drawTextImages( g, fontImages, pageText, (posx + (rectWidth >> 1)) - (lineWidth >> 1), rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
					} else if( right ) { // Draw line from right side
						drawTextImages( g, fontImages, pageText, posx + rectWidth - lineWidth, rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
					} else {
						drawTextImages( g, fontImages, pageText, posx, rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
					}
				}
				currentLine++;
				// Start new row with the current word
				pageText = whatToDraw + " ";
				lineWidth = before + after + glyphWidth;
				// Check if just created line can be drawn on current screen
				if( currentLine>=firstLine && currentLine<(firstLine+linesPerPage) ) {
					// Rows are drawn only when a later word closes them. The open row is drawn
					// here only for the last word, and full is true only if that word lands on the
					// requested page.
					full = lastPage;
					if( full == false )
						continue;
					rowY = posy + (fontSize + rowSpace) * (currentLine-firstLine);
					// Display current page:
					if( center ) { // Draw line centered
						drawTextImages( g, fontImages, pageText, (posx + (rectWidth >> 1)) - (lineWidth >> 1), rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
					} else if( right ) { // Draw line from right side
						drawTextImages( g, fontImages, pageText, posx + rectWidth - lineWidth, rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
					} else {
						drawTextImages( g, fontImages, pageText, posx, rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
					}
					continue;
				}
				continue;
			}
			pageText += whatToDraw;
			pageText += " ";
			lineWidth += before + after + glyphWidth;
			
			// Check if just created line can be drawn on current screen
			if( currentLine>=firstLine && currentLine<(firstLine+linesPerPage) ) {
				full = lastPage;
				if( full == false )
					continue;
				rowY = posy + (fontSize + rowSpace) * (currentLine-firstLine);
				// Display current page:
				if( center ) { // Draw line centered
					drawTextImages( g, fontImages, pageText, (posx + (rectWidth >> 1)) - (lineWidth >> 1), rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
				} else if( right ) { // Draw line from right side
					drawTextImages( g, fontImages, pageText, posx + rectWidth - lineWidth, rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
				} else {
					drawTextImages( g, fontImages, pageText, posx, rowY, spaceBetween, Graphics.LEFT|Graphics.TOP );
				}
				continue;
			}
		}
		// currentLine counts breaks, so this is the index of the last row, one less than the row
		// count.
		GameModel.textLineCount = currentLine;
		return full;
	} // drawWrappedText()

	public static final String[] splitWords( String s ) {
		int words = 0;
		String s1;
		// The spaces are counted first to size the array, so n spaces give n+1 words. Consecutive
		// spaces yield empty words, and an empty string gives one empty word.
		for( s1=s; s1.indexOf( ' ' )!=-1; words++ )
			s1 = s1.substring( s1.indexOf( ' ' )+1, s1.length() );
		words++;
		String[] out = new String[words];
		words = 0;
		for( s1=s; s1.indexOf( ' ' )!=-1; words++ ) {
			out[words] = s1.substring( 0, s1.indexOf( ' ' ) );
			s1 = s1.substring( s1.indexOf( ' ' )+1, s1.length() );
		}
		out[words] = s1;
		return out;
	}

	public final void clearAndDrawImage( Graphics g, Image img, int x, int y, int anchor ) {
		// Fills white over the cached screen size, which sizeChanged keeps current.
		fillBackground( g, 0xFFFFFF );
		g.drawImage( img, x, y, anchor );
	}
	
	public static void fillBackground( Graphics g, int color ) {
		g.setColor( color );
		g.fillRect( 0,0, screenWidth, screenHeight );
	}
}
