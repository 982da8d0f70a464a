/*
 * Runs a MIDP client through startup, activation, update checks, catalog browsing, search,
 * purchase and chunked streaming. It is the single receiver of both screen events (onResult with
 * an event id) and finished tasks (onResult or onError with a task). start loads the saved
 * overrides and status, reads settings, builds the fixed screens, starts two worker threads and
 * posts the first catalog read. After that, most results end in advanceStateMachine, which picks
 * the next prompt, task or screen from session and update flags. The int field state records which
 * prompt, task or screen is active, and the handlers read it back to decide what comes next.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Implements both callback interfaces itself, but tasks are handed the CallbackDispatcher built in
 * the constructor as their listener rather than this object.
 */
public final class ClientController implements ResultCallback, TransferListener {
	private final MidpDevice device;
	/**
	 * Dispatcher wrapping device and this controller; every task created here reports through it.
	 */
	private final TransferListener listener;

	/**
	 * Filled by readSettings from application properties, with stored server overrides taking
	 * precedence; re-read whenever a "properties" reply arrives.
	 */
	private String authSmsUri;
	private String serverUrl;
	private String premiumPath;
	private String license;
	private String carrier;
	private String midletName;
	private String dataSize;
	private String carrierDeviceId;
	private String eulaPrompt;
	private String agent;
	/**
	 * Fixed at construction from the device and sent unchanged with every update check and catalog
	 * request.
	 */
	private final String locale;
	private final String platform;
	private final String version;
	private String screenSize;
	/**
	 * Bitmask sent in the midpInfo part of check-update and catalog requests; readSettings
	 * rebuilds it from scratch each time it runs.
	 */
	private int clientFlags;
	private String encoding;
	private boolean keyboardSupport;

	/**
	 * Root catalog; the object is never replaced, and loadCatalog restarts it in place with new
	 * data.
	 */
	private final RuleMatcher catalog = new RuleMatcher();
	/**
	 * Created on the first search reply and reused afterwards; set back to null when the user
	 * leaves the results or goes home.
	 */
	private RuleMatcher searchCatalog;
	/**
	 * Catalog the screens are currently browsing, either catalog or searchCatalog; change it only
	 * through setCurrentCatalog so the image cache is cleared too.
	 */
	private RuleMatcher currentCatalog;
	/**
	 * Shared selection and streaming state: request builders read it, stream and clip replies fill
	 * it, and the stream screen is bound to it in start.
	 */
	public final SelectionHolder streamState = new SelectionHolder();
	/**
	 * Filled from "addcontent" replies inside synchronized blocks, because the stream screen is
	 * bound to these same vectors.
	 */
	private final Vector mediaItems = new Vector(4);
	private final Vector contentItems = new Vector(4);

	private MainCanvas canvas;
	private PromptScreen promptScreen;
	private ProgressScreen progressScreen;
	private ProgressScreen cancelScreen;
	private Screen eulaScreen;
	private Screen mainScreen;
	private Screen streamScreen;
	private ListScreen listScreen;
	private ListPanel breadcrumb;

	/**
	 * Foreground tasks get a progress screen and change state; background tasks (stream chunks,
	 * checkpoints, the notify post) run without either.
	 */
	private final WorkerThread foregroundTasks = new WorkerThread();
	private final WorkerThread backgroundTasks = new WorkerThread();
	/**
	 * Holds the screens beneath currentScreen; the current screen itself is not on the stack.
	 */
	private final Stack screenStack = new Stack();
	/**
	 * Server-sent property overrides; getProperty looks them up by the lowercased property name.
	 */
	private final Hashtable propertyOverrides = new Hashtable();

	/**
	 * State restored after every foreground task finishes or fails; start sets it to SHOW_SPLASH.
	 */
	private int defaultState = STATE_NULL;
	private int state = STATE_NULL;
	/**
	 * currentScreenId is copied from the screen's index whenever the current screen changes, so it
	 * is 0 only when no screen is current.
	 */
	private Screen currentScreen;
	private int currentScreenId;
	/**
	 * Kept so a cancel command can cancel the running foreground task; cleared when that task
	 * finishes or fails.
	 */
	private volatile AsyncTask foregroundTask;
	/**
	 * Registered background stream task; set only through setBackgroundTask, which keeps
	 * streamState.fetchPending in step with it.
	 */
	private volatile AsyncTask backgroundTask;
	/**
	 * Null means the client is not activated, which makes advanceStateMachine show the EULA or the
	 * activation prompt.
	 */
	private LicenseState savedSession;
	/**
	 * Shown once by advanceStateMachine and then nulled so it does not return.
	 */
	private String startupText;
	private String newProgramUrl;
	/**
	 * Text for PROMPT_SERVER_MESSAGE; set together with errorPending, which gives it priority in
	 * the state machine.
	 */
	private String infoMessage;

	/**
	 * Stays 0 when the property is missing or not a number; it is sent with every stream request.
	 */
	private int streamChunkSize;

	/**
	 * Persisted as bit 0 of the status file. Set when the server reports a new catalog or program
	 * and cleared when a "cat" reply loads a catalog; while set, the check-updates prompt offers
	 * Exit instead of No.
	 */
	private boolean statusFlagSet;

	/**
	 * showEula is true when there is no session and EULA text exists, and is cleared once the user
	 * accepts.
	 */
	private boolean showEula;
	/**
	 * Ensures notifyExecuted posts only on the first EULA display of a run.
	 */
	private boolean eulaShown;
	private boolean programChecked;
	/**
	 * Set before the update check is offered, so declining it still moves the state machine on to
	 * the catalog and screen branch.
	 */
	private boolean checkUpdatesStarted;
	/**
	 * Set by a "newcat" reply and cleared by loadCatalog or a fatal catalog failure;
	 * isCatalogUpdateDue reads it.
	 */
	private boolean newCatalog;
	private boolean programPromptShown;
	/**
	 * errorPending with infoMessage makes the next advanceStateMachine show the message;
	 * disabledMessage limits that prompt to Exit.
	 */
	private boolean errorPending;
	private boolean disabledMessage;

	/**
	 * One reusable instance per screen kind, filled by cacheScreen when a screen is popped and
	 * emptied when the getter hands it out.
	 */
	private ListScreen cachedListScreen;
	private DetailScreen cachedDetailScreen;
	private TextEntryScreen cachedTextScreen;

	/**
	 * Ids share one int space: prompts are small positives, tasks are negatives and screens start
	 * at 1000, so state can hold any kind and stateName can label it for logs.
	 */
	private final static int STATE_NULL = 0;
	private final static int PROMPT_EULA = STATE_NULL + 1;
	private final static int PROMPT_ACTIVATE = STATE_NULL + 2;
	private final static int PROMPT_STARTUP = STATE_NULL + 3;
	private final static int PROMPT_CHECK_UPDATES = STATE_NULL + 4;
	private final static int PROMPT_UPDATE_CATALOG = STATE_NULL + 5;
	private final static int PROMPT_UPDATE_PROGRAM = STATE_NULL + 6;
	private final static int PROMPT_SERVER_MESSAGE = STATE_NULL + 7;

	private final static int PROMPT_NO_UPDATES = STATE_NULL + 10;
	private final static int PROMPT_MUSIC_FILE_OP = STATE_NULL + 11;
	private final static int PROMPT_EXIT = STATE_NULL + 12;
	private final static int PROMPT_INFO_MESSAGE = STATE_NULL + 13;
	private final static int PROMPT_OPEN_CONTENT = STATE_NULL + 14;
	private final static int PROMPT_DELETE_CONTENT = STATE_NULL + 15;
	private final static int PROMPT_ACTION_FAILED = STATE_NULL + 16;
	private final static int PROMPT_BAD_PHONE_NUMBER = STATE_NULL + 17;
	private final static int PROMPT_SMS_NOT_ALLOWED = STATE_NULL + 18;
	private final static int PROMPT_NETWORK_RESTRICTED = STATE_NULL + 19;

	private final static int TASK_READ_CATALOG = STATE_NULL - 1;
	private final static int TASK_ACTIVATE = STATE_NULL - 2;
	private final static int TASK_CHECK_UPDATES = STATE_NULL - 3;
	private final static int TASK_UPDATE_CATALOG = STATE_NULL - 4;
	private final static int TASK_BUY = STATE_NULL - 7;
	private final static int ASK_FOR_RIGHT = STATE_NULL - 8;
	private final static int TASK_DOWNLOAD_FULL = STATE_NULL - 9;
	private final static int TASK_DOWNLOAD_CLIP = STATE_NULL - 10;
	private final static int TASK_SEARCH = STATE_NULL - 11;
	private final static int TASK_OPEN_PLAYER = STATE_NULL - 12;
	private final static int TASK_BUILD_CONTENT = STATE_NULL - 13;
	private final static int TASK_MUSIC_FILE_OP = STATE_NULL - 14;
	private final static int TASK_NEW_CONTENT = STATE_NULL - 15;
	private final static int TASK_SEARCH_KEYWORD = STATE_NULL - 16;

	private final static int TASK_WRITE_KEY = STATE_NULL - 19;
	private final static int TASK_SEND_SMS = STATE_NULL - 20;
	private final static int TASK_STREAM = STATE_NULL - 21;
	private final static int TASK_STREAM_MORE = STATE_NULL - 22;
	private final static int TASK_GET_DOWNLOAD_URL = STATE_NULL - 23;
	private final static int TASK_STREAM_CHECKPOINT = STATE_NULL - 24;

	private final static int SHOW_SPLASH = STATE_NULL + 1000;
        private final static int SHOW_SHOP_SCREEN = STATE_NULL + 1002;
        private final static int SHOW_LIST_SCREEN = STATE_NULL + 1003;
        private final static int SHOW_DETAIL_SCREEN = STATE_NULL + 1004;
        private final static int SHOW_PLAY_SCREEN = STATE_NULL + 1005;
		private final static int SHOW_PROMPT_SCREEN = STATE_NULL + 1007;
		private final static int SHOW_SEARCH_RESULTS = STATE_NULL + 1008;
		private final static int SHOW_TEXT_ENTRY_SCREEN = STATE_NULL + 1009;
        private final static int SHOW_STREAM_SCREEN = STATE_NULL + 1010;
        private final static int SHOW_MAIN_SCREEN = STATE_NULL + 1011;

	/**
	 * Event ids form a separate space passed to onResult(int, Object); the package-visible ones
	 * are fired by screens.
	 */
	final static int EVENT_CONFIRM = 501;
	final static int EVENT_DISMISS = 502;
	final static int EVENT_EXIT = 503;
	final static int EVENT_ITEM_SELECTED = 505;
	final static int EVENT_ITEM_SELECTED_SHOP = 506;
	private final static int EVENT_PREVIEW = 508;
	final static int EVENT_PLAY = 509;
	private final static int EVENT_READ_LICENSE = 510;
	private final static int EVENT_OPEN_PLAYER = 513;
	private final static int EVENT_DELETE_CONTENT = 514;
	final static int EVENT_STREAM_RESUME = 521;
	final static int EVENT_STREAM_MORE = 522;
	final static int EVENT_STREAM_CANCEL = 523;
	final static int EVENT_STATE_MACHINE = 524;
	final static int EVENT_HAS_A_NEXT_ITEM = 525;
	final static int EVENT_ITEM_SELECTED_BG = 526;
	final static int EVENT_STREAM_CHECKPOINT = 527;

