/*
 * Keeps a level map with two bytes per cell and scrolls it one pixel at a time through a
 * wrap-around tile buffer of 25×23 cells, then copies that buffer into a 176×208 frame image.
 * drawTile reads mapData, mapImage and tileSetImage, so the constructor, loadMap and loadWallTiles
 * must run before initView paints the starting view. Each updateScroll method moves the view one
 * pixel and draws the newly exposed row or column a few cells per call. At every 8-pixel boundary
 * it also rotates the buffer's row or column origin. drawPanels then lays the rotated buffer onto
 * the frame in up to four clipped pieces so the cells appear in map order, and renderFrame adds
 * GameScreen's backdrop and foreground and a black checkerboard over them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller
{
	GameScreen game = null;

	static final int screenWidth = 176;
	static final int viewHeight = 160;

	static final int scrollRange = 192;
	static final int viewWidth = 176;

	static final int screenColumns = 22;
	static final int viewRows = 20;
	
	/**
	 * The buffer has 25 columns of 8 pixels: 24 for the view plus one spare column that horizontal
	 * scrolling fills.
	 */
	static final int mapColumns = 25;
	/**
	 * Used only in loop bounds: visibleRows - 2 = 22 view rows are drawn and visibleRows - 1 = 23
	 * is the buffer's row count.
	 */
	static final int visibleRows = 24;

	// the tile buffer wraps around after this many rows
	static final int bufferRows = 23;
	static final int lastRow = 22;

	/**
	 * 200 × 184 pixels, the size of panelBuffer.
	 */
	static final int byteImageWidth = mapColumns * 8;
	static final int byteImageHeight = bufferRows * 8;

	static final int mapWidth = 96;
	static final int mapHeight = 29;

	/**
	 * The map in pixels, 768 × 232.
	 */
	static final int byteMapWidth = mapWidth * 8;
	static final int byteMapHeight = mapHeight * 8;
	
	/**
	 * Scratch fields shared by drawTile, drawPanels and the scroll methods; callers load them
	 * right before each drawTile call.
	 */
	int tileOffsetX;
	int tileOffsetY;
	int drawX;
	int drawY;
	short tempShort;
	int mapRowIndex;
	int colIndex;

	int frameCounter = 0;
	
	int frameDelay;
	
	Image tileSetImage = null;
	
	/**
	 * scrollX and scrollY are the view's pixel position; mapColumn and mapRow are its top-left map
	 * cell.
	 */
	public int scrollX, scrollY;
	public int mapColumn, mapRow;
	/**
	 * Cells fetched so far of the spare row: pendingColumns while scrolling up, pendingRows while
	 * scrolling down.
	 */
	public int pendingColumns;
	public int pendingRows;
	/**
	 * subOffsetY and subOffset are the pixel offset inside the current cell, -7 to 7, with the
	 * sign giving the direction moved.
	 */
	public int subOffsetY;
	/**
	 * Cells fetched so far of the spare column: longCount on the left side, extraRowCount on the
	 * right.
	 */
	public int longCount;
	public int extraRowCount;
	public int subOffset;
	
	/**
	 * Screen y, minus 24, of the top vertical blit piece; offsetYB is the same for the bottom
	 * piece.
	 */
	int scrollYOffset;
	int offsetYB;
	
	
	/**
	 * Screen x of the first horizontal blit piece; panelXB is that of the second.
	 */
	int panelX;
	int panelXB;
	
	
	public int mapPixelSize;
	public int tickMax;
	
	/**
	 * Fixed-point scale for delayCounter, set to 200 by loadMap.
	 */
	private int tileHeightCfg;
	
	private int rowSpanH;
	
	/**
	 * Source row of the bottom blit piece times tileHeightCfg.
	 */
	private int delayCounter;

	private int panelHeight;
	private int panelHeightB;

	private int panelOffset;
	private int panelCounter;
	
	private int panelWidth;
	private int panelWidthB;
	
	public int scale = 1;
	public int refreshFlag = 0;
	
	byte tileSize = 8;
	byte tilePixels = 8;
	
	int cellOffset;
	int cellCount;

	byte moveDirection;
	short pathLength;
	
	/**
	 * topRow is the spare buffer row and firstRow the buffer row showing view row 0; leftColumn is
	 * the spare buffer column and leftOffset the one showing view column 0.
	 */
	int topRow;
	int leftColumn;
	int leftOffset;
	int firstRow;

	public int mapVisibleRows = 29;
	public int mapVisibleColumns = 96;

	public byte tileX;
	public byte tileRow;
	public int sourceIndex;

	Image mapImage = null;

	/**
	 * Frame image shared by all instances; drawFrameBase copies it out.
	 */
	static Image frameBuffer = Image.createImage(screenWidth, 208);
	Graphics frameGraphics = null;

	/**
	 * The wrap-around tile buffer, 25 × 23 cells of 8 pixels.
	 */
	static Image panelBuffer = Image.createImage(byteImageWidth, byteImageHeight);
	Graphics tileGraphics = panelBuffer.getGraphics();


	/**
	 * Two bytes per cell, row-major with 96 cells a row. Byte 0 and bit 0 of byte 1 pick the map
	 * tile, and the top nibble of byte 1 picks the wall column. It is static, so every instance
	 * shares one map.
	 */
	private static byte[] mapData = new byte[6014];
	private byte[] shortBytes = null;
	private byte[] byteBuffer = null;

	int mapMinX=2;
	int mapMaxX=10;
	int mapMinY=3;
	int mapMaxY=5;
	
	/**
	 * Rectangles {minX, maxX, minY, maxY} in map cells, used for variants 3 and 4.
	 */
	int[][] tileRects={{54,62,17,19},{86,93,17,19}};

	public static boolean active;


	/**
	 * Draws <filename>.png over the frame image at the origin. Any failure, such as a missing
	 * file, is swallowed, and the frame is left unchanged.
	 */
	public void drawBackground(String filename){ 
		try{
			Image background = Image.createImage(new StringBuffer()
					.append(filename)
					.append(".png")
					.toString());
			
			frameGraphics.setClip(0,0,screenWidth,208);
			frameGraphics.drawImage(background,0,0,0);
			System.gc(); 
		}
		catch(Exception e){}
	}

	public void loadMap(String filePrefix, int variant){

		InputStream in = null;
		try{
			String filename = new StringBuffer()
			.append(filePrefix)
			.append(variant)
			.append(".map")
			.toString();
			in = getClass().getResourceAsStream(filename);
			// Reading starts 96 * 2 = 192 bytes in, so the file fills array rows 1 to 29 and not
			// row 0. 5568 bytes are read, ending at byte 5760 of the 6014-byte array, and a short
			// file throws and lands in the catch.
			new DataInputStream(in).readFully(mapData, mapVisibleColumns*2, mapVisibleColumns*mapVisibleRows*2);

			if(variant>2){
				mapMinX=tileRects[variant-3][0]; 
				mapMaxX=tileRects[variant-3][1]; 
				mapMinY=tileRects[variant-3][2]; 
				mapMaxY=tileRects[variant-3][3];
			}
			
			// the high nibble of each cell's second byte selects the wall tile column
			for(int y=0; y<mapVisibleRows; y++){ 
				for(int x=0; x<mapVisibleColumns; x++){ 
					int i=(y*mapVisibleColumns+x)*2; 
					int p=0; 

					// Example: x = 3, y = 15 gives 1 + 2 * (14 / 7) = 5. For y = 0, (y - 1) / 7 is
					// 0 because Java division truncates toward zero.
					if(variant==1){
						p=((x)&1)+2*((y-1)/7);
					}else if(variant==2){ 
						p=0+((y-1)/7);
					}else if(variant==3){
						// Example: y = 0, x = 1 gives 6, which wraps to 0; y = 2, x = 0 gives 0.
						// Values run 0 to 4.
						p=4-2*(y%3)+2*(x%3);
						if(p>4){p-=6;}
					}else if(variant==4){
						// Each nested test that passes adds 2, so p ends at 0, 2, 4 or 6.
						if(LevelScene.randomInt(50)>40){
							p+=2;
							if(LevelScene.randomInt(50)>40){
								p+=2;
								if(LevelScene.randomInt(50)>40){
									p+=2;
								}
							}
						}
					}
					
					// Cells within two cells of the variant's rectangle get one more; fadeTiles
					// later lowers this same area.
					if(variant>2&&x>=mapMinX-2&&x<=mapMaxX+2&&y>=mapMinY-2&&y<=mapMaxY+2)
					{p++;}
					// The |= merges p into the top four bits, so bits already set there by the
					// file stay set.
					mapData[i+1] |= p<<4;
				}
			}
			
			in.close();
			in = null;
			System.gc();

		}
		catch (Exception e){
			// A failed load still closes the map file.
			try{in.close();}catch(Exception e2){}
		}

		// These run even when the load fails, so the scroll state restarts at the map origin
		// either way.
		tileHeightCfg = 200;
		mapPixelSize = byteMapWidth;
		tickMax = 232;
		scrollX = 0;
		scrollY =0;
		mapColumn = 0;
		mapRow = 0;

		System.gc();
	}




	/**
	 * Paints the starting view into the tile buffer and resets all scroll and blit state. col and
	 * row are the view's top-left map cell. Buffer row r takes map row row + extra + r, drawn only
	 * while the cell lies inside the map. With extra 0, column 24 and row 22 stay free as the
	 * spare column and row. Example: col 10, row 2 ends with scrollX 80 and scrollY 16.
	 */
	public void initView(int col, int row, int extra) {
		topRow = 159;
		tileX = 0;
		scrollYOffset = -8;
		offsetYB = -8;

		panelX = -8;

		panelXB = -8;
		pendingColumns = 0;
		pendingRows = 0;
		subOffsetY = 0;
		mapColumn = col;
		mapRow = row;
		longCount = 0;
		extraRowCount = 0;
		subOffset = 0;
		for (int rowOff = 0; rowOff < visibleRows - 2 + extra; rowOff++) {
			if(row + rowOff < mapVisibleRows + 1 + extra){
				tileRow = (byte)(rowOff + extra);
				for (int colOff = 0; colOff < mapColumns - 1; colOff++) {
					if(col + colOff < mapVisibleColumns){
						drawX = colOff;
						drawY = rowOff;
						tileX = (byte)colOff;
						drawTile();
					}
				}
			}
		}

		topRow = visibleRows - 2;

		leftColumn = mapColumns - 1;

		leftOffset = 0;
		firstRow = 0;

		rowSpanH = 0;
		panelHeight = 176;
		panelHeightB = 0;
		// 200 * 8 * 23 = 36800 stands for the full 184-pixel buffer height, so drawPanels'
		// delayCounter / 200 reads 184.
		delayCounter = tileHeightCfg * tileSize * (visibleRows-1); 
		
		panelOffset = 0;
		panelWidth = byteImageWidth;
		panelWidthB = 0;
		// initView and the horizontal scroll methods keep panelCounter equal to panelWidth and
		// panelWidth + panelWidthB equal to 200.
		panelCounter = tileSize * mapColumns;
		
		scrollX = mapColumn*8;
		scrollY = mapRow*8;
	}

	 /**
	  * Loads /WallSet<n>.png as the wall sheet read by drawTile and drawPattern. The old image is
	  * dropped first, so a failed load leaves tileSetImage null.
	  */
	 public void loadWallTiles(int wallTiles) {	 
		{
			try {
				tileSetImage = null;
				System.gc();
				String filename = new StringBuffer().append("/WallSet").append(wallTiles).append(".png").toString(); 
				tileSetImage = Image.createImage(filename);
			}
			catch (Exception e) {
				}
		}
	}


	 
	/**
	 * Draws lines in color over the frame image on the 8-pixel grid. Mode 0 gives 26 horizontal
	 * lines lineSpace pixels into each cell row; other modes besides 1 only set the color and
	 * clip.
	 */
	public void drawGrid(int color, int lineSpace, int mode){
		frameGraphics.setColor(color);
		frameGraphics.setClip(0,0,screenWidth,208);
		if(mode==0){
			for(int j=0; j<26; j++){
				int tj=(j<<3)+lineSpace;
				frameGraphics.drawLine(0, tj, 176, tj);
			}
		}
		if(mode==1){
			// In mode 1 each cell gets a pair of lines lineSpace / 2 in from both edges; lineSpace
			// 6 puts them at offsets 3 and 4. Vertical lines stop after 22 cells, the 176-pixel
			// width.
			lineSpace=lineSpace>>1;
			for(int j=0; j<26; j++){
				int tj=(j<<3)+lineSpace;
				frameGraphics.drawLine(0,tj,176,tj);
				if(j<22){frameGraphics.drawLine(tj,0,tj,208);}
				int tI=(j<<3)+7-lineSpace;
				frameGraphics.drawLine(0,tI,176,tI);
				if(j<22){frameGraphics.drawLine(tI,0,tI,208);}
			}
		}
		 
		System.gc();
		
	}


	/**
	 * Fills the frame image with copies of one 8×8 cell: the wall sheet's top-left cell shaded in
	 * color, repeated 22 across and 26 down.
	 */
	public void drawPattern(int step, int mode, int color){
		int tileI = 0;
		int iz = 0;
		Image image = Image.createImage(8, 8);
		Graphics graphics = image.getGraphics();
		
		graphics.drawImage(tileSetImage, 0,0, 0);
		graphics.setColor(color);
		
		if(mode==0){
			// Mode 0 fills the top 7 - step rows. step 7 or more leaves the cell unshaded.
			for(int j=0; j<7-step; j++){
				graphics.drawLine(0,j,7,j);
			}
		}
		if(mode==1){
			// Example: step 0 gives a 3-pixel frame, step 4 a 1-pixel frame, and step 6 or more
			// none.
			iz=step>>1;
			// Mode 1 draws a square border 3 - step/2 pixels thick.
			for(int j=0; j<3-iz; j++){
				graphics.drawLine(0,j,7,j);
				graphics.drawLine(0,7-j,7,7-j);
				graphics.drawLine(j,0,j,7);
				graphics.drawLine(7-j,0,7-j,7);
			}
		}
		
		// One 176-pixel strip is built first, so the frame needs 26 draws instead of 572.
		Image imageR = Image.createImage(176, 8);
		graphics = imageR.getGraphics();
		for(int j3=0; j3<22; j3++){
			graphics.drawImage(image, j3<<3,0,0);
		}
		image = null; iz = 0;
		
		frameGraphics.setClip(0,0,screenWidth,208);
		for(int j2=0; j2<26; j2++){
			frameGraphics.drawImage(imageR, 0,j2<<3, 0);
		}
		image = null; graphics = null; imageR = null;
		System.gc();
	}


	/**
	 * Composes a frame in frameBuffer: the tile buffer pieces first, then GameScreen's backdrop
	 * and foreground painted over them.
	 */
	public void renderFrame(){

	drawPanels(frameGraphics);

	GameScreen.backdrop.paint(frameGraphics);
	GameScreen.foreground.paint(frameGraphics);

		frameGraphics.setColor(0);
		frameGraphics.setClip(0,24,screenWidth,160);
		// Each line joins (0, 24 + i) to (i, 24), covering the pixels where x + (y - 24) = i. Even
		// i up to 338 reach every pixel of the 176×160 clip whose sum is even, a black
		// checkerboard.
		for(int i=0; i<340; i+=2){
			frameGraphics.drawLine(0,i+24,i,24);
		}
		
		System.gc();
	}

	
	/**
	 * Lowers the wall nibble by one in each cell of the tileRects area widened by two cells,
	 * keeping the low nibble.
	 */
	public void fadeTiles(){
		for(int y=mapMinY-2; y<=mapMaxY+2; y++){
			for(int x=mapMinX-2; x<=mapMaxX+2; x++){
				int i=(y*mapVisibleColumns+x)*2;
				int p=((mapData[i+1]>>4)&0xf);
				p--;
				mapData[i+1] &= 0xf;
				// The compound assignment narrows to a byte, so a nibble of 0 becomes -1 << 4 =
				// 0xF0, that is 15.
				mapData[i+1] |= (p<<4);
			}
		}
		
	}

		/**
		 * Loads the map tile sheet /Lev.png and takes the frame image's Graphics. Both sit in one
		 * try, so a failed image load leaves frameGraphics null as well.
		 */
		public TileScroller() {

			byteBuffer = new byte[1];
			shortBytes = new byte[2];

			try{
					mapImage = Image.createImage("/Lev.png");
					
					frameGraphics = frameBuffer.getGraphics();
			}
			catch (Exception e) {
				}
		}



		// Draws the map cell at (tileX, tileRow) relative to the view into the
		// tile buffer cell (drawX, drawY); each map cell is two bytes.
		public void drawTile() { 
			int mapI = (((tileRow + mapRow) * mapVisibleColumns + tileX + mapColumn) * 2);
			// The tile number has 9 bits, 0 to 511: byte 0 plus bit 0 of byte 1 as bit 8.
			int tileI = ((unsignedByte(mapData[mapI])) + ((unsignedByte(mapData[mapI+1]) & 1) << 8));
			// The sheet is 32 tiles wide: tile 70 sits at column 70 & 31 = 6, row 70 >> 5 = 2,
			// pixel (48, 16).
			tileOffsetX = (tileI & 0x1f) << 3;
			tileOffsetY = (tileI >> 5) << 3;
			// The top nibble times 8 is the wall column's x in tileSetImage: nibble 5 gives 40.
			int wallOffset = unsignedByte((byte)(mapData[mapI + 1] & 0x00f0)) >> 4 << 3;

			// drawX and drawY arrive as buffer cells and are turned into pixels in place, so
			// callers must set both again before every call.
			drawX= drawX << 3;
			drawY= drawY << 3;

			tileGraphics.setClip(drawX, drawY, 8, 8);
			
			// The wall tile goes down first and the map tile over it, both clipped to the one
			// cell.
			tileGraphics.drawImage(tileSetImage, drawX - wallOffset, drawY, 0);
			tileGraphics.drawImage(mapImage, drawX - tileOffsetX, drawY - tileOffsetY, 0);
		}

		  /**
		   * Returns the byte as 0 to 255: -1 becomes 127 + 128 = 255.
		   */
		  private int unsignedByte(byte b) {
		    int y = b;
		    if (b < 0) {
		      y = (b & 0x7f) + 128;
		    }
		    return y;
		  }


		  private byte readByteValue() {
		    return byteBuffer[0];
		  }


		  /**
		   * Joins shortBytes little-endian into a signed short, with the low byte taken unsigned
		   * and the high byte keeping its sign. {0xFF, 0x01} gives 511 and {0x00, 0x80} gives
		   * -32768.
		   */
		  private short readShort() {
		    short y = (shortBytes[0] < 0)
		        ? (short) ((shortBytes[0] & 0x7f) + 128) : (short) shortBytes[0];
		    return (short) (y | (short) (shortBytes[1] << 8));
		  }

		  /**
		   * The same join with both bytes unsigned, 0 to 65535: {0x34, 0x92} gives 0x9234 = 37428.
		   */
		  private int readUnsignedShort() {
		    int y = (shortBytes[0] < 0) ? (shortBytes[0] & 0x7f) + 128
		        : (int) shortBytes[0];
		    int ans = (shortBytes[1] < 0) ? y | (shortBytes[1] & 0xff) << 8
		        : y | shortBytes[1] << 8;
		    return ans;
		  }

		  // Scrolls one pixel left, drawing the newly exposed column a few cells per call.
		  public void updateScrollLeft() {
			  
			  // At the limit of -4 nothing changes, panBlocked included.
			  if(scrollX==-4){return;}
			  
			  GameScreen.panBlocked=true;
		      // Cells are fetched only while a map column exists to the left and the view is at or
		      // left of a boundary. When subOffset is positive, the spare column holds the
		      // right-hand column, and stepping left only moves the view back.
		      if (mapColumn > 0 && subOffset < 1 ) {
		    	  if(longCount<mapColumns - 2){
		    		    tileX = -1;
			            // Later calls draw up to four more cells. colIndex is the buffer row
			            // longCount below firstRow, wrapped by subtracting 23: firstRow 20 with
			            // longCount 4 gives 1. Extra cells need longCount under 23 and mapRowIndex
			            // under 29.
			            if (longCount > 3) {
			              mapRowIndex = mapRow + longCount - 1;
			              if(mapRowIndex < mapHeight) {
			    	          colIndex = longCount + firstRow;
			    	  if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			    	  }
			              drawX = leftColumn;
			              drawY = colIndex;
			              tileRow = (byte)longCount;
			              drawTile();
			              longCount++;
			              mapRowIndex++;
		            if(longCount<visibleRows-1 &&mapRowIndex<mapHeight ) {
		              colIndex++;
		              if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			        	  }
			              drawX = leftColumn;
			              drawY = colIndex;
			              tileRow++;
			              drawTile();
			              longCount++;
			              mapRowIndex++;
			            }
			        	  if(longCount<visibleRows-1 &&mapRowIndex<mapHeight ) {
			              colIndex++;
			              if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			                }
			              drawX = leftColumn;
			              drawY = colIndex;
			              tileRow++;
			              drawTile();
			              longCount++;
			        	  }
			              if(longCount<visibleRows-1 &&mapRowIndex<mapHeight ) {
				              colIndex++;
				              if (colIndex > visibleRows - 2) {
				                  colIndex -= visibleRows - 1;
				                }
				              drawX = leftColumn;
			            	  drawY = colIndex;
				              tileRow++;
				              drawTile();
			            	  longCount++;
			              }
			            }
			            } else {
			            // The first call draws view rows 0 to 3. With no map edge in the way, the
			            // 23 cells are done by the sixth pixel step (4, 8, 12, 16, 20, 23), before
			            // the boundary at the eighth.
			            tileRow = 0;
			            colIndex = firstRow;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            drawTile();
			            longCount++;
			            colIndex++;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            tileRow++;
			            drawTile();
			            longCount++;
			            colIndex++;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            tileRow++;
			            drawTile();
			            longCount++;
			            colIndex++;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            tileRow++;
			            drawTile();
			            longCount++;
			          }
		    	  }
		      }

		      scrollX--;
		      subOffset--;

			  // Coming back to a boundary clears both column counters, so the next move either way
			  // redraws its spare column from the top.
			  if (subOffset==0) {
				  longCount=0;
				  extraRowCount=0;
		      }
		      
		      // The view has crossed a whole column. Both ring indices step back, wrapping from -1
		      // to 24, so the filled spare column becomes view column 0 and the old rightmost
		      // column becomes the spare.
		      if (subOffset < -7) {
			        mapColumn--;
			        longCount=0;
			        extraRowCount=0;
			        subOffset=0;
			        leftColumn--;
			        if (leftColumn < 0) {
				          leftColumn=mapColumns-1;
			        }
			        leftOffset--;
			        if (leftOffset < 0) {
				          leftOffset=mapColumns-1;
				        }
			        // A half-fetched spare row still needs its cell for the new view column 0:
			        // tileRow -1 above the view when scrolled up, or 22 below it when scrolled
			        // down.
			        if (subOffsetY != 0) {
				        if (subOffsetY < 0) {
				          pendingRows=0;
				          if (mapRow > 1) {
				            drawX = leftOffset;
				            drawY = topRow;
				            tileX = 0;
				            tileRow = -1;
				            pendingColumns++;
				            drawTile();
				        	}
				        } else {
					          pendingColumns=0;
					          if (mapRow + 22 < 30) {
					            drawX = leftOffset;
					            drawY = topRow;
					            tileX = 0;
					            tileRow=lastRow;
					            pendingRows++;
					            drawTile();
					          }
				        	}
				      	}
			      }
			      // The first piece shifts right and narrows while the second widens.
			      panelX++;
				  panelWidth--;
				  panelWidthB++;
				  panelCounter--;
		        // After 200 pixels the buffer width has fully cycled, and the reset shows it in
		        // one piece again.
		        if (panelCounter<=0){
		        panelX= -8;
			    panelWidth=byteImageWidth;
			    panelWidthB=0;
			    panelCounter=tileSize*mapColumns;
			    }
		      }


		  // Scrolls one pixel right, drawing the newly exposed column a few cells per call.
		  public void updateScrollRight() {
			  
			  // The right-hand limit; at 584 nothing changes.
			  if(scrollX==584){return;}
			  GameScreen.panBlocked=true;
		      
		    // Fetching needs mapColumn below 96 - 24 + 1 = 73 and the view at or right of a
		    // boundary.
		    if (mapColumn < mapWidth - visibleRows + 1) {
		    	if(subOffset>-1){
			    	if(extraRowCount<mapColumns-2){
		    	  // tileX 24 reads the map column just past the 24 view columns, drawn into the
		    	  // spare column.
		    	  tileX = mapColumns-1;
		          if (extraRowCount > 3) {
		            mapRowIndex = mapRow + extraRowCount - 1;
		            if(mapRowIndex < mapHeight) {
		              colIndex=extraRowCount + firstRow;
		              if (colIndex > visibleRows - 2) {
		                  colIndex -= visibleRows - 1;
		        	  }
		              drawX = leftColumn;
		              drawY = colIndex;
		              tileRow =(byte)(extraRowCount);
		              drawTile();
		              extraRowCount++;
		              mapRowIndex++;
		            if(extraRowCount<visibleRows-1 &&mapRowIndex<mapHeight ) {
		              tileRow++;
		              colIndex++;
		              if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			        	  }
			              drawX = leftColumn;
			              drawY = colIndex;
			              drawTile();
			              extraRowCount++;
			              mapRowIndex++;
			            }
		            if(extraRowCount<visibleRows-1 && mapRowIndex<mapHeight ) {
		            	tileRow++;
		              colIndex++;
		              if (colIndex > visibleRows - 2) {
		                  colIndex -= visibleRows - 1;
		                }
		              drawX = leftColumn;
		              drawY = colIndex;
		              drawTile();
		              extraRowCount++;
		            }
		              if(extraRowCount<visibleRows-1 &&mapRowIndex<mapHeight ) {
			              tileRow++;
			              colIndex++;
			              if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			                }
			              drawX = leftColumn;
		            	  drawY = colIndex;
			              drawTile();
		            	  extraRowCount++;
		              }
		            }
		            	} else {
		            	tileRow = 0;
			            colIndex = firstRow;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            drawTile();
			            extraRowCount++;
			            tileRow++;
			            colIndex++;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            drawTile();
			            extraRowCount++;
			            colIndex++;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            tileRow++;
			            drawTile();
			            extraRowCount++;
			            colIndex++;
			            if (colIndex > visibleRows - 2) {
			                  colIndex -= visibleRows - 1;
			            }
			            drawX = leftColumn;
			            drawY = colIndex;
			            tileRow++;
			            drawTile();
			            extraRowCount++;
			          }
		    	  	}
		    	}
		    }

		      scrollX++;
		      subOffset++;

			  if (subOffset==0) {
				  longCount=0;
				  extraRowCount=0;
		      }
		      
		      // At the eighth pixel, a half-fetched spare row first gets its next cell, at view
		      // column pendingColumns or pendingRows (capped at 24) wrapped from leftOffset. Only
		      // then do mapColumn and the ring indices move.
		      if (subOffset > 7) {
		        
		        if (subOffsetY != 0) {
		          if (subOffsetY < 0) {
		            pendingRows=0;
		            if (mapRow > 1) {
		              if(pendingColumns<mapColumns-1) {
		                colIndex=pendingColumns + leftOffset;
		                tileX = (byte)(pendingColumns);
		              }
		              else{
		                colIndex=mapColumns-1+leftOffset;
		                tileX=mapColumns-1;
		              }
		              if (colIndex > mapColumns-1) {
		                  colIndex -= mapColumns;
		        	  }
		              drawY = topRow;
		              drawX = colIndex;
		              tileRow=-1;
		              drawTile();
		              
		            }
		          } else {
		            pendingColumns = 0;
		              if (mapRow + 22 < 30) {
		            	  if(pendingRows<mapColumns-1) {
			                  colIndex=pendingRows+leftOffset;
			                  tileX = (byte)(pendingRows);
		              }
		              else{
		                colIndex=mapColumns-1+leftOffset;
		                tileX=mapColumns-1;
		              }
		              if (colIndex > mapColumns-1) {
		                  colIndex -= mapColumns;
		        	  }
		              drawY = topRow;
		              drawX = colIndex;
		              tileRow=lastRow;
		              drawTile(); 		            	  
		              }
		          }
		        }
		        
		    mapColumn++;
					        longCount=0;
					        extraRowCount=0;
					        subOffset=0;
			
			        // Both ring indices step forward, wrapping from 24 to 0, so the old view
			        // column 0 becomes the spare column.
			        leftColumn++;
			        if (leftColumn > mapColumns - 1) {
			        leftColumn = 0;
					}
			        leftOffset++;
			        if (leftOffset > mapColumns - 1) {
					leftOffset = 0;
					}
		      }
	        panelX--;
		    panelWidth++;
		    panelWidthB--;
		    panelCounter++;
			// This mirrors the left reset: panelX 192 (-8 + 200) with panelWidthB 200 shows the
			// same span as panelX -8 with panelWidth 200.
			if (panelCounter>=tileSize*mapColumns){
			panelX= scrollRange;
		    panelWidth=0;
		    panelWidthB=byteImageWidth;
		    panelCounter=0;
		    }
		    }
		    

		  // Scrolls one pixel up, drawing the newly exposed row a few cells per call.
		  public void updateScrollUp() {
			  // The top limit; at 1 nothing changes.
			  if(scrollY==1){return;}
			  GameScreen.panBlocked=true;
		    // This needs mapRow above 1 and the view at or above a boundary. tileRow -1 reads the
		    // row just above the view into topRow, four cells a call, 24 in all.
		    if (mapRow > 1) {
		      if (subOffsetY < 1) {
		        if (pendingColumns < mapColumns-1) {

			          tileRow=-1;
			          
		        	if (pendingColumns > 3) {
							    // colIndex is the buffer column pendingColumns past leftOffset,
							    // wrapped by subtracting 25: leftOffset 23 with pendingColumns 4
							    // gives 2.
							    colIndex=leftOffset+pendingColumns;
								if (colIndex > mapColumns-1) {
								    colIndex -= mapColumns;
								}
								 drawY = topRow;
							     drawX = colIndex;
							     tileX = (byte)(pendingColumns);
							     drawTile();
				              pendingColumns++;

		            if (pendingColumns < mapColumns-1) {
						    	  colIndex++;
								if (colIndex > mapColumns-1) {
								    colIndex -= mapColumns;
								}
								 drawY = topRow;
							     drawX = colIndex;
							     tileX++;
							     drawTile();
						              pendingColumns++;
					            }
		            
		            if (pendingColumns < mapColumns-1) {
				    	  colIndex++;
						if (colIndex > mapColumns-1) {
						    colIndex -= mapColumns;
						}
						 drawY = topRow;
					     drawX = colIndex;
					     tileX++;
					     drawTile();
				              pendingColumns++;
			            }
		            if (pendingColumns < mapColumns-1) {
				    	  colIndex++;
						if (colIndex > mapColumns-1) {
						    colIndex -= mapColumns;
						}
						 drawY = topRow;
					     drawX = colIndex;
					     tileX++;
					     drawTile();
				              pendingColumns++;
			            }
		        	} else {
		        		            tileX = 0;
		                            colIndex = leftOffset;
	                                if (colIndex > mapColumns-1) {
	                                    colIndex -= mapColumns;
	                                }
	                                 drawY = topRow;
	                                 drawX = colIndex;
	                                 drawTile();
	                                 pendingColumns++;
	                                colIndex++;
	                                if (colIndex > mapColumns-1) {
	                                    colIndex -= mapColumns;
	                                }
	                                drawY = topRow;
	                                drawX = colIndex;
	                                tileX++;
	                                drawTile();
	                                pendingColumns++;
	                                colIndex++;
	                                if (colIndex > mapColumns-1) {
	                                    colIndex -= mapColumns;
	                                }
	                                drawY = topRow;
	                                drawX = colIndex;
	                                tileX++;
	                                drawTile();
	                                pendingColumns++;
	                                colIndex++;
	                                if (colIndex > mapColumns-1) {
	                                    colIndex -= mapColumns;
	                                }
	                                drawY = topRow;
	                                drawX = colIndex;
	                                tileX++;
	                                drawTile();
	                                pendingColumns++;
		          }
		        }
		      }
		    }
		       		        
			      scrollY--;
			      subOffsetY--;
			      if (subOffsetY==0) {
			        pendingColumns = 0;
			        pendingRows = 0;
			        }
			      // Eight pixels make a whole row. topRow and firstRow step back and wrap from
			      // -1 to 22, the buffer's 23 rows.
			      if (subOffsetY < -7) {
			        mapRow--;
			        pendingColumns = 0;
			        pendingRows = 0;
			        subOffsetY = 0;
			        topRow--;
			        if (topRow < 0) {
			          topRow =lastRow;
			        }
			        firstRow--;
			        if (firstRow < 0) {
			          firstRow =lastRow;
			        }
			        
			    	// A half-fetched spare column gets its cell for the new view row 0 at buffer
			    	// row firstRow: tileX -1 when scrolled left, or 24 when scrolled right.
			    	if(subOffset!=0){
			    		if (subOffset < 0) {
				            extraRowCount=0;
				            if (mapColumn > 0 ) {
				              drawY = firstRow;
				              drawX = leftColumn;
				              tileRow = 0;
				              tileX=-1;
				              longCount++;
				              drawTile();
				              }
				          } else {
				            longCount=0;
				        if (mapColumn + mapColumns-1 < mapWidth) {
				              drawY = firstRow;
				              drawX = leftColumn;
				              tileRow=0;
				              tileX=mapColumns-1;
				              extraRowCount++;
				              drawTile();
				              
				            }
				          }
			    	}
			      }
			      // From the initial state, one step up gives scrollYOffset -7, panelHeight 175,
			      // panelHeightB 1 and delayCounter 36600. drawPanels then shows buffer row 183,
			      // in the spare row, at screen y 16 above buffer row 0 at y 17.
			      scrollYOffset++;
			      delayCounter=delayCounter-tileHeightCfg;
			      panelHeightB++;
			      panelHeight--;
			      // After 184 steps the buffer height has fully cycled and is shown in one piece
			      // again.
			      if (delayCounter<=0){
				      scrollYOffset=-8;
				      panelHeight=byteImageHeight;
				      panelHeightB=0;
				      delayCounter=tileHeightCfg*tileSize*(visibleRows-1);
				      }
		    }

		  // Scrolls one pixel down, drawing the newly exposed row a few cells per call.
		  public void updateScrollDown() {
			  // The bottom limit; at 72 nothing changes.
			  if(scrollY==72){return;}
			  GameScreen.panBlocked=true;
		    // This needs mapRow below 9 and the view at or below a boundary. tileRow 22 reads the
		    // row just below the 22 view rows into topRow.
		    if (mapRow<9) {
		      if (subOffsetY > -1) {
		        if (pendingRows < mapColumns-1) {
		        	  tileRow=lastRow;
		        	  
				      if (pendingRows > 3) {
			              colIndex=pendingRows + leftOffset;
			              if (colIndex > mapColumns-1) {
			                  colIndex -= mapColumns;
			              }
			              drawX = colIndex;
			              drawY = topRow;
			              tileX = (byte)(pendingRows);
			              drawTile();
			              pendingRows++;
		
		              if (pendingRows < mapColumns-1) {
		            	  tileX++;
				      colIndex++;
				      if (colIndex > mapColumns-1) {
				          colIndex -= mapColumns;
				      }
				      drawX = colIndex;
				      drawY = topRow;
				      drawTile();
				      pendingRows++;
			            }
		              if (pendingRows < mapColumns-1) {
		            	    tileX++;
				      colIndex++;
				      if (colIndex > mapColumns-1) {
				          colIndex -= mapColumns;
				      }
				      drawX = colIndex;
				      drawY = topRow;
				      drawTile();
				      pendingRows++;
			            }
		              if (pendingRows < mapColumns-1) {
		            	    tileX++;
				      colIndex++;
				      if (colIndex > mapColumns-1) {
				          colIndex -= mapColumns;
				      }
				      drawX = colIndex;
				      drawY = topRow;
				      drawTile();
				      pendingRows++;
			            }
		        	}else {
		        		colIndex = leftOffset;
		                    if (colIndex > mapColumns-1) {
		                        colIndex -= mapColumns;
		                    }
		                    tileX = 0;
		                    drawX = colIndex;
		                    drawY = topRow;
		                    drawTile(); 
		                    tileX++;
		                    colIndex++;
		                    if (colIndex > mapColumns-1) {
		                        colIndex -= mapColumns;
		                    }
		                    drawX = colIndex;
		                    drawY = topRow;
		                    drawTile(); 
		                    colIndex++;
		                    if (colIndex > mapColumns-1) {
		                        colIndex -= mapColumns;
		                    }
		                    drawX = colIndex;
		                    drawY = topRow;
		                    tileX++;
		                    drawTile(); 
		                    colIndex++;
		                    if (colIndex > mapColumns-1) {
		                        colIndex -= mapColumns;
		                    }
		                    drawX = colIndex;
		                    drawY = topRow;
		                    tileX++;
		                    drawTile(); 
		                    // The first call's four cells are counted in one step here.
		                    pendingRows+=4;
					  }
			        }
			}
		    }
		      scrollY++;
		      subOffsetY++;
		      if (subOffsetY == 0) {
		        pendingColumns = 0;
		        pendingRows = 0;
		      }
		      // A half-fetched spare column first gets the cell at view row longCount or
		      // extraRowCount (capped at 22), wrapped from firstRow by subtracting 23. Only then
		      // do mapRow and the ring indices move.
		      if (subOffsetY > 7) {
		        if (subOffset != 0) {
		          if (subOffset < 0) {
		            extraRowCount=0;
		            if (mapColumn > 0) {
		              if(longCount<lastRow) {
		                colIndex=longCount + firstRow;
		                tileRow = (byte)(longCount);
		              }
		              else{
		                colIndex=lastRow+firstRow;
		                tileRow=lastRow;
		              }
		              if (colIndex > lastRow) {
		                  colIndex -= bufferRows;
		        	  }
		              drawX = leftColumn;
		              drawY = colIndex;
		              tileX = -1;
		              drawTile(); 
		              
		            }
		          } else {
		            longCount=0;
		            if (mapColumn + mapColumns-1 < mapWidth) {
		              if(extraRowCount<lastRow) {
		                colIndex=extraRowCount + firstRow;
		                tileRow = (byte)(extraRowCount);
		              }
		              else{
		                colIndex=lastRow+firstRow;
		                tileRow=lastRow;
		              }
		              if (colIndex > lastRow) {
		                  colIndex -= bufferRows;
		        	  }
		              drawX = leftColumn;
		              drawY = colIndex;
		              tileX=mapColumns-1;
		              drawTile(); 
		              
		            }
		          }
		        }
		        mapRow++;
		        pendingColumns = 0;
		        pendingRows = 0;
		        subOffsetY = 0;
		        // topRow and firstRow step forward, wrapping from 22 to 0. The filled spare row
		        // becomes view row 21, and the old first row becomes the spare.
		        topRow++;
		        if (topRow > lastRow) {
		          topRow = 0;
		        }
		        firstRow++;
		        if (firstRow > lastRow) {
		          firstRow = 0;
		        }
		      }
		      scrollYOffset--;
		      panelHeight++;
		      panelHeightB--;
		      delayCounter=delayCounter+tileHeightCfg;
		      // From the initial state, the first step down passes 36800 and switches to one
		      // bottom piece with source row 0 at y 16. The next step shows source row 1 at y 16
		      // and buffer row 0 at y 175 + 24 = 199.
		      if (delayCounter>=tileHeightCfg*tileSize*(visibleRows-1)){
		      scrollYOffset=176;
		      delayCounter=0;
		      panelHeightB=byteImageHeight;
		      panelHeight=0;
		      }
		  }

	  /**
	   * Copies the whole frame image to g at the origin.
	   */
	  public void drawFrameBase(Graphics g) {
	    g.setClip(0, 0,screenWidth,208);
	    g.drawImage(frameBuffer, 0, 0, 0);
	  }

	  // Copies the wrap-around tile buffer to the screen in up to four pieces.
	  public void drawPanels(Graphics g) {
	    if (panelHeight > 0) { 
	      if (panelWidth > 0) {
	        // The first piece maps buffer x panelOffset to screen x panelX, and the second maps
	        // buffer x panelCounter to panelXB. After one step left from initView, buffer x 0 to
	        // 198 lands at x -7 and buffer x 199 at x -8.
	        tileOffsetX=panelOffset;
	        // rowSpanH is set to 0 by initView, so this band starts at buffer row 0.
	        tileOffsetY=rowSpanH / tileHeightCfg;
	        drawX=panelX;
	        drawY=scrollYOffset+24;
	        g.setClip(drawX, drawY, panelWidth, panelHeight);
	        g.drawImage(panelBuffer, drawX-tileOffsetX, drawY-tileOffsetY, 0);
	      }
	      if (panelWidthB > 0) {
	        tileOffsetX=panelCounter;
	        tileOffsetY=rowSpanH / tileHeightCfg;
	        drawX=panelXB;
	        drawY=scrollYOffset+24;
	        g.setClip(drawX, drawY, panelWidthB, panelHeight);
	        g.drawImage(panelBuffer, drawX-tileOffsetX, drawY-tileOffsetY, 0);
	      }
	    }
	    
	    // In the bottom band, buffer row delayCounter / 200 lands at offsetYB + 24, which is y 16
	    // with initView's -8.
	    if (panelHeightB > 0 ) {
	      if (panelWidth > 0 ) {
	        tileOffsetX=panelOffset;
	        tileOffsetY=delayCounter / tileHeightCfg;
	        drawX=panelX;
	        drawY=offsetYB+24;
	        g.setClip(drawX, drawY, panelWidth, panelHeightB);
	        g.drawImage(panelBuffer, drawX-tileOffsetX, drawY-tileOffsetY, 0);
	      }
	      if (panelWidthB > 0) {
	        tileOffsetX=panelCounter;
	        tileOffsetY=delayCounter / tileHeightCfg;
	        drawX=panelXB;
	        drawY=offsetYB+24;
	        g.setClip(drawX, drawY, panelWidthB, panelHeightB);
	        g.drawImage(panelBuffer, drawX-tileOffsetX, drawY-tileOffsetY, 0);
	      }
	    }
	    
	  }
 
	}
