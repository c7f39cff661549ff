/*
 * Emulates a character terminal whose bytes arrive over Bluetooth. A reader thread
 * (UpdateTerminalThread) writes printable bytes and arrow codes into the live matrices inScreenM
 * and inAttrM at the cursor, moves the cursor on CR, LF, tab and backspace, and parses ESC [
 * sequences into commands that processCmd applies. Every 100 ms a Timer task checks for a flagged
 * change; when there is one, it copies the live matrices into the out snapshot, turns each row
 * into coloured text and posts the result to the activity's main thread. Every cursor move passes
 * through setCursor, which clamps the position and feeds the graph detector; when the same screen
 * spans are redrawn in a repeating cycle, the numbers in them go to the PlotsManager, if one is
 * set. The matrices are sized from the static COLUMNS and ROWS when an instance is created, so
 * those must hold the screen size first.
 */
package ru.jalrerex.barsterminal.backend;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import ru.jalrerex.barsterminal.MainActivity;
import ru.jalrerex.barsterminal.PlotsActivity;
import ru.jalrerex.barsterminal.backend.bluetooth.Bluetooth;

public class TerminalEmulator {

	public static final int TMP_BUFF_LEN = 1024;
	/**
	 * Shared by all instances and -1 until set; every matrix and per-row array below is sized from
	 * these values at construction, and later changes do not resize an existing instance.
	 */
	public static int COLUMNS = -1;
	public static int ROWS = -1;

	private final int SCREEN_LEN = COLUMNS * ROWS;
	private static final int GRAPH_BUF_SIZE = 256;
	/**
	 * Number of arrivals at the first run of a redraw cycle that checkGraph counts before it
	 * switches graph mode on.
	 */
	private static final int graphRepeatCount = 2;
	
	/**
	 * Changed only through setCursor, which keeps it inside the screen; cursorSaved holds the
	 * position stored by POS_SAVE for POS_REST.
	 */
	private Cursor cursor = new Cursor();
	private Cursor cursorSaved = new Cursor();
	/**
	 * Live screen, indexed [row][column], written by the reader thread; inAttrM holds the
	 * attribute stamped on each cell, and attribute 7 is the one the renderers colour.
	 */
	private byte[][] inScreenM = new byte[ROWS][COLUMNS];
	private byte[][] inAttrM = new byte[ROWS][COLUMNS];
	/**
	 * Attribute given to cells as they are written, set by the SEL_EN command and reset to 0 by
	 * clearLine; -1 leaves each cell's attribute unchanged.
	 */
	private int selEn = 0;
	private int savedPos = 0;

	/**
	 * Snapshot of the live matrices taken by checkScreenChanged; the renderers and getGraphString
	 * read these, so they show the screen as of the last copy.
	 */
	private byte[][] outScreenM = new byte[ROWS][COLUMNS];
	private byte[][] outAttrM = new byte[ROWS][COLUMNS];
	private Cursor outCursor = new Cursor();
	/**
	 * Counts clears made at column 0 on rows 1, 2 and so on in order; lastESC_K_Count keeps the
	 * streak while the current byte is being handled.
	 */
	private byte ESC_K_Count = 0;
	private byte lastESC_K_Count = 0;
	private volatile boolean inScreenChanged = false; // set by the reader thread, cleared by the timer
	
	/**
	 * Per row, the span of the last closed run of written characters (start inclusive, stop one
	 * past the last character) and the run's place in the redraw cycle, 0 when unnumbered.
	 */
	private class LineInfo {
		public int start;
		public int stop;
		public int number;
	}
	/**
	 * State of the run being written now: its row y, span start to stop, the run counter number,
	 * the cycle length maxNumber once found (0 while unknown), the count of cycle restarts, and
	 * wasChar, set when putChar has just written a cell.
	 */
	private class GraphInfo{
		public int count;
		public int start;
		public int stop;
		public int y;
		public int maxNumber;
		public int number;
		public boolean wasChar;
	}
	private GraphInfo graphInfo = new GraphInfo();
	/**
	 * Indexed by screen row; the entries are created in the constructor, since a new object array
	 * holds nulls.
	 */
	private LineInfo[] lineInfo = new LineInfo[ROWS];
	
	/**
	 * graphCount is how many rows are plotted; graphFirst and graphLast index the ring of
	 * GRAPH_BUF_SIZE samples in each GraphValue.
	 */
	private boolean graphMode;
	private int graphCount;
	private int graphFirst;
	private int graphLast;

	private class GraphValue {
		public int y;
		public double[] values;
		public String title;
		public String type;
		public GraphValue() {
			values = new double[GRAPH_BUF_SIZE];
		}
	}
	/**
	 * Indexed by plot number, not by row: entry c describes the c-th plotted row, and that row is
	 * stored in y.
	 */
	private GraphValue[] graphValues = new GraphValue[ROWS];
	
	/**
	 * Both stay null until setPlotsManager; while plots is null, samples are stored only in
	 * graphValues.
	 */
	private PlotsManager plots = null;
	private PlotsActivity plotsActivity = null;

	
	
	/**
	 * Runs updateScreenTask on the timer's own thread, not the UI thread, so checkScreenChanged
	 * posts its result to the main looper to reach the activity.
	 */
	protected Timer timeTicker = new Timer("Ticker");

	protected boolean timerPause = false;
	
	/**
	 * Both the first delay and the period of the screen refresh, in milliseconds.
	 */
	protected long delayAndPeriod = 100;