	/**
	 * Only device values and the encoding are read here; overrides are not loaded until start, so
	 * the encoding always comes from application properties.
	 */
	public ClientController(MidpDevice device) throws IOException {
		this.device = device;
		listener = new CallbackDispatcher(device, this);
		version = device.getVersion();
		platform = device.getPlatform();
		encoding = getProperty("Cymeza-Encoding", "ISO-8859-1");
		System.out.println("Encoding: " + encoding);
		// Applied before Messages.load, so both codecs use it when the message text is read.
		UrlCodec.setEncoding(encoding); // use encoding set in properties.
		PropertyBundle.setEncoding(encoding);
		locale = device.getLocale();
		Messages.load(locale);
		startupText = Messages.getTextOrDefault("STARTUP_TEXT", null);
	}

	/**
	 * Derives the server endpoints and client flags; it runs from start and again after every
	 * property override.
	 */
	private void readSettings() {
		agent = getProperty("Cymeza-Agent", "?");
		String host = getProperty("Cymeza-Host", null);
		if (host == null) {
			// A missing host aborts startup, because every endpoint below is built from it.
			throw new IllegalStateException("Cymeza-Host undefined");
		} else {
			serverUrl = host + "/gprs";
			// premiumPath defaults to serverUrl, so TASK_BUY redirects a purchase only when a
			// distinct premium path is configured.
			premiumPath = getProperty("Cymeza-PremiumPath", serverUrl);
			authSmsUri = getProperty("Cymeza-AuthSmsUri",
					host + "/sms" + "?sms=");
			license = getProperty("Cymeza-License", null);
			carrier = getProperty("Cymeza-Carrier", null);
			midletName = getProperty("MIDlet-Name", null);
			dataSize = getProperty("MIDlet-Data-Size", null);
			carrierDeviceId = getProperty("CarrierDeviceId", null);

			if("ISO-8859-1".equals(encoding)){
				// List input is only switched on here, never off.
				ListScreen.setInputEnabled(true);
			}
			String chunkSize = getProperty("Cymeza-StreamChunkSize", null);
			streamChunkSize = 0;
			if (chunkSize != null) {
				try {
					// A non-numeric value is ignored and streamChunkSize stays 0.
					streamChunkSize = Integer.parseInt(chunkSize);
				} catch (NumberFormatException e) {
				}
			}
			keyboardSupport = "true".equals(getProperty(
					"Cymeza-KeyboardSupport", "false"));
			// The fixed bits come to 0x473 (1139); with video support the 0x200 bit makes it 0x673
			// (1651).
			clientFlags = 2;
			clientFlags |= 1;
			clientFlags |= 0x20;
			clientFlags |= 0x10;
			clientFlags |= 0x40;
			clientFlags |= 1024;
			if("true".equals(getProperty("Cymeza-VideoSupport", "false"))){
				clientFlags |= 0x200;
			}
			return;
		}
	}

	/**
	 * Call order matters: overrides load before readSettings so they win, the screens exist before
	 * any task can report back, and the workers start before the first task is posted.
	 */
	public final void start() throws IOException {
		try {
			loadProperties();
		} catch (IOException ex) {
			ex.printStackTrace();
			// An unreadable overrides file is deleted and startup continues with application
			// properties only.
			device.deleteFile("properties");
		}
		readSettings();
		// indexOf(...) > 0 enables logging only when the marker appears after the first character
		// of the URL.
		if (serverUrl.indexOf("devserver") > 0
				|| serverUrl.indexOf("wap.vendor.example") > 0) {
			device.setLogging(true);
		}
		canvas = MainCanvas.getInstance();
		canvas.setPlatform(device);
		canvas.settings = this;
		device.getDisplay().setCurrent(canvas);
		savedSession = ServiceRequest.loadSession(device);
		// The EULA is offered only when there is no stored session and the EULA message exists.
		if (savedSession == null) {
			eulaPrompt = Messages.getTextOrDefault("EULA_PROMPT", null);
			if (eulaPrompt != null) {
				showEula = true;
			}
		}
		int flag = 0;
		try {
			flag = loadStatus();
		} catch (IOException ex) {
			device.debug(null, ex);
			// A bad status file is deleted and the flag is treated as 0.
			device.deleteFile("status");
		}
		statusFlagSet = (flag & 1) != 0;
		promptScreen = new PromptScreen(this);
		promptScreen.index = SHOW_PROMPT_SCREEN;
		progressScreen = new ProgressScreen(this);
		cancelScreen = new ProgressScreen(this);
		streamScreen = (new StreamScreen(this)).bind(streamState, mediaItems,
				contentItems);
		streamScreen.index = SHOW_STREAM_SCREEN;
		listScreen = new ListScreen(this, true);
		listScreen.index = SHOW_LIST_SCREEN;
		// The root list is both the main screen and the first screen pushed; with a null current
		// screen it becomes current without touching the stack.
		mainScreen = listScreen;
		pushScreen(mainScreen);
		// Screen size is sent as width x content height, for example "240x300".
		screenSize = "" + canvas.getWidth() + "x" + canvas.getContentHeight();
		state = defaultState = SHOW_SPLASH;
		foregroundTasks.start();
		backgroundTasks.start();
		String startupTune = getProperty("Cymeza-StartupTune", null);
		if (startupTune != null) {
			device.debug("StartupTune: " + startupTune);
			try {
				device.play(Runtime.getRuntime().getClass()
						.getResourceAsStream(startupTune), 80);
			} catch (Exception ex) {
				device.log("StartupTune failed", ex);
			}
		}
		// State is set directly because the catalog read is posted without a progress screen; on
		// failure onError treats TASK_READ_CATALOG by just advancing the state machine.
		state = TASK_READ_CATALOG;
		device.debug("state " + stateName(state));
		runForeground(new ReadCatalogTask(device, 1, listener));
	}

	/**
	 * pause and resume forward to both workers so background streaming is suspended along with the
	 * foreground task.
	 */
	public final void pause() {
		foregroundTasks.pause();
		backgroundTasks.pause();
	}

	public final void resume() {
		foregroundTasks.resume();
		backgroundTasks.resume();
	}

	/**
	 * Workers stop before the status flag is written; a write failure is only logged, and
	 * exitClient relies on this method before leaving.
	 */
	public final void stop() {
		foregroundTasks.stop();
		backgroundTasks.stop();
		try {
			storeStatus(statusFlagSet);
			return;
		} catch (IOException ex) {
			device.debug("Failed to store Client Status", ex);
		}
	}

	/**
	 * Records the task so EVENT_DISMISS with the cancel command can cancel it.
	 */
	private void runForeground(AsyncTask task) {
		foregroundTasks.post(task);
		foregroundTask = task;
	}

	/**
	 * Background tasks are not recorded here; stream tasks register separately through
	 * setBackgroundTask.
	 */
	private void runBackground(AsyncTask task) {
		backgroundTasks.post(task);
	}

	/**
	 * Each request carries the current session and serverUrl; callers chain query methods onto it,
	 * and TASK_BUY may change its endpoint afterwards.
	 */
	private ServiceRequest createServiceRequest(TransferListener taskListener) {
		return new ServiceRequest(device, savedSession, serverUrl, taskListener);
	}

	/**
	 * Takes exactly one step in priority order: pending server message, EULA or activation,
	 * startup text, first catalog load, program update prompt, due catalog update, current screen,
	 * otherwise offer the update check. The next step comes from the user's answer or the task
	 * result calling back here.
	 */
	private void advanceStateMachine() {
		device.debug("stateMachine");

		if (errorPending) {
			showState(PROMPT_SERVER_MESSAGE);
			return;
		} else if (savedSession == null) {
			if (showEula) {
				if (!eulaShown) {
					// The notify post fires before the EULA is first displayed, and eulaShown
					// stops it from repeating.
					notifyExecuted();
					eulaShown = true;
				}
				showEula(PROMPT_EULA);
				return;
			}
			showState(PROMPT_ACTIVATE);
			return;
		} else if (startupText != null) {
			showState(PROMPT_STARTUP);
			startupText = null;
			return;
		} else if (catalog == null || catalog.dataSource == null) {
			startTask(TASK_UPDATE_CATALOG);
			return;
		} else if (programChecked || checkUpdatesStarted) {
			if (newProgramUrl != null && !programPromptShown) {
				programPromptShown = true;
				showState(PROMPT_UPDATE_PROGRAM);
				return;
			} else if (isCatalogUpdateDue()) {
				startTask(TASK_UPDATE_CATALOG);
				return;
			} else {
				showCurrentScreen();
				return;
			}
		} else {
			// Example: the user answers No to the check prompt, EVENT_DISMISS calls back here, and
			// because this flag is already set control goes to the branch above.
			checkUpdatesStarted = true;
			String suppressCheck = getProperty("Cymeza-SuppressCheckUpdatePrompt", null);
			// With the suppress property set to "true" the check runs without a prompt.
			if("true".equals(suppressCheck)){
				startTask(TASK_CHECK_UPDATES);	
				return;
			}
			showState(PROMPT_CHECK_UPDATES);
			return;
		}
	}

	/**
	 * Due only when the server flagged a new catalog, the screen stack is empty and the root
	 * list's status bar reports index 0.
	 */
	private boolean isCatalogUpdateDue() {
		if (!newCatalog)
			return false;
		else if (screenStack.empty() && listScreen.statusBar.lastIndex() == 0)
			return true;
		else
			return false;
	}

	private void showState(int newState) {
		showPrompt(newState, false, false);
	}

