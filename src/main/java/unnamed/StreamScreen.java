/*
 * Plays a media stream that arrives in chunks. Each downloaded chunk in item.payload is wrapped in
 * a prepared Player, which is started when the current one reaches END_OF_MEDIA, and the host is
 * asked for the following chunk through result events. Keys and commands switch between the
 * player, menu, track-info and skip views, change volume, seek, or dismiss the screen. Dismissing
 * reports the position, cancels the stream task and resets state before the host is told. A
 * one-second Timer polls media time, clears short feedback messages and re-checks timed image and
 * overlay segments. Player callbacks, the timer thread and UI calls share fields guarded by
 * playerLock, timeLock and layoutLock, and bind must run before attach because attach reads the
 * item.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Serves as the PlayerListener for whichever Player is current, and as the ItemProvider that feeds
 * the wrapped lines list to textPanel.
 */
public final class StreamScreen extends Screen implements PlayerListener, ItemProvider {
	private final static Vector EMPTY_LIST = new Vector(0);
    private final ResultCallback host;
    private final TitleBar titleBar;
    /**
     * Download progress from 0 to 100, clamped by setBufferPercent and drawn only while
     * isBuffering holds.
     */
    private int bufferPercent;
    private Image audioIcon;
    private Image volumeIcon;
    private Image pauseIcon;
    private Image playIcon;
    private Image noSkipIcon;
    private Image hotkeysIcon;
    private Image hotkeysNoSkipIcon;

    /**
     * Shared holder for the playing item, including its payload, cookies, failure count and timing
     * fields, which this screen both reads and writes.
     */
    private SelectionHolder item;
    /**
     * Image segments; the head of this vector is shown as currentImage once refreshQueue finds it
     * due.
     */
    private Vector pendingContent;
    /**
     * Overlay segments; the head of this vector becomes currentOverlay, whose label is wrapped
     * into the menu lines.
     */
    private Vector queuedContent;
    /**
     * The segment currently decoded into currentImage. refreshQueue compares it with the head of
     * pendingContent to detect a change.
     */
    private Segment currentImageSegment;
    private Segment currentOverlay;
    private final Object layoutLock;
    private Image currentImage;
    /**
     * Position in seconds at which onTick calls refreshQueue next; -1 or 0 disables the check.
     */
    private int nextTransitionTime;
    /**
     * Total length in seconds, used for the time label, for skip clamping and as the end point
     * after the last chunk.
     */
    private int duration;
    /**
     * Length in seconds of the chunk now playing; clearPlayer adds it to chunkBase so the next
     * chunk continues from there.
     */
    private int chunkLength;
    private final Object timeLock;
    /**
     * position is always chunkBase + elapsedInChunk, updated under timeLock. For example,
     * chunkBase 60 with a media time of 12.5 s gives elapsedInChunk 12 and position 72.
     */
    private volatile int elapsedInChunk;
    private volatile int chunkBase;
    private volatile int position;
    private final StringBuffer labelBuffer;
    /**
     * Millisecond timestamps, where 0 means no timing is running; onShow turns them into
     * item.downloadTime and item.underflowTime.
     */
    private long fetchStartTime;
    private long waitStartTime;
    private final Font labelFont;
    private final int lineHeight;
    
	// view modes
	private final static int PLAYER = 1;
	private final static int MENU = 2;
	/** Shows skip location controls, presented on top of player */
	private final static int SKIP = 3;
	private final static int TRACKINFO = 4;
	
    /**
     * Title bar, one status line and a 5 px band that holds the buffering bar.
     */
    private final int headerHeight;
    /**
     * Top of the text panel: headerHeight normally, or just below the video band in TRACKINFO.
     * repaintItem offsets repaints by this value.
     */
    private int bodyBottom;
    private final Object playerLock;
    /**
     * player is the chunk being played; preparedPlayer is the next chunk, already realized,
     * waiting for END_OF_MEDIA or onShow to start it.
     */
    private volatile Player player;
    private volatile Player preparedPlayer;
    private volatile boolean playing;
    private volatile boolean paused;
    /**
     * Taken from item.nextCookie when a chunk is prepared. It tells startPendingPlayer and
     * END_OF_MEDIA whether more chunks should follow.
     */
    private boolean hasNextChunk;
    /**
     * True between onShow and onHide; setSoftCommand ignores requests while it is false.
     */
    private boolean active;
    private Command softCommand;
    /**
     * Number of automatic refetches already issued for the current failure run; once it reaches 4
     * without success, failed is set and the retry soft key is offered.
     */
    private int retryCount;
	private boolean failed;
	/**
	 * 0 means no feedback is shown. showControlFeedback sets it to 1 and onTick clears the message
	 * when it passes 2, so feedback lasts about two ticks.
	 */
	private int feedbackTicks;
	private final boolean prefetchDisabled;
	/**
	 * Device flag derived from the agent property; when set, startPlayer does not push the stored
	 * volume onto a prefetched player.
	 */
	private final boolean samsungFix;
	/**
	 * Message key that, while set, replaces the normal status label.
	 */
	private volatile String feedbackKey;
	/**
	 * -1 when no seek is being chosen; otherwise the target in seconds, which paint shows in place
	 * of position.
	 */
	private volatile int skipTarget = -1;
	/**
	 * Position when skip mode was entered; confirmSkip only seeks if the target moved away from
	 * it.
	 */
	private int skipOrigin;
	
	/**
	 * awaitingFirstShow lets the first segment change or video start open the menu once;
	 * pendingHint defers that opening until the user stops pressing keys.
	 */
	private boolean awaitingFirstShow;
	private boolean pendingHint;
	/**
	 * lastKeyTime feeds isIdle. lastKey remembers the previous back action so cycleBackAction can
	 * escalate from it.
	 */
	private long lastKeyTime;
	private int lastKey;
	/**
	 * While a dismissal is under way, further finish calls are parked in pendingDismiss and
	 * replayed by the next onShow.
	 */
	private volatile boolean dismissing;
	private volatile Command pendingDismiss;
	private boolean hintVisible;
	private volatile int mode;
	private volatile int modeBeforeSkip;
	
	private String subtitle;
	/**
	 * Mixed list of String text lines, Image lines and Integer spacers; getItemLayout maps each
	 * element type to a layout value.
	 */
	private Vector lines;
	private final ScrollWidget textPanel;
	private final int fontHeight;
    /**
     * Holds textPanel scroll states saved when the menu opens, popped when finish returns to the
     * player.
     */
    private final Stack scrollStateStack;
    
	private volatile VideoControl videoControl;
	private volatile boolean videoPending;
	private volatile boolean videoVisible;
	private volatile boolean videoReady;
	private int videoTop;
	private int videoBottom;
	/**
	 * -1 means compute the video position; values of 0 or more from settings fix the display
	 * location.
	 */
	private int videoX = -1;
	private int videoY = -1;
    private volatile boolean videoRepaint;
    
	private Image videoAboveIcon;
	private Timer timer;
	
	private String errorMessage;
	/**
	 * Usage counters sent in buildReport and zeroed after each report; reportId increases once per
	 * report.
	 */
	private int reportId;
	private int pausePlayCount;
	private int nextCount;
	private int autoNextCount;
	private int replayCount;
	private int restartCount;
	private int previousCount;
	private int skipBackCount;
	private int skipForwardCount;
	private int volUpCount;
	private int volDownCount;
	private int barSkipCount;
	private int leftHotCount;
	/**
	 * Stored volume from 0 to 100, applied to each new player; -1 means no volume is set.
	 */
	private volatile int volume = -1;

    
    /**
     * Loads icons and settings, then sizes the header and text panel from the canvas fonts and
     * content area.
     */
    public StreamScreen(final ResultCallback host){
    	this.host = host;
        labelBuffer = new StringBuffer();
        playerLock = new Object();
        timeLock = new Object();
        layoutLock = new Object();
        titleBar = new TitleBar(canvas);
        labelFont = canvas.smallFont;
        lineHeight = canvas.getAdjustedFontHeight(labelFont);
        // Extra 5 px below the status line leaves room for the 4 px buffering bar.
        headerHeight = titleBar.height + lineHeight + 5;
    	audioIcon = ImageCache.loadImage("/audio_ctl.png");
    	volumeIcon = ImageCache.loadImage("/audio_ctl_vol.png");
    	pauseIcon = ImageCache.loadImage("/audio_ctl_pause.png");
    	playIcon = ImageCache.loadImage("/audio_ctl_play.png");
    	noSkipIcon = ImageCache.loadImage("/audio_ctl_nosk.png");
    	hotkeysIcon = ImageCache.loadImage("/hotkeys.png");
    	hotkeysNoSkipIcon = ImageCache.loadImage("/hotkeys_nosk.png");
    	videoAboveIcon = ImageCache.loadImage("/video_above.png");
		// Only the exact string "true" disables early player creation; any other value, or a
		// missing one, leaves it enabled.
		prefetchDisabled = "true".equals(canvas.settings.getProperty("Cymeza-AudioPrefetchDisabled", null));

		volume = canvas.getDefaultVolume();
		// Substring match, so any agent value containing the marker enables the flag.
		samsungFix = canvas.settings.getProperty("Cymeza-Agent", "?").indexOf("Samsung-SPHA9") >= 0;
    	
		String videoXText = canvas.settings.getProperty("Cymeza-VideoX", "-1");
		String videoYText = canvas.settings.getProperty("Cymeza-VideoY", "-1");
		// videoX is parsed first, so if only videoY is malformed, videoX keeps its parsed value
		// and videoY stays -1.
		try {
			videoX = Integer.parseInt(videoXText);
			videoY = Integer.parseInt(videoYText);
		} catch (NumberFormatException nfe) {
			canvas.platform.log("Parsing videoX/Y", nfe);
		}

		scrollStateStack = new Stack();
		Font mediumFont = canvas.getMediumFont();
		fontHeight = canvas.getAdjustedFontHeight(mediumFont);

		// Created at full content height; onSizeChanged later shrinks it to the area below
		// bodyBottom.
		textPanel = new ScrollWidget(
			this,
			0,
			canvas.getWidth(),
			canvas.getContentHeight(),
			mediumFont,
			fontHeight,
			Palette.panelText,
			Palette.panelBackground,
			Palette.panelBorder,
			Palette.panelSelection
		);
		textPanel.setMarquee(false, canvas.platform);
		
		mode = PLAYER;
	}
    