	/**
	 * While timerPause is set, the tick does nothing, so the screen keeps its last rendering.
	 */
	protected TimerTask updateScreenTask = new TimerTask() {
		@Override
		public void run() {
			if (timerPause)
				return;

			checkScreenChanged();
		}
	};

	/**
	 * Receives the rendered text; updateScreen is called on its main looper.
	 */
	private MainActivity mContext = null;
	private int TAB_SIZE = 8;
	
	/**
	 * At most one of each thread is kept; each field is cleared once its thread has been stopped.
	 */
	private FileTransferThread mFileTransferThread = null;
	private UpdateTerminalThread mUpdateTerminalThread = null;
	
	private final Semaphore available = new Semaphore(1, true);

	
	/**
	 * Blanks both matrix pairs to spaces with attribute 0 and starts the refresh ticks; the reader
	 * thread starts only with startTerminalUpdate.
	 */
	public TerminalEmulator(MainActivity c) {
		mContext = c;

		graphMode = false;
		graphCount = 0;
		graphFirst = 0;
		graphLast = 0;
		
		for(int i=0; i<ROWS; i++){
			lineInfo[i] = new LineInfo();
			graphValues[i] = new GraphValue();
		}
		
		
		fill(inScreenM, 0, ROWS, 0, COLUMNS, (byte) ' ');
		fill(inAttrM, 0, ROWS, 0, COLUMNS, (byte) 0);
		fill(outScreenM, 0, ROWS, 0, COLUMNS, (byte) ' ');
		fill(outAttrM, 0, ROWS, 0, COLUMNS, (byte) 0);
		
		timeTicker.scheduleAtFixedRate(updateScreenTask, delayAndPeriod,
				delayAndPeriod);
	}

	private class Cursor {
		public int x = 0;
		public int y = 0;
	}
	
	/**
	 * Stops the refresh timer, then stops and joins the transfer and reader threads; the timer is
	 * scheduled only in the constructor, so after this the screen is no longer refreshed.
	 */
	public void close(){
		updateScreenTask.cancel();
		timeTicker.cancel();
		timeTicker.purge();
		stopTransferFile();
		stopTerminalUpdate();
	}
	
	/**
	 * Replaces any reader thread with a new one; the old one is told to stop but not waited for.
	 */
	public void startTerminalUpdate(){
		if(mUpdateTerminalThread != null){
			mUpdateTerminalThread.cancel();
			mUpdateTerminalThread = null;
		}
		mUpdateTerminalThread = new UpdateTerminalThread();
		mUpdateTerminalThread.start();
	}
	