	/**
	 * error selects the failure wording and fatal the retry wording; onError passes the task's
	 * cancelled flag as fatal, so a cancelled task gets the retry text. Prompts without a default
	 * image drop the question mark, and an unknown state throws.
	 */
	private void showPrompt(int state, boolean error, boolean fatal) {
		Image img = ImageCache.loadImage("/question_mark.png");
		String prompt;
		Command commandL;
		Command commandR;
		switch (state) {
		case PROMPT_SERVER_MESSAGE:
			prompt = infoMessage;
			// A disabling message offers only Exit, so confirming is not possible.
			if (disabledMessage) {
				commandL = null;
				commandR = Commands.exit;
			} else {
				commandL = Commands.ok;
				commandR = null;
			}
			img = null;
			break;

		case PROMPT_ACTIVATE:
			prompt = error ?
					(fatal ? Messages.getText("ASK_RETRY_ACTIVATE") : Messages
							.getText("ASK_FAILED_ACTIVATE")) : Messages
					.getText("ASK_ACTIVATE");
			commandL = Commands.yes;
			commandR = Commands.exit;
			break;

		case PROMPT_STARTUP:
			prompt = startupText;
			commandL = Commands.ok;
			commandR = Commands.exit;
			img = null;
			break;

		case PROMPT_CHECK_UPDATES:
			prompt = error ?
					(fatal ? Messages.getText("ASK_RETRY_CHECKUP") : Messages
							.getText("ASK_FAILED_CHECKUP")) : Messages
					.getText("ASK_CHECKUP");
			commandL = Commands.yes;
			// While an update is flagged, declining is replaced by Exit.
			commandR = statusFlagSet ? Commands.exit : Commands.no;
			break;

		case PROMPT_NO_UPDATES:
			prompt = Messages.getText("INF_NOPROGRAM");
			commandL = Commands.ok;
			commandR = null;
			img = null;
			break;

		case PROMPT_UPDATE_CATALOG:
			prompt = error ?
					(fatal ? Messages.getText("ASK_RETRY_CAT") : Messages
							.getText("ASK_FAILED_CAT")) : Messages
					.getText("ASK_CAT");
			commandL = Commands.yes;
			// With no catalog loaded the right command is Exit instead of No.
			commandR = catalog.dataSource == null ? Commands.exit
					: Commands.no;
			// After a fatal catalog failure with an old catalog still present, the new-catalog
			// flag is dropped so isCatalogUpdateDue does not retry it endlessly.
			if (fatal && catalog.dataSource != null) {
				newCatalog = false;
			}
			break;

		case PROMPT_UPDATE_PROGRAM:
			prompt = Messages.getText("ASK_NEWPROGRAM")
					+ Messages.getText("BROWSER_NOTICE");
			commandL = Commands.yes;
			commandR = Commands.exit;
			break;

		case PROMPT_MUSIC_FILE_OP:
		case PROMPT_ACTION_FAILED:
		case PROMPT_OPEN_CONTENT:
		case PROMPT_DELETE_CONTENT:
			prompt = Messages.getText("ACTION_FAILED");
			commandL = null;
			commandR = Commands.back;
			img = null;
			break;

		case PROMPT_BAD_PHONE_NUMBER:
			prompt = Messages.getText("BAD_PHONE_NUMBER");
			commandL = null;
			commandR = Commands.back;
			img = null;
			break;

		case PROMPT_SMS_NOT_ALLOWED:
			prompt = Messages.getText("SMS_NOT_ALLOWED");
			commandL = null;
			commandR = Commands.back;
			img = null;
			break;

		case PROMPT_NETWORK_RESTRICTED:
			prompt = Messages.getText("NETWORK_RESTRICTED");
			commandL = null;
			commandR = Commands.exit;
			img = null;
			break;

		case PROMPT_EXIT:
			prompt = Messages.getFormatted("EXIT_CYMEZA", new Object[] { Messages.getText("CLIENT_NAME") });
			commandL = Commands.yes;
			commandR = Commands.no;
			break;

		default:
			throw new IllegalArgumentException("" + state);
		}

		// state changes only after the switch, so an unknown id throws with the old state intact.
		this.state = state;
		device.debug("state " + stateName(this.state));

		// if the prompt is already shown, hide it before showing the new one
		if (currentScreen == promptScreen) {
			promptScreen.onHide();
		}
		// Font size is chosen from the prompt length.
		promptScreen.show(commandL, commandR,
				canvas.selectFont(prompt.length()),
				Colors.listTextColor, Colors.textColor,
				Colors.selectedRowColor, prompt, img);
		showScreen(promptScreen);
	}

	/**
	 * Both helpers use PROMPT_INFO_MESSAGE; the error form offers only Back, while the info form
	 * offers only OK, which onResult answers with advanceStateMachine.
	 */
	private void showError(String s) {
		state = PROMPT_INFO_MESSAGE;
		promptScreen.show(
				null,
				Commands.back,
				canvas.selectFont(s.length()),
				Colors.listTextColor,
				Colors.textColor,
				Colors.selectedRowColor, s, null);
		showScreen(promptScreen);
	}

	private void showInfo(String s) {
		state = PROMPT_INFO_MESSAGE;
		promptScreen.show(
				Commands.ok,
				null,
				canvas.selectFont(s.length()),
				Colors.listTextColor,
				Colors.textColor,
				Colors.selectedRowColor, s, null);
		showScreen(promptScreen);
	}

	/**
	 * Builds a fresh detail screen on each call and only attaches it, without pushing it, so it
	 * never enters the stack or the screen cache. Accept fires EVENT_CONFIRM, and "read license"
	 * fires EVENT_READ_LICENSE, which opens the license and reattaches this screen.
	 */
	private void showEula(int promptState) {
		state = promptState;
		eulaScreen = new DetailScreen(this);
		String[] labels = {
			Messages.getText("FN_ACCEPT"),
			Messages.getText("FN_READ_LICENSE")
		};
		int[] optionFlags = { 131, 131 };
		int[] optionEvents = { EVENT_CONFIRM, EVENT_READ_LICENSE };
		((DetailScreen) eulaScreen).setOptions(labels, optionFlags, optionEvents,
			Commands.select, Commands.exit, Messages.getTextOrDefault("TITLE_EULA", null),
			eulaPrompt, ImageCache.loadImage(Messages.getText("ICON_EULA_SCREEN")));
		eulaScreen.attach();
	}

	private void startTask(int taskType) {
		doTask(taskType, null);
	}

	/**
	 * Builds the task for taskType and runs it. selectionHint is a String[] of destination and
	 * text for the SMS group and the keyword string for TASK_SEARCH_KEYWORD; all other callers
	 * pass null.
	 */
	private void doTask(int taskType, Object selectionHint) {
		AsyncTask task = null;
		String message = null;
		switch (taskType) {
		case TASK_ACTIVATE:
			task = new ActivateTask(device, authSmsUri, serverUrl,
					listener);
			message = Messages.getText("WAIT_ACTIVATE");
			break;

		case TASK_CHECK_UPDATES: {
			// Revision 0 is sent when no catalog is loaded yet.
			int revision = catalog.dataSource != null ? catalog.dataSource
					.getRevision() : 0;
			task = createServiceRequest(listener).midpInfo(
			this.version,
				platform, locale, agent,
				clientFlags, carrier, midletName, dataSize, screenSize, encoding,
				carrierDeviceId, canvas.getAdjustedFontHeight(canvas.mediumFont), canvas.getAdjustedFontHeight(canvas.largeFont))
				.queryCatalogInfo(revision).identity();
			message = Messages.getText("WAIT_CHECKUP");
			break; }

		case TASK_UPDATE_CATALOG:
			task = createServiceRequest(listener).midpInfo(
			this.version,
				platform, locale, agent,
				clientFlags, carrier, midletName, dataSize, screenSize, encoding,
				carrierDeviceId, canvas.getAdjustedFontHeight(canvas.mediumFont), canvas.getAdjustedFontHeight(canvas.largeFont))
				.queryCatalog(1).identity();
			message = Messages.getText("WAIT_CAT");
			break;

		// Every type in this group builds an SmsTask from selectionHint, which must be a String[]
		// with destination at 0 and text at 1; only sendSmsAction reaches here, with
		// TASK_SEND_SMS.
		case TASK_NEW_CONTENT:
		case TASK_MUSIC_FILE_OP:
		case TASK_OPEN_PLAYER:
		case TASK_BUILD_CONTENT:
		case TASK_WRITE_KEY:
		case TASK_SEND_SMS: {
			String data[] = (String[]) selectionHint;
			task = new SmsTask(device, data[0],
					data[1], listener);
			message = Messages.getText("SENDING");
			break; }

		case TASK_DOWNLOAD_CLIP: {
			// Reads the revision without a null check, so a catalog must already be loaded.
			int revision = catalog.dataSource.getRevision();
			task = createServiceRequest(listener).queryClip(streamState.getContentId())
					.queryCatalogInfo(revision).identity();
			message = Messages.getText("WAIT_DOWNLOAD");
			break; }

		// No task is built; the null-task branch below logs and leaves state unchanged.
		// ASK_FOR_RIGHT ends the same way.
		case TASK_DOWNLOAD_FULL:
			System.out.println("XXX Encountered TASK_DOWNLOAD_FULL for PODCAST client");
			message = Messages.getText("WAIT_DOWNLOAD");
			break;

		// Sends the chunk size, feedback, accepted media types and failure count with the first
		// chunk request, plus navigation feedback with the breadcrumb path when one exists.
		case TASK_STREAM: {
			int revision = catalog.dataSource.getRevision();
			task = createServiceRequest(listener
					).queryCatalogInfo(revision
					).queryStreamSimple(
							streamState.getContentId(),
							streamChunkSize,
							streamState.feedback,
							streamState.getMediaTypes(),
							streamState.failureCount
					).feedbackNav("qstream", streamState.getItemId(), streamState.getContentId(),
			breadcrumb != null ? breadcrumb.getPath() : null);
			// Stream requests are marked background so they run on the background worker, leaving the
			// stream screen in control instead of a progress screen.
			task.background = true;
			// Registering the task sets fetchPending, without which the "stream" reply would be
			// dropped.
			setBackgroundTask(task);
			((StreamScreen) streamScreen).setBufferPercent(-1);
			showScreen(streamScreen);
			break; }

		// Continues the current stream from nextCookie and reports the previous chunk's download
		// and underflow times so the server can size the next one.
		case TASK_STREAM_MORE: {
			device.debug("Stream another chunk. Previous chunk download: " + streamState.downloadTime + " underflow: " + streamState.underflowTime);
			device.log("XXXVVV Prev chunk dnld: " + streamState.downloadTime + " underflow: " + streamState.underflowTime);
			task = createServiceRequest(listener
			).queryStream(
					streamState.getContentId(),
					streamState.nextCookie,
					streamState.skipTime,
					streamState.downloadTime,
					streamState.underflowTime,
					streamChunkSize,
					streamState.feedback,
					streamState.getMediaTypes(),
					streamState.failureCount);
			task.background = true;
			setBackgroundTask(task);
			break; }
			
		// Background but never registered through setBackgroundTask, so it neither sets
		// fetchPending nor is cancelled by EVENT_STREAM_CANCEL.
		case TASK_STREAM_CHECKPOINT: {
			device.log("Stream checkpoint - " + streamState.checkpointTime);
			task = createServiceRequest(listener
					).feedbackProgress(streamState.getContentId(), streamState.checkpointTime);
			task.background = true;
			break; }
			
		case TASK_GET_DOWNLOAD_URL: {
			// Cleared first so a failed request leaves no stale URL; a "downloadurl" reply sets it
			// again.
			streamState.url = null;
			int rev = catalog.dataSource != null ? catalog.dataSource.getRevision() : 0;
			task = createServiceRequest(listener
					).queryCatalogInfo(rev
					).queryDownloadUrl(streamState.getContentId()
					).feedbackNav("downloadurl", streamState.getItemId(), streamState.getContentId(), breadcrumb != null ? breadcrumb.getPath() : null).identity();
			message = Messages.getText("WAIT_DOWNLOAD");
			break; }
			
		case TASK_SEARCH: {
			// Sends the selected item's ids and three title attributes; needs a loaded catalog for
			// the revision.
			MenuItem searchItem = streamState.item;
			task = createServiceRequest(listener)
					.querySearch(
						streamState.getItemId(),
						streamState.getContentId(),
						searchItem.getStringAttribute(RuleMatcher.TITLE_A_ATTR),
						searchItem.getStringAttribute(RuleMatcher.TITLE_B_ATTR),
						searchItem.getStringAttribute(RuleMatcher.TITLE_C_ATTR))
					.queryCatalogInfo(catalog.dataSource.getRevision())
					.feedbackNav("search", streamState.getItemId(),
						streamState.getContentId(),
						breadcrumb != null ? breadcrumb.getPath() : null).identity();
			message = Messages.getText("WAIT_SEARCHING");
			break; }

		case TASK_SEARCH_KEYWORD: {
			// selectionHint carries the typed keywords, passed along with the item's type
			// attribute.
			String keywords = (String) selectionHint;
			MenuItem searchItem = streamState.item;
			task = createServiceRequest(listener)
					.querySearchKeywords(
						streamState.getItemId(), 
						keywords,
						searchItem.getIntAttribute(RuleMatcher.TYPE_ATTR),
						streamState.getContentId(),
						searchItem.getStringAttribute(RuleMatcher.TITLE_A_ATTR),
						searchItem.getStringAttribute(RuleMatcher.TITLE_B_ATTR),
						searchItem.getStringAttribute(RuleMatcher.TITLE_C_ATTR))
					.queryCatalogInfo(catalog.dataSource.getRevision())
					.feedbackNav("search", streamState.getItemId(), streamState.getContentId(), breadcrumb != null ? breadcrumb.getPath() : null).identity();
			message = Messages.getText("WAIT_SEARCHING");
			break; }

		case TASK_BUY: {
			// Cleared first, as for the download URL, so only a fresh reply supplies a URL.
			streamState.url = null;
			int revision = catalog.dataSource != null ? catalog.dataSource.getRevision() : 0;
			ServiceRequest req = createServiceRequest(listener).queryCatalogInfo(revision);
			// For purchase items the action type lives in the item's subtype field: 24 is a
			// download URL, 23 a PC buy (which also leaves the current screen), 22 an OMA buy, and
			// anything else a plain buy.
			int actionType = streamState.item.subtype;
			if (actionType == 24) {
				req.queryDownloadUrl(streamState.getContentId());
			} else {	
				int bitrate = streamState.getBitrate();
				if (actionType == 23) { //PC
					req.queryPcBuy(streamState.getContentId());
					// A PC purchase leaves the item immediately: the screen, the last breadcrumb
					// entry and the catalog state are removed before the request runs.
					popScreen();
					breadcrumb.removeLast();
					currentCatalog.popState();
				} else {
					if (actionType == 22) {
						req.queryOmaBuy(streamState.getContentId());
					} else {
						req.queryBuy(streamState.getContentId());
					}
					if (!premiumPath.equals(serverUrl)) {
						String premium = premiumPath;
						// For the one carrier code tested here and any bitrate other than 100, the
						// bitrate is appended as four zero-padded digits; for example 64 gives
						// "000064", whose last four characters "0064" are added to the premium
						// path.
						if ("TME".equals(carrier) && bitrate != 100) {
							String bitrateText = "0000" + bitrate;
							premium = premium + bitrateText.substring(bitrateText.length() - 4);
						}
						req.endpoint = premium;
					}
				}
			}
			task = req;
			message = Messages.getText("WAIT_PURCHASE");
			break; }

		case ASK_FOR_RIGHT: {
			break; }

		default:
			throw new IllegalArgumentException("" + taskType);
		}
		// A task flagged background runs on the background worker with no progress screen and leaves
		// state alone. Any other task makes state the task id, which onResult/onError read back as
		// previousState to decide what comes next.
		if (task != null) {
			// Background tasks skip the progress screen and leave state alone; any other task
			// makes state its task id, which onResult and onError read back as previousState.
			if (task.background) {
				device.debug("background task " + stateName(taskType));
				runBackground(task);
			} else {
				state = taskType;
				device.debug("state " + stateName(state));
				// message is non-null on every foreground path. Only background tasks leave it null,
				// and they never reach this line.
				progressScreen.configure(
						canvas.selectFont(message.length()), Colors.progressTrackColor, 
						Colors.progressFillColor, 
						Colors.progressBorderColor, message, Commands.cancel, true);
				progressScreen.attach();
				runForeground(task);
			}
		} else {
			device.debug("doTask " + stateName(state) + " was null");
		}
	}