    public final String toString(){
    	return "StreamScreen";
    }
    
	/**
	 * Stores the caller's holder and vectors by reference, so reset later empties the caller's
	 * vectors too. Returns this so that attach can be chained.
	 */
	public final StreamScreen bind(final SelectionHolder item, final Vector pendingContent, final Vector queuedContent) {
		this.item = item;
		this.pendingContent = pendingContent;
		this.queuedContent = queuedContent;
		return this;
	}
    
    /**
     * lines is null only after construction or reset, so layout, duration and the first-show flags
     * are set up once per item. Re-attaching after the menu keeps the existing playback state.
     */
    public final void attach(){
        if(lines == null){
    		buildLines();
    		onSizeChanged(canvas.getWidth(), canvas.getContentHeight());
            duration = item.getDuration();
            awaitingFirstShow = true;
            pendingHint = false;
        }
        canvas.show(this);
    }
    
    /**
     * Stops playback and the timer and clears all per-item state. The usage counters and stored
     * volume are left alone, so they carry over to the next item.
     */
    public final void reset(){
        releasePlayer();

        if (timer != null) {
        	timer.cancel();
        	timer = null;
        }
		mode = PLAYER;
		lines = null;
		scrollStateStack.removeAllElements();
		synchronized(layoutLock) {
			textPanel.reset();
		}
        item.setItem(null);

        // Each segment is reset before it is removed, which matches what pruneQueue and
        // refreshQueue do with discarded segments.
        while(pendingContent.size() > 0){
            ((Segment) pendingContent.elementAt(0)).reset();
	        pendingContent.removeElementAt(0);
        }
        while(queuedContent.size() > 0){
            ((Segment) queuedContent.elementAt(0)).reset();
	        queuedContent.removeElementAt(0);
        }
        currentImageSegment = null;
        currentOverlay = null;
        currentImage = null;
        nextTransitionTime = -1;
        fetchStartTime = 0;
        waitStartTime = 0;
        chunkBase = 0;
		position = 0;
		duration = 0;
		retryCount = 0;
		playing = false;
		paused = false;
		feedbackKey = null;
		hasNextChunk = false;
		failed = false;
		skipTarget = -1;
		errorMessage = null;
		bufferPercent = 0;
		pendingHint = false;
		lastKey = 0;
    }
    
    /**
     * Runs on every show. The steps go in order: replay a deferred dismissal, refresh segments,
     * account for failed fetches, restore commands, prepare a downloaded chunk, start or resume
     * playback, and start the timer. Any Throwable is shown as errorMessage rather than
     * propagated.
     */
    public final void onShow(){
		lastKey = 0;
    	dismissing = false;
        // A dismissal requested during the previous one finishes here instead of resuming
        // playback.
        if(pendingDismiss != null){
            canvas.platform.log("Do pending dismiss");
        	finish(pendingDismiss);
        	pendingDismiss = null;
        	return;
        }
        try{
            canvas.platform.log("SS.SN - paused: " + paused);
        	refreshQueue();
        	
            // failureCount is compared with retryCount to detect a new failed fetch. A fetch is
            // retried up to 5 times in all (retryCount 0..4), and after that failed offers the
            // retry command.
            int actualHit = item.failureCount;
            // Example: failureCount 1, retryCount 0 and no fetch pending gives retryCount 1 and
            // one refetch; a later show with both at 1 does nothing. failureCount 5 with
            // retryCount 4 sets failed.
            if(actualHit > 0 || retryCount > 0 ){
                if(! item.fetchPending){
            		if(actualHit > retryCount){
                        if(retryCount <= 3){
                            retryCount++;
                            fetchNextContent();
                        }else{
                    		failed = true;
                        }
            		}else if(actualHit == 0){
            			retryCount = 0;
            		}
                }
        	}
            
            active = true;
            canvas.addCommand(mode == SKIP ? Commands.cancel : Commands.done);
            updateLeftCommand();
            // A payload with no prepared player means a new chunk has arrived. Its download and
            // wait times are recorded first, and the pending skip is cleared because the chunk
            // answers it.
            if(preparedPlayer == null && item.payload != null){
            	// content has been downloaded since last show
                item.downloadTime = fetchStartTime > 0 ? (int) (System.currentTimeMillis() - fetchStartTime) : 0;
                fetchStartTime = 0;
                item.underflowTime = waitStartTime > 0 ? (int) (System.currentTimeMillis() - waitStartTime) : 0;
                waitStartTime = 0;
                canvas.platform.log("hSN clear skiptime: " + item.skipTime);
                item.skipTime = -1;

                // With prefetch disabled, a chunk only becomes a Player when none is active;
                // otherwise the payload stays in the item until END_OF_MEDIA prepares it.
                if(! prefetchDisabled || player == null){
		            try {
		                preparedPlayer = createPlayer(new ByteArrayInputStream(item.payload), item.mediaType);
		                // The payload is cleared only after createPlayer returns, because
		                // createPlayer logs its length.
		                item.payload = null;
		                hasNextChunk = item.nextCookie != null;
		            }catch(OutOfMemoryError oom){
		            	canvas.platform.log("Prep OoM fm:" + Runtime.getRuntime().freeMemory(), oom);
		            	Runtime.getRuntime().gc();
		            	canvas.platform.log("Prep OoM - gc fm " + Runtime.getRuntime().freeMemory());
		            	if(player == null){
		            		throw oom;
		            	}
		            }
                }
            }
            
        	canvas.platform.log("SN - check to play");
            // With no player the prepared chunk is started. A stopped player is resumed unless the
            // user paused it.
            if(! playing){
                if(player == null){
                	startPendingPlayer();
                }else if(! paused){
                    canvas.platform.log("SN - restart aP");
		            try{
		                player.start();
		                updateVideoVisibility();
		            }catch(MediaException e){
		            	errorMessage = e.toString();
		            	canvas.platform.log("Restart Player ", e);
		            	clearPlayer();
		            }
                }
            }
            
    		// First run after one second, then once per second, on the Timer's own thread. reset
    		// cancels it, and the next onShow creates a new one.
    		if (timer == null) {
    			timer = new Timer();
    			TimerTask task = new TimerTask() {
    				public void run() {
    					onTick();
    				}
    			};
    			timer.schedule(task, 1000, 1000);
    		}
        }catch(Throwable t){
            errorMessage = "ShowNotify " + t.toString();
            canvas.platform.log("ShowNotify fm:" + Runtime.getRuntime().freeMemory(), t);
            canvas.repaint();
        }
    }

	/**
	 * Marks the screen inactive so that soft-key changes are deferred until the next onShow.
	 */
	public final void onHide() {
		active = false;
		canvas.clearCommands();
	}