	/**
	 * Waits for the reader thread to leave its loop, which checks running after each read or pause
	 * wait, then drops it so updatePause sees no thread.
	 */
	public void stopTerminalUpdate() {

		if(mUpdateTerminalThread != null){
			mUpdateTerminalThread.cancel();
			try {
				Log.d(MainActivity.TAG, "TerminalEmulator.mUpdateTerminalThread.join()");
				mUpdateTerminalThread.join();
				Log.d(MainActivity.TAG, "TerminalEmulator.mUpdateTerminalThread.joined");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mUpdateTerminalThread = null;
		}
	}
	
	/**
	 * Until this is called, graph samples are kept only in graphValues and no plot is created.
	 */
	public void setPlotsManager(PlotsManager manager, PlotsActivity activity){
		plots = manager;
		plotsActivity = activity;
	}
	
	/**
	 * Starts a transfer only when none is held; a second call while one is held does nothing.
	 */
	public void startTransferFile(FileInputStream fd, Context cnt){
		if (mFileTransferThread == null) {
			mFileTransferThread = new FileTransferThread(cnt, fd);
			mFileTransferThread.start();
		}
	}
	
	/**
	 * Asks the transfer thread to stop and waits for it; clearing the field afterwards lets
	 * startTransferFile begin a new transfer.
	 */
	public void stopTransferFile() {

		if (mFileTransferThread != null) {
			mFileTransferThread.cancel();
			
			try {
				mFileTransferThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {
				Log.d(MainActivity.TAG, "TerminalEmulator.mFileTransferThread.join()");
				mFileTransferThread.join();
				Log.d(MainActivity.TAG, "TerminalEmulator.mFileTransferThread.joined");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mFileTransferThread = null;
		}
	}

	/**
	 * Pauses or resumes the screen refresh and, when one exists, the reader thread; with no reader
	 * thread only the refresh flag changes.
	 */
	public void updatePause(boolean v) {
		timerPause = v;
		if(mUpdateTerminalThread == null){
			Log.d(MainActivity.TAG,
					"UpdateTerminalThread.updatePause connect device first");
		} else {
			mUpdateTerminalThread.pause(v);
		}
	}
	
	private void fill(byte[] ca, int start, int stop, byte c) {
		for (int x = start; x < stop; x++) {
			ca[x] = c;
		}
	}

	private void fill(byte[][] ca, int starty, int stopy, int startx, int stopx, byte c) {
		for (int y = starty; y < stopy; y++)
			for (int x = startx; x < stopx; x++) {
				ca[y][x] = c;
			}
	}

	/**
	 * Copies the half-open rectangle, rows y1 to y2 and columns x1 to x2, cell by cell; both
	 * matrices must be at least that large.
	 */
	private void copyMatrix(byte[][] dst, int y1, int y2, int x1, int x2, byte[][] src) {
		for (int y = y1; y < y2; y++)
			for (int x = x1; x < x2; x++) {
				dst[y][x] = src[y][x];
			}
	}
	
	
	/**
	 * Reports whether every cell of the snapshot is a space, so it reflects the screen at the last
	 * refresh, not bytes received since.
	 */
	public boolean checkSpaces(){
		for (int y = 0; y < ROWS; y++)
			for (int x = 0; x < COLUMNS; x++) 
				if(outScreenM[y][x] != ' '){
					return false;
				}
		return true;
	}
	
	/**
	 * Builds the displayed text from the snapshot. Each row becomes a string of its cells, with
	 * arrow codes turned into arrow symbols and a two-byte arrow shown as one symbol. A newline
	 * ends the row, and makeSelectsByBlock colours it. The finished builder goes to the activity
	 * on its main thread.
	 */
	private void checkScreenChanged() {

		if (inScreenChanged || (outCursor != cursor)) {
			boolean bUpdate = true;

			if (bUpdate) {
				// The out matrices are a snapshot, so rendering does not read cells the reader
				// thread is still writing. The flag is cleared first, so a change made during the
				// copy shows on the next tick.
				inScreenChanged = false;
				copyMatrix(outScreenM, 0, ROWS, 0, COLUMNS, inScreenM);
				copyMatrix(outAttrM, 0, ROWS, 0, COLUMNS, inAttrM);

				outCursor = cursor;
				
				SpannableStringBuilder builder = new SpannableStringBuilder();
				
				String out;
				for (int y = 0; y < ROWS; y++) {
					out = "";
					for (int x = 0; x < COLUMNS; x++) {
						
						// 0x10 and 0x14 become a right arrow, 0x11 and 0x16 a left arrow, and 30
						// and 31 up and down arrows; any other byte is shown as the char of the
						// same value.
						switch(outScreenM[y][x]){
						case 0x10:
						case 0x14:
							out += "\u25b6";
							break;
						case 0x16:
						case 0x11:
							out += "\u25c0";
							break;
						// A 0x13 followed by 0x14, or a 0x13 or 0x15 followed by 0x16, is dropped,
						// so the following byte alone shows the arrow; otherwise it falls through
						// to default and shows as the raw byte.
						case 0x13:
							if((x < COLUMNS-1) && (outScreenM[y][x+1] == 0x14) )
								continue;
						case 0x15:
							if((x < COLUMNS-1) && (outScreenM[y][x+1] == 0x16) )
								continue;
						default:
							out += (char)outScreenM[y][x];
							break;
						case 30:
							out += "\u25b2";
							break;
						case 31:
							out += "\u25bc";
							break;
						}
						
						// The last column is never dropped, since the skip test needs a following
						// column, so every row ends with a newline.
						if(x == COLUMNS-1){
							out += "\n";
							
							SpannableString span = makeSelectsByBlock(out, y);
							builder.append(span);
							out = "";

						}
					}
				}

				// The builder is a new local for each tick and is not used here after posting, so
				// afterwards only the UI thread reads it.
				Handler mainHandler = new Handler(mContext.getMainLooper());
				Runnable myRunnable = new Runnable() { 
				     public void run() { 
				    	 if(mContext != null)
				    		 mContext.updateScreen(builder); 
				     } 
				}; 
				mainHandler.post(myRunnable);
			}
		}
	}
	
	/**
	 * Finds the run of cells on row y around column x whose attribute equals the one at x, by
	 * scanning left and right from x, and reads that run's text from the snapshot.
	 */
	private boolean checkGreenSelection(int y, int x) {
		boolean greenSelection = false;
		int sBegin = x;
		int sEnd = x;
		String s = "";
		int i = x;
	
		for (; i >= 0; i--)//find begin of the sequence of the same colored chars(in screen coordinates)
		{
			if (outAttrM[y][i] != outAttrM[y][x])
				break;
			sBegin = i;
		}
		for (i = x; i < COLUMNS; i++) //find end of the sequence of the same colored chars
		{
			if (outAttrM[y][i] != outAttrM[y][x])
				break;
			sEnd = i;
		}
		for (i = sBegin; i < sEnd + 1; i++)//choose string between sBegin and sEnd
		{
			s += (char) outScreenM[y][i];
		}
		// Green applies only when the run has visible text and the trimmed text to its left is not
		// an integer. A prefix of "Temp:" gives green and "3" does not. An empty prefix is not
		// parsed, so it does not give green.
		if (s.trim().length() != 0) {
			s = "";
			for (i = 0; i < sBegin; i++) {
				s += (char) outScreenM[y][i];//make s as the string before the begin of the selected region 
			}
			s = s.trim();
			if (s.length() > 0) {
				try
				{
					// parseInt accepts a sign, so a prefix of "-3" counts as a number, while "3.5"
					// does not and gives green.
					Integer.parseInt(s);
					//s is a number. return greenSelection as is (false)
				} catch (NumberFormatException nfe) {
					greenSelection = true;
					//s is not a number. return greenSelection as true
				}
			}
		}
		return greenSelection;
	}

	/**
	 * Colours one string position per screen column instead of whole runs; inStringColumn advances
	 * only for columns that appear in the row string, since a dropped first half of an arrow
	 * leaves by continue before the increment.
	 */
	private SpannableString makeSelectsBySymbol(String inString, int y){
		SpannableString span = new SpannableString(inString);
		int inStringColumn = 0;
		for (int inScreenColumn = 0; inScreenColumn < COLUMNS; inScreenColumn++) {
			boolean symbolArrow = false;
			switch (outScreenM[y][inScreenColumn]) {
			case 0x13:
				// first half of a two-character arrow is not part of the string
				if ((inScreenColumn < COLUMNS - 1)
						&& (outScreenM[y][inScreenColumn + 1] == 0x14)) {
					continue;
				}
			// A 0x13 not followed by 0x14 also reaches this test; one not dropped here falls into
			// the arrow cases and is coloured yellow.
			case 0x15:
				if ((inScreenColumn < COLUMNS - 1)
						&& (outScreenM[y][inScreenColumn + 1] == 0x16)) {
					continue;
				}
			case 0x10:// ►
			case 0x11:// ◄
			case 0x14:// ►
			case 0x16:// ◄
			case 0x1E:// ▲
			case 0x1F:// ▼
				symbolArrow = true;
				break;
			}
			if (symbolArrow) {
				span.setSpan(new ForegroundColorSpan(Color.YELLOW), inStringColumn, inStringColumn + 1, 0);
			} else {
				// Cells with attribute 7 are green when checkGreenSelection approves their run,
				// otherwise yellow, on blue except in row 0.
				if (outAttrM[y][inScreenColumn] == 7) {
					boolean greenSelection = checkGreenSelection(y, inScreenColumn);
					if (!symbolArrow && greenSelection) {
						span.setSpan(new ForegroundColorSpan(Color.GREEN), inStringColumn, inStringColumn + 1, 0);
					} else {
						if (outAttrM[y][inScreenColumn] == 7) {
				    		if(y != 0)
					            span.setSpan(new BackgroundColorSpan(Color.BLUE), inStringColumn, inStringColumn+1, 0);
							span.setSpan(new ForegroundColorSpan(Color.YELLOW), inStringColumn, inStringColumn + 1, 0);
						}
					}
				}
			}
			inStringColumn++;
		}
		return span;
	}
	
	/**
	 * Where a screen column of row y stands in the row's string: the first half of each
	 * two-column arrow before it is not in the string.
	 */
	private int stringColumn(int y, int screenColumn) {
		int column = screenColumn;
		// Example: with 0x13 0x14 at columns 2 and 3, screen column 5 is string column 4, and
		// columns 2 and 3 both map to 2.
		for (int x = 0; x < screenColumn && x < COLUMNS - 1; x++)
			if ((outScreenM[y][x] == 0x13 && outScreenM[y][x + 1] == 0x14)
					|| (outScreenM[y][x] == 0x15 && outScreenM[y][x + 1] == 0x16))
				column--;
		return column;
	}

	/**
	 * Colours whole runs of equal attribute. A run with attribute 7 becomes green text, or yellow
	 * on blue, when the attribute changes after it. Row 0 never gets the blue background. Arrows
	 * are always yellow. Runs are kept in screen columns and placed in the string by
	 * stringColumn.
	 */
	private SpannableString makeSelectsByBlock(String inString, int y){
	    
		SpannableString span = new SpannableString(inString);
		int inStringColumn = 0;
      // prevColor is the attribute of the open run, and inStringColumn holds that run's first
      // screen column.
      int prevColor = outAttrM[y][0]; 
      // Set when the previous column was a dropped first half of an arrow, so the arrow's yellow
      // span starts one column earlier.
      boolean doubleSymbolArrow = false;
      for(int inScreenColumn = 0; inScreenColumn < COLUMNS; inScreenColumn++) {
    	  boolean symbolArrow = false;
    	  
    	  switch(outScreenM[y][inScreenColumn]) {
		  case 0x13:
			  // first half of a two-character arrow, coloured together with the next character
			  if( (inScreenColumn < COLUMNS-1) &&(outScreenM[y][inScreenColumn+1] == 0x14) ) {
				  doubleSymbolArrow = true;
				  continue;
			  }
		  case 0x15:
			  if((inScreenColumn < COLUMNS-1) && (outScreenM[y][inScreenColumn+1] == 0x16) ) {
			      doubleSymbolArrow = true;
			      continue;
			  }
		  case 0x10://►
		  case 0x11://◄
		  case 0x14://►
		  case 0x16://◄
		  case 0x1E: //▲
		  case 0x1F: //▼
			  symbolArrow = true;
			  break;
    	  }
    	  
    	  if(symbolArrow) {
    		  // An arrow closes the open run; that run is yellow, on blue outside row 0, when the
    		  // attribute at its first column is 7.
    		  if(outAttrM[y][inStringColumn] == 7) {
    			  span.setSpan(new ForegroundColorSpan(Color.YELLOW), stringColumn(y, inStringColumn), stringColumn(y, inScreenColumn), 0);
      			  if(y != 0)
    			      span.setSpan(new BackgroundColorSpan(Color.BLUE), stringColumn(y, inStringColumn), stringColumn(y, inScreenColumn), 0);
    		  }
    		  if((inScreenColumn+1) < COLUMNS) {
    			  int colorStart;
    			  if(doubleSymbolArrow) 
    				  colorStart = inScreenColumn - 1;
    	          else
    	        	  colorStart = inScreenColumn;
    			  doubleSymbolArrow = false;
    			  // Example: a pair at screen columns 4 and 5 with no pair before it gives
    			  // colorStart 4, and stringColumn maps 4 and 6 to 4 and 5, so exactly the one
    			  // arrow symbol turns yellow.
    			  span.setSpan(new ForegroundColorSpan(Color.YELLOW), stringColumn(y, colorStart), stringColumn(y, inScreenColumn+1), 0);
    		  }
    		  // The next run starts after the arrow, and prevColor keeps the attribute of the run
    		  // before it.
    		  inStringColumn = inScreenColumn+1;
    	  }
    	  else if(outAttrM[y][inScreenColumn] != prevColor) {
    		  // An attribute change closes the run; a run of attribute 7 is tested for green on
    		  // its last column, the one before the change.
    		  if(prevColor == 7) {
    			  
    			  int index_checkGreenSelection;
    			  if(inScreenColumn != 0)
    				  index_checkGreenSelection = inScreenColumn-1;
    			  else
    				  index_checkGreenSelection = inScreenColumn;
    			  boolean greenSelection = checkGreenSelection(y, index_checkGreenSelection);
    			  if (!symbolArrow && 
    			      greenSelection &&
    			      (y != 0)) {
    				  span.setSpan(new ForegroundColorSpan(Color.GREEN), stringColumn(y, inStringColumn), stringColumn(y, inScreenColumn), 0);
    			  } else {
    				  if(y != 0)
    					  span.setSpan(new BackgroundColorSpan(Color.BLUE), stringColumn(y, inStringColumn), stringColumn(y, inScreenColumn), 0);
    				  span.setSpan(new ForegroundColorSpan(Color.YELLOW), stringColumn(y, inStringColumn), stringColumn(y, inScreenColumn), 0);
    				  
    			  }
    		  }
    		  prevColor = outAttrM[y][inScreenColumn];
    		  inStringColumn=inScreenColumn;
    	  }
      }
  	  
      // A row that never closed a run and has attribute 7 from column 0 is coloured as a whole.
      if(inStringColumn == 0 && prevColor == 7) {
  		  if(y != 0)
  			  span.setSpan(new BackgroundColorSpan(Color.BLUE), inStringColumn, COLUMNS, 0);
    	  span.setSpan(new ForegroundColorSpan(Color.YELLOW), inStringColumn, COLUMNS, 0);
  	  }
      
      return span;
	}
	
	/**
	 * Alternative renderer that colours each attribute-7 run as it ends: green when the run begins
	 * right of the middle of the row and holds visible text, otherwise yellow, on blue outside row
	 * 0. It calls screenShow on the calling thread instead of posting.
	 */
	private void checkScreenChanged2() {

		if (inScreenChanged || (outCursor != cursor)) {
			boolean bUpdate = true;

			if (bUpdate) {
				inScreenChanged = false;
				copyMatrix(outScreenM, 0, ROWS, 0, COLUMNS, inScreenM);
				copyMatrix(outAttrM, 0, ROWS, 0, COLUMNS, inAttrM);

				outCursor = cursor;
				
				SpannableStringBuilder builder = new SpannableStringBuilder();
				
				String out;
				int curColor;
				for (int y = 0; y < ROWS; y++) {
					curColor = outAttrM[y][0];
					out = "";
					for (int x = 0; x < COLUMNS; x++) {
						
						switch(outScreenM[y][x]){
						case 0x10:
						case 0x14:
							out += "\u25b6";
							break;
						case 0x16:
						case 0x11:
							out += "\u25c0";
							break;
						case 0x13:
							if((x < COLUMNS-1) && (outScreenM[y][x+1] == 0x14) )
								continue;
						case 0x15:
							if((x < COLUMNS-1) && (outScreenM[y][x+1] == 0x16) )
								continue;
						default:
							int curColor2 = outAttrM[y][x];
							if(curColor2 != curColor){

								if(curColor != 7){
									builder.append(out);
								} else {
									SpannableString span = new SpannableString(out);
									
									boolean showStr = true;
									// x minus the run's length is the run's first column; with
									// COLUMNS 40, a run starting at column 25 is green.
									if((x - out.length()) > (COLUMNS / 2))
										showStr = false;
									
									if(out.trim().length() == 0)
									  showStr = true;
									
									if(showStr){
										span.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, span.length(), 0);
										if(y != 0)
		                                    span.setSpan(new BackgroundColorSpan(Color.BLUE), 0, span.length(), 0);
									}
									else
									  span.setSpan(new ForegroundColorSpan(Color.GREEN), 0, span.length(), 0);
									builder.append(span);
								}
								curColor = curColor2;
								out = "";
							}
							out += (char)outScreenM[y][x];
							break;
						case 30:
							out += "\u25b2";
							break;
						case 31:
							out += "\u25bc";
							break;
						}
						
						
						if(x == COLUMNS-1){
							out += "\n";
							
							builder.append(out);
							out = "";

						}
					}
				}

				mContext.screenShow(builder);
			}
		}
	}

	/**
	 * Applies a parsed ESC [ command; y holds the first number and x the second, each 0 when not
	 * given.
	 */
	private void processCmd(EscCommand command) {
		int param = command.y;
		int param2 = command.x;

		switch (command.cmd) {
		// Relative moves use param minus one, so param 3 moves two rows or columns; setCursor
		// clamps the result to the screen.
		case EscCommand.ROWS_DOWN:
			setCursor(cursor.x, cursor.y + param - 1);
			break;
		case EscCommand.ROWS_UP:
			setCursor(cursor.x, cursor.y - param + 1);
			break;
		case EscCommand.COLS_RIGHT:
			setCursor(cursor.x + param -1, cursor.y);
			break;
		case EscCommand.COLS_LEFT:
			setCursor(cursor.x - param + 1, cursor.y);
			break;
		// Stores the position without moving the cursor, so neither setCursor nor the graph
		// detector is involved.
		case EscCommand.POS_SAVE:
			cursorSaved.x = cursor.x;
			cursorSaved.y = cursor.y;
			break;
		case EscCommand.POS_REST:
			setCursor(cursorSaved.x, cursorSaved.y);
			break;
		// Numbers are 1-based: bytes 5;10 with this command put the cursor at column 9, row 4, and
		// a missing number becomes -1, which setCursor clamps to 0.
		case EscCommand.POS_SET2:
		case EscCommand.POS_SET1:
			setCursor(param2 - 1, param - 1);
			break;
		// Only parameter 2 clears; the whole screen becomes spaces with attribute 0, and the
		// cursor goes home.
		case EscCommand.SCRN_CLEAR:
			if (param == 2) {
				fill(inScreenM, 0, ROWS, 0, COLUMNS, (byte) ' ');
				fill(inAttrM, 0, ROWS, 0, COLUMNS, (byte) 0);
				setCursor(0, 0);
			}
			break;
		// Clears characters and attributes from the cursor to the end of the row and resets selEn
		// through clearLine.
		case EscCommand.ROW_LEFT_CLEAR:
			clearLine(cursor.x, cursor.y);
			fill(inAttrM, cursor.y, cursor.y + 1, cursor.x, COLUMNS, (byte) 0);
			// A clear at column 0 of the row after the streak's last row extends the streak; the
			// seventh, on row 7, also blanks rows 8 to the bottom and restarts the count.
			if ((cursor.x == 0) && (cursor.y == (lastESC_K_Count+1))){
				ESC_K_Count =   (byte)(lastESC_K_Count+1);
				if(ESC_K_Count == 7){
					fill(inScreenM, ESC_K_Count + 1, ROWS, 0, COLUMNS, (byte) ' ');
					fill(inAttrM, ESC_K_Count + 1, ROWS, 0, COLUMNS, (byte) 0);
					ESC_K_Count = 0;
				}
			}
			break;
		// Later written cells get this attribute; -1 stops writes from changing attributes.
		case EscCommand.SEL_EN:
			selEn = param;
			break;
		default:
			Log.d(MainActivity.TAG, "UpdateTerminalThread.processCmd cmd unknown "
					+ "" + (char)command.cmd + " y " + param + " x " + param2);
			break;
		}
	}

	/**
	 * Blanks row y from column x to its end; attributes are left to the caller.
	 */
	private void clearLine(int x, int y) {
		fill(inScreenM, y, y + 1, x, COLUMNS, (byte) ' ');
		selEn = 0;
	}
	
	/**
	 * Tracks runs of written characters: a write whose cursor step lands just past the run on the
	 * same row extends it, and any other cursor move closes a non-empty run through checkGraph and
	 * opens an empty one at the new position.
	 */
	private void processGraph(int x, int y){
		if(graphInfo.wasChar){
			graphInfo.wasChar = false;
			if(y == graphInfo.y){
				if(x == (graphInfo.stop + 1)){
					graphInfo.stop = x;
					return;
				}
			}
			// After a write that did not extend the run, the new run starts one column back, so it
			// includes the cell just written.
			if(x > 0){
				x--;
			}
		}
		if(graphInfo.start < graphInfo.stop){
			checkGraph();
		}
		graphInfo.y = y;
		graphInfo.start = x;
		graphInfo.stop = x;
	}
	
	/**
	 * Numbers the closed runs of one redraw cycle; a run whose span differs from the one recorded
	 * for its row records the new span and restarts the numbering.
	 */
	private void checkGraph(){
		LineInfo curLine = lineInfo[graphInfo.y];
		if((curLine.start != graphInfo.start)
		|| (curLine.stop != graphInfo.stop)){
			curLine.start = graphInfo.start;
			curLine.stop = graphInfo.stop;
			clearGraphInfo();
		}
		// maxNumber is found when a run reaches a row already numbered 1, and from then on number
		// wraps to 1: with maxNumber 4, the runs count 1, 2, 3 and then 1 again.
		graphInfo.number++;
		if(graphInfo.maxNumber == 0){
			if(curLine.number == 1){
				graphInfo.maxNumber = graphInfo.number;
			}
		}
		if(graphInfo.maxNumber != 0 && graphInfo.number >= graphInfo.maxNumber){
			graphInfo.number = 1;
		}
		if(curLine.number == 0){
			curLine.number = graphInfo.number;
		}
		// A row whose stored number disagrees with the counter restarts the numbering.
		if(curLine.number != graphInfo.number){
			clearGraphInfo();
		}
		// Each arrival at run 1 counts toward graphRepeatCount; once it is reached, every such
		// arrival calls setGraphMode(true), which takes one sample.
		if(curLine.number == 1){
			graphInfo.count++;
			if(graphInfo.count >= graphRepeatCount){
				graphInfo.count = graphRepeatCount;
				setGraphMode(true);
			}
		}
	}
	
	/**
	 * Does nothing while the counter is 0; otherwise forgets the cycle length and every row number
	 * and turns graph mode off.
	 */
	private void clearGraphInfo(){
		if(graphInfo.number != 0){
			graphInfo.maxNumber = 0;
			graphInfo.number = 0;
			for(int i=0; i<ROWS; i++){
				lineInfo[i].number = 0;
			}
			setGraphMode(false);
		}
	}
	
	private void newPlot(){
		if(plots!= null){
			plots.addPlotView(plots.createNewPlot());
		}
		
	}
	
	/**
	 * Turning graph mode on rescans all rows. Each numbered row whose span yields a number becomes
	 * plot c in row order, titled from the text left of its span and typed from the whole row, and
	 * a plot is added when plots has no more than c. Then one sample per plot goes into slot
	 * graphLast, and the ring index advances.
	 */
	private void setGraphMode(boolean v) {
		graphCount = 0;
		
		graphMode = v;

		if(graphMode){
			int c = 0;
			for(int i=0; i<ROWS; i++){
				if(getGraphValue(-1, i, 0, 0)){
					graphValues[c].y = i;
					graphValues[c].title = getGraphString(graphValues[c].y, 0, lineInfo[graphValues[c].y].start);
					graphValues[c].type = getGraphString(graphValues[c].y, 0, COLUMNS);
					if(plots != null){
						if(c >= plots.getCount()){
							newPlot();
						}
					}
					c++;
				}
			}
			graphFirst = 0;
			graphLast = 0;
			graphCount = c;
		}

		if(v){
			if(graphCount <= 0)
				return;
			for (int i = 0; i < graphCount; i++) {
				getGraphValue(i, graphValues[i].y, 0, 0);
			}
			// graphFirst is pushed on when graphLast reaches it.
			graphLast = incGraphPoi(graphLast);
			if(graphLast == graphFirst){
				graphFirst = incGraphPoi(graphFirst);
			}
		}
	}
	
	/**
	 * Advances a ring index, wrapping GRAPH_BUF_SIZE - 1 to 0.
	 */
	private int incGraphPoi(int poi){
		poi++;
		if(poi >= GRAPH_BUF_SIZE){
			poi=0;
		}
		return poi;
	}
	
	/**
	 * Reads the live matrix, not the snapshot.
	 */
	private byte getGraphValueGetChar(int start, int stop, int row){
		return inScreenM[row][start];
	}
	
	/**
	 * With plotNum -1 it only tests whether the row's span starts with a number; with a plot
	 * number it also adds the value to that plot and stores it in graphValues. Rows with no cycle
	 * number give false.
	 */
	private boolean getGraphValue(int plotNum, int row, int start, int stop) {
		
		if(lineInfo[row].number == 0){
			return false;
		}
		
		boolean wasNumber = false;
		byte val = ' ';
		String str = "";
		
		start = lineInfo[row].start;
		stop = lineInfo[row].stop;
		// Leading spaces are skipped; the first other character starts the token, and the method
		// returns after trying that one token.
		do {
			// skip leading spaces, then parse the first number found
			if(val != ' '){
				str += (char) val;
			} else {
				val = getGraphValueGetChar(start, stop, row);
				start++;
				continue;
			}
			
			// Digits, '.' and '-' extend the token, and the first other character is appended too.
			// parseDouble trims whitespace, so "12.5 " gives 12.5, while "12.5V" fails and gives
			// false. Reaching the row's end returns false.
			while((val > '/') && (val < ':') || (val == '.') || (val == '-') || (val == '7')){
				val = getGraphValueGetChar(start, stop, row);
				start++;
				if(start >= COLUMNS){
					return wasNumber;
				}
				str += (char) val;
			}
			
			double d;
			
			try{
				d = Double.parseDouble(str);
				wasNumber = true;	
				if(plotNum != -1){
					if(plots != null){
						if(plots.getPlot(plotNum) == null){
							// When plots has no plot at this index, one is created before the
							// value is added.
							newPlot();
						}
						plots.getPlot(plotNum).addValue(d);		
						if(graphValues[plotNum] != null){
							if(graphValues[plotNum].title != null){
								plots.getPlot(plotNum).setTitle(graphValues[plotNum].title);
							}
						}
					}
					// Stores the sample in ring slot graphLast; setGraphMode advances the slot
					// afterwards.
					graphValues[plotNum].values[graphLast] = d;
					
				}
			}
			catch (NumberFormatException nfe) {
			}
			return wasNumber;
		} while (start < COLUMNS);

		return wasNumber;
	}

	

	/**
	 * Reads snapshot columns x1 to x2 of row y, drops bytes at or below a space (bytes above 127
	 * are negative and are dropped too) and joins words with single spaces: "  Temp   C " gives
	 * "Temp C".
	 */
	private String getGraphString(int y, int x1, int x2) {
		String s = "";
		boolean separator = false;
		for (int x = x1; x < x2; x++) {
			byte curSym = outScreenM[y][x];
			
			if(curSym == ' '){
				if(s.length() > 0)
					separator = true;
			} else if(curSym > ' '){
				if(separator){
					s += " ";
					separator = false;
				}
				s += (char)curSym;
			}
		}
		return s;
	}

	/**
	 * Every cursor move goes through here: the clear streak is restored, the position clamped and
	 * the graph detector told; setCursor(-3, ROWS + 2) lands at column 0 of the last row.
	 */
	private void setCursor(int x, int y) {

		ESC_K_Count = lastESC_K_Count;
		cursor.x = x;
		cursor.y = y;

		if (cursor.x < 0)
			cursor.x = 0;
		if (cursor.x >= COLUMNS)
			cursor.x = COLUMNS - 1;
		if (cursor.y < 0)
			cursor.y = 0;
		if (cursor.y >= ROWS)
			cursor.y = ROWS - 1;
		
		processGraph(cursor.x, cursor.y);
	}
	
	
	/**
	 * Lets readNumber give back the parsed number besides the byte that ended it.
	 */
	private class IntContainer{
		public int value = 0;
	}
	
	private IntContainer readNumberY = new IntContainer();
	private IntContainer readNumberX = new IntContainer();

	/**
	 * Reused for every command; a number that is not given is 0.
	 */
	EscCommand cmdToProcess = new EscCommand();
	
	/**
	 * Reads bytes one at a time and applies them to the live screen; it runs until cancel, and
	 * pause holds it in a waiting loop.
	 */
	private class UpdateTerminalThread extends Thread {

		private Object sync = new Object();
		private volatile boolean running = true; // cancel() comes from another thread, even before run()
		private boolean pause = false;

		public UpdateTerminalThread() {
		}

		public void run() {
			byte val = 0;
			while (running) {
				
				// Polls every 200 ms while paused, until cancel().
				while(pause && running){
					synchronized (sync){
						try {
							sync.wait(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// A 0 byte is taken as nothing read and is skipped.
				val = Bluetooth.readTimeout();
				if (val != 0) {
					// Saving and zeroing the clear streak here means a byte that neither moves the
					// cursor nor makes a matching clear ends the streak.
					lastESC_K_Count = ESC_K_Count;
					ESC_K_Count = 0;
					switch (val) {
					case EscCommand.ESC:
						processEscCommand();
						break;
					// LF moves down one row in the same column, and CR returns to column 0; on the
					// last row LF stays there, since setCursor clamps and nothing scrolls.
					case 10:
						setCursor(cursor.x, cursor.y + 1);
						break;
					case 13:
						setCursor(0, cursor.y);
						break;
					// Pads with spaces up to the next multiple of TAB_SIZE; x 3 fills columns 3 to
					// 7 and leaves the cursor at 8. At a multiple of TAB_SIZE it does nothing, and
					// near the row's end it stops at the last column.
					case 9:
						while ((cursor.x % TAB_SIZE) != 0 && cursor.x < COLUMNS - 1) {
							val = ' ';
							inScreenM[cursor.y][cursor.x] = val;
							if (selEn != -1)
								inAttrM[cursor.y][cursor.x] = (byte) selEn;
							setCursor(cursor.x + 1, cursor.y);
							inScreenChanged = true;
						}
						break;
					// Backspace moves left without erasing; at column 0 it stays.
					case 8:
						setCursor(cursor.x - 1, cursor.y);
						break;
					default:
						putChar(val);
						break;
					}
				}
				
			}
		}
		
		/**
		 * Reads up to two digits into nValue and returns the byte after them; when the first byte
		 * is not a digit, it is returned and nValue is left unchanged. For "12;" it sets 12 and
		 * returns ';', and for "123" it sets 12 and returns '3'.
		 */
		private byte readNumber(IntContainer nValue){
			byte oneByte = Bluetooth.readTimeout();
			if (Character.isDigit((char) oneByte)) {
				String number = "";
				number += (char) oneByte;
				oneByte = Bluetooth.readTimeout();
				if (Character.isDigit((char) oneByte)) {
					number += (char) oneByte;
					oneByte = Bluetooth.readTimeout();
				}
				nValue.value = Integer.parseInt(number);
			}
			return oneByte;
		}
		
		/**
		 * Only ESC followed by SQ_BRACKET is handled; any other byte after ESC is dropped along
		 * with the ESC.
		 */
		private void processEscCommand() {
			byte oneByte = Bluetooth.readTimeout();
			switch (oneByte) {
				case EscCommand.SQ_BRACKET:
					// Numbers not given are 0, so "ESC[H" goes home.
					readNumberY.value = 0;
					readNumberX.value = 0;
					oneByte = readNumber(readNumberY);
					cmdToProcess.y = readNumberY.value;
					
					if (oneByte == EscCommand.SEMICOLON) {
						oneByte = readNumber(readNumberX);
					}
					cmdToProcess.x = readNumberX.value;
					// The byte that ended the numbers is the command; for bytes [5;10 followed by
					// a command byte, y is 5 and x is 10.
					cmdToProcess.cmd = oneByte;
					processCmd(cmdToProcess);
					break;
				default:
					break;

			}
		}
		
		/**
		 * Writes one byte at the cursor and advances; bytes above 127 are dropped, and so are
		 * control bytes other than the arrow codes 16, 17, 19 to 22, 30 and 31.
		 */
		private void putChar(byte val){
			if ((val & 0x80) != 0)//more than 127
			   return;
			
			if (val < ' ') {
				switch (val) {
						case 16:
						case 17:
						case 21:
						case 20:
						case 19:
						case 22:
						case 30:
						case 31://▼
						break;
					default:
				  return;
				}
			}

			if (cursor.x < COLUMNS)
				if (cursor.y < ROWS) {
					inScreenM[cursor.y][cursor.x] = val;
					if (selEn != -1){
						inAttrM[cursor.y][cursor.x] = (byte) selEn;
						graphInfo.wasChar = true;
					}					
					// At the last column setCursor clamps, so the cursor stays put and the next
					// character overwrites that cell.
					setCursor(cursor.x + 1, cursor.y);
					inScreenChanged = true;
				}
		}

		/**
		 * Takes effect at the next check of running, after the current read or pause wait.
		 */
		public void cancel() {
			running = false;
		}
		
		/**
		 * Seen by the loop in run within about 200 ms, through the timed wait.
		 */
		public void pause(boolean p){
			pause = p;
		}
	}
}