	/**
	 * Overrides win over application properties, and they are looked up by the lowercased name.
	 */
	public final String getProperty(String name, String defaultValue) {
		String overridden = (String) propertyOverrides.get(name.toLowerCase());
		if (overridden != null) {
			return overridden;
		}
		return device.getAppPropertyOr(name, defaultValue);
	}

	/**
	 * Reads the catalog without null checks, so it must be called after a catalog has loaded; data
	 * length is shown in thousands, so 45678 bytes shows as 45.
	 */
	public final String getAboutText() {
		String deviceInfo = agent;
		if (carrierDeviceId != null) {
			deviceInfo += "\n" + carrierDeviceId;
		}
		String aboutText = Messages.getFormatted("ABOUT_TEXT", new Object[] { Messages.getText("CLIENT_NAME"), version,
				deviceInfo, String.valueOf(catalog.dataSource
						.getRevision()), String.valueOf(catalog.dataSource.itemCount), String.valueOf(catalog.dataSource.getDataLength() / 1000) });
		// With logging on, configuration, the catalog description, the device log and font metrics
		// are appended for diagnosis.
		if (device.isLogging()) {
			aboutText = aboutText + "\n" + getProperty("Cymeza-Host", null) + "\nEnc "
					+ getProperty("Cymeza-Encoding", null) + "\nCar "
					+ getProperty("Cymeza-Carrier", null) + "\nAPD "
					+ getProperty("Cymeza-AudioPrefetchDisabled", null)
					+ "\nCat " + catalog.dataSource.toString() + "\n"
					+ device.getLog() + "\nFonts " + canvas.fontMetrics;
		}
		return aboutText;
	}