	/**
	 * retry clears the failure counters before fetching, so the next onShow does not count the old
	 * failures again. pause only stops playback and never resumes it.
	 */
	public final void onCommand(final Command command) {
		if(command == Commands.retry){
            item.resetFailureCount();
            retryCount = 0;
			failed = false;
            updateLeftCommand();
            fetchNextContent();
        }else if(command == Commands.select){
        	handleSelect();
        }else if(command == Commands.more){
        	openMenu();
        }else if(command == Commands.player){
        	finish(command);
        }else if(command == Commands.back){
        	finish(command);
        }else if(command == Commands.done){
            finish(command);
		}else if(command == Commands.play){
			confirmSkip();
		}else if(command == Commands.pause){
            canvas.platform.log("SS Pause if not paused");
            if(! paused){
                togglePause();
            }
		}else if(command == Commands.cancel){
			endSkipMode();
		}
	}
	
	/**
	 * Digit and letter codes map directly to actions. Seek, next and previous show the not-allowed
	 * feedback (code 33) when the item blocks skipping. Other keys fall through to game actions,
	 * which in player mode call onKey again with the matching digit.
	 */
	public final void onKey(final int keyCode) {
		final int gameAction;
		lastKeyTime = System.currentTimeMillis();
		switch (keyCode) {
		case '2':
            volUpCount++;
			showControlFeedback(keyCode);
			adjustVolume(10);
			return;
		case '8':
            volDownCount++;
			showControlFeedback(keyCode);
			adjustVolume(-10);
			return;
		// leftHotCount is counted before the blocked check, so refused presses are reported too.
		case '4':
            leftHotCount++;
			if(item.isSkipBlocked()){
				showControlFeedback(33);
				return;
			}
			cycleBackAction();
			return;
		case '6':
			if(item.isSkipBlocked()){
				showControlFeedback(33);
				return;
			}
			showControlFeedback(keyCode);
			playNext();
			return;
		case '5':
			if (mode == SKIP) {
				confirmSkip();
				return;
			}
			showControlFeedback(keyCode);
			togglePause();
			return;
		case '*':
		case '#':
			if(item.isSkipBlocked()){
				showControlFeedback(33);
				return;
			}
			showControlFeedback(keyCode);
			handleSkip(keyCode);
			return;
		case 'B':
			if(item.isSkipBlocked()){
				showControlFeedback(33);
				return;
			}
			showControlFeedback(keyCode);
			handleSkip(keyCode);
			return;
		// '0' enters skip mode without moving the target; a second '0' while skipping confirms.
		case '0':
			if (mode == SKIP) {
				confirmSkip();
				return;
			}
			if(item.isSkipBlocked()){
				showControlFeedback(33);
				return;
			}
			showControlFeedback(keyCode);
			handleSkip(keyCode);
			return;
		case 'R':
		case 'P':
			if(item.isSkipBlocked()){
				showControlFeedback(33);
				return;
			}
			// 'R' in the first 3 seconds is treated as previous, the same threshold cycleBackAction
			// uses.
			if(position >= 3 && keyCode != 'P'){
				showControlFeedback(keyCode);
				handleSkip(keyCode);
				return;
			}
			showControlFeedback('P');
			playPrevious();
			return;
		// A carriage return behaves like the back command.
		case '\r':
			finish(Commands.back);
			return;
		}
		switch(gameAction = canvas.getGameAction(keyCode)) {
		// In SKIP this steps the target forward 15 s. In PLAYER it means next. In other modes
		// handleSelect runs, which does nothing in MENU or TRACKINFO.
		case Canvas.RIGHT:
			if (mode == SKIP) {
				handleSkip('#');
				break;
			}
			if(mode == PLAYER){
				if(! item.isSkipBlocked()){
					onKey('6');
					break;
				}
				showControlFeedback(33);
				break;
			}
			handleSelect();
			break;

		case Canvas.FIRE:
			handleSelect();
			break;

		// In MENU or TRACKINFO, LEFT leaves through finish(back), which returns to the player view
		// rather than dismissing.
		case Canvas.LEFT:
			if (mode == PLAYER) {
				if(! item.isSkipBlocked()){
					cycleBackAction();
					break;
				}
				showControlFeedback(33);
				break;
			}

			if (mode == SKIP) {
				handleSkip('*');
				break;
			}

			finish(Commands.back);
			break;

		case Canvas.UP:
			if (mode == SKIP) {
				break;
			}

			if (mode == PLAYER) {
				onKey('2');
				break;
			}

			{
				// Scrolling up past the top of the menu of a video item switches to TRACKINFO,
				// where the video is shown.
				boolean scrolled = textPanel.scrollUp(false);
				if (! scrolled && mode == MENU && item.hasVideo) {
					setMode(TRACKINFO);
				}
			}

			break;

		case Canvas.DOWN:
			if (mode == SKIP) {
				break;
			}
			
			if (mode == PLAYER) {
				onKey('8');
				break;
			}
			
			// DOWN from TRACKINFO goes back to the plain menu before any scrolling.
			if (mode == TRACKINFO) {
				setMode(MENU);
				break;
			}
			
			textPanel.scrollDown(false);
			break;
		}
	}
	
	/**
	 * Repeated presses escalate. The first press picks by position: under 3 s previous, under 15 s
	 * restart, otherwise skip back 15 s. A press after B sends 'R', and a press after R or P goes
	 * to the previous item. For example, at 40 s: B seeks to 25, the next press restarts at 0, and
	 * the next one goes to the previous item.
	 */
	private void cycleBackAction() {
		if(mode == SKIP){
			endSkipMode();
		}
		if (lastKey == 'B') {
			lastKey = 'R';
			onKey('R');
		} else if (lastKey == 'R' || lastKey == 'P') {
			lastKey = 'P';
			onKey('P');
		} else if (position < 3) {
			lastKey = 'P';
			onKey('P');
		} else if (position < 15) {
			lastKey = 'R';
			onKey('R');
		} else {
			lastKey = 'B';
			onKey('B');
		}
	}
	
	/**
	 * Select toggles pause in the player view and commits the target in skip mode; it is ignored
	 * elsewhere.
	 */
	private void handleSelect() {
		if (mode == PLAYER) {
			onKey('5');
			return;
		}
		if(mode == SKIP){
			confirmSkip();
		}
	}

    /**
     * From MENU or TRACKINFO, any command except done just returns to the player and restores the
     * saved scroll state. Otherwise the screen is dismissed, with a second request during
     * dismissal held in pendingDismiss.
     */
    private void finish(final Command command){
    	if(mode != PLAYER && mode != SKIP && command != Commands.done){
    		if(mode == MENU || mode == TRACKINFO){
        		setMode(PLAYER);
        		// restore value before menu selection
				textPanel.setScrollState(scrollStateStack.pop());
    		}
    		return;
    	}
		if(dismissing){
			pendingDismiss = command;
			return;
		}
		// Reporting and cancelling must happen before reset, which clears position and the item.
		cancelStreamTask();
		dismissing = true;
		reportProgress();
        reset();
        host.onResult(ClientController.EVENT_DISMISS, command);
    }
    
    /**
     * Each open from outside the menu and track info pushes a saved panel state, which finish
     * pops. The two calls must stay paired or the stack underflows or grows.
     */
    private void openMenu() {
		// Checks whether a menu view is already open, so that only the first entry saves a scroll
		// state.
		final boolean open = mode == MENU || mode == TRACKINFO;
		awaitingFirstShow = false;
		pendingHint = false;
		// videoTop is set by initVideo, so a video item goes to TRACKINFO only once its video
		// control exists.
		if (item.hasVideo && videoTop > 0) {
			setMode(TRACKINFO);
		} else {
			setMode(MENU);
		}
        textPanel.focusable = true;
		if (!open)
			scrollStateStack.push(textPanel.getScrollState());
    }
    
    /**
     * Rebuilds the panel lines for the current mode: artist and subtitle text, then in menu views
     * the image, overlay label and hotkey picture, separated by Integer spacers.
     */
    private void buildLines() {
		Font font = canvas.getMediumFont();
		int listWidth = canvas.getWidth() - 9;
        String info = item.getArtist() + "\n"
			+ (subtitle != null ? subtitle : "");
        synchronized(layoutLock){
			lines = TextWrap.wrap(info, listWidth, font);
			// In the player view the text is capped at half the content height. Example: height
			// 200 and font height 20 give an allowance of 5; eight wrapped lines become four lines
			// plus a fifth that ends in "..." and is truncated to fit.
			if (mode == PLAYER && canvas.getAdjustedFontHeight(font) * lines.size() > canvas.getContentHeight() / 2) {
				int allowance = canvas.getContentHeight() / 2 / canvas.getAdjustedFontHeight(font);
				if (lines.size() > allowance) {
					String over = (String) lines.elementAt(allowance - 1) + "...";
					lines.setSize(allowance - 1);
					lines.addElement(TextWrap.truncate(over, listWidth, font, true));
				}
			}
			if (mode == MENU && item.hasVideo) {
				if (videoAboveIcon != null) {
					lines.insertElementAt(videoAboveIcon, 0);
				}
			}
			
			// spacer line
			lines.addElement(new Integer(4));
			
			if (mode == MENU || mode == TRACKINFO) {
				if(currentImage != null){
		            lines.addElement(currentImage);
		        }
		        if(currentOverlay != null){
		        	TextWrap.wrapInto(currentOverlay.label, listWidth, font, lines);
		        }
		        
				if (hotkeysIcon != null && hotkeysNoSkipIcon != null) {
		        	lines.addElement(new Integer(4));
					if(item.isSkipBlocked()){
						lines.addElement(hotkeysNoSkipIcon);
					}else{
						lines.addElement(hotkeysIcon);
					}
				}
	        }
            // The panel is reset when the number of lines changes, so its scroll position cannot
            // point past the new end.
            if(lines.size() != textPanel.itemCount){
            	textPanel.reset();
            }
			textPanel.setItemCountVariable(lines.size(), true);
        }
    }

    /**
     * Sets the status message for a control key and restarts the two-tick display. Codes with no
     * message, such as '*', '#' and '0', leave feedbackKey unchanged but still restart the tick
     * count.
     */
    private void showControlFeedback(final int keyCode){
        switch(keyCode){
        	case 33:
        		feedbackKey = "FN_NOT_ALLOWED";
        		break;
            case 'P':
        		feedbackKey = "FN_PREVIOUS";
        		break;
            case '2':
        		feedbackKey = "FN_VOLUME_UP";
        		break;
            case '8':
        		feedbackKey = "FN_VOLUME_DOWN";
        		break;
            case 'R':
        		feedbackKey = "FN_RESTART";
        		break;
            case 'B':
        		feedbackKey = "FN_SKIP_BACK";
        		break;
            case '6':
        		feedbackKey = "FN_NEXT";
        		break;
            case '5':
            	if(paused){
                    feedbackKey = "FN_PLAY";
            	}else{
            		feedbackKey = "FN_PAUSE";
            	}
        		break;
            default:
            	System.out.println("Undisplayed control: " + keyCode);
        }
        // serviceRepaints flushes pending paints before the new label is queued.
        canvas.serviceRepaints();
        canvas.repaint();
        
        feedbackTicks = 1;
    }

	/**
	 * With a player, this stops or starts it and updates the flags at once; the STARTED and
	 * STOPPED events set the same flags again. Without a player, it only flips paused, which
	 * startPlayer reads to decide whether to start the next chunk.
	 */
	private void togglePause() {
        pausePlayCount++;
        try{
            if(player != null){
                if(playing){
					canvas.platform.log("Pause pressed -" + player.getState());
					player.stop();
					paused = true;
					playing = false;
                }else{
					canvas.platform.log("Play pressed -" + player.getState());
					player.start();
					updateVideoVisibility();
					paused = false;
					playing = true;
                }
			}else{
             // Case where press play before loaded
                paused = ! paused;
            }
		}catch(javax.microedition.media.MediaException mex){
			errorMessage = mex.toString();
			mex.printStackTrace();
		}finally{
			canvas.repaint();
		}
	}

	/**
	 * Forcing PLAYER mode first makes finish dismiss, instead of just closing an open menu.
	 */
	private void playNext() {
		nextCount++;
		mode = PLAYER;
		finish(Commands.next);
	}

	private void playPrevious() {
		previousCount++;
		mode = PLAYER;
		finish(Commands.previous);
	}

	/**
	 * '*', '#' and '0' move the target in 15 s steps within 0..duration while in skip mode, to be
	 * committed by confirmSkip. 'R' and 'B' seek at once. Example: at position 100 of 110, '#'
	 * caps the target at 110, and confirming then ends playback in seekTo.
	 */
	private void handleSkip(final int keyCode) {
		if (keyCode == '*' || keyCode == '#' || keyCode == '0') {
			// Without a known duration the target cannot be bounded, so skip mode is not entered.
			if (duration <= 0) {
				return;
			}
			if (mode != SKIP) {
				modeBeforeSkip = mode;
				setMode(SKIP);
				skipOrigin = position;
            	skipTarget = position;
			}
			if (keyCode == '*') {
				skipBackCount++;
				skipTarget -= 15;
				if (skipTarget < 0) {
					skipTarget = 0;
				}
			} else if (keyCode == '#') {
				skipForwardCount++;
				skipTarget += 15;
				if (skipTarget >= duration) {
					skipTarget = duration;
				}
			}
		} else if (keyCode == 'R') {
			restartCount++;
			skipTarget = 0;
			seekTo();
		} else if (keyCode == 'B') {
			replayCount++;
			skipTarget = position - 15;
			if (skipTarget < 0) {
				skipTarget = 0;
			}
			seekTo();
		} else {
			System.out.println("Unhandled skip request: " + keyCode);
			return;
		}
		canvas.repaint();
	}

	/**
	 * Commits the chosen target. If the target did not move, it is simply dropped. The done
	 * command replaces cancel because the view leaves SKIP.
	 */
	private void confirmSkip() {
		barSkipCount++;
		setMode(modeBeforeSkip);
		if(skipTarget != skipOrigin){
			seekTo();
		}else{
			skipTarget = -1;
		}
		canvas.addCommand(Commands.done);
	}
	
	/**
	 * Leaves skip mode without seeking; does nothing outside SKIP.
	 */
	private void endSkipMode() {
		if (mode == SKIP) {
			setMode(modeBeforeSkip);
			canvas.addCommand(Commands.done);
			skipTarget = -1;
		}
	}

    /**
     * Starts the download timer, attaches the usage report (which zeroes the counters), and asks
     * the host for content. The event is resume when there is neither a cookie nor a pending skip,
     * and more otherwise.
     */
    private void fetchNextContent(){
        canvas.platform.log("fNC");
		fetchStartTime = System.currentTimeMillis();
		bufferPercent = 0;
		item.feedback = buildReport();
        final int result;
        if(item.nextCookie == null && item.skipTime < 0){
        	result = ClientController.EVENT_STREAM_RESUME;
        }else{
        	result = ClientController.EVENT_STREAM_MORE;
        }
        host.onResult(result, null);
    }
	
	private void cancelStreamTask() {
		host.onResult(ClientController.EVENT_STREAM_CANCEL, null);
	}
	
	/**
	 * The position is saved as a checkpoint only when playback has moved past zero.
	 */
	private void reportProgress() {
        if(position > 0){
        	item.checkpointTime = position;
        	host.onResult(ClientController.EVENT_STREAM_CHECKPOINT, null);
        }
	}
    
    /**
     * Drops the unconsumed payload, closes the prepared player, then clears the active one, which
     * also advances the clock.
     */
    private void releasePlayer(){
       	item.payload = null;

		if(preparedPlayer != null && preparedPlayer.getState() != Player.CLOSED){
			preparedPlayer.close();
		}
		preparedPlayer = null;
		clearPlayer();
    }
    
    /**
     * Entering TRACKINFO shrinks the text panel to the area below the video band, and leaving it
     * restores the header-based layout. Lines, video visibility and commands are then rebuilt,
     * because all of them depend on the mode.
     */
    private void setMode(int mode) {
    	int previousMode = this.mode;
    	this.mode = mode;
    	if (this.mode == TRACKINFO) {
    		synchronized(layoutLock) {
				bodyBottom = videoBottom + 4;
				textPanel.setSize(canvas.getWidth(), canvas.getContentHeight() - bodyBottom);
			}
            videoRepaint = true;
    	} else if (previousMode == TRACKINFO) {
    		synchronized(layoutLock) {
    			bodyBottom = headerHeight;
    			textPanel.setSize(canvas.getWidth(), canvas.getContentHeight() - bodyBottom);
    		}
    	}
		buildLines();
    	updateVideoVisibility();
        updateCommands();
        updateLeftCommand();
		canvas.repaint();
    }

	private void updateCommands() {
		canvas.addCommand(mode == SKIP ? Commands.cancel : Commands.done);
	}
    
    /**
     * Priority order for the left soft key: retry after a failure, then play in skip mode, then
     * more in the player view, then player in menu views.
     */
    private void updateLeftCommand() {
		setSoftCommand(failed ? Commands.retry :
			mode == SKIP ? Commands.play :
			mode == PLAYER ? Commands.more :
			(mode == MENU || mode == TRACKINFO) ? Commands.player :
			null);
    }
    
	/**
	 * The old soft command is removed before the new one is added, so at most one is shown. While
	 * inactive, nothing changes, which is why onShow calls updateLeftCommand again.
	 */
	private void setSoftCommand(final Command command){
        if(active){
            canvas.removeCommand(softCommand);
	        softCommand = command;
	        if(command != null){
	            canvas.addCommand(command);
	        }
            canvas.repaint();
        }
	}
	