	/**
	 * Handles events fired by screens. Most branches pop the screen that fired the event and then
	 * start a task, open a screen or advance the state machine.
	 */
	public final void onResult(int eventType, Object eventData) {
		boolean schedule = false;
		device.debug("event " + eventName(eventType));
		switch (eventType) {
		case EVENT_CONFIRM:
			// The prompt is popped before the action, so whatever the action shows lands on the
			// screen below.
			popScreen();
			// state still holds the prompt id here, because showCurrentScreen never overwrites
			// state with the prompt screen's id.
			switch (state) {
			case PROMPT_EULA:
				showEula = false;
				startTask(TASK_ACTIVATE);
				break;

			case PROMPT_ACTIVATE:
				startTask(TASK_ACTIVATE);
				break;

			case PROMPT_STARTUP:
				advanceStateMachine();
				break;

			case PROMPT_CHECK_UPDATES:
				startTask(TASK_CHECK_UPDATES);
				break;

			case PROMPT_UPDATE_CATALOG:
				startTask(TASK_UPDATE_CATALOG);
				break;

			case PROMPT_UPDATE_PROGRAM:
				openUrl(newProgramUrl);
				break;

			case PROMPT_NO_UPDATES:
				advanceStateMachine();
				break;

			case PROMPT_ACTION_FAILED:
			case PROMPT_MUSIC_FILE_OP:
			case PROMPT_OPEN_CONTENT:
			case PROMPT_DELETE_CONTENT:
				advanceStateMachine();
				break;

			case PROMPT_INFO_MESSAGE:
				advanceStateMachine();
				break;

			case PROMPT_BAD_PHONE_NUMBER:
				advanceStateMachine();
				break;

			case PROMPT_EXIT:
				exitClient();
				break;

			case PROMPT_SERVER_MESSAGE:
				// Clearing both fields lets the state machine move past the message.
				infoMessage = null;
				errorPending = false;
				advanceStateMachine();
				break;

			default:
				throw new IllegalStateException(stateName(state));
			}
			return;

		case EVENT_DISMISS:
			// Cancelling keeps the progress screen's place and shows a "cancelling" screen; the
			// task's onError later resets state and decides what follows.
			if(foregroundTask != null && (Command) eventData == Commands.cancel){
				foregroundTask.cancel();
				foregroundTask = null;
				cancelScreen.configure(canvas.mediumFont, Colors.progressTrackColor, 
						Colors.progressFillColor, 
						Colors.progressBorderColor, Messages.getText("CANCELLING"),
						null, true);
				cancelScreen.attach();
			}else{
				popScreen();
			
				device.debug("handleEvent - Dismiss state:" + stateName(state) + " CurrentScr: " + stateName(currentScreenId));
				// Leaving any screen stops an active background stream request.
				if(hasBackgroundTask()){
					device.debug("Cancel background streamTask for DISMISS");
					cancelBackgroundTask();
				}
				// Backing out of search results drops the results catalog and returns to the root
				// catalog.
				if (state == SHOW_SEARCH_RESULTS) {
					searchCatalog = null;
					setCurrentCatalog(catalog);				
				}
				if ((Command) eventData == Commands.home) {  
					// Pops until one screen remains beneath the current one, then resets both
					// catalog and main screen to their roots.
					while(screenStack.size()>1) {
						popScreen();
					}
					searchCatalog = null;
					setCurrentCatalog(catalog);
					if (mainScreen instanceof ListScreen){
						((ListScreen) mainScreen).returnToRoot(); 
					} else if (mainScreen instanceof MainScreen){
						((MainScreen)mainScreen).popToRoot();
					}
				} else if (((Command) eventData == Commands.next) || ((Command) eventData == Commands.previous)) { 
					// Next and previous from a detail screen go back to its list, undo the
					// selection, and forward the command so the list moves to the neighbouring
					// item.
					if(currentScreenId == SHOW_DETAIL_SCREEN){
						popScreen();
						if(currentScreen instanceof ListScreen) {
							((ListScreen) currentScreen).statusBar.removeLast();
							currentCatalog.popState();
							currentScreen.onCommand((Command) eventData);
						}else{
							System.out.println("Unexpected screen: " + currentScreen);
						}
					}
				}
				advanceStateMachine();
			}
			return;

		case EVENT_READ_LICENSE:
			openLicense();
			// The EULA screen is reattached because it never went onto the stack.
			eulaScreen.attach();
			return;

		case EVENT_EXIT:
			popScreen();
			showState(PROMPT_EXIT);
			return;

		case EVENT_ITEM_SELECTED_BG:
			// Intentional fall-through: the background variant only changes how a detail screen is
			// shown, pushing it without attaching it.
			schedule = true;
		case EVENT_ITEM_SELECTED:
			device.debug("Current Filter string: "
					+ currentCatalog.describeFilter());
			MenuItem itemData = currentCatalog.currentItem;
			device.log("SelItemType: " + itemData.kind);
			device.log("SelSubType: " + itemData.subtype);
			int itemType = itemData.kind;
			// show or execute according to item type: 16 action, 6 list, 7 detail, 8 text input.
			if (itemType == 16) {
				// The catalog state is popped before the action runs, as it also is for unhandled
				// kinds below.
				currentCatalog.popState();
				handleAction(itemData, eventData);
			} else if (itemType == 6) {
				// The event data is the breadcrumb panel of the screen that fired it, and later
				// requests send its path as feedback.
				breadcrumb = (ListPanel) eventData;
				ListScreen list = getListScreen();
				list.showListWithTitle(currentCatalog,	
					currentCatalog.currentItem.label, breadcrumb);	
				showScreen(list);
			} else if (itemType == 7) {
				breadcrumb = (ListPanel) eventData;
				DetailScreen ds = getDetailScreen();
				ds.setContent(currentCatalog, breadcrumb, null);
				if(schedule){
					pushScreen(ds);	
				}else{
					showScreen(ds);
				}
			} else if (itemType == 8) {
				boolean alphaMode = true;
				boolean allowEmpty = true;
				String starChars = "+-/$.?&\'";
				// Items with the input attribute require a value, turn alpha mode off and allow
				// only "+" as an extra character.
				if (itemData.hasAttribute(RuleMatcher.INPUT_ATTR)) {
					allowEmpty = false;
					alphaMode = false;
					starChars = "+";
				}
				String info = itemData.getStringAttribute(RuleMatcher.INFO_ATTR);
				// Info text is unescaped first and then has the item's values substituted.
				info = itemData.substitute(PropertyBundle.unescape(info));
				TextEntryScreen texter = getTextScreen();
				texter.setUp(currentCatalog,
						Commands.select, Commands.back, itemData.label,
						info, alphaMode, true, allowEmpty, starChars);
				showScreen(texter);
			} else {
				System.out.println("Unhandled item type: " + itemType);
				currentCatalog.popState();
			}
			return;
			
		case EVENT_PLAY:
		// Play, open, delete and resume all start a fresh stream for the current selection.
		case EVENT_OPEN_PLAYER:
		case EVENT_DELETE_CONTENT:
		case EVENT_STREAM_RESUME:
			startTask(TASK_STREAM);
			return;
			
		case EVENT_PREVIEW:
			// A clip already held in payload is shown without downloading it again.
			if(streamState.payload == null){
				startTask(TASK_DOWNLOAD_CLIP);
			}else{
				showScreen(streamScreen);
			}
			return;

		case EVENT_ITEM_SELECTED_SHOP:
			breadcrumb = (ListPanel) eventData;
			listScreen.showListWithTitle(currentCatalog, 
					Messages.getText("SHOP"), breadcrumb);
			// The root list is reused and its index changed, so currentScreenId reports the shop
			// screen while it is shown.
			listScreen.index = SHOW_SHOP_SCREEN;
			showScreen(listScreen);
			return;

		// Event 515 is accepted and ignored.
		case 515:
			return;

		case EVENT_STREAM_MORE:
			device.debug("Event STREAM_MORE cookie:" + streamState.nextCookie + " skipTime:"+ streamState.skipTime);
			// With no cookie and a negative skipTime there is nothing more to fetch, so handling
			// ends without a request.
			if(streamState.nextCookie == null && streamState.skipTime < 0){
				break;
			}
			startTask(TASK_STREAM_MORE);
			return;
			
		case EVENT_STREAM_CANCEL:
			device.debug("Cancel background streamTask");
			cancelBackgroundTask();
			
			return;

		case EVENT_STATE_MACHINE:
			advanceStateMachine();
			return;
			
		case EVENT_HAS_A_NEXT_ITEM:
			// The event data must be a Boolean.
			streamState.hasNextItem = ((Boolean) eventData).booleanValue();
			return;
		
		case EVENT_STREAM_CHECKPOINT:
			startTask(TASK_STREAM_CHECKPOINT);
			return;
		
		default:
			device.debug("Event not handled: " + eventType);
			break;
		}
	}

	/**
	 * Percent is completed * 100 / total, so 3 of 4 gives 75; total must not be 0. Background
	 * progress updates only the stream screen's buffer indicator, and only while that screen is
	 * current.
	 */
	public final void onProgress(AsyncTask task, int completed, int total) {
		if(task.background) {
			if(currentScreenId == SHOW_STREAM_SCREEN) {
				((StreamScreen) streamScreen).setBufferPercent(completed * 100 / total);
			}
		} else {
			// The first real progress report switches the bar out of indeterminate mode.
			if(progressScreen.isIndeterminate()) {
				progressScreen.setIndeterminate(false);
			}
			progressScreen.setProgress(completed * 100 / total);
		}
	}
	
	public final void onProgressData(AsyncTask task, int completed, int total, Object data) {
		onProgress(task, completed, total);
	}

	/**
	 * Handles a finished task. previousState is captured before the reset so the no-updates check
	 * below still sees the task id. A background completion starts with taskDone set, so it does
	 * not advance the state machine unless a message becomes pending.
	 */
	public final void onResult(AsyncTask task, Object result) {
		device.debug("Completed " + task);
		int previousState = state;
		boolean taskDone = false;
		if (!task.background) {
			progressScreen.setProgress(-1);
			state = defaultState;
			foregroundTask = null;
		} else {
			taskDone = true;
		}
		if (result instanceof LicenseState) {
			LicenseState license = (LicenseState) result;
			saveSession(license);
		} else if (result instanceof MenuData) {
			try {
				// A catalog that fails to load restores state so onError chooses the recovery
				// prompt for the original task.
				loadCatalog((MenuData) result);
				// A catalog with fewer than 3 items is replaced by passing null to loadCatalog.
				// What start(null, ...) builds is decided by RuleMatcher.
				if(catalog.getItemCount() < 3) {
					device.debug("Init Filt: " + catalog.describeFilter());
					loadCatalog(null);
				}
			} catch (Exception ex) {
				state = previousState;
				onError(task, ex);
				return;
			}
		} else if (task instanceof ServiceRequest) {
			HttpResponse response = (HttpResponse) result;
			// Replies are chained through next and handled in order, so a later status can
			// overwrite flags set by an earlier one.
			for (; response != null; response = response.next) {
				device.log("VVV ST response: " + response.toString());
				device.debug(response.toString());
				String status = response.status;
				Hashtable headers = response.headers;
				if ("stream".equals(status)) {
					// A stream reply is accepted only while a background stream task is
					// registered. setBackgroundTask makes streamState.fetchPending true exactly then,
					// so a reply arriving after a cancel is logged and dropped.
					if (hasBackgroundTask() && streamState.fetchPending) {
						device.log("streamResp fm: " + Runtime.getRuntime().freeMemory());
						// Unregistered first, so a second stream reply in the same chain is
						// treated as unexpected.
						setBackgroundTask(null);
						String len = (String) headers.get("duration");
						// Absent numeric headers become 0.
						streamState.chunkDuration = len != null ? Integer.parseInt(len) : 0;
						len = (String) headers.get("mediatime");
						streamState.mediaTime = len != null ? Integer.parseInt(len) : 0;
						len = (String) headers.get("fulltime");
						streamState.fullTime = len != null ? Integer.parseInt(len) : 0;
						streamState.mediaType = (String) headers.get("mediatype");
						streamState.payload = (byte[]) response.body;
						len = (String) headers.get("width");
						String h = (String) headers.get("height");
						streamState.setVideo("y".equals(headers.get("video")), len != null ? Integer.parseInt(len) : 0, h != null ? Integer.parseInt(h) : 0);
						// A good chunk resets the failure count that later stream requests report.
						streamState.resetFailureCount();
						streamState.nextCookie = (String) headers.get("nextcookie");
						showScreen(streamScreen);
						taskDone = true;
					} else {
						device.log("Unexpected stream response");
					}
				} else if ("addcontent".equals(status)) {
					Segment media = new Segment();
					String num = (String) headers.get("starttime");
					// Absent start and stop times become -1.
					media.start = num != null ? Integer.parseInt(num) : -1;
					num = (String) headers.get("stoptime");
					media.stop = num != null ? Integer.parseInt(num) : -1;
					String msg = (String) headers.get("usermessage");
					if (msg != null) {
						try {
							media.label = UrlCodec.unescape(msg);
						} catch (IllegalArgumentException e) {
							// A label that cannot be decoded is kept raw behind a marker instead
							// of failing the whole reply.
							media.label = "***Failed to decode***: " + msg;
						}
					}
					media.type = (String) headers.get("mediatype");
					media.data = (byte[]) response.body;
					device.log("AddContent: " + media);
					// A segment with data goes to the media list and one with a label to the
					// content list; a segment with both is added to each.
					if (media.hasData()) {
						synchronized (mediaItems) {
							device.log("MediaSize: " + media.getDataLength());
							mediaItems.addElement(media);
						}
					}
					if (media.hasLabel()) {
						synchronized (contentItems) {
							contentItems.addElement(media);
						}
					}
				} else if ("cat".equals(status)) {
					Object body;
					if ((body = response.body)
							instanceof MenuData) {
						try {
							loadCatalog((MenuData) body);
						} catch (Exception ex) {
							state = previousState;
							onError(task, ex);
							return;
						}
						// A freshly loaded catalog clears the update flag and unwinds the screens
						// down to one above the bottom.
						statusFlagSet = false;
						while(screenStack.size()>1) {
							popScreen();
						}
					}
				} else if ("newcat".equals(status)) {
					newCatalog = true;
			 		statusFlagSet = true;	
				} else if ("nocat".equals(status)) {
					newCatalog = false;
				} else if ("errcat".equals(status)) {
					// The first message wins while one is pending; a catalog error message is
					// treated as disabling, so its prompt offers only Exit.
					if(!errorPending){
						infoMessage = (String) headers.get("message");
						if (infoMessage != null) {
							errorPending = true;
							disabledMessage = true;
						}
					}
				} else if ("errcatinfo".equals(status)) {

				} else if ("newprogram".equals(status)) {
					programChecked = true;
					newProgramUrl = (String) headers.get("url");
					statusFlagSet = true;
				} else if ("noprogram".equals(status)) {
					programChecked = true;
					newProgramUrl = null;
				} else if ("errmidpinfo".equals(status)) {
					programChecked = true;
				} else if ("search".equals(status)){
					
					if(currentScreenId == SHOW_TEXT_ENTRY_SCREEN) {
						currentCatalog.popState();
				 		popScreen(); 
					}
					if (currentCatalog == searchCatalog){
						((ListScreen)currentScreen).returnToRoot(); 
						((ListScreen)currentScreen).statusBar.removeLast();	
						popScreen();
					}
					setSearchResults((MenuData) response.body);
			        device.debug("ITEM SELECTED id: " + streamState.getItemId());
			        ListScreen resultsScreen = getListScreen();
			        resultsScreen.showListWithTitle(currentCatalog, Messages.getText("SEARCH_RESULTS"), listScreen.statusBar);
					resultsScreen.index = SHOW_SEARCH_RESULTS;
					showScreen(resultsScreen);
					
		 	 		taskDone = true;
			 	} else if ("nosearchresults".equals(status)){
			 		String msg = (String) headers.get("usermessage");
		 	 		// Without a user message nothing is shown, and the state machine runs at the
		 	 		// end.
		 	 		if (msg != null) {
		 	 			showInfo(UrlCodec.unescape(msg));
		 	 			taskDone = true;
		 	 		}
		 	 	} else if ("errsearch".equals(status)){
		 	 		streamState.url = null;
		 	 		logReceived(status, headers.get("message"));
		 	 		if(!errorPending) {
		 	 			infoMessage = Messages.getText("ACTION_FAILED");
		 	 			errorPending = true; 
		 	 		}
		 	 	} else if ("downloadurl".equals(status)) {
		 	 		// The current screen is shown again and the URL handed to the device; if the
		 	 		// device takes it, the client exits.
		 	 		streamState.url = (String)headers.get("url");
		 	 		showCurrentScreen();
					taskDone = true;
		 	 		requestStreamUrl(streamState);
		 	 	} else if ("pcnobuy".equals(status)){
		 	 		streamState.url = null;
		 	 		logReceived(status, headers.get("message"));
		 	 		if(!errorPending) {
		 	 			infoMessage = Messages.getText("ACTION_FAILED");
		 	 			errorPending = true; 
		 	 		}
		 	 	} else if ("errpcbuy".equals(status)) {
		 	 		streamState.url = null;
		 	 		logReceived(status, headers.get("message"));
		 	 		if(!errorPending) {
		 	 			infoMessage = Messages.getText("ACTION_FAILED");
		 	 			errorPending = true; 
		 	 		}
		 	 	} else if ("nodownloadurl".equals(status)
				 || "errdownloadurl".equals(status)) {
					streamState.url = null;
					logReceived(status, headers.get("message"));
				 	 if(!errorPending) {
			 	 			infoMessage = Messages.getText("FAILED_DOWNLOAD");
			 	 			errorPending = true; 
			 	 	 }	
		 	 	} else if ("clip".equals(status)) {
		 	 		String len = (String)headers.get("duration");
		 	 		if (len != null) {
		 	 			streamState.chunkDuration = Integer.parseInt(len);
		 	 		}
		 	 		streamState.mediaType = (String)headers.get("mediatype");
		 	 		streamState.payload = (byte[]) response.body;
					streamState.loaded = true;
					showScreen(streamScreen);
					taskDone = true;
		 	 		
		 	 	} else if ("errclip".equals(status)) {
		 	 		logReceived(status, headers.get("message"));
		 	 		if(!errorPending) {
		 	 			infoMessage = Messages.getText("ACTION_FAILED");
		 	 			errorPending = true; 
		 	 		}
		 	 	} else if ("nostream".equals(status) 
					|| "errstream".equals(status)){
					
		 	 		// Unregisters the stream task and clears the cookie, so EVENT_STREAM_MORE no
		 	 		// longer requests chunks.
		 	 		setBackgroundTask(null);
					device.debug("No stream - "+status);
					streamState.nextCookie = null;
					if(!errorPending && (infoMessage = (String)headers.get("message")) != null) {
						errorPending = true;
					}
					// The stream screen is reset and popped only if it is the screen being shown.
					if(currentScreenId == SHOW_STREAM_SCREEN) {
						((StreamScreen) streamScreen).reset();
						popScreen();
					}
				
		 	 	} else if ("messages".equals(status)){
		 	 		// A user message takes precedence; otherwise a "disabled" message is shown
		 	 		// with only an Exit command.
		 	 		infoMessage = (String) headers.get("usermessage");
		 	 		if(infoMessage != null) {
		 	 			errorPending = true;
		 	 		} else{
		 	 			infoMessage = (String) headers.get("disabled");
		 	 			if(infoMessage != null) {
		 	 				errorPending = true;
		 	 				disabledMessage = true;
		 	 			}
		 	 		}
				} else if ("newdevicekey".equals(status)) {
				} else if ("doreauthenticate".equals(status)) {
		 	 		resetAuth();
				} else if ("error".equals(status)) {
					device.log("Received ERROR: "+ (String) headers.get("message"));
		 	 	} else if ("properties".equals(status)) {
		 	 		applyProperties(response);
				} else {
					device.debug(">>> Did not handle response for: "+status);
				}	
								
			}
			// A pending message always reaches the state machine, which shows it as a server
			// message.
			if(infoMessage != null) {
				infoMessage = UrlCodec.unescape(infoMessage);
				taskDone = false;
			}
		} else if(task instanceof SmsTask && currentScreen instanceof TextEntryScreen) {
			device.debug("SMS task done - popping TEXT ENTRY screen");
			RuleMatcher itemSource = ((TextEntryScreen)currentScreen).getItemSource();
			if (itemSource != null){
				device.debug("SMS task done - backing TEXT ENTRY lister");
			    itemSource.popState();
			}
			popScreen();
		}
			
		// The "no updates" prompt appears only after a check that found neither a new program nor
		// a new catalog, unless prompts are suppressed.
		if(previousState == TASK_CHECK_UPDATES
			&& programChecked
			&& !newCatalog
			&& newProgramUrl == null){	
			 String suppressCheck = getProperty("Cymeza-SuppressCheckUpdatePrompt", null);
			 if(!"true".equals(suppressCheck)){
				showState(PROMPT_NO_UPDATES);
				return;
			}
		}
		if (!taskDone)
			advanceStateMachine();
	}

	/**
	 * Must receive the same task object that was posted. task.background decides whether foreground
	 * state is reset, and previousState picks the recovery prompt.
	 */
	public final void onError(AsyncTask task, Throwable ex) {
		device.log("XXX ST failed: "+ ex);
		// Cancellation is read from the task, not the exception, and picks the retry wording in
		// showPrompt.
		boolean cancelled = task.cancelled;
		// For background tasks state was never set to the task id; for a stream it is
		// SHOW_STREAM_SCREEN, set when showScreen made the stream screen current, which is why
		// screen ids appear as cases below.
		int previousState = state;
		device.debug((cancelled ? "Cancelled: " : "Failed: ") + task + " State: "
				+ stateName(state),ex);
 
		device.debug("taskFailed thread: "+Thread.currentThread());
		if(task.background){
			// A cancelled background task ends silently.
			if(cancelled){
				device.debug("Cancelled background task");
				return;
			}
		}else{
			progressScreen.setProgress(-1);
			state = defaultState;
			foregroundTask = null;
		}
		// A deactivated session is cleared whatever task failed, and activation is offered again.
		if (ex instanceof DeactivatedException) {
			resetAuth();
			showState(PROMPT_ACTIVATE);
			return;
		}
		switch (previousState) {
		case TASK_GET_DOWNLOAD_URL:
		case TASK_SEARCH_KEYWORD:
		case TASK_SEARCH:
		case TASK_DOWNLOAD_CLIP:
		case TASK_DOWNLOAD_FULL:
		case ASK_FOR_RIGHT:
		case TASK_BUY:
			if (ex instanceof SecurityException) {
				showPrompt(PROMPT_NETWORK_RESTRICTED, true, cancelled);
				return;
			}else if(cancelled){
				advanceStateMachine();
				return;
			} 
			showError(Messages.getText("FAILED_COMMUNICATION"));
			break;

		case TASK_STREAM_MORE:
		case TASK_STREAM:
		case SHOW_PLAY_SCREEN:
		case SHOW_STREAM_SCREEN:
			if (ex instanceof SecurityException) {
				showPrompt(PROMPT_NETWORK_RESTRICTED, true, cancelled);
				return;
			}
			// Unregisters the stream and raises the failure count, which the next stream request
			// sends to the server.
			setBackgroundTask(null);
			device.debug("Streaming chunk failed");
			streamState.incrementFailureCount();
			showCurrentScreen();
			break;

		case TASK_SEND_SMS: {
			if (ex instanceof IllegalArgumentException) {
				showPrompt(PROMPT_BAD_PHONE_NUMBER, true, cancelled);
				return;
			}else if (ex instanceof SecurityException) {
				showPrompt(PROMPT_SMS_NOT_ALLOWED, true, cancelled);
				return;
			}
			showPrompt(PROMPT_ACTION_FAILED, true, cancelled);
			break; }

		case TASK_WRITE_KEY:
		case TASK_MUSIC_FILE_OP:
			showPrompt(PROMPT_MUSIC_FILE_OP, true, cancelled);
			break;

		case TASK_NEW_CONTENT:
		case TASK_OPEN_PLAYER:
			showPrompt(PROMPT_OPEN_CONTENT, true, cancelled);
			break;

		case TASK_BUILD_CONTENT:
			break;

		case TASK_UPDATE_CATALOG: {
			// A format problem is shown directly instead of offering a retry.
			if (ex instanceof TaskException) {
				showError("Invalid Catalog Format: " + ex.getMessage());
				return;
			}
			if (ex instanceof SecurityException) {
				showPrompt(PROMPT_NETWORK_RESTRICTED, true, cancelled);
				return;
			}
			showPrompt(PROMPT_UPDATE_CATALOG, true, cancelled);
			break; }

		case TASK_CHECK_UPDATES:
			showPrompt(PROMPT_CHECK_UPDATES, true, cancelled);
			break;

		case TASK_ACTIVATE: 
			if (ex instanceof SecurityException) {
				showPrompt(PROMPT_NETWORK_RESTRICTED, true, cancelled);
				return;
			}
			showPrompt(PROMPT_ACTIVATE, true, cancelled);
			break;

		case TASK_READ_CATALOG:
			// A failed local catalog read just continues; with no catalog loaded, the state
			// machine starts a download.
			advanceStateMachine();
			break;

		default: 
			// Unknown states are reported only for failures that are not cancelled while a
			// background stream task is registered.
			if(!task.cancelled && hasBackgroundTask()){	
				setBackgroundTask(null);
				streamState.incrementFailureCount();
				device.debug("taskFailed - unexpected state: " + stateName(previousState), ex);
				infoMessage = "Task Failed - state: " + stateName(previousState) + "\n" + ex.toString();
				errorPending = true;
				showState(PROMPT_SERVER_MESSAGE);
			}
			break;
		}
	}