	/**
	 * Detaches the player under playerLock but closes it outside the lock. Because player is
	 * already null, the CLOSED event that follows fails the identity check in playerUpdate. The
	 * clock then moves past the finished chunk: chunkBase 0 and chunkLength 30 give position 30.
	 */
	private void clearPlayer(){
		Player released = null;
        synchronized(playerLock){
            if(player != null){
            	released = player;
            	player = null;
				if(videoControl != null && videoVisible){
					videoControl.setVisible(false);
					videoVisible = false;
				}
	            videoControl = null;
	            videoReady = false;
	            videoPending = false;
	            playing = false;
	            paused = false;
            }
        }
        if(released != null){
			canvas.platform.log("clearing Player - " + Thread.currentThread().toString());
			released.removePlayerListener(this);
        	if(released.getState() != Player.CLOSED){
				released.close();
        	}
            synchronized(timeLock){
	            chunkBase += chunkLength;
	            elapsedInChunk = 0;
	            position = chunkBase;
            }
        }
    }
 
    /**
     * Paints the header and status line, then one of: an error message, the skip bar, the
     * track-info panel, or the player view with text and stacked control icons.
     */
    public final void paint(final Graphics graphics) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getContentHeight();
		graphics.setColor(0xffffff);

		// In TRACKINFO only the areas around the video are filled. The video band itself is
		// cleared only when videoRepaint is set or there is no video control, so the direct video
		// overlay is not painted over on every frame.
		if (mode == TRACKINFO && videoTop > 0) {
			graphics.fillRect(0, 0, canvasWidth, headerHeight);
			graphics.fillRect(0, bodyBottom, canvasWidth, canvasHeight - bodyBottom);
			graphics.setColor(0xd3d3d3);
			if (videoRepaint || videoControl == null) {
				graphics.fillRect(0, headerHeight - 5, canvasWidth, bodyBottom - (headerHeight - 5));
				videoRepaint = false;
			} else {
				graphics.fillRect(0, headerHeight - 5, canvasWidth, 5);
			}
        } else {
		  graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		}
        
        if (item == null || titleBar == null) {
			return;
		}
		int leftStart = 1;
		int y = 0;
		titleBar.title = item.getName();
		titleBar.paint(graphics, 0, y);
		y += titleBar.height;
		
		graphics.setFont(labelFont);
		graphics.setColor(Palette.statusBackground);
		graphics.fillRect(0, y, canvasWidth, lineHeight);
		graphics.setColor(Palette.statusText);

        // Label priority: control feedback, then skip prompt, then playing, then paused, then
        // buffering or retrying. An error message suppresses the buffering label.
        final String label;
        boolean loading = false;
        if(feedbackKey != null){
        	label = feedbackKey;
        }else if (mode == SKIP) {
        	label = "FN_SKIP_POSITION";
        }else if(playing){
            label = "PLAYING";
        }else if(paused){
            label = "PAUSED";
        }else{
            if(isBuffering()){
            	loading = true;
                if(retryCount > 0){
                    label = "WAIT_RETRYING";
                }else{
					if(errorMessage != null){
						label = null;
					}else{
	                    label = "WAIT_BUFFERING";
					}
                }
            }else{
                label = null;
            }
        }
        if(label != null){
            graphics.drawString(Messages.getText(label), 
					leftStart, 
					y + MainCanvas.getTextVerticalIndent(),
					Graphics.LEFT | Graphics.TOP);
        }
        
        labelBuffer.setLength(0);
        // While a target is being chosen, the time shows the target instead of the playing
        // position.
        labelBuffer.append(Messages.formatTime(skipTarget >= 0 ? skipTarget : position));
        labelBuffer.append(" / ");
        labelBuffer.append(Messages.formatTime(duration));
        if (!loading) {
            graphics.drawString(labelBuffer.toString(), canvasWidth - 1, y + MainCanvas.getTextVerticalIndent(), Graphics.RIGHT | Graphics.TOP);
        } else {
        	// buffering progress bar below the status line
        	graphics.drawString(bufferPercent + "%", canvasWidth - 1, y + MainCanvas.getTextVerticalIndent(), Graphics.RIGHT | Graphics.TOP);
        	// The bar starts at x 5 and is canvasWidth - 10 wide. Example: width 176 at 40% fills
        	// 66 of 166 px.
        	int barLeft = 0;
        	int barTop = y + lineHeight;
        	int barRight = canvasWidth - 10;
        	int barWidth = barRight - barLeft;
        	int barHeight = 4;
			graphics.setColor(0xd3d3d3);
			graphics.fillRect(5, barTop, barWidth, barHeight);
        	graphics.setColor(Palette.progressFill);
        	graphics.fillRect(5, barTop, (barWidth * bufferPercent / 100), barHeight);
        	graphics.setColor(Palette.outline);
        	graphics.drawRect(5, barTop, barWidth, barHeight);
        }
        y += (lineHeight + 5);
        
        graphics.setColor(Palette.messageText);
        // An error or a communication failure replaces the rest of the screen, starting a quarter
        // of the panel height below the header.
        if(errorMessage != null){
	        final Vector wrapped = TextWrap.wrap(errorMessage, canvasWidth, labelFont);
	        for(int i = 0; i < wrapped.size(); i ++){
	            graphics.drawString((String) wrapped.elementAt(i), canvasWidth / 2, y + textPanel.height / 4, Graphics.HCENTER | Graphics.TOP);
	            y += lineHeight;
	        }
        	return;
        }else if(player == null && failed){
	        final Vector wrapped = TextWrap.wrap(Messages.getText("FAILED_COMMUNICATION"), canvasWidth, labelFont);
	        for(int i = 0; i < wrapped.size(); i ++){
	            graphics.drawString((String) wrapped.elementAt(i), canvasWidth / 2, y + textPanel.height / 4, Graphics.HCENTER | Graphics.TOP);
	            y += lineHeight;
	        }
        	return;
        }
        
		if (mode == SKIP) {
			Font f = canvas.getMediumFont();
			// The text panel is drawn above the skip bar only when the bar and prompt still fit
			// below it.
			if (canvasHeight - y - textPanel.height > 30 + fontHeight) {
				synchronized(layoutLock) {
					textPanel.paint(graphics, 0, y);
					y += textPanel.height;
				}
			}
    		// The offsets below assume duration is positive and skipTarget lies within
    		// 0..duration.
    		if (skipTarget < 0 || duration <= 0 || skipTarget > duration) {
    			throw new IllegalArgumentException("skip:" + skipTarget + " dur:" + duration);
    		}
			y += 10;
            int barWidth = canvasWidth - 30;
    		// The bar runs from x 15 and is canvasWidth - 30 wide. Example: width 176 gives 146
    		// px, so a target of 150 s out of 300 s falls at offset 73.
    		int skipTargetXOffset = skipTarget * barWidth / duration;
    		int positionXOffset = position * barWidth / duration;
			graphics.setColor(Palette.skipFill);
			graphics.fillRect(15, y, skipTargetXOffset, 10);
			graphics.setColor(Palette.skipTrack);
			graphics.fillRect(15 + skipTargetXOffset, y, barWidth - skipTargetXOffset, 10);
			graphics.setColor(Palette.outline);
			graphics.drawRect(15, y, barWidth, 10);

			graphics.fillTriangle(12, y, 12, y + 10, 7, y + 5);
			graphics.fillTriangle(15 + barWidth + 3, y, 15 + barWidth + 3, y + 10, 15 + barWidth + 8, y + 5);
			
			y += 11;

			// The larger marker shows the target and the smaller one the current position.
			graphics.fillTriangle(15 + skipTargetXOffset, y, 15 + skipTargetXOffset - 4, y + 4, 15 + skipTargetXOffset + 4, y + 4);
			graphics.fillTriangle(15 + positionXOffset, y, 15 + positionXOffset - 3, y + 3, 15 + positionXOffset + 3, y + 3);

			y += 9;
			
	        graphics.setFont(f);
			graphics.drawString(Messages.getText("SKIP_POSITION_PROMPT"), canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		
		if (mode == TRACKINFO) {
			synchronized(layoutLock) {
				textPanel.paint(graphics, 0, bodyBottom);
			}
			return;
		}

		// text is hidden while it would push the controls off screen and the user is still pressing keys
		hintVisible = (mode == PLAYER && y + textPanel.height + audioIcon.getHeight() > canvasHeight && ! isIdle());
		
		if(! hintVisible && textPanel.itemCount > 0){
			synchronized(layoutLock) {
	            textPanel.paint(graphics, 0, y);
				y += textPanel.height;
			}
        }
		
		if (mode != PLAYER) {
			return;
		}
		
        // The icon region is clipped to the canvas width and the remaining height. The play,
        // pause, no-skip and volume layers are all drawn at the same anchor over the base icon.
        int iconWidth = audioIcon.getWidth();
        if(iconWidth > canvasWidth){
            iconWidth = canvasWidth;
        }
        int iconHeight = audioIcon.getHeight();
        if(iconHeight > canvasHeight - y){
            iconHeight = canvasHeight - y;
        }
        int iconOffsetY = (canvasHeight - y - iconHeight) / 3;
        graphics.drawRegion(audioIcon, 0, 0, iconWidth, iconHeight, Sprite.TRANS_NONE, canvasWidth / 2, y + iconOffsetY, Graphics.HCENTER | Graphics.TOP);
        if(paused && playIcon != null){
            graphics.drawRegion(playIcon, 0, 0, iconWidth, iconHeight, Sprite.TRANS_NONE, canvasWidth / 2, y + iconOffsetY, Graphics.HCENTER | Graphics.TOP);
        }else if(pauseIcon != null){
            graphics.drawRegion(pauseIcon, 0, 0, iconWidth, iconHeight, Sprite.TRANS_NONE, canvasWidth / 2, y + iconOffsetY, Graphics.HCENTER | Graphics.TOP);
        }
        if(item.isSkipBlocked() && noSkipIcon != null){
            graphics.drawRegion(noSkipIcon, 0, 0, iconWidth, iconHeight, Sprite.TRANS_NONE, canvasWidth / 2, y + iconOffsetY, Graphics.HCENTER | Graphics.TOP);
        }
        if(volumeIcon != null){
			// The volume layer is drawn from volumeTop down, so its height shows the level.
			// Example: volume 70 on a 40 px icon skips the top 12 px and draws the lower 28.
			int volumeTop = iconHeight * (100 - volume) / 100;
            graphics.drawRegion(volumeIcon, 0, volumeTop, iconWidth, iconHeight - volumeTop, Sprite.TRANS_NONE, canvasWidth / 2, y + iconOffsetY + volumeTop, Graphics.HCENTER | Graphics.TOP);
        }
        
        // While a segment is shown, a small triangle points at the soft key that opens it. One
        // platform name prefix with a 320x240 screen gets the triangle at the right edge instead
        // of the left.
        if(currentImageSegment != null || currentOverlay != null){
        	// arrow pointing at the soft key
    		Font commandFont = canvas.boldFont;
    		int fontHeight = canvas.getAdjustedFontHeight(commandFont);
    		int size = fontHeight / 3 + 1;
    		int center = commandFont.stringWidth(softCommand.getLabel()) / 2;
            graphics.setColor(Palette.statusBackground);
            if(canvas.platform.getPlatform().startsWith("NokiaN95") && 320 == canvas.getWidth() && 240 == canvas.getHeight()){
                graphics.fillTriangle(canvasWidth - center - size, canvasHeight - size, canvasWidth - center, canvasHeight, canvasWidth - center + size, canvasHeight - size);
            }else{
                graphics.fillTriangle(center - size, canvasHeight - size, center, canvasHeight, center + size, canvasHeight - size);
            }
        }
    }

	/**
	 * Lays the screen out for the new width and height. attach calls it
	 * with the canvas content size.
	 */
	public final void onSizeChanged(final int width, final int height) {
		buildLines();
		titleBar.setSize(width, height);
        synchronized(layoutLock) {
			if (mode == TRACKINFO) {
				bodyBottom = videoBottom + 4;
			} else {
				bodyBottom = headerHeight;
			}
			textPanel.setSize(width, height - bodyBottom);
		}
        // A visible video in TRACKINFO is hidden, moved to the new layout, then shown again by
        // updateVideoVisibility.
        if (mode == TRACKINFO) {
			if (videoVisible && videoControl != null) {
				videoControl.setVisible(false);
				videoVisible = false;
				applyVideoLayout();
				updateVideoVisibility();
				canvas.repaint();
			}
		}
	}

	/**
	 * Returns a realized player, or null with errorMessage set if creation throws. Failures to
	 * realize or prefetch are only logged, and the player is still returned. The caller must keep
	 * item.payload set until this returns, because the log line reads its length.
	 */
	private Player createPlayer(final InputStream inputStream, String contentType){
        if(canvas.platform.isLogging()){
	        canvas.platform.log(
	            "prepChunk - " + contentType + " sz:" 
	            + item.payload.length
			    + " vid:"
			    + item.hasVideo);
	        canvas.platform.log("prepChunk - fm " + Runtime.getRuntime().freeMemory());
        }

        Player player = null;
        try{
            player = Manager.createPlayer(inputStream, contentType);
            if(player != null){
                Runtime.getRuntime().gc();
                
                try{
                    player.realize();
                    
					// prefetch only when enough memory is free
					if(Runtime.getRuntime().freeMemory() > 100000){
						try{
							player.prefetch();
						}catch(MediaException e){
							canvas.platform.log("unable to prefetch");
						}
					}
                }catch(MediaException e){
					canvas.platform.log("unable to realize");
                }
            }
        }catch(Exception ex){
            errorMessage = "Cannot play content";
            canvas.platform.log("Creating Player ", ex);
            player = null;
        }
        
        return player;
	}

	/**
	 * Moves the prepared player into the active slot under playerLock. Returns false when nothing
	 * is prepared or a player is still active. The next chunk is requested whenever more exist,
	 * even if starting failed.
	 */
	private boolean startPendingPlayer(){
		Player toPlay;
		
        synchronized(playerLock){
            if(preparedPlayer == null || player != null){
            	return false;
            }
        	toPlay = preparedPlayer;
            preparedPlayer = null;
        }
        
        boolean started = startPlayer(toPlay);
     // request next media source in background
    	if(hasNextChunk){
    		fetchNextContent();
    	}
        return started;
	}
	
    /**
     * Precondition: no active player and not playing. Installs the player, sets volume and video
     * if it is already prefetched, resets the clock from item.mediaTime, and starts it unless
     * paused. Returns true only when start succeeds.
     */
    private final boolean startPlayer(final Player player){
        if(this.player != null || playing){
        	throw new IllegalStateException("playChunk activePlayer");
        }
        
        this.player = player;
        this.player.addPlayerListener(this);
        // Volume is only set here on a prefetched player; otherwise the STARTED event applies it.
        if (!samsungFix && volume >= 0 && this.player.getState() == Player.PREFETCHED) {
			VolumeControl vC = (VolumeControl) this.player.getControl("VolumeControl");
			canvas.platform.log("NSetVol: " + volume + " if not: " + vC.getLevel());
			if (volume != vC.getLevel()) {
				volume = vC.setLevel(volume);
				canvas.platform.log("NVolSet: " + volume);
			}
		}

        chunkLength = item.chunkDuration;
		// duration is taken from chunkDuration once the item is fully loaded, and otherwise from
		// item.fullTime.
		duration = item.loaded ?  chunkLength : item.fullTime;
        
        synchronized(timeLock){
            chunkBase = item.mediaTime;
            elapsedInChunk = 0;
            position = chunkBase;
        }
        // Video setup needs a prefetched player; otherwise videoPending makes the STARTED handler
        // call initVideo.
        if(item.hasVideo){
            canvas.platform.log("pC: isVideo");
            videoPending = true;
            if(this.player.getState() == Player.PREFETCHED){
                initVideo();
            }
            canvas.platform.log("pC: post vid stuff");
        }

        if(! paused){
            try{
                this.player.start();
                playing = true;
                return true;
            }catch(MediaException e){
            	errorMessage = e.toString();
            	canvas.platform.log("Starting Player ", e);
            	clearPlayer();
                canvas.repaint();
                return false;
            }
        }
        return false;
    }

    /**
     * Clamps the level to 0..100. If the device returns the old level, an increase is retried with
     * a step half again as large: 10 becomes 15, 22, 33, 49, 73, 109, and stops once the step
     * reaches 100 or the target equals the old level. Without a player only the stored value
     * changes.
     */
    private void adjustVolume(final int diff) {
		if (player != null) {
			VolumeControl vC = (VolumeControl) player.getControl("VolumeControl");
			int previous = vC.getLevel();
			int targetVolume = previous + diff;
			if (targetVolume < 0) {
				targetVolume = 0;
			} else if (targetVolume > 100) {
				targetVolume = 100;
			}
			volume = vC.setLevel(targetVolume);
			// retry with a larger step when the device did not change the level
			if (volume == previous) {
				if (targetVolume != previous && diff > 0 && diff < 100) {
					adjustVolume(diff + (diff / 2));
				}
			}
		} else {
			volume += diff;
			if (volume < 0) {
				volume = 0;
			} else if (volume > 100) {
				volume = 100;
			}
		}
	}
    
    /**
     * Only acts when a player, a prepared player or a fetch exists. chunkLength is zeroed and
     * chunkBase set to position first, so the clearPlayer inside releasePlayer leaves the position
     * where it was.
     */
    private void resetPlayback() {
        if(player != null || preparedPlayer != null || item.fetchPending){
            bufferPercent = 0;
            cancelStreamTask();
            
        	synchronized(timeLock){
                chunkLength = 0;
                elapsedInChunk = 0;
                chunkBase = position;
            }
            releasePlayer();
            hasNextChunk = true;
        }
    }
    
	/**
	 * If the target is at or past the end, the seek finishes playback instead of fetching content.
	 * Otherwise it records the target in skipTime for the host, drops the old cookie, and
	 * restarts the clock at the target.
	 */
	private void seekTo() {
		resetPlayback();
        // A target at or past the end moves the clock to the end: for example, duration 200 with
        // target 200 sets position 200 and moves to the next playlist item.
        if(skipTarget >= duration){
        	chunkBase = duration;
        	chunkLength = 0;
        	position = duration;
            skipTarget = -1;
            hasNextChunk = false;
            if(item.isPlaylistItem()){
            	canvas.platform.log("Skip past end - next");
            	playNext();
            }else{
                canvas.repaint();
            }
            return;
        }
        item.skipTime = skipTarget;
        item.nextCookie = null;
        item.downloadTime = 0;
        item.underflowTime = 0;
        waitStartTime = 0;
        // fetchNextContent sees skipTime >= 0 here, so the host receives 522 rather than 521.
        fetchNextContent();
        // The clock jumps to the target right away so the display shows it while the new chunk
        // downloads. Segments are cleared because they were timed for the old position.
        synchronized(timeLock){
            chunkBase = skipTarget;
            elapsedInChunk = 0;
            position = chunkBase;
        }
        skipTarget = -1;
        currentImage = null;
        currentImageSegment = null;
        currentOverlay = null;
        buildLines();
	}

	/**
	 * Builds a snapshot of the usage counters, then zeroes them and increments reportId, so each
	 * report covers only the actions since the previous one.
	 */
	private String buildReport(){
		String report = "ReportId:" + reportId
			+ " PausePlay:" + pausePlayCount
			+ " Next:" + nextCount
			+ " AutoNext:" + autoNextCount
			+ " Replay:" + replayCount
			+ " Restart:" + restartCount
			+ " Previous:" + previousCount
			+ " SkipBack:" + skipBackCount
			+ " SkipForward:" + skipForwardCount
			+ " VolUp:" + volUpCount
			+ " VolDown:" + volDownCount
			+ " BarSkip:" + barSkipCount
			+ " LeftHot:" + leftHotCount;
		reportId ++;
		pausePlayCount = 0;
		nextCount = 0;
		autoNextCount = 0;
		replayCount = 0;
		previousCount = 0;
		restartCount = 0;
		skipBackCount = 0;
		skipForwardCount = 0;
		volUpCount = 0;
		volDownCount = 0;
		barSkipCount = 0;
		leftHotCount = 0;
		return report;
	}

    /**
     * Prunes both queues, then compares each queue head with what is displayed. A changed image
     * segment is decoded as PNG, and unsupported types are dropped. A changed overlay is adopted.
     * Any change opens the menu, except that the first change is deferred via pendingHint while
     * keys are being pressed.
     */
    private void refreshQueue(){
        nextTransitionTime = -1;
        pruneQueue(pendingContent);
        pruneQueue(queuedContent);
        
        boolean viewChanged = false;
        
        final Segment pendingSegment;
        if(pendingContent.size() > 0){
        	pendingSegment = (Segment) pendingContent.elementAt(0);
        }else{
        	pendingSegment = null;
        }
        if(pendingSegment != currentImageSegment){
        	if(currentImageSegment != null){
        		viewChanged = true;
        		
        		currentImage = null;
        		
        		currentImageSegment.reset();
        		currentImageSegment = null;
        	}
        	if(pendingSegment != null && isSegmentDue(pendingSegment)){
        		viewChanged = true;
        		
	            if("image/png".equals(pendingSegment.type)){
	                currentImageSegment = pendingSegment;
	                try {
	                	// A decode failure is only logged; currentImageSegment stays set with a
	                	// null image, and buildLines then skips it.
	                	currentImage = Image.createImage(currentImageSegment.data, 0, currentImageSegment.data.length);
	                }catch(Throwable e){
	                    canvas.platform.log("create image: " + e);
	                }
	                if(currentImage == null){
	                    canvas.platform.log("Failed to create image!!");
	                }else{
	                    canvas.platform.log("image: " + currentImage.getWidth() + "x" + currentImage.getHeight());
	                }
	            }else{
                    System.out.println("Unsupported media type: " + pendingSegment.type);
                    pendingSegment.reset();
                    synchronized(pendingContent){
                    	pendingContent.removeElementAt(0);
                    }
	            }
        	}
        }

        final Segment queuedSegment;
        if(queuedContent.size() > 0){
        	queuedSegment = (Segment) queuedContent.elementAt(0);
        }else{
        	queuedSegment = null;
        }
        if(queuedSegment != currentOverlay){
        	if(currentOverlay != null){
        		viewChanged = true;
                
        		currentOverlay.reset();
        		currentOverlay = null;
        	}
        	if(queuedSegment != null && isSegmentDue(queuedSegment)){
        		viewChanged = true;
        		
                currentOverlay = queuedSegment;
        	}
        }
        
        if(viewChanged){
			if (awaitingFirstShow && mode == PLAYER) {
	        	if (isIdle()) {
	        		openMenu();
	        	} else {
	        		pendingHint = true;
	        	}
				awaitingFirstShow = false;
			} else {
				openMenu();
			}
            canvas.repaint();
        }
    }
    
    /**
     * Walks the queue from the end. Segments with a negative start or an ended stop are dropped.
     * An earlier segment survives only if the next later start is in the future, with its stop
     * trimmed to that start. Example: starts 10 and 20 with no stops at position 5 trims the first
     * to stop at 20 and sets nextTransitionTime to 10.
     */
    private void pruneQueue(final Vector queue){
	    synchronized(queue){
	    	int previousStart = -1;
	    	Segment segment;
	    	for(int i = queue.size() - 1; i >= 0; i--){
				segment = (Segment) queue.elementAt(i);

				int start = segment.start;
				int stop = segment.stop;
				if(start < 0){
					queue.removeElementAt(i);
	            }else if(stop >= 0 && stop <= position){
	            	segment.reset();
	                queue.removeElementAt(i);
				}else if(previousStart >= 0){
					if(previousStart > start && previousStart > position){
	                    // there is a later dated one
				        if(stop < 0 || stop > previousStart){
				            segment.stop = previousStart;
				        }
						previousStart = start;
					}else{
	                	segment.reset();
	                    queue.removeElementAt(i);
					}
				}else{
					previousStart = start;
				}
	    	}

			// If the head has already started, its stop is the next transition; an open stop of -1
			// yields none. nextTransitionTime keeps the earlier value across both queues.
			if(queue.size() > 0){
		    	Segment first = (Segment) queue.elementAt(0);
		        if(first != null){
		            int firstStart = first.start;
		            if(firstStart <= position){
		                firstStart = first.stop;
		            }
		            if(firstStart > position && (nextTransitionTime <= position || firstStart < nextTransitionTime)){
		                nextTransitionTime = firstStart;
		            }
		        }
		    }
        }
    }

    /**
     * A segment is due once its start is reached and until its stop, where a negative stop means
     * no end.
     */
    private boolean isSegmentDue(final Segment segment){
		int start = segment.start;
		int stop = segment.stop;
		if(start > position || (stop >= 0 && stop <= position)){
			return false;
		}
		return true;
    }
    
    /**
     * Idle means no key for more than 2500 ms.
     */
    private boolean isIdle(){
    	if(System.currentTimeMillis() - lastKeyTime > 2500){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Stores the clamped progress and repaints only the header while buffering is shown.
     */
    public final void setBufferPercent(int bufferPercent){
        if(bufferPercent < 0){
            this.bufferPercent = 0;
        }else if(bufferPercent > 100){
            this.bufferPercent = 100;
        }else{
            this.bufferPercent = bufferPercent;
        }
        if(isBuffering()){
            repaintProgress();
        }
    }

    /**
     * Runs on the Timer thread. A player found PREFETCHED while flagged as playing is treated as
     * paused. Media time in microseconds becomes whole seconds, for example 12,500,000 gives 12;
     * when media time is not positive, one second is counted per tick instead.
     */
    public final void onTick(){
    	try{
            if(playing && player != null){
                if(player.getState() == Player.PREFETCHED){
					canvas.platform.log("playing not true!");
                	playing = false;
                	paused = true;
                }
                long posInMicroSec = player.getMediaTime();
                synchronized(timeLock){
	                if(posInMicroSec > 0){
	                    elapsedInChunk = (int) (posInMicroSec / 1000000);
	                }else{
	                    elapsedInChunk ++;
	                }
	                position = chunkBase + elapsedInChunk;
                }
	            
	            repaintProgress();
            }

            if(feedbackTicks > 0){
                feedbackTicks ++;
                if(feedbackTicks > 2){
                    feedbackKey = null;
                    feedbackTicks = 0;
                    repaintProgress();
                }
            }

            if(pendingHint && isIdle()){
            	openMenu();
            }
            if(hintVisible && isIdle()){
            	hintVisible = false;
            	canvas.repaint();
            }

            // Re-checks segments once playback reaches the next start or stop found by pruneQueue.
            if(nextTransitionTime > 0 && nextTransitionTime <= position){
                System.out.println("AAACCC TT hit nextAddContentTransition - check for add content");
            	refreshQueue();
			}
    	}catch(Throwable t){
			errorMessage = "Timer " + t.toString();
            canvas.platform.log("Timer", t);
            canvas.repaint();
    	}
    }
    
    private boolean isBuffering(){
    	// Buffering is assumed only while a fetch is outstanding (item.fetchPending), nothing is
    	// playing or paused, and no failure is shown.
    	if(! playing && ! paused && mode != SKIP && item.fetchPending && ! failed){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Repaints only the header band, where the status and time are drawn.
     */
    private void repaintProgress() {
		canvas.repaint(0, 0, canvas.getWidth(), headerHeight);
    }
	
	/**
	 * The video is shown only in TRACKINFO; every other mode hides it.
	 */
	private void updateVideoVisibility() {
		if (videoControl != null) {
			if (mode == TRACKINFO) {
				if (!videoVisible) {
					videoControl.setVisible(true);
					videoVisible = true;
		            videoRepaint = true;
				}
			} else if (videoVisible) {
				videoControl.setVisible(false);
				videoVisible = false;
			}
		}
	}

	/**
	 * The video height comes from item.videoHeight, defaulting to 144. The reserved band runs from 4
	 * px below the header to 4 px past the video.
	 */
	private void initVideo() {
		canvas.platform.log("initVideo");
		videoReady = false;
        videoControl = (VideoControl) player.getControl("VideoControl");
        if(videoControl != null){
            int height = item.videoHeight;
            if (height <= 0) {
                height = 144;
			}
			// Example: headerHeight 40 and height 144 give videoTop 44 and videoBottom 196.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            videoTop = headerHeight + 4;
			videoBottom = videoTop + height + 4;
			applyVideoLayout();

            videoReady = true;
            updateVideoVisibility();
        }
	}

	/**
	 * Uses the item's video size, or 176x144 by default. Configured videoX and videoY override the
	 * position. Otherwise the video is centred horizontally (width 240 gives x 32) and offset by a
	 * third of any spare height in the band.
	 */
	private void applyVideoLayout() {
		int width = item.videoWidth;
		if (width <= 0) {
			width = 176;
		}
		int height = item.videoHeight;
		if (height <= 0) {
			height = 144;
		}

		int startY;
		if (videoY >= 0) {
			startY = videoY;
		} else {
			startY = videoTop;
			int imgHeightDiff = videoBottom - startY - height;
			if(imgHeightDiff > 0){
			    startY += imgHeightDiff / 3;
			}
		}
		int startX;
		if (videoX >= 0) {
			startX = videoX;
		} else {
			startX = 0;
			int remainderX = (canvas.getWidth() - width);
			if(remainderX > 0){
			    startX = remainderX / 2;
			}
		}

		canvas.platform.log("VidSW: " + videoControl.getSourceWidth() + " VidSH:" + videoControl.getSourceHeight());
		canvas.platform.log("VidDW: " + videoControl.getDisplayWidth() + " VidDH:" + videoControl.getDisplayHeight());

		try {
			videoControl.setDisplaySize(width, height);
		} catch (MediaException e) {
			canvas.platform.log("setDisplaySize", e);
		}
		videoControl.setDisplayLocation(startX, startY);
	}

	/**
	 * Ignores events from any player other than the active one. STARTED reapplies volume, finishes
	 * deferred video setup, clears the error and may open the menu for a video's first start.
	 * END_OF_MEDIA chains to the next chunk.
	 */
	public final void playerUpdate(final Player player, final String event, final Object eventData) {
		canvas.platform.log("pU:" + event);
		if(player != this.player){
			canvas.platform.log("pu cb not for ap");
			return;
		}
		try {
			if(event.equals(PlayerListener.STARTED)){
				if (volume >= 0) {
					VolumeControl vC = (VolumeControl) this.player.getControl("VolumeControl");
					if (volume != vC.getLevel()) {
						volume = vC.setLevel(volume);
					}
				}
				if (videoPending) {
					if (! videoReady) {
						initVideo();
					}
				}
				playing = true;
				paused = false;
				errorMessage = null;
				
				if(videoPending && awaitingFirstShow && mode == PLAYER){
		        	if(isIdle()){
		        		openMenu();
		        	}else{
		        		pendingHint = true;
		        	}
					awaitingFirstShow = false;
				}
				
			    canvas.repaint();
			}else if(event.equals(PlayerListener.STOPPED)){
		        playing = false;
		        paused = true;
		        
				canvas.repaint();
			}else if(event.equals(PlayerListener.END_OF_MEDIA)){
                clearPlayer();
                waitStartTime = 0;
            	if(preparedPlayer == null && item.payload != null){
                    preparedPlayer = createPlayer(new ByteArrayInputStream(item.payload), item.mediaType);
                    item.payload = null;
                    hasNextChunk = item.nextCookie != null;
            	}
            	boolean chained = startPendingPlayer();
                
                if(! chained && ! paused){
                	if(! hasNextChunk){
                		synchronized(timeLock){
			                chunkBase = duration;
			    	        elapsedInChunk = 0;
			                position = duration;
                		}
		                if(item.isPlaylistItem() && item.hasNextItem){
			            	canvas.platform.log("EOM next");
			            	autoNextCount ++;
			            	playNext();
			            } else {
			                canvas.repaint();
						}
                	}else if(failed){
	                    canvas.platform.log("EOM promptRetry");
	                    updateLeftCommand();
                	}else{
                        // same condition handled elsewhere when new item.payload arrives via show notify
                        canvas.platform.log("EOM waiting");
                		waitStartTime = System.currentTimeMillis();
                        canvas.repaint();
                	}
                }
			}else if(event.equals(PlayerListener.CLOSED)){
                clearPlayer();
                canvas.repaint();
			}else if(event.equals(PlayerListener.VOLUME_CHANGED)){
				if(this.player != null){
	        		VolumeControl vC = (VolumeControl) this.player.getControl("VolumeControl");
	        		volume = vC.getLevel();
					canvas.platform.log("PUVolChanged: " + volume);
				}
			}else if(event.equals(PlayerListener.SIZE_CHANGED)){
				if (videoControl != null) {
					canvas.platform.log("vdispsize: " + videoControl.getDisplayWidth() + "x" + videoControl.getDisplayHeight());
					canvas.platform.log("vsrcsize: " + videoControl.getSourceWidth() + "x" + videoControl.getSourceHeight());
				}
			}else if(event.equals(PlayerListener.DURATION_UPDATED)){
			}else if(event.equals(PlayerListener.DEVICE_AVAILABLE)){
			}else if(event.equals(PlayerListener.DEVICE_UNAVAILABLE)){
			}else if(event.equals(PlayerListener.ERROR)){
            }
		}catch(Throwable t){
			errorMessage = "PlayerUpdate " + t.toString();
            canvas.platform.log("PlayerUpdate " + event + " fm:" + Runtime.getRuntime().freeMemory(), t);
            canvas.repaint();
		}
	}

	/**
	 * Panel coordinates are relative to bodyBottom, so the repaint is offset to match.
	 */
	public final void repaintItem(final int x, final int width, final int height) {
		canvas.repaint(x, bodyBottom, width, height);
	}

	/**
	 * Text lines map to 1 and images to 256. Integer spacers return their own value, and anything
	 * else returns 0.
	 */
	public final int getItemLayout(final int i) {
		final Object line = lines.elementAt(i);
		int layout = 0;
		if (line instanceof String) {
			layout = 1;
		} else if (line instanceof Image) {
			layout = 256;
		} else if (line instanceof Integer) {
			layout = ((Integer) line).intValue();
		}
        return layout;
	}

	/**
	 * Valid only for indexes whose element is a String, that is, layout 1.
	 */
	public final String getItemText(final int i) {
		return (String) lines.elementAt(i);
	}

	/**
	 * Images are separate lines rather than icons beside text, so no line has an icon.
	 */
	public final Image getItemIcon(final int i) {
		return null;
	}

	public final Object getItemData(final int i) {
		return lines.elementAt(i);
	}
}