	/**
	 * The session is kept in memory even when saving it fails, so this run stays activated.
	 */
	private void saveSession(LicenseState licenseData) {
		savedSession = licenseData;
		try {
			ServiceRequest.saveSession(device, licenseData);
			return;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	private void clearSession() {
		ServiceRequest.clearSession(device);
		savedSession = null;
	}

	/**
	 * Clearing the update flags makes the update check run again after reactivation.
	 */
	private void resetAuth() {
		clearSession();
		programChecked = false;
		checkUpdatesStarted = false;
		programPromptShown = false;
	}

	private void setCurrentCatalog(RuleMatcher cat) {
		currentCatalog = cat;
		ImageCache.clearCache();
	}

	/**
	 * Loading a catalog resets the selection and redraws the root list. breadcrumb is re-pointed
	 * at the root list's status bar.
	 */
	private void loadCatalog(MenuData data) {
		catalog.start(data, false);
		newCatalog = false;
		setCurrentCatalog(catalog);
		streamState.setItem(null);
		listScreen.showList(currentCatalog);
		breadcrumb = listScreen.statusBar;
		device.log("InitFilt: " + currentCatalog.describeFilter());
	}

	/**
	 * The results catalog is created once and restarted for each search.
	 */
	private void setSearchResults(MenuData data) {
		if (searchCatalog == null) {
            searchCatalog = new RuleMatcher();
		}
		searchCatalog.start(data, false);
		setCurrentCatalog(searchCatalog);
	}

	private void showScreen(Screen screen) {
		pushScreen(screen);
		showCurrentScreen();
	}

	/**
	 * Pushing the current screen again does nothing; otherwise the old current screen moves onto
	 * the stack.
	 */
	private void pushScreen(Screen screen) {
		if (screen != currentScreen) {
			device.debug("pushScreen: replacing screen " 
			        + stateName(currentScreenId) + " [depth: "
					+ screenStack.size() + "]" + screen);
			if (currentScreen != null) {
				screenStack.push(currentScreen);
			}
			currentScreen = screen;
			currentScreenId = currentScreen.index;
		}
	}

	/**
	 * The popped screen is offered to the cache. With an empty stack the current screen becomes
	 * null and its id 0, and showCurrentScreen then falls back to the main screen.
	 */
	private int popScreen() {
		device.debug("popScreen - popping off:" 
		        + stateName(currentScreenId) + " [depth: "
				+ screenStack.size() + "]" + currentScreen);
		
		int poppedId = currentScreenId;
		cacheScreen(currentScreen);
		currentScreen = screenStack.empty() ? null : (Screen) screenStack.pop();
		currentScreenId = currentScreen == null ? 0 : currentScreen.index;
		device.debug("XXX popScreen - popped to:" 
		        + stateName(currentScreenId) + " [depth: "
		        + screenStack.size() + "]" + currentScreen);
		return poppedId;
	}

    /**
     * Notifies every screen held on the stack of the new size.
     */
    public final void onScreenSize(int w, int h) {
        for (int i = 0; i < screenStack.size(); i++) {
            Screen scr = (Screen)screenStack.elementAt(i);
            if (scr != null) {
                scr.onSizeChanged(w, h);
            }
        }
    }
	
	private void showCurrentScreen() {
		device.debug("showing current screen: " + stateName(currentScreenId));
		if (currentScreen != null) {
			// state follows the shown screen except for the prompt, whose prompt id must survive
			// for EVENT_CONFIRM to read.
			if(currentScreenId!= SHOW_PROMPT_SCREEN){
				state = currentScreenId;
			}
			currentScreen.attach();
		} else {
			device.debug("no current screen - show main");
			showScreen(mainScreen);
		}
	}

	/**
	 * The client exits only when the device reports it handled the URL.
	 */
	private void requestStreamUrl(SelectionHolder holder) {
		String url = holder.url;
		if(device.handleRequest(url)){
			exitClient();
		}
	}

	/**
	 * Exits whatever handleRequest returns.
	 */
	private void openUrl(String url) {
		device.handleRequest(url);
		exitClient();
	}

	private void openLicense() {
		if(device.handleRequest(license)){
			exitClient();
		}
	}

	/**
	 * stop persists the status flag before the device exits.
	 */
	private void exitClient() {
		stop();
		device.exit();
	}

	private void logReceived(String action, Object message) {
		device.log("Rcvd:" + action + " msg:" + (String)message);
	}

	/**
	 * Dispatches on the action item's subtype after storing the item as the selection, so request
	 * builders read it from streamState.
	 */
	private void handleAction(MenuItem menuitem, Object subItemData) {
		streamState.setItem(menuitem);
		int actionType = menuitem.subtype;
		device.debug("handle action type: " + actionType);
		switch (actionType) {
		case 11:
			launchUrl(menuitem);
			break;

		case 12:
			dialPhone(menuitem);
			break;

		case 13:
			sendSmsAction(menuitem, subItemData);
			break;

		case 17:
			startTask(TASK_UPDATE_CATALOG);
			break;

		case 18:
			startTask(TASK_CHECK_UPDATES);
			break;

		case 19:
			doTask(TASK_SEARCH_KEYWORD, subItemData);
			break;

		case 20:
			startTask(TASK_SEARCH);
			break;

		case 21:
		case 22:
		case 23:
			startTask(TASK_BUY);
			break;

		case 24:
			startTask(TASK_GET_DOWNLOAD_URL);
			break;

		case 25:
			// Preview re-enters the event handler so the cached-clip check applies.
			onResult(EVENT_PREVIEW, null);
			break;

		case 26:
			startTask(TASK_STREAM);
			break;

		case 27:
			startTask(ASK_FOR_RIGHT);
			break;

		default:
			System.out.println("Unsupported action type: " + actionType);
			break;
		}
	}

	private void launchUrl(MenuItem menuitem) {
		String url = menuitem.getStringAttribute(RuleMatcher.LURE_ATTR);
		boolean exit = menuitem.hasAttribute(RuleMatcher.EXIT_ATTR);
		
		if (url != null) {
			device.debug("Launching: " + url);
			// Exits when the device handled the URL or the item carries the exit attribute.
			if(device.handleRequest(url) || exit) {
				exitClient();
			}
		} else {
			device.debug("Did not find URL for Launch URL item: "
							+ menuitem.toString());
		}
	}

	private void dialPhone(MenuItem menuitem) {
		String number = menuitem.getStringAttribute(RuleMatcher.DEST_ATTR);
		if (number != null) {
			// The destination attribute becomes a tel: URL, for example "123" gives "tel:123".
			String url = "tel:" + number;
			boolean exit = menuitem.hasAttribute(RuleMatcher.EXIT_ATTR);
			device.debug("Launching: " + url);
			if (device.handleRequest(url) || exit) {
				exitClient();
			}
			return;
		} else {
			device.debug("Did not find 'dest' phone number for Phone Call item: " 
					+ menuitem.toString());
		}
	}

	/**
	 * The selection fills whichever of destination or text the item lacks, destination first; for
	 * example, an item with a destination but no info sends the typed text to that destination.
	 */
	private void sendSmsAction(MenuItem menuitem, Object selection) {
		String to = menuitem.getStringAttribute(RuleMatcher.DEST_ATTR);
		String text = menuitem.getStringAttribute(RuleMatcher.INFO_ATTR);
		text = menuitem.substitute(PropertyBundle.unescape(text));
		if(to == null){
			to = (String)selection;
		} else if(text == null){
			text = (String)selection;
		} 
		doTask(TASK_SEND_SMS, new String[] {to, text});	
	}

	/**
	 * A value of "null" removes an override; all others replace it. The table is then persisted
	 * and readSettings reapplied, so the new values take effect at once.
	 */
	private void applyProperties(HttpResponse data) {
		device.debug("Received properties override");
		Hashtable headers = data.headers;
		Enumeration keys = headers.keys();
		while (keys.hasMoreElements()) {
			String override = (String) keys.nextElement();
			String value = UrlCodec.unescape((String) headers.get(override));
			device.debug("override prop: " + override + ": " + value);
			if ("null".equals(value))
				propertyOverrides.remove(override);
			else
				propertyOverrides.put(override, value);
		}
		try {
			storeProperties();
		} catch (IOException ioexception) {
			device.debug("Failed store properties", ioexception);
		}
		readSettings();
	}

	private ListScreen getListScreen() {
		ListScreen screen;
		if (cachedListScreen != null) {
			screen = cachedListScreen;
			cachedListScreen = null;
		} else {
			screen = new ListScreen(this);
		}
		// The index is reset because a cached list may have been a results or shop screen.
		screen.index = SHOW_LIST_SCREEN;
		return screen;
	}

	private DetailScreen getDetailScreen() {
		DetailScreen screen;
		if (cachedDetailScreen != null) {
			screen = cachedDetailScreen;
			cachedDetailScreen = null;	 
		} else {
			screen = new DetailScreen(this);
			// Cached detail and text screens keep the index set when they were created.
			screen.index = SHOW_DETAIL_SCREEN;
		}
		return screen;
	}

	private TextEntryScreen getTextScreen() {
		TextEntryScreen texter;
		if (cachedTextScreen != null) {
			texter = cachedTextScreen;
			cachedTextScreen = null;
		} else {
			// Keyboard support selects the form-based entry screen.
			if(keyboardSupport){
				texter = new TextEntryForm(this);
			}else{
			texter = new TextEntryScreen(this);
			}
			texter.index = SHOW_TEXT_ENTRY_SCREEN;
		}
		return texter;
	}

	/**
	 * The root list is never cached because it stays the main screen; each slot holds one screen,
	 * and a newer one replaces the older.
	 */
	private void cacheScreen(Screen screen) {
		if (screen instanceof DetailScreen) {
			cachedDetailScreen = (DetailScreen) screen;
			cachedDetailScreen.clearState();
		} else if (screen instanceof ListScreen && screen != listScreen) {
			cachedListScreen = (ListScreen) screen;
			cachedListScreen.reset();
		} else if (screen instanceof TextEntryScreen) {
			cachedTextScreen = (TextEntryScreen) screen;
			cachedTextScreen.release();
		}
	}

	/**
	 * The fixed header int is written first; loadProperties rejects a file whose header differs
	 * with an IOException, which start handles by deleting the file.
	 */
	private void storeProperties() throws IOException {
		device.writeFile("properties", serializeProperties(propertyOverrides,
				1886547712));
	}

	private void loadProperties() throws IOException {
		if (device.hasFile("properties")) {
			byte[] data = device.readFile("properties");
			deserializeProperties(propertyOverrides, data,
					1886547712);
		}
	}

	/**
	 * Layout: int header, unsigned short count, then a UTF key and UTF value per entry. The value
	 * is written in the loop's update clause, right after its key.
	 */
	private static byte[] serializeProperties(Hashtable props,
			int prefix) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(out);
		dataout.writeInt(prefix);
		dataout.writeShort(props.size());
		String key;
		String value;
		for (Enumeration en = props.keys(); en.hasMoreElements(); dataout
				.writeUTF(value)) {
			key = (String) en.nextElement();
			value = (String) props.get(key);
			dataout.writeUTF(key);
		}
		return out.toByteArray();
	}

	/**
	 * Entries are added to the existing table, which is not cleared first.
	 */
	private static void deserializeProperties(Hashtable props,
			byte data[], int prefix) throws IOException {
		DataInputStream dataInput = new DataInputStream(
				new ByteArrayInputStream(data));
		int n;
		if ((n = dataInput.readInt()) != prefix) {
			throw new IOException("Unexpected header:" + n + " instead of: "
					+ prefix);
		}
		n = dataInput.readUnsignedShort();
		String key;
		String value;
		for (int i = 0; i < n; i++) {
			key = dataInput.readUTF();
			value = dataInput.readUTF();
			props.put(key, value);
		}

	}

	/**
	 * Layout is the status header followed by an int of 1 or 0.
	 */
	private void storeStatus(boolean hasUpdate) throws IOException {
		int update = 0;
		if (hasUpdate) {
			update = 1;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(out);
		dataout.writeInt(CLIENT_STATUS_HEADER);
		dataout.writeInt(update);
		device.writeFile("status", out.toByteArray());
	}

	/**
	 * Returns 0 when there is no file and 1 when the header does not match, so start then treats
	 * the update flag as set.
	 */
	private int loadStatus() throws IOException {
		if (device.hasFile("status")) {
			byte data[] = device.readFile("status");
			DataInputStream dataInput = new DataInputStream(
					new ByteArrayInputStream(data));
			int header;
			if ((header = dataInput.readInt()) != CLIENT_STATUS_HEADER) {
				device.debug("Unexpected client status header: " + header);
				return 1;
			} else {
				return dataInput.readInt();
			}
		} else {
			return 0;
		}
	}

	/**
	 * streamState.fetchPending mirrors whether a background stream task is registered, and onResult
	 * uses it to accept stream replies.
	 */
	private void setBackgroundTask(AsyncTask task){
		backgroundTask = task;
		streamState.fetchPending = task != null;
	}
	
	/**
	 * Cancels and unregisters in one step, which also clears fetchPending.
	 */
	private void cancelBackgroundTask() {
		if (hasBackgroundTask()) {
			backgroundTask.cancel();
			setBackgroundTask(null);
		}
	}

	private boolean hasBackgroundTask() {
		if (backgroundTask != null)
			return true;
		else return false;
	}
	
	/**
	 * Marker written at the start of the status file and checked by loadStatus.
	 */
	private static final int CLIENT_STATUS_HEADER = 0x73747300;

	/**
	 * Posts form-encoded client details as a background task; the configured extra params are
	 * appended unencoded. Example body: "action=EXECUTED&clientname=X&version=1.0".
	 */
	private void notifyExecuted() {
		String notifyUrl = getProperty("Cymeza-NotifyUrl", null);
		String params = getProperty("Cymeza-NotifyParams", null);
		if (notifyUrl != null) {
			StringBuffer request = new StringBuffer();
			request.append("action=EXECUTED");
			if (carrierDeviceId != null) {
				request.append("&").append("i").append("=");
				request.append(UrlCodec.formEncode(carrierDeviceId));
			}
			if (params != null) {
				request.append("&");
				request.append(params);
			}
			if (midletName != null) {
				request.append("&").append("clientname").append("=");
				request.append(UrlCodec.formEncode(midletName));
			}
			if (version != null) {
				request.append("&").append("version").append("=");
				request.append(UrlCodec.formEncode(version));
			}
			if (carrier != null) {
				request.append("&").append("carrier").append("=");
				request.append(UrlCodec.formEncode(carrier));
			}
			if (agent != null) {
				request.append("&").append("agent").append("=");
				request.append(UrlCodec.formEncode(agent));
			}
			if (serverUrl != null) {
				request.append("&").append("serverurl").append("=");
				request.append(UrlCodec.formEncode(serverUrl));
			}
			if (platform != null) {
				request.append("&").append("platform").append("=");
				request.append(UrlCodec.formEncode(platform));
			}
			if (locale != null) {
				request.append("&").append("locale").append("=");
				request.append(UrlCodec.formEncode(locale));
			}
			String requestStr = request.toString();
			device.debug("post: " + requestStr);
			// The body bytes use the platform's default encoding.
			byte data[] = requestStr.getBytes();
			AsyncTask postTask = new PostTask(device, notifyUrl, data,
					listener);
			postTask.background = true;
			runBackground(postTask);
		}
	}

	/**
	 * Names ids for debug logs only; unnamed ids print as their number.
	 */
	private static String stateName(int stateCode) {
		switch (stateCode) {
		case STATE_NULL:
			return "STATE_NULL";

		case SHOW_SPLASH:
			return "SHOW_SPLASH";

		case SHOW_SHOP_SCREEN:
		        return "SHOW_SHOP_SCREEN";
		
		case SHOW_LIST_SCREEN:
				return "SHOW_LIST_SCREEN";
		
		case SHOW_DETAIL_SCREEN:
				return "SHOW_DETAIL_SCREEN";
				
		case SHOW_PLAY_SCREEN:
				return "SHOW_PLAY_SCREEN";
		
		case SHOW_STREAM_SCREEN:
		        return "SHOW_STREAM_SCREEN";

		case SHOW_MAIN_SCREEN:
				return "SHOW_MAIN_SCREEN";
		
		case SHOW_PROMPT_SCREEN:
				return "SHOW_PROMPT_SCREEN";	
				
		case SHOW_TEXT_ENTRY_SCREEN:
				return "SHOW_TEXT_ENTRY_SCREEN";
		
		case SHOW_SEARCH_RESULTS:
				return "SHOW_SEARCH_RESULTS";

		case PROMPT_EULA:
			return "PROMPT_EULA";
			
		case PROMPT_ACTIVATE:
			return "PROMPT_ACTIVATE";
			
		case PROMPT_STARTUP:
			return "PROMPT_STARTUP";
			
		case PROMPT_CHECK_UPDATES:
			return "PROMPT_CHECK_UPDATES";
			
		case PROMPT_NO_UPDATES:
			return "PROMPT_NO_UPDATES";
			
		case PROMPT_UPDATE_CATALOG:
			return "PROMPT_UPDATE_CATALOG";
			
		case PROMPT_UPDATE_PROGRAM:
			return "PROMPT_UPDATE_PROGRAM";

		case PROMPT_SERVER_MESSAGE:
			return "PROMPT_SERVER_MESSAGE";
		
		case PROMPT_ACTION_FAILED:
			return "PROMPT_ACTION_FAILED";

		case PROMPT_MUSIC_FILE_OP:
			return "PROMPT_MUSIC_FILE_OP";
			
		case PROMPT_EXIT:
			return "PROMPT_EXIT";
			
		case PROMPT_OPEN_CONTENT:
			return "PROMPT_OPEN_CONTENT";

		case PROMPT_DELETE_CONTENT:
			return "PROMPT_DELETE_CONTENT";
			
		case PROMPT_INFO_MESSAGE:
			return "PROMPT_INFO_MESSAGE";

		case PROMPT_BAD_PHONE_NUMBER:
			return "PROMPT_BAD_PHONE_NUMBER";

        case PROMPT_SMS_NOT_ALLOWED:
            return "PROMPT_SMS_NOT_ALLOWED";

        case PROMPT_NETWORK_RESTRICTED:
            return "PROMPT_NETWORK_RESTRICTED";

		case TASK_READ_CATALOG:
			return "TASK_READ_CATALOG";
			
		case TASK_ACTIVATE:
			return "TASK_ACTIVATE";
			
		case TASK_CHECK_UPDATES:
			return "TASK_CHECK_UPDATES";

		case TASK_UPDATE_CATALOG:
			return "TASK_UPDATE_CATALOG";
			
		case TASK_SEND_SMS:
			return "TASK_SEND_SMS";
			
		case TASK_WRITE_KEY:
			return "TASK_WRITE_KEY";

		case TASK_STREAM:
		        return "TASK_STREAM";
			
		case TASK_STREAM_CHECKPOINT:
			return "TASK_STREAM_CHECKPOINT";
		
		case TASK_STREAM_MORE:
		        return "TASK_STREAM_MORE";
			
		case TASK_NEW_CONTENT:
			return "TASK_NEW_CONTENT";
			
		case TASK_MUSIC_FILE_OP:
			return "TASK_MUSIC_FILE_OP";

		case TASK_BUILD_CONTENT:
			return "TASK_BUILD_CONTENT";
			
		case TASK_OPEN_PLAYER:
			return "TASK_OPEN_PLAYER";

		case TASK_DOWNLOAD_CLIP:
			return "TASK_DOWNLOAD_CLIP";
			
		case TASK_BUY:
			return "TASK_BUY";

		case ASK_FOR_RIGHT:
			return "ASK_FOR_RIGHT";
			
		case TASK_DOWNLOAD_FULL:
			return "TASK_DOWNLOAD_FULL";
			
		case TASK_SEARCH:
			return "TASK_SEARCH";
			
		case TASK_GET_DOWNLOAD_URL:
			return "TASK_GET_DOWNLOAD_URL";
			
		case TASK_SEARCH_KEYWORD:
			return "TASK_SEARCH_KEYWORD";
			
		default:
			return "" + stateCode;
		}
	}

	/**
	 * Events without a case here, such as EVENT_ITEM_SELECTED_SHOP, print as their number.
	 */
	private static String eventName(int eventCode) {
		switch (eventCode) {
		case EVENT_ITEM_SELECTED:
			return "EVENT_ITEM_SELECTED";

		case EVENT_CONFIRM:
			return "EVENT_CONFIRM";
			
		case EVENT_DISMISS:
			return "EVENT_DISMISS";
			
		case EVENT_PLAY:
			return "EVENT_PLAY";

		case EVENT_EXIT:
			return "EVENT_EXIT";

		case EVENT_READ_LICENSE:
			return "EVENT_READ_LICENSE";

		case EVENT_OPEN_PLAYER:
			return "EVENT_OPEN_PLAYER";
			
		case EVENT_PREVIEW:
			return "EVENT_PREVIEW";
			
		case EVENT_DELETE_CONTENT:
			return "EVENT_DELETE_CONTENT";

		case EVENT_STREAM_MORE:
			return "EVENT_STREAM_MORE";
			
		case EVENT_STREAM_CANCEL:
			return "EVENT_STREAM_CANCEL";
			
		case EVENT_STATE_MACHINE:
			return "EVENT_STATE_MACHINE";
			
		case EVENT_HAS_A_NEXT_ITEM:
			return "EVENT_HAS_A_NEXT_ITEM";
			
		case EVENT_ITEM_SELECTED_BG:
			return "EVENT_ITEM_SELECTED_BG";
			
		default:
			return "" + eventCode;
		}
	}

}
