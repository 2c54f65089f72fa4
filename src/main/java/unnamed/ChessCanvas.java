/*
 * A full-screen MIDP canvas that runs a networked board and card game client: it loads images from
 * bundled resources, keeps settings and credentials in record stores, talks to a login session and
 * a game session, and draws every screen. Server replies enter through onMessage, which compares
 * the first token with the three-character command keys read from resource "a" and hands the
 * message to a handler. Handlers change fields and then call enterState or set menuState, and
 * paint reads those fields. Key presses go through keyPressed, which checks the overlay
 * (menuState) before the screen (screenId). A thread started by start() ticks timers and
 * animations every 100 ms; paint, enterState and setSplash share dirty and screenId under the
 * canvas lock, and loadResources must follow the constructor because it keeps reading the stream
 * the constructor opened.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.BaseSession;
import net.HttpSession;
import net.SocketSession;
import widget.DialogPanel;
import widget.FocusFrame;
import widget.FocusableSprite;
import widget.FrameSprite;
import widget.LabelValueRow;
import widget.MessageList;
import widget.OptionMenu;
import widget.PopupMenu;
import widget.ScrollableText;
import widget.ScrollingText;
import widget.SocketEndpoint;
import widget.TabPanel;
import util.GraphicsUtil;

// Main canvas: menus, rooms and game screens
public final class ChessCanvas extends Canvas
    implements CommandListener, ItemStateListener, Runnable {
  /**
   * Screen id of the start-up splash; keyDialog ends the application when any dialog is dismissed
   * while this screen is current.
   */
  private static final int SCREEN_SPLASH = 10;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * Characters that paintSplash draws one by one, lighting up one character at a time and skipping
   * spaces.
   */
  private static char[] baseText = {'B', 'a', 's', 'e', 'd', ' ', 'o', 'n', ' ', '3', 'G'};
  private static String title = "MobiPlay棋牌";
  private static String connectingText = "正在连接网络";
  private static String hintText = "(按*键查看)";
  private static String[] mainMenu = { "登 陆", "注 册", "设 置", "离 开" };
  private static String[] gameMenu = { "上次游戏", "选择游戏", "好 友", "卡 片", "星座运势" };
  private static String enterGame = "进入游戏";
  /**
   * Set by the session through setNetworkState; while it equals 5 keyPressed ignores all keys and
   * paint draws a busy icon in the middle of the screen.
   */
  private int networkState;
  /**
   * Index of the network mode chosen in the settings form and kept in record 9 of store "a"; 0
   * opens SocketSession connections, any larger value uses one HttpSession shared by session and
   * proxySession.
   */
  private int serverType;
  private String lgUrl = "http://mgs.mobiplay.example:8081/lgsip";
  private String socketUrl = "socket://mgs.mobiplay.example:20000";
  private String proxyHost = "proxy.mobiplay.example";
  private String proxyPath = "mgsproxy/MGSProxy2.dll";
  /**
   * Game-room connection; in socket mode each room gets its own SocketSession, in HTTP mode it is
   * the same object as proxySession.
   */
  private BaseSession session;
  /**
   * Login connection used for account, profile, tip and horoscope requests.
   */
  private BaseSession proxySession;
  /**
   * Images from resource "a"; the first three are decoded in the constructor for the splash and
   * connecting screens, the rest in loadResources, and painting code picks them by fixed index.
   */
  private static Image[] images; // Sprite images
  private static short[] imageSizes; // Image sizes
  /**
   * Byte position in resource "b" where image data starts, just after the index that loadResources
   * reads.
   */
  private static int resOffset; // Offset in resource stream
  private static short[] resIds; // Resource IDs
  private static short[] resSizes; // Resource sizes
  /**
   * Shared cache keyed by Short id; values are either Image objects loaded from resource "b" or
   * store "c", or FrameSprite objects built by loadSpriteSheet.
   */
  private static Hashtable imageCache = new Hashtable();
  private FrameSprite leftSprite;
  private FrameSprite rightSprite;
  private FrameSprite avatarSprite;
  private FrameSprite[] digitSprites = new FrameSprite[10]; // Digits 0-9
  /**
   * Set when the whole screen must be redrawn; paint clears it after each pass, so paints without
   * it only refresh the animated parts.
   */
  private boolean dirty = true;
  private boolean splashing;
  /**
   * Current screen; enterState sets it under the lock together with dirty, while run switches
   * screens 16 and 17 directly.
   */
  private int screenId;
  /**
   * Overlay on top of the screen: 0 none, 1 to 3 mainPopup, 4 gamePopup, 5 seatPopup, 6 chatPopup,
   * 7 dialog, 8 tip text, 9 horoscope tabs, 10 player info tabs, 11 help text.
   */
  private int menuState;
  /**
   * Cursor shared by the main menu, the registration submit and the avatar grids; enterState
   * resets it to 0.
   */
  private int selected;
  /**
   * One-based emoticon cell from 1 to 32 in a grid of seven columns; the last row holds only cells
   * 29 to 32.
   */
  private int emoticonCursor = 1;
  /**
   * First visible entry of the home row of five entries; it is 1 when there is no last game to
   * show, which hides entry 0.
   */
  private int rowScroll;
  private int rowSel;
  /**
   * General frame counter; each screen uses it differently (title slide 0..99, unread blink 0..5,
   * stripes 0..8, curtain step of 4, progress bar width).
   */
  private int tick;
  private int frame;
  private ScrollableText tagline;
  private ScrollableText signatureText;
  private ScrollableText dateText;
  private ScrollableText messageText;
  private FocusFrame focusBox = new FocusFrame();
  private LabelValueRow labelRow;
  private Form form;
  private TextBox textBox; // Multi-line text input
  private PopupMenu mainPopup;
  private PopupMenu gamePopup;
  private PopupMenu chatPopup;
  private PopupMenu seatPopup;
  private TabPanel infoTabs;
  private TabPanel statTabs;
  private OptionMenu optionMenu;
  private ScrollableText noticeText;
  private ScrollableText detailText;
  private DialogPanel dialog = new DialogPanel();
  private ScrollingText scrollText;
  /**
   * Three-character message keys cut from the first string of resource "a"; every protocol message
   * is matched or built by index into this array.
   */
  private String[] commands;
  private String platform;
  private String clientInfo;
  /**
   * Version request sent on every login connection: the key at index 1 plus the platform name,
   * followed by the five version bytes of record 1 as decimal strings.
   */
  private String[] loginParams;
  /**
   * Last join request sent to a game session; onNetworkError resends it when the game connection
   * reports code 8.
   */
  private String[] sendParams;
  /**
   * Version numbers from a type-7 version reply; version cases 4 to 6 copy entries 1 to 3 into
   * record 1, so they rely on that reply arriving first.
   */
  private byte[] serverVersions;
  /**
   * Index of the tip now scrolling in the bottom bar; tipSelected freezes it when '*' is pressed
   * so the tip window shows the matching title.
   */
  private int tipIndex;
  private int tipSelected;
  private short[] tipIds;
  private String[] tips;
  private String[] sayings;
  private boolean savePassword;
  private boolean male;
  protected int avatarIndex;
  protected String accountId = "";
  private String password = "";
  private String nickname;
  private String signature;
  private Calendar birthday;
  private boolean newMale;
  private int newAvatar;
  private String newPassword;
  private String newNickname;
  private String newSignature;
  private Calendar newBirthday;
  /**
   * Which profile change is pending, so handleProfileUpdate knows which new* fields to commit when
   * the server confirms.
   */
  private int editKind; // 0=用户资料 1=签名 2=头像
  private int level;
  private String levelTitle;
  protected String locationText;
  private String upgradeValue;
  private String upgradeUnit;
  /**
   * Highlighted game; it is always derived as (gameOffset + 1) % game count, so the highlight sits
   * on the second visible row of the game list.
   */
  private int gameIdx;
  private int gameOffset;
  private short[] gameIds;
  private String[] gameNames;
  private int[] gameSeats;
  private int[] gameIcons;
  private int roomIdx;
  private int roomOffset;
  /**
   * Room tables indexed [game][room], filled together by handleGameList from one game-list
   * message.
   */
  private String[][] roomKeys;
  private String[][] roomNames;
  /**
   * Six address bytes per room as built by GraphicsUtil.parseAddress; the first four give the
   * dotted host and the last two the port in sendGameInfo.
   */
  private byte[][][] roomConfigs;

  private int[][] roomPlayers;
  private int[][] roomCapacity;
  private String[][] roomCosts;
  private String[][] roomHints;
  /**
   * boardW is the number of tables in the room and boardH the number of seats per table; board and
   * its parallel arrays are [table][seat].
   */
  private int boardW;
  private int boardH;
  /**
   * One status byte per table; paintRoom picks the status badge with it and hides ready marks when
   * it is 1.
   */
  private byte[] rowFlags;
  /**
   * Player id sitting on each [table][seat], or -1 for an empty seat.
   */
  private int[][] board;
  private int[][] boardKinds;
  private int[][] boardValues;
  private int[][] boardFlags;
  private boolean selectMode;
  /**
   * First table of the page of six that paintRoom draws; always a multiple of six.
   */
  private int topRow;
  private int cursorRow;
  private int cursorCol;
  /**
   * Seat the player asked for or holds; -1 in both means no seat.
   */
  private int seatRow = -1;
  private int seatCol = -1;
  /**
   * Time of the first digit of a two-digit table number typed in moveTableCursor, and the number
   * being built.
   */
  private long lastDigitTime;
  private int digitBuf;
  private boolean showLabel;
  private int labelX;
  private int labelY;
  private int labelW;
  /**
   * Screen position where paintGame draws the board buffer, set by drawBoard case 1.
   */
  private int boardX;
  private int boardY;
  /**
   * Off-screen buffer; enterState(18) creates it to draw the home curtain, and drawBoard later
   * paints the game board into the same buffer through boardGfx.
   */
  private Image boardImage;
  private Graphics boardGfx;
  private FocusableSprite[] pieces; // Piece sprites
  /**
   * [row][column] grid of piece indexes built when a game starts, -1 where no piece sits; keyGame
   * moves focus across it.
   */
  private int[][] pieceGrid;
  /**
   * When true, focusPiece may also focus pieces that are not enabled.
   */
  private boolean allowMove;
  /**
   * Piece that holds the keyboard focus, -1 when none.
   */
  private int selPiece; // Selected piece index (-1=none)
  /**
   * Timer style: 0 shows both players' clocks, 1 shows one clock that restarts each time the turn
   * passes back.
   */
  private int gameType;
  /**
   * Move time in tenths of a second, since the run loop counts down once per 100 ms frame.
   */
  private int timeMax;
  private int timeLeft1;
  private int timeLeft2;
  private String timeText1;
  private String timeText2;
  /**
   * First piece chosen in a two-step move of kind 3, or -1 before the first pick.
   */
  private int markedPiece = -1;
  /**
   * Action id for each entry of gamePopup, in the same order as its labels.
   */
  private int[] actionIds;
  /**
   * 1 while it is this player's turn, 0 during the other player's turn, -1 after a move is sent
   * and before the server answers.
   */
  private int turnState;
  /**
   * Game result that drives the end animation: -1 while playing, 0 plays the lose animation, 1 the
   * win animation.
   */
  private int resultKind;
  /**
   * Player ids behind the entries of chatPopup, filled by handleInfo kind 10; only four slots
   * exist.
   */
  private String[] chatTargets = new String[4];
  /**
   * Set when a join request is sent; the next game start then remembers the game for rejoining and
   * clears it.
   */
  private boolean joinPending;
  private short myGameId;
  /**
   * 2 is the normal state; 0 marks a rejoin started from the home screen and 1 a player who chose
   * to continue from the notice screen.
   */
  private int role;
  private int myGameIdx = -1;
  /**
   * Room addresses of games joined before, keyed by game id as Short and kept in store "b", used
   * by joinGame.
   */
  private Hashtable savedGames = new Hashtable(8);
  /**
   * Day of month of the cached horoscope; 0 means none, and a login to another account or a
   * birthday change clears it.
   */
  private int horoscopeDay;
  /**
   * Thread that owns the run loop; the loop exits when this no longer refers to it.
   */
  private Thread thread;
  private StringBuffer textBuf = new StringBuffer();
  private MusicPlayer music = new MusicPlayer();
  /**
   * Stream over resource "a" that the constructor leaves part-read for loadResources; it is null
   * after loading.
   */
  private InputStream resStream; // Resource stream for lazy loading
  private String bio = "";
  /**
   * Step of the game-list slide animation, counted up to 15 by run; animDir gives its direction.
   */
  private byte animStep;
  private boolean animDir;
  /**
   * True when nickname and location do not fit together in the title bar, so paintTitleBar slides
   * between a shortened nickname and the location.
   */
  private boolean nicknameLong;
  private String nicknameShort;
  private int rank;

  public ChessCanvas() {
    this.setFullScreenMode(true);
    try {
      this.screenId = SCREEN_SPLASH;
      // Load images from resource 'a'
      this.resStream = this.getClass().getResourceAsStream("/a");
      DataInput dis = new DataInputStream(this.resStream);
      String commandStr = dis.readUTF(); // Command keys (3 chars each)
      // Each key is exactly three characters, so a 75-character string yields 25 keys; any
      // leftover characters are dropped by the integer division.
      this.commands = new String[commandStr.length() / 3];
      int i;
      for (i = 0; i < this.commands.length; i++) {
        this.commands[i] = commandStr.substring(3 * i, 3 * i + 3);
      }
      SocketSession.idlTag = this.commands[11];
      // Load sprite images
      int count = this.resStream.read();
      images = new Image[count];
      imageSizes = new short[count];
      for (i = 0; i < count; i++) imageSizes[i] = dis.readShort();
      // Only the first three images are decoded here; the data for the rest stays unread so
      // loadResources can continue from the same position.
      for (i = 0; i < 3; i++) {
        byte[] data = new byte[imageSizes[i]];
        dis.readFully(data, 0, data.length);
        images[i] = Image.createImage(data, 0, data.length);
      }
    } catch (IOException e) {
      // Any read failure ends the application, since screens cannot be drawn without these images.
      MainMidlet.instance.destroyApp(false);
    }
    this.platform = System.getProperty("microedition.platform");
    // The platform name goes into every version request and into clientInfo, so it is never left
    // null.
    if (this.platform == null) this.platform = "unknown";
  }

  // Show error dialog with message
  private void showError(String message) {
    // Setting menuState to 7 shows the dialog over the current screen until a key closes it.
    this.dialog.setContent(0, "错误", message, null, "确 定", null, 0);
    this.menuState = 7;
    this.requestRepaint();
  }

  // Load one image from game resource 'b' by id
  private static Image loadImage(int id) {
    Image image = null;
    try {
      // Find offset of the requested record
      int offset = resOffset;
      int i;
      for (i = 0; i < resIds.length; i++) {
        if (resIds[i] == id) break;
        offset += resSizes[i];
      }
      // An unknown id returns null without opening the resource, and getSprite then leaves the
      // cache empty for that id.
      if (i < resIds.length) {
        byte[] data = new byte[resSizes[i]];
        // A fresh stream is opened on each call because the index stream in loadResources is
        // closed after reading.
        InputStream stream = MainMidlet.instance.getClass().getResourceAsStream("/b");
        DataInput dis = new DataInputStream(stream);
        stream.skip(offset);
        dis.readFully(data);
        stream.close();
        image = Image.createImage(data, 0, data.length);
      }
    } catch (IOException e) {
    }
    return image;
  }

  // Load all sprites from resource stream and initialize game state
  public final void loadResources() {
    Image loaded;
    try {
      // Load downloaded images from record store 'c'
      RecordStore rs = RecordStore.openRecordStore("c", false);
      int count = rs.getNumRecords();
      for (int i = 1; i <= count; i++) {
        byte[] record = rs.getRecord(i);
        int id = SocketEndpoint.toUnsignedShort(record[0], record[1]);
        loaded = Image.createImage(record, 2, record.length - 2);
        // These cached images take priority over resource "b", because getSprite only loads from
        // the resource when the cache has no entry.
        imageCache.put(new Short((short) id), loaded);
      }
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    try {
      // Load remaining sprites from main resource stream
      DataInput dis = new DataInputStream(this.resStream);
      // Continues the stream left by the constructor at image 3 in the same order as the size
      // table.
      for (int i = 3; i < images.length; i++) {
        byte[] data = new byte[imageSizes[i]];
        dis.readFully(data, 0, data.length);
        images[i] = Image.createImage(data, 0, data.length);
      }
      this.resStream.close();
      // Open sprite index resource 'b'
      this.resStream = this.getClass().getResourceAsStream("/b");
      // Index: count(byte), then id(short) + size(short) per entry; data follows
      int count = this.resStream.read();
      // The index is one count byte plus four bytes (id and size) per entry, so with 3 entries the
      // image data starts at byte 13.
      resOffset = count << 2 | 1;
      resIds = new short[count];
      resSizes = new short[count];
      dis = new DataInputStream(this.resStream);
      for (int i = 0; i < count; i++) {
        resIds[i] = dis.readShort();
        resSizes[i] = dis.readShort();
      }
      this.resStream.close();
      this.resStream = null;
      DialogPanel.iconSheet = images[14];
      OptionMenu.icons = images[9];
      // Build sprite sheets
      this.loadSpriteSheet(new String[] { null, "20001", null, "1", "20000", "12" });
      // Builds avatar frames 20501 to 20512; avatar numbers 1 to 12 map to them by adding 20500.
      this.loadSpriteSheet(new String[] { null, "20501", null, "1", "20500", "12" });
      // Cuts the 10-frame sheet with id 10 into frames 10 to 19; frame 0 replaces the whole sheet
      // under key 10 in the cache, and the loop below reads these as digits 0 to 9.
      this.loadSpriteSheet(new String[] { null, "10", "19", "1", "10", "10" });
      // Cache digit sprites 0-9
      for (int i = 0; i < this.digitSprites.length; ++i)
        this.digitSprites[i] = (FrameSprite) getSprite(i + 10);
      MessageList.emoticons = loadImage(800);
      // Read or initialize record store 'a'
      RecordStore rs = RecordStore.openRecordStore("a", true);
      // An empty store means first start: every record gets a neutral value, so later reads find
      // two zero bytes (an empty UTF string or a zero short) or a zero count byte.
      if (rs.getNumRecords() == 0) {
        // First run: initialize with defaults
        byte[] defaultFlags = { 0, 0 };
        // Record 1 starts with these five version bytes, which become loginParams entries 1 to 5
        // below.
        byte[] defaultVersions = { 4, 3, 1, 1, 1 };
        this.loginParams = new String[6];
        this.loginParams[0] = this.commands[1] + ' ' + this.platform;
        for (int i = 1; i < 6; i++) this.loginParams[i] = Integer.toString(defaultVersions[i - 1]);
        rs.addRecord(defaultVersions, 0, 5); // Record 1: login version flags
        rs.addRecord(defaultFlags, 0, 2); // Record 2: account id
        rs.addRecord(defaultFlags, 0, 2); // Record 3: saved password
        rs.addRecord(defaultFlags, 0, 2); // Record 4: saved game id
        rs.addRecord(defaultFlags, 0, 1); // Record 5: tip list
        rs.addRecord(defaultFlags, 0, 2); // Record 6: biography
        rs.addRecord(defaultFlags, 0, 1); // Record 7: sayings
        // Record 8 is one byte here, so the length check when loading keeps the built-in socket
        // address until fetchServerAddress stores six bytes.
        rs.addRecord(defaultFlags, 0, 1); // Record 8: server address
        rs.addRecord(defaultFlags, 0, 1); // Record 9: server type
        // The settings form is shown on first start; enterState(11) at the end still runs, so the
        // main menu is ready when the form is closed.
        this.showSettings();
      } else {
        // Load existing saved data
        byte[] versions = rs.getRecord(1);
        this.loginParams =
            new String[] {
              this.commands[1] + ' ' + this.platform,
              Integer.toString(versions[0]),
              Integer.toString(versions[1]),
              Integer.toString(versions[2]),
              Integer.toString(versions[3]),
              Integer.toString(versions[4])
            };
        // Read stored account ID, password, game ID
        this.accountId =
            new DataInputStream(new ByteArrayInputStream(rs.getRecord(2))).readUTF();
        this.password =
            new DataInputStream(new ByteArrayInputStream(rs.getRecord(3))).readUTF();
        this.myGameId =
            new DataInputStream(new ByteArrayInputStream(rs.getRecord(4))).readShort();
        // Read tip list from record 5
        DataInput tipIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(5)));
        byte cnt = tipIn.readByte();
        // With a zero count tips stays null and scrollText is never created, so paintBottomBar
        // skips the tip line.
        if (cnt > 0) {
          this.tips = new String[cnt];
          this.tipIds = new short[cnt];
          for (int i = 0; i < cnt; i++) {
            this.tipIds[i] = tipIn.readShort();
            this.tips[i] = tipIn.readUTF();
          }
          this.initTips();
        }
        // Read biography from record 6
        this.bio =
            new DataInputStream(new ByteArrayInputStream(rs.getRecord(6))).readUTF();
        // Read sayings from record 7
        DataInput sayIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(7)));
        // The saying count is one signed byte, so at most 127 sayings can be kept; enterState(0)
        // picks one of them for the tagline.
        this.sayings = new String[sayIn.readByte()];
        for (int i = 0; i < this.sayings.length; i++)
          this.sayings[i] = sayIn.readUTF();
        // Read server address from record 8
        byte[] hostRec = rs.getRecord(8);
        // Only a full six-byte address replaces the built-in socket URL.
        if (hostRec.length == 6) this.socketUrl = SocketEndpoint.formatAddress(hostRec);
        // Read server type from record 9
        this.serverType = rs.getRecord(9)[0];
      }
      rs.closeRecordStore();
      // Initialize UI widgets
      this.infoTabs =
          new TabPanel(0, 0, 176, 185, new String[] { "基 本", "详 细" }, smallFont);
      this.statTabs =
          new TabPanel(8, 20, 159, 163, new String[] { "今日运势", "幸运指数" }, smallFont);
      this.seatPopup =
          new PopupMenu(
              new String[] {
                "查看信息", "使用卡片", "加为好友", "邀请游戏"
              },
              176,
              205,
              true);
      this.optionMenu = new OptionMenu(MessageList.presetMessages, null);
      this.optionMenu.setSize(176, 205);
      this.tagline = new ScrollableText(156, 44, 0);
      // The signature box height leaves room for the five text rows above it on the first info tab
      // plus margins.
      this.signatureText =
          new ScrollableText(166, this.infoTabs.getPanelHeight() - smallFont.getHeight() * 5 - 18, 0);
      this.dateText =
          new ScrollableText(150, this.statTabs.getPanelHeight() - (smallFont.getHeight() << 1) - 18, 0);
      this.messageText = new ScrollableText(144, 124, 2);
      this.detailText = new ScrollableText(132, 185 - smallFont.getHeight() * 6, 0);
      this.labelRow = new LabelValueRow(55, 1, 121);
      this.focusBox.setColors(-922050, -17854);
      // Load saved games from record store 'b'
      try {
        RecordStore socketRs = RecordStore.openRecordStore("b", false);
        int savedCount = socketRs.getNumRecords();
        for (int i = 1; i <= savedCount; i++) {
          SocketEndpoint ep =
              SocketEndpoint.fromBytes(socketRs.getRecord(i));
          this.savedGames.put(new Short((short) ep.gameId), ep);
        }
        socketRs.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      // Show main menu
      this.enterState(11);
    } catch (IOException e) {
    } catch (RecordStoreException e) {
    }
  }

  // Initialize tip scroll area
  private void initTips() {
    // The tip line is centered vertically on y 195 inside the bottom bar and 136 pixels wide
    // between the soft key icons.
    int height = mediumFont.getHeight();
    int half = height >> 1;
    int width = mediumFont.stringWidth(tips[0]);
    this.scrollText = new ScrollingText(20, 195 - half, 136, height);
    this.scrollText.setText(this.tips[0], width, false);
    this.tipIndex = 0;
  }

  // Connect to game server of the selected room
  private void connectGame() {
    this.role = 2;
    this.setSplash(true);
    // In HTTP mode the shared session is told the room address with a GAM request; in socket mode
    // a new connection is opened straight to the room address.
    if (this.serverType > 0) this.sendGameInfo(this.roomConfigs[this.gameIdx][this.roomIdx]);
    else
      this.session =
          new SocketSession(
              1,
              1,
              SocketEndpoint.formatAddress(this.roomConfigs[this.gameIdx][this.roomIdx]),
              this.clientInfo,
              this);
    // The fourth value 0 marks a fresh entry; joinGame sends 1 here to rejoin a saved game.
    this.sendParams =
        new String[] { this.commands[4] + ' ' + this.accountId, this.password, "0", "0" };
    this.session.send(this.sendParams);
    // Makes the next game start record this game for later rejoining.
    this.joinPending = true;
  }

  // Send room address (GAM command) for the given room configuration
  private void sendGameInfo(byte[] roomOptions) {
    this.textBuf.setLength(0);
    this.textBuf.append("GAM ");
    // The & 0xFF turns signed bytes into 0..255, so a stored byte -64 is written as 192; the first
    // four bytes form the dotted host.
    for (int i = 0; i < 3; ++i) this.textBuf.append(roomOptions[i] & 0xFF).append('.');
    this.session.send(
        new String[] {
          this.textBuf.append(roomOptions[3] & 0xFF).toString(),
          Integer.toString(SocketEndpoint.toUnsignedShort(roomOptions[4], roomOptions[5]))
        });
  }

  // Join a saved game (rejoin) identified by game id
  private void joinGame(short gameId) {
    // A game id with no saved address does nothing, leaving the connecting screen set by keyHome
    // in place.
    Object saved = this.savedGames.get(new Short(gameId));
    if (saved != null) {
      SocketEndpoint ep = (SocketEndpoint) saved;
      String sid = Integer.toString(ep.gameId);
      // Only roles 0 and 1 tell the login server about the rejoin first; role 0 sends both
      // requests and role 1 only the second.
      if (this.role < 2) {
        if (this.role == 0) {
          this.proxySession.send(
              new String[] { this.commands[2] + " 2", sid });
        }
        this.proxySession.send(new String[] { this.commands[2] + " 3", sid, "0" });
      }
      // Connect and send game info
      if (this.serverType > 0) this.sendGameInfo(ep.addressBytes);
      else this.session = new SocketSession(1, 1, SocketEndpoint.formatAddress(ep.addressBytes), this.clientInfo, this);
      this.sendParams =
          new String[] { this.commands[4] + ' ' + this.accountId, this.password, "0", "1" };
      this.session.send(this.sendParams);
      this.joinPending = true;
    }
  }

  // Dispatch incoming messages based on command prefix
  public final void onMessage(String[] msg) {
    // Any handler that finds a missing token or a non-number raises one of the two exceptions
    // below, which turn into an error dialog instead of stopping the client.
    try {
      if (msg[0].equals(this.commands[1])) {
        handleVersion(msg);
      } else if (msg[0].equals(this.commands[4])) {
        handleLogin(msg);
      } else if (msg[0].equals(this.commands[2])) {
        handleGameList(msg);
      } else if (msg[0].equals(this.commands[5])) {
        handleRegister(msg);
      } else if (msg[0].equals(this.commands[22])) {
        loadSpriteSheet(msg);
      } else if (msg[0].equals(this.commands[15])) {
        handleInfo(msg);
      } else if (msg[0].equals(this.commands[3])) {
        showResult(msg);
      } else if (msg[0].equals(this.commands[19])) {
        handleBoardUpdate(msg);
      } else if (msg[0].equals(this.commands[9])) {
        handlePieces(msg);
      } else if (msg[0].equals(this.commands[21])) {
        // Position and width of the timer label drawn by paintGame; the label stays visible from
        // then on.
        showLabel = true;
        labelX = Integer.parseInt(msg[1]);
        labelY = Integer.parseInt(msg[2]);
        labelW = Integer.parseInt(msg[3]);
      } else if (msg[0].equals(this.commands[7])) {
        // Action list in groups of three tokens from index 3, with the id first and the label
        // third; a 9-token message gives ids msg[3] and msg[6] and labels msg[5] and msg[8].
        int length = (msg.length - 3) / 3;
        actionIds = new int[length];
        String[] labels = new String[length];
        for (int i = length - 1; i >= 0; --i) {
          actionIds[i] = Integer.parseInt(msg[i * 3 + 3]);
          labels[i] = msg[i * 3 + 3 + 2];
        }
        this.gamePopup = new PopupMenu(labels, 176, 205, false);
      } else if (msg[0].equals(this.commands[10])) {
        handleSelection(msg);
      } else if (msg[0].equals(this.commands[12])) {
        turnState = Integer.parseInt(msg[1]);
        // In single-clock games both clocks restart when the turn passes to the other player.
        if (turnState == 0 && gameType == 1) {
          timeLeft1 = timeLeft2 = timeMax;
          timeText2 = timeText1 = GraphicsUtil.formatTime(timeLeft1);
        } else if (turnState == 1) {
          // A sound marks the start of this player's turn.
          this.music.playTitleMusic();
        }
      } else if (msg[0].equals(this.commands[8])) {
        drawBoard(msg);
      } else if (msg[0].equals(this.commands[24])) {
        if ("1".equals(msg[1])) {
          // "0" asks for a draw and shows screen 5; anything else asks to undo and shows screen 4;
          // keyRequest tells the two apart by screen id.
          if ("0".equals(msg[2])) {
            this.dialog.setContent(1, "敬告", "对方请求和棋，您是否同意？", "同意", null, "拒绝", 0);
            this.enterState(5);
          } else {
            this.dialog.setContent(1, "敬告", "对方请求悔棋，您是否同意？", "同意", null, "拒绝", 0);
            this.enterState(4);
          }
        }
      } else if (msg[0].equals(this.commands[25])) {
        // The two side markers paintGame draws next to the two clocks.
        leftSprite = (FrameSprite) getSprite(Integer.parseInt(msg[1]));
        rightSprite = (FrameSprite) getSprite(Integer.parseInt(msg[2]));
      } else if (msg[0].equals(this.commands[14])) {
        handleChatLine(msg);
      } else if (msg[0].equals(this.commands[6])) {
        handleProfileUpdate(msg);
      } else if (msg[0].equals(this.commands[23])) {
        if ("0".equals(msg[1])) {
          // Type "0" adds an entry to the scroll panel; other types open screen 15 and end any
          // wait for the server's answer.
          ScrollPanel.addEntry(msg);
        } else {
          this.enterState(15);
          if (turnState < 0) turnState = 1;
        }
      } else if (msg[0].equals(this.commands[17])) {
        // In socket mode the room connection is closed; in HTTP mode the shared session is kept
        // for the login server and only its mode is reset.
        if (this.serverType == 0) {
          session.close();
          session = null;
        } else session.mode = 0;
        this.enterState(0);
        showError("服务器中断了连接");
      } else if (msg[0].equals(this.commands[18])) {
        // The tip text opens as overlay 8, titled with the tip that was selected when '*' was
        // pressed.
        messageText.setText(msg[2]);
        menuState = 8;
        requestRepaint();
      } else if (msg[0].equals(this.commands[20])) {
        this.session.mode = 0;
        this.enterState(1);
        showError("服务器超时");
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
      showError("收到非法数据");
    } catch (ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
      showError("收到非法数据");
    }
  }

  // Draw the board background requested by the server into the board buffer
  private void drawBoard(String[] msg) {
    // params[i] holds msg[i + 1] as a number, so params[0] is the drawing type and msg[2] equals
    // params[1].
    int[] params = new int[msg.length - 1];
    for (int i = params.length - 1; i >= 0; --i) {
      params[i] = Integer.parseInt(msg[i + 1]);
    }
    switch (params[0]) {
      case 1:
        // Type 1 copies a board image into the buffer and sets where paintGame places the buffer
        // on screen.
        this.boardGfx.drawImage(loadImage(Integer.parseInt(msg[2])), 0, 0, Graphics.TOP | Graphics.LEFT);
        this.boardX = params[2];
        this.boardY = params[3];
        return;
      case 6:
        {
          // Nine columns 17 pixels apart and ten rows 18 pixels apart: x runs from 22 to 22 + 8 *
          // 17 = 158 and y from top to top + 9 * 18 = 162.
          if (params[1] == 10001) { // Chinese chess
            int top = 20 + smallFont.getHeight() / 2 + 1;
            // Background and double border
            this.boardGfx.setColor(16312496);
            // Background with a 6-pixel margin, then two borders 3 pixels apart around the grid.
            this.boardGfx.fillRect(16, top - 6, 148, 174);
            this.boardGfx.setColor(8076288);
            this.boardGfx.drawLine(19, top - 3, 19, top + 3 + 162);
            this.boardGfx.drawLine(19, top - 3, 161, top - 3);
            this.boardGfx.drawLine(161, top - 3, 161, top + 3 + 162);
            this.boardGfx.drawLine(19, top + 3 + 162, 161, top + 3 + 162);
            this.boardGfx.drawLine(22, top, 22, top + 162);
            this.boardGfx.drawLine(22, top, 158, top);
            this.boardGfx.drawLine(158, top, 158, top + 162);
            this.boardGfx.drawLine(22, top + 162, 158, top + 162);
            // Vertical grid lines, broken by the river
            for (int i = 1; i < 8; i++) {
              this.boardGfx.drawLine(22 + i * 17, top, 22 + i * 17, top + 72);
              this.boardGfx.drawLine(22 + i * 17, top + 90, 22 + i * 17, top + 162);
            }
            for (int i = 1; i < 9; i++) {
              this.boardGfx.drawLine(22, top + 18 * i, 158, top + 18 * i);
            }
            // Palace diagonals
            this.boardGfx.drawLine(73, top, 107, top + 36);
            this.boardGfx.drawLine(73, top + 36, 107, top);
            this.boardGfx.drawLine(73, top + 126, 107, top + 162);
            this.boardGfx.drawLine(73, top + 162, 107, top + 126);
            // Soldier position marks
            for (int i = 0; i < 9; i += 2) {
              int x = 22 + i * 17;
              if (i != 0) {
                this.boardGfx.drawLine(x - 6, top + 54 - 3, x - 3, top + 54 - 3);
                this.boardGfx.drawLine(x - 6, top + 54 + 3, x - 3, top + 54 + 3);
                this.boardGfx.drawLine(x - 3, top + 54 - 6, x - 3, top + 54 - 3);
                this.boardGfx.drawLine(x - 3, top + 54 + 3, x - 3, top + 54 + 6);
                this.boardGfx.drawLine(x - 6, top + 108 - 3, x - 3, top + 108 - 3);
                this.boardGfx.drawLine(x - 6, top + 108 + 3, x - 3, top + 108 + 3);
                this.boardGfx.drawLine(x - 3, top + 108 - 6, x - 3, top + 108 - 3);
                this.boardGfx.drawLine(x - 3, top + 108 + 3, x - 3, top + 108 + 6);
              }
              if (i != 8) {
                this.boardGfx.drawLine(x + 3, top + 54 - 3, x + 6, top + 54 - 3);
                this.boardGfx.drawLine(x + 3, top + 54 + 3, x + 6, top + 54 + 3);
                this.boardGfx.drawLine(x + 3, top + 54 - 6, x + 3, top + 54 - 3);
                this.boardGfx.drawLine(x + 3, top + 54 + 3, x + 3, top + 54 + 6);
                this.boardGfx.drawLine(x + 3, top + 108 - 3, x + 6, top + 108 - 3);
                this.boardGfx.drawLine(x + 3, top + 108 + 3, x + 6, top + 108 + 3);
                this.boardGfx.drawLine(x + 3, top + 108 - 6, x + 3, top + 108 - 3);
                this.boardGfx.drawLine(x + 3, top + 108 + 3, x + 3, top + 108 + 6);
              }
            }
            // Cannon position marks
            this.boardGfx.drawLine(42, top + 36 - 3, 45, top + 36 - 3);
            this.boardGfx.drawLine(42, top + 36 + 3, 45, top + 36 + 3);
            this.boardGfx.drawLine(42, top + 36 - 6, 42, top + 36 - 3);
            this.boardGfx.drawLine(42, top + 36 + 3, 42, top + 36 + 6);
            this.boardGfx.drawLine(144, top + 36 - 3, 147, top + 36 - 3);
            this.boardGfx.drawLine(144, top + 36 + 3, 147, top + 36 + 3);
            this.boardGfx.drawLine(144, top + 36 - 6, 144, top + 36 - 3);
            this.boardGfx.drawLine(144, top + 36 + 3, 144, top + 36 + 6);
            this.boardGfx.drawLine(42, top + 126 - 3, 45, top + 126 - 3);
            this.boardGfx.drawLine(42, top + 126 + 3, 45, top + 126 + 3);
            this.boardGfx.drawLine(42, top + 126 - 6, 42, top + 126 - 3);
            this.boardGfx.drawLine(42, top + 126 + 3, 42, top + 126 + 6);
            this.boardGfx.drawLine(144, top + 126 - 3, 147, top + 126 - 3);
            this.boardGfx.drawLine(144, top + 126 + 3, 147, top + 126 + 3);
            this.boardGfx.drawLine(144, top + 126 - 6, 144, top + 126 - 3);
            this.boardGfx.drawLine(144, top + 126 + 3, 144, top + 126 + 6);
            this.boardGfx.drawLine(36, top + 36 - 3, 33, top + 36 - 3);
            this.boardGfx.drawLine(36, top + 36 + 3, 33, top + 36 + 3);
            this.boardGfx.drawLine(36, top + 36 - 6, 36, top + 36 - 3);
            this.boardGfx.drawLine(36, top + 36 + 3, 36, top + 36 + 6);
            this.boardGfx.drawLine(138, top + 36 - 3, 135, top + 36 - 3);
            this.boardGfx.drawLine(138, top + 36 + 3, 135, top + 36 + 3);
            this.boardGfx.drawLine(138, top + 36 - 6, 138, top + 36 - 3);
            this.boardGfx.drawLine(138, top + 36 + 3, 138, top + 36 + 6);
            this.boardGfx.drawLine(36, top + 126 - 3, 33, top + 126 - 3);
            this.boardGfx.drawLine(36, top + 126 + 3, 33, top + 126 + 3);
            this.boardGfx.drawLine(36, top + 126 - 6, 36, top + 126 - 3);
            this.boardGfx.drawLine(36, top + 126 + 3, 36, top + 126 + 6);
            this.boardGfx.drawLine(138, top + 126 - 3, 135, top + 126 - 3);
            this.boardGfx.drawLine(138, top + 126 + 3, 135, top + 126 + 3);
            this.boardGfx.drawLine(138, top + 126 - 6, 138, top + 126 - 3);
            this.boardGfx.drawLine(138, top + 126 + 3, 138, top + 126 + 6);
            // River label
            this.boardGfx.drawString(
                "楚河      汉界", 90, top + 72 + (18 - smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            return;
          }
          // Square grid board
          int cells;
          int left;
          int top;
          int cellW;
          int cellH;
          // Layout 10003 is a 10 x 10 grid of 14 x 16 cells; every other layout is 8 x 8 cells of
          // 17 pixels at (20, 34).
          if (params[1] == 10003) {
            cells = 10;
            left = 19;
            top = 20 + smallFont.getHeight() / 2 - 1;
            cellW = 14;
            cellH = 16;
          } else {
            cells = 8;
            cellH = 17;
            cellW = 17;
            left = 20;
            top = 34;
          }
          this.boardGfx.setColor(16312496);
          // Covers the grid plus 6 pixels on each side; for 8 cells of 17 that is 136 + 13 = 149
          // pixels.
          this.boardGfx.fillRect(left - 6, top - 6, cellW * cells + 13, cellH * cells + 13);
          this.boardGfx.setColor(8076288);
          for (int i = 0; i < cells + 1; i++) {
            this.boardGfx.drawLine(left, top + i * cellH, left + cells * cellW, top + i * cellH);
            this.boardGfx.drawLine(left + i * cellW, top, left + i * cellW, top + cells * cellH);
          }
          // Outer frame 3 pixels outside the grid lines.
          this.boardGfx.drawLine(left - 3, top - 3, left + cells * cellW + 3, top - 3);
          this.boardGfx.drawLine(left - 3, top - 3, left - 3, top + cells * cellH + 3);
          this.boardGfx.drawLine(
              left + cells * cellW + 3, top - 3, left + cells * cellW + 3, top + cells * cellH + 3);
          this.boardGfx.drawLine(
              left - 3, top + cells * cellH + 3, left + cells * cellW + 3, top + cells * cellH + 3);
          // Drop shadow
          this.boardGfx.setColor(0);
          int shadowW = cellW * cells + 7;
          int shadowH = cellH * cells + 7;
          this.boardGfx.fillRect(left + shadowW, top + cellH / 4, cellH / 3, shadowH);
          this.boardGfx.fillRect(left + cellW / 4, top + shadowH, shadowW, cellH / 3);
          this.boardGfx.fillRect(left + shadowW, top + shadowH, cellH / 3, cellH / 3);
          if (params[1] == 10003) {
            // A dot on the middle intersection, five cells in from each edge.
            this.boardGfx.fillArc(left + 5 * cellW - 2, top + 5 * cellH - 2, 4, 4, 0, 360);
          }
          break;
        }
      default:
        break;
    }
  }

  // Show board result dialog and update turn state
  private void showResult(String[] msg) {
    int result = Integer.parseInt(msg[1]);
    if (result == 1) {
      // A result of 1 ends the wait for an answer and gives the turn back.
      if (this.turnState < 0) this.turnState = 1;
    }
    this.dialog.setContent(1, msg[2], msg[3], null, "确 定", null, 0);
    // A seated player returns to the room in table-selection mode; the dialog state is set after
    // enterState because enterState clears menuState.
    if (this.role != 2) {
      this.role = 2;
      this.selectMode = true;
      this.enterState(2);
    }
    this.menuState = 7;
    this.requestRepaint();
  }

  // Handle result of a profile update request
  private void handleProfileUpdate(String[] msg) {
    int num = Integer.parseInt(msg[1]);
    // 3 confirms the change; the values kept in the new* fields when the request was sent become
    // the real profile.
    if (num == 3) {
      if (this.editKind == 0) {
        this.nickname = this.newNickname;
        this.updateLocation();
        this.male = this.newMale;
        this.birthday = this.newBirthday;
        // newPassword is empty when the password was not changed, so the stored one is kept.
        if (this.newPassword.length() > 0) {
          this.password = this.newPassword;
          if (this.savePassword) this.saveProfile();
        }
      } else if (this.editKind == 1) {
        this.signature = this.newSignature;
      } else {
        // Avatar numbers 1 to 12 map to the sprites 20501 to 20512 built in loadResources.
        this.avatarIndex = this.newAvatar;
        this.avatarSprite = (FrameSprite) getSprite(this.avatarIndex + 20500);
      }
      this.dialog.setContent(1, "成功", "资料更新成功", null, "确 定", null, 0);
    } else if (num == 4) {
      this.dialog.setContent(1, "网络忙", msg[2], null, "确 定", null, 0);
    }
    this.menuState = 7;
    this.requestRepaint();
  }

  // Handle profile info response: two formats for self vs other
  private void handleInfo(String[] msg) {
    int kind = Integer.parseInt(msg[1]);
    if (kind == 1) {
      // Own profile replies have 14 tokens and other players' 18; any other length does nothing.
      if (msg.length == 14) { // self
        this.avatarIndex = Integer.parseInt(msg[4]);
        // Only twelve avatar frames exist, so larger numbers fall back to avatar 1.
        if (this.avatarIndex > 12) this.avatarIndex = 1;
        this.avatarSprite = (FrameSprite) getSprite(this.avatarIndex + 20500);
        this.male = "1".equals(msg[5]);
        this.signature = msg[6];
        this.level = Integer.parseInt(msg[7]);
        this.levelTitle = msg[8];
        // Calculate upgrade time remaining
        int playSecs = Integer.parseInt(msg[10]);
        // Seconds left are rounded up to minutes by adding one: 3600 s gives 61 minutes and shows
        // as minutes, while 36000 s gives 601 minutes, 10 hours, and shows as hours since that is
        // over 8.
        int playMins = playSecs / 60 + 1;
        int playHours = playMins / 60;
        if (playHours > 8) {
          this.upgradeValue = Integer.toString(playHours);
          this.upgradeUnit = "小时";
        } else {
          this.upgradeValue = Integer.toString(playMins);
          this.upgradeUnit = "分钟";
        }
        this.locationText = msg[12];
        this.updateLocation();
        this.birthday = GraphicsUtil.parseDate(msg[13]);
        // Own profile is the final login step: screen 18 draws the home screen into a buffer and
        // run opens the curtain before the home screen appears.
        this.music.playEndMusic();
        this.enterState(18);
      } else {
        if (msg.length == 18) { // others
          String gender = "1".equals(msg[5]) ? "男" : "女";
          FrameSprite genderSprite =
              (FrameSprite) getSprite(Integer.parseInt(msg[4]) + 20500);
          // Build formatted date strings
          String regDate =
              msg[17].substring(0, 4)
                  + '/'
                  + msg[17].substring(4, 6)
                  + '/'
                  + msg[17].substring(6);
          int onlineSecs = Integer.parseInt(msg[9]);
          // Online time also rounds up a minute: 5400 s gives 91 minutes and shows as 1 hour 31
          // minutes; under an hour only minutes are shown.
          int onlineMins = onlineSecs / 60 + 1;
          String onlineStr;
          if (onlineMins / 60 > 0) {
            onlineStr =
                "在线时长："
                    + onlineMins / 60
                    + "小时"
                    + onlineMins % 60
                    + "分钟";
          } else {
            onlineStr = "在线时长：" + onlineMins % 60 + "分钟";
          }
          this.signatureText.setText(msg[6]);
          // Build tabbed info panel
          this.infoTabs.clear();
          // Tab 0 gets the basic lines and the scrollable signature, tab 1 the statistics; the
          // avatar sprite goes on both tabs.
          this.infoTabs
              .addItem(0, "TQ号：" + msg[2])
              .addItem(0, GraphicsUtil.truncateText("昵称：" + msg[3], GraphicsUtil.smallBoldFont, 116))
              .addItem(0, "性别：" + gender)
              .addItem(0, "生日：" + regDate)
              .addItem(0, "个性签名")
              .addItem(0, this.signatureText)
              .addItem(1, "胜：" + msg[14])
              .addItem(1, "负：" + msg[15])
              .addItem(1, "平：" + msg[16])
              .addItem(1, "积分：" + msg[12])
              .addItem(1, "点券：" + msg[13])
              .addItem(1, "游戏级别：" + msg[11])
              .addItem(1, onlineStr)
              .addItem(1, "等级：" + msg[8])
              .addItem(0, genderSprite)
              .addItem(1, genderSprite);
          this.menuState = 10;
          this.requestRepaint();
        }
      }
    } else {
      if (kind == 10) {
        // Entries of three tokens from index 2: display text from the first and third, player id
        // from the second; two or more entries open a choice popup.
        int targetCount = (msg.length - 2) / 3;
        if (targetCount > 1) {
          String[] targetNames = new String[targetCount];
          for (int i = 0; i < targetCount; ++i) {
            targetNames[i] = msg[i * 3 + 2] + msg[i * 3 + 4];
            this.chatTargets[i] = msg[i * 3 + 3];
          }
          this.chatPopup = new PopupMenu(targetNames, 176, 205, false);
          this.menuState = 6;
          this.requestRepaint();
        } else {
          // With a single entry its info is requested straight away.
          this.session.send(
              new String[] {
                this.commands[15] + " 1",
                msg[3],
                Integer.toString(this.gameIds[this.gameIdx])
              });
        }
      } else if (kind == 11) {
        if ("1".equals(msg[2])) {
          this.locationText = msg[4];
          this.updateLocation();
        }
      } else if (kind == 12) {
        // The date is kept so keyHome shows this reply again instead of asking the server on the
        // same day of the month.
        this.horoscopeDay = Calendar.getInstance().get(Calendar.DATE);
        this.statTabs.clear();
        int splitPos = msg[7].indexOf('\n');
        // Only the part of msg[7] after its first line break goes into the scrollable box on the
        // first tab.
        this.dateText.setText(msg[7].substring(splitPos + 1));
        int lineBreak = msg[3].indexOf('\n');
        this.statTabs
            .addItem(0, msg[3].substring(0, lineBreak))
            .addItem(0, msg[3].substring(lineBreak + 1))
            .addItem(0, this.dateText);
        // Tab 1 gets tokens 4 to 10 except 7, which is already shown on tab 0.
        for (int i = 4; i < 11; i++) {
          if (i != 7) this.statTabs.addItem(1, msg[i]);
        }
        this.menuState = 9;
        this.requestRepaint();
      }
    }
  }

  // Handle register response: success saves profile, failure shows error
  private void handleRegister(String[] msg) {
    if (Integer.parseInt(msg[1]) == 1) { // Success
      this.accountId = msg[2];
      this.nickname = msg[3];
      this.password = msg[4];
      // Only the account id is saved after registering; screen 13 shows the new credentials and
      // FIRE there logs in with them.
      this.savePassword = false;
      this.saveProfile();
      this.enterState(13);
    } else { // Failed
      this.enterState(11);
      this.dialog.setContent(1, "注册失败", msg[2], null, "确 定", null, 0);
      this.menuState = 7;
      this.requestRepaint();
    }
  }

  // Handle version check response
  private void handleVersion(String[] msg) {
    int answer = Integer.parseInt(msg[1]);
    switch (answer) {
      // 0 lets the client continue; showRegisterForm opens the login or registration form
      // depending on the main menu item that started the connection.
      case 0:
        this.showRegisterForm();
        break;
      // Choosing continue sets dialog action 1, and keyDialog on the main menu screen then opens
      // the form.
      case 1: // Newer version available
        this.setSplash(false);
        this.dialog.setContent(
            1, "提 示", "客户端有新版本,老版本可以继续使用", "继 续", null, "取 消", answer);
        this.menuState = 7;
        break;
      case 2: // Version too old
        this.setSplash(false);
        this.dialog.setContent(
            1, "提 示", "客户端版本太低，请到wap.mobiplay.example下载新程序", null, "确 定", null, 0);
        this.menuState = 7;
        break;
      case 3: // Download images and store them in record store 'c'
        // Each image is fetched from prefix/id.suffix built from msg[2], msg[3] and the id.
        String prefix = msg[2] + '/';
        String suffix = '.' + msg[3];
        Image loaded;
        try {
          RecordStore rs = RecordStore.openRecordStore("c", true);
          int cnt = rs.getNumRecords();
          short[] ids = new short[cnt];
          // Ids already in store "c" are read from the first two bytes of each record so a new
          // download replaces the matching record instead of adding one.
          for (int j = 1; j <= cnt; j++) ids[j - 1] = new DataInputStream(new ByteArrayInputStream(rs.getRecord(j))).readShort();
          for (int i = 4; i < msg.length; i++) {
            short id = Short.parseShort(msg[i]);
            byte[] imgData = GraphicsUtil.downloadBytes(prefix + msg[i] + suffix);
            // A failed download skips that id and keeps any earlier copy.
            if (imgData == null) continue;
            loaded = Image.createImage(imgData, 0, imgData.length);
            imageCache.put(new Short(id), loaded);
            int k;
            for (k = 0; k < cnt && id != ids[k]; k++) {}
            byte[] recData = new byte[imgData.length + 2];
            // The id is stored high byte first, matching how loadResources reads records of store
            // "c".
            recData[0] = (byte) (id >>> 8);
            recData[1] = (byte) id;
            System.arraycopy(imgData, 0, recData, 2, imgData.length);
            if (k < cnt) {
              rs.setRecord(k + 1, recData, 0, recData.length);
            } else {
              rs.addRecord(recData, 0, recData.length);
            }
          }
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        break;
      case 4: // Tip list
        // Tips come as text and id pairs from index 2, so an 8-token message carries three tips.
        int tipCount = (msg.length - 2) >> 1;
        this.tipIds = new short[tipCount];
        this.tips = new String[tipCount];
        for (int i = 0; i < tipCount; i++) {
          this.tips[i] = msg[(i << 1) + 2];
          this.tipIds[i] = Short.parseShort(msg[(i << 1) + 3]);
        }
        this.initTips();
        try {
          RecordStore rs = RecordStore.openRecordStore("a", false);
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          DataOutputStream dout = new DataOutputStream(bout);
          // Same layout loadResources reads from record 5: count byte, then per tip a short id and
          // a UTF string.
          dout.writeByte(tipCount);
          for (int i = 0; i < tipCount; i++) {
            dout.writeShort(this.tipIds[i]);
            dout.writeUTF(this.tips[i]);
          }
          dout.close();
          byte[] data = bout.toByteArray();
          rs.setRecord(5, data, 0, data.length);
          byte[] params = rs.getRecord(1);
          // The new version byte is stored and loginParams rebuilt so the next version request
          // reports that this list is up to date.
          params[2] = this.serverVersions[1];
          rs.setRecord(1, params, 0, params.length);
          this.loginParams =
              new String[] {
                this.commands[1] + ' ' + this.platform,
                Integer.toString(params[0]),
                Integer.toString(params[1]),
                Integer.toString(params[2]),
                Integer.toString(params[3]),
                Integer.toString(params[4])
              };
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        break;
      case 5: // Biography
        this.bio = msg[2];
        try {
          RecordStore rs = RecordStore.openRecordStore("a", false);
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          DataOutputStream dout = new DataOutputStream(bout);
          dout.writeUTF(this.bio);
          dout.close();
          byte[] data = bout.toByteArray();
          rs.setRecord(6, data, 0, data.length);
          byte[] params = rs.getRecord(1);
          // Version slot 3 of record 1 tracks the biography, and loginParams is rebuilt in the
          // same way.
          params[3] = this.serverVersions[2];
          rs.setRecord(1, params, 0, params.length);
          this.loginParams =
              new String[] {
                this.commands[1] + ' ' + this.platform,
                Integer.toString(params[0]),
                Integer.toString(params[1]),
                Integer.toString(params[2]),
                Integer.toString(params[3]),
                Integer.toString(params[4])
              };
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        break;
      case 6: // Sayings
        // Every token after the reply code is one saying.
        int sayingCount = msg.length - 2;
        this.sayings = new String[sayingCount];
        for (int i = 0; i < sayingCount; i++) {
          this.sayings[i] = msg[i + 2];
        }
        try {
          RecordStore rs = RecordStore.openRecordStore("a", false);
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          DataOutputStream dout = new DataOutputStream(bout);
          dout.writeByte(sayingCount);
          for (int i = 0; i < sayingCount; i++) {
            dout.writeUTF(this.sayings[i]);
          }
          dout.close();
          byte[] data = bout.toByteArray();
          rs.setRecord(7, data, 0, data.length);
          byte[] params = rs.getRecord(1);
          // Version slot 4 of record 1 tracks the sayings.
          params[4] = this.serverVersions[3];
          rs.setRecord(1, params, 0, params.length);
          this.loginParams =
              new String[] {
                this.commands[1] + ' ' + this.platform,
                Integer.toString(params[0]),
                Integer.toString(params[1]),
                Integer.toString(params[2]),
                Integer.toString(params[3]),
                Integer.toString(params[4])
              };
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        break;
      case 7:
        this.showRegisterForm();
        // Saved for cases 4 to 6, which copy entries 1 to 3 of it into record 1.
        this.serverVersions = new byte[4];
        for (int i = 0; i < 4; i++) this.serverVersions[i] = Byte.parseByte(msg[i + 2]);
        break;
    }
  }

  // Show login form (option 0) or register form
  private void showRegisterForm() {
    // selected is the main menu cursor: item 0 opens the login form, item 1 the registration form.
    if (this.selected == 0) {
      // 登录表单: TQ号 + 密码 + 保存密码
      this.form = new Form("登陆");
      TextField idField = new TextField("TQ号：", null, 11, TextField.NUMERIC);
      TextField pwField = new TextField("密码：", null, 18, TextField.ANY);
      ChoiceGroup saveGroup =
          new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "保存密码" }, null);
      idField.setString(this.accountId);
      if (this.password.length() > 0) {
        // The field accepts 18 characters, so a longer stored password is cut before it is placed
        // in it.
        if (this.password.length() > 18) {
          pwField.setString(this.password.substring(0, 18));
        } else {
          pwField.setString(this.password);
        }
        // A stored password means the user chose to save it before, so the box starts checked.
        saveGroup.setSelectedIndex(0, true);
      }
      this.form.append(idField);
      this.form.append(pwField);
      this.form.append(saveGroup);
      this.form.addCommand(new Command("登陆", Command.SCREEN, 1));
      this.form.addCommand(new Command("返回", Command.BACK, 1));
      this.form.setCommandListener(this);
      // Only the login form gets the item listener, so unchecking save password erases the stored
      // password at once.
      this.form.setItemStateListener(this);
      MainMidlet.display.setCurrent(this.form);
    } else {
      // 注册表单: 昵称 + 密码 + 性别 + 生日 + 手机 + 推荐人
      this.form = new Form("注册");
      // Item order 0 to 5 matters: commandAction and keyAvatar read the fields back by index.
      this.form.append(new TextField("昵称：", null, 15, TextField.ANY));
      this.form.append(new TextField("密码（6-18位）：", null, 18, TextField.ANY));
      this.form.append(new ChoiceGroup("性别：", ChoiceGroup.EXCLUSIVE, new String[] { "女", "男" }, null));
      DateField dateField =
          new DateField("生日：", DateField.DATE);
      dateField.setDate(Calendar.getInstance().getTime());
      this.form.append(dateField);
      // The phone field starts with "13", which commandAction requires as the first two digits.
      this.form.append(new TextField("手机号码：", "13", 11, TextField.PHONENUMBER));
      this.form.append(new TextField("推荐人TQ号：", null, 11, TextField.NUMERIC));
      this.form.addCommand(new Command("下一步", Command.SCREEN, 1));
      this.form.addCommand(new Command("返回", Command.BACK, 1));
      this.form.setCommandListener(this);
      MainMidlet.display.setCurrent(this.form);
    }
  }

  // Handle chat message or new-message notice
  private void handleChatLine(String[] msg) {
    int kind = Integer.parseInt(msg[1]);
    if (kind == 1) {
      MessageList.addMessage(msg);
      this.music.playTitleMusic();
    } else {
      // Kind 4 only flags unread messages; paintGame blinks an icon while the flag stays set.
      if (kind == 4) MessageList.dirty = true;
    }
  }

  // Handle login response
  private void handleLogin(String[] msg) {
    int op = Integer.parseInt(msg[1]);
    if (op == 1) {
      // A 5-token reply is a successful login; other lengths carry the rank in msg[5] for
      // drawRankBar on the room screen.
      if (msg.length == 5) {
        this.nickname = msg[3];
        if (this.accountId.equals(msg[2])) {
          // Same account: the password is only replaced, and written to storage only when the user
          // asked to save it.
          if (!this.password.equals(msg[4])) {
            this.password = msg[4];
            if (this.savePassword) this.saveProfile();
          }
        } else {
          // New account: id and password are saved and the cached horoscope, which depends on the
          // old account, is dropped.
          this.accountId = msg[2];
          this.password = msg[4];
          this.saveProfile();
          if (this.horoscopeDay > 0) {
            this.horoscopeDay = 0;
            this.statTabs.clear();
          }
        }
        // Asking for own profile continues the login; its reply in handleInfo opens the home
        // screen.
        this.proxySession.send(
            new String[] { this.commands[15] + " 1", this.accountId, "0" });
      } else {
        this.rank = Integer.parseInt(msg[5]);
      }
    } else {
      if (op == 2) {
        // On failure the room connection is dropped in socket mode or reset in HTTP mode before
        // the message is shown.
        if (this.serverType == 0) {
          if (this.session != null) {
            this.session.stop();
            this.session = null;
          }
        } else {
          this.session.mode = 0;
        }
        this.setSplash(false);
        this.dialog.setContent(1, "提 示", msg[2], null, "确 定", null, 0);
        this.menuState = 7;
        this.requestRepaint();
      } else {
        if (op == 3) { // Seated at the given table
          // Table numbers arrive one-based, seats zero-based; the seat is filled with own id,
          // avatar and flag 1 before entering seat mode.
          this.seatRow = this.cursorRow = Integer.parseInt(msg[2]) - 1;
          this.seatCol = this.cursorCol = Integer.parseInt(msg[3]);
          this.board[this.seatRow][this.seatCol] = Integer.parseInt(this.accountId);
          this.boardKinds[this.seatRow][this.seatCol] = this.avatarIndex;
          this.boardFlags[this.seatRow][this.seatCol] = 1;
          this.selectMode = false;
          this.enterState(2);
        }
      }
    }
  }

  // Handle game list from server
  private void handleGameList(String[] msg) {
    int cmd = Integer.parseInt(msg[1]);
    // Game list: msg[2] games, then per game id, name, icon, seat count and room count, then eight
    // tokens per room (key, name, hint, two address tokens, cost, players, capacity).
    if (cmd == 4) {
      int n = Integer.parseInt(msg[2]); // Game count
      this.gameIds = new short[n];
      this.gameNames = new String[n];
      this.gameIcons = new int[n];
      this.gameSeats = new int[n];
      this.roomKeys = new String[n][];
      this.roomNames = new String[n][];
      this.roomConfigs = new byte[n][][];
      this.roomPlayers = new int[n][];
      this.roomCapacity = new int[n][];
      this.roomCosts = new String[n][];
      this.roomHints = new String[n][];
      int p = 3;
      int g, roomCount, room;
      for (g = 0; g < n; ++g) {
        short gameId = Short.parseShort(msg[p++]);
        this.gameIds[g] = gameId;
        if (this.myGameId == gameId) this.myGameIdx = g;
        this.gameNames[g] = msg[p++];
        // Icon numbers are turned into a column of the 18-pixel icon strip by subtracting 35.
        this.gameIcons[g] = Integer.parseInt(msg[p++]) - 35;
        this.gameSeats[g] = Integer.parseInt(msg[p++]);
        roomCount = Integer.parseInt(msg[p++]);
        this.roomKeys[g] = new String[roomCount];
        this.roomNames[g] = new String[roomCount];
        this.roomHints[g] = new String[roomCount];
        this.roomConfigs[g] = new byte[roomCount][];
        this.roomCosts[g] = new String[roomCount];
        this.roomPlayers[g] = new int[roomCount];
        this.roomCapacity[g] = new int[roomCount];
        for (room = 0; room < roomCount; ++room) {
          this.roomKeys[g][room] = msg[p++];
          this.roomNames[g][room] = msg[p++];
          this.roomHints[g][room] = msg[p++];
          // Arguments run left to right, so the two p++ reads take the next two tokens in order.
          this.roomConfigs[g][room] = GraphicsUtil.parseAddress(msg[p++], msg[p++]);
          this.roomCosts[g][room] = msg[p++];
          this.roomPlayers[g][room] = Integer.parseInt(msg[p++]);
          this.roomCapacity[g][room] = Integer.parseInt(msg[p++]);
        }
      }
      // Without a last game the home row starts at entry 1, so entry 0 cannot be chosen.
      if (this.myGameIdx < 0) {
        this.rowSel = this.rowScroll = 1;
      }
    }
  }

  // Handle piece selection messages
  private void handleSelection(String[] msg) {
    int op = Integer.parseInt(msg[1]);
    // 0 clears the focus, 1 sets whether disabled pieces may be focused, 2 moves the focus to the
    // given piece.
    if (op == 0) { // Cancel selection
      if (this.selPiece >= 0) {
        this.pieces[this.selPiece].setFocused(false);
        this.selPiece = -1;
      }
    } else {
      if (op == 1) {
        this.allowMove = "0".equals(msg[2]);
      } else {
        if (op == 2) { // Select new piece
          if (this.selPiece >= 0) {
            this.pieces[this.selPiece].setFocused(false); // Deselect old piece
          }
          this.selPiece = Integer.parseInt(msg[2]);
          this.pieces[this.selPiece].setFocused(true);
        }
      }
    }
  }

  // Handle piece layout and attribute commands
  private void handlePieces(String[] msg) {
    // params[i] holds msg[i + 1] as a number, so params[0] is the operation.
    int[] params = new int[msg.length - 1];
    for (int i = params.length - 1; i >= 0; --i) params[i] = Integer.parseInt(msg[i + 1]);
    switch (params[0]) {
      case 0:
        // Creates the given number of blank pieces; later operations address them by index.
        this.pieces = new FocusableSprite[params[1]];
        for (int i = this.pieces.length - 1; i >= 0; --i) this.pieces[i] = new FocusableSprite();
        break;
      case 1:
        {
          int p = 2;
          // Per piece: index, attribute count, then that many attribute and value pairs.
          for (int count = 0; count < params[1]; count++) {
            int index = params[p++]; // 棋子序号
            int cnt = params[p++]; // 属性个数
            for (int i = 0; i < cnt; i++) {
              switch (params[p++]) {
                case 1:
                  this.setPieceSprite(this.pieces[index], params[p++]);
                  break;
                case 2:
                  // Position is packed as x * 1000 + y, so 45123 places the piece at (45, 123).
                  this.pieces[index].posX = params[p] / 1000;
                  this.pieces[index].posY = params[p++] % 1000;
                  break;
                case 3:
                  // Attribute 3 carries a value that is skipped here.
                  ++p;
                  break;
                case 4:
                  this.pieces[index].blink = params[p++];
                  break;
                case 5:
                  this.pieces[index].highlighted = params[p++] == 1;
                  break;
                case 6:
                  this.pieces[index].kind = params[p++];
                  break;
                case 7:
                  // Grid cell is packed as row * 100 + column, so 305 means row 3, column 5; rows
                  // and columns are one-based and 0 keeps the piece off the grid.
                  this.pieces[index].gridRow = params[p] / 100;
                  this.pieces[index].gridCol = params[p++] % 100;
                  break;
                case 8:
                  this.pieces[index].enabled = params[p++] == 1;
                  break;
                default:
                  break;
              }
            }
          }
          break;
        }
      case 2:
        {
          // Set one attribute on a range of pieces
          int from = params[1];
          int to = params[2];
          // Attribute and value pairs fill params from index 3, so their number is (msg.length -
          // 4) / 2; each applies to every piece from `from` to `to`.
          int count = (msg.length - 4) >> 1;
          for (int i = count - 1; i >= 0; --i) {
            int val = params[4 + (i << 1)];
            switch (params[3 + (i << 1)]) {
              case 1:
                for (int index = from; index <= to; index++) {
                  this.setPieceSprite(this.pieces[index], val);
                }
                break;
              case 4:
                for (int index = from; index <= to; index++) {
                  this.pieces[index].blink = val;
                }
                break;
              case 5:
                for (int index = from; index <= to; index++) {
                  this.pieces[index].highlighted = val == 1;
                }
                break;
              case 6:
                for (int index = from; index <= to; index++) {
                  this.pieces[index].kind = val;
                }
                break;
              case 8:
                for (int index = from; index <= to; index++) {
                  this.pieces[index].enabled = val == 1;
                }
                break;
              default:
                break;
            }
          }
          break;
        }
      case 3:
        {
          // Lay out a range of pieces in rows
          boolean usingGrid = params[1] == 1;
          // Pieces per row follow from the first and last x and the step: x from 10 to 130 in
          // steps of 20 gives 7 per row.
          int perRow = (params[7] - params[5]) / params[9] + 1; // 每行棋子数目
          // params[2] is the first grid row, params[3] to params[4] the pieces, params[5] and
          // params[6] the start position, params[9] and params[10] the x and y steps.
          int row = params[2];
          int col = 1;
          int cx = params[5];
          int cy = params[6];
          for (int i = params[3]; i <= params[4]; ++i) {
            this.pieces[i].posX = cx;
            this.pieces[i].posY = cy;
            if (usingGrid) {
              this.pieces[i].gridRow = row;
              this.pieces[i].gridCol = col;
            }
            ++col;
            // After a full row the x position returns to the start, y moves down one step and the
            // grid row advances.
            if (col > perRow) {
              cx = params[5];
              cy += params[10];
              row++;
              col = 1;
            } else {
              cx += params[9];
            }
          }
          break;
        }
      case 4:
        {
          // Insert pieces, shifting following sprites up
          int count = (params.length - 2) >> 1;
          for (int i = 1; i <= count; ++i) {
            int from, to;
            // The first disabled slot at or after `from` is enabled, and sprites and codes shift
            // up one slot to make room; with slots 3 and 4 enabled and 5 free, inserting at 3
            // moves 4 into 5 and 3 into 4.
            from = to = params[i << 1];
            int kind = params[(i << 1) + 1];
            while (this.pieces[to].enabled) ++to;
            this.pieces[to].enabled = true;
            while (to > from) {
              this.pieces[to].setSprite(this.pieces[to - 1].sprite);
              this.pieces[to].code = this.pieces[to - 1].code;
              --to;
            }
            this.setPieceSprite(this.pieces[from], kind);
          }
          break;
        }
      case 5:
        // Remove pieces, shifting following sprites down
        for (int i = 2; i < params.length; i++) {
          FocusableSprite cur = this.pieces[params[i]];
          for (FocusableSprite next = this.pieces[params[i] + 1];
              next.enabled && (next.kind == 2 || next.kind == 5);
              next = this.pieces[params[i] + 1]) {
            cur.setSprite(next.sprite);
            cur.code = next.code;
            params[i]++;
            cur = this.pieces[params[i]];
          }
          cur.enabled = false;
        }
        break;
      default:
        break;
    }
  }

  // Handle room table and game start messages
  private void handleBoardUpdate(String[] msg) {
    int op = Integer.parseInt(msg[1]);
    switch (op) {
      // Starts the room: every seat is empty and the cursor goes to the first table.
      case 1: // 初始化棋盘
        this.boardW = Integer.parseInt(msg[2]);
        this.boardH = Integer.parseInt(msg[3]);
        this.rowFlags = new byte[this.boardW];
        this.board = new int[this.boardW][this.boardH];
        for (int i = this.boardW - 1; i >= 0; --i) {
          for (int j = this.boardH - 1; j >= 0; --j) {
            this.board[i][j] = -1;
          }
        }
        this.boardKinds = new int[this.boardW][this.boardH];
        this.boardValues = new int[this.boardW][this.boardH];
        this.boardFlags = new int[this.boardW][this.boardH];
        this.topRow = 0;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.labelRow.setContent(
            this.gameNames[this.gameIdx],
            this.roomNames[this.gameIdx][this.roomIdx],
            GraphicsUtil.smallBoldFont);
        // Role 2 enters the room in table-selection mode; other roles wait for a seat and the game
        // start.
        if (this.role == 2) {
          this.selectMode = true;
          this.enterState(2);
          return;
        }
        break;
      case 2:
        {
          // One table's full state: one-based table number, status byte, then five tokens per
          // occupied seat (player id, avatar, rank value, seat, ready flag).
          int row = Integer.parseInt(msg[2]) - 1;
          this.rowFlags[row] = Byte.parseByte(msg[3]);
          int colCount = (msg.length - 4) / 5;
          for (int i = 0; i < colCount; ++i) {
            int col =
                Integer.parseInt(msg[i * 5 + 7]);
            this.board[row][col] = Integer.parseInt(msg[i * 5 + 4]);
            int type = Integer.parseInt(msg[i * 5 + 5]);
            // Only avatars 1 to 12 have sprites, so larger numbers fall back to 1.
            if (type > 12) type = 1;
            this.boardKinds[row][col] = type;
            this.boardValues[row][col] = Integer.parseInt(msg[i * 5 + 6]);
            this.boardFlags[row][col] = Integer.parseInt(msg[i * 5 + 8]);
          }
          this.requestRepaint();
          return;
        }
      case 3:
        {
          // A single seat change; state 1 empties the seat, 3 marks the player ready and other
          // values seat the player not ready.
          int row = Integer.parseInt(msg[6]) - 1;
          int col = Integer.parseInt(msg[7]);
          int state = Integer.parseInt(msg[2]);
          if (state == 1) {
            this.board[row][col] = -1;
          } else {
            this.board[row][col] = Integer.parseInt(msg[3]);
            int type = Integer.parseInt(msg[4]);
            if (type > 12) type = 1;
            this.boardKinds[row][col] = type;
            this.boardValues[row][col] = Integer.parseInt(msg[5]);
            if (state == 3) {
              this.boardFlags[row][col] = 1;
            } else {
              this.boardFlags[row][col] = 0;
            }
          }
          this.requestRepaint();
          return;
        }
      case 4:
        // The server refused the seat asked for in selectSeat, so the wanted seat is forgotten.
        if ("0".equals(msg[2])) { // 不允许进入
          this.seatRow = -1;
          this.seatCol = -1;
          this.dialog.setContent(1, "敬告", "无法进入该座位，请选择其他位置", null, "确 定", null, 0);
          this.menuState = 7;
          this.requestRepaint();
          return;
        }
        // When the seat is granted the seated menu with the start option opens at once.
        if (this.role == 2 && this.seatCol >= 0) {
          this.mainPopup =
              new PopupMenu(
                  new String[] { "同意开始", "离开座位", "选 定", "卡 片", "个人信息" }, 176, 205, true);
          this.menuState = 2;
          this.requestRepaint();
          return;
        }
        break;
      case 5:
        {
          // A user still picking a seat in the room ignores this message.
          if (this.screenId == 2 && this.seatCol < 0) {
            return;
          }
          // Build the grid of piece indexes
          int maxRow = 0, maxCol = 0;
          // Grid rows and columns are one-based, so the largest values give the grid size
          // directly.
          for (int i = this.pieces.length - 1; i >= 0; --i) {
            if (this.pieces[i].gridRow > maxRow) {
              maxRow = this.pieces[i].gridRow;
            }
            if (this.pieces[i].gridCol > maxCol) {
              maxCol = this.pieces[i].gridCol;
            }
          }
          this.pieceGrid = new int[maxRow][maxCol];
          for (int i = maxRow - 1; i >= 0; --i) {
            for (int j = maxCol - 1; j >= 0; --j) {
              this.pieceGrid[i][j] = -1;
            }
          }
          for (int i = this.pieces.length - 1; i >= 0; --i) {
            if (this.pieces[i].gridRow > 0) {
              this.pieceGrid[this.pieces[i].gridRow - 1][this.pieces[i].gridCol - 1] = i;
            }
          }
          this.gameType = Integer.parseInt(msg[3]);
          // The time limit is given in seconds and kept in tenths to match the 100 ms run loop.
          this.timeMax = Integer.parseInt(msg[4]) * 10;
          this.timeLeft1 = this.timeLeft2 = this.timeMax;
          this.timeText1 = GraphicsUtil.formatTime(this.timeLeft1);
          this.timeText2 = GraphicsUtil.formatTime(this.timeLeft2);
          this.resultKind = -1;
          // The first game after a join is saved as the last game, and in role 2 its room address
          // is stored in "b" so the home screen can rejoin later.
          if (this.joinPending) {
            if (this.role > 0) {
              this.myGameIdx = this.gameIdx;
              this.myGameId = this.gameIds[this.gameIdx];
              GraphicsUtil.saveGameId(this.myGameId);
              if (this.role == 2) {
                // Remember the room address for rejoining
                SocketEndpoint ep = new SocketEndpoint();
                ep.gameId = this.myGameId;
                ep.addressBytes = this.roomConfigs[this.gameIdx][this.roomIdx];
                this.savedGames.put(new Short(this.myGameId), ep);
                try {
                  byte[] data = ep.toBytes();
                  RecordStore rs = RecordStore.openRecordStore("b", true);
                  int count = rs.getNumRecords();
                  int y;
                  // Records are matched by the game id in their first two bytes; a match is
                  // overwritten, otherwise a record is added.
                  for (y = 1; y <= count; y++) {
                    if (new DataInputStream(new ByteArrayInputStream(rs.getRecord(y))).readShort() == this.myGameId) {
                      rs.setRecord(y, data, 0, data.length);
                      break;
                    }
                  }
                  if (y > count) {
                    rs.addRecord(data, 0, data.length);
                  }
                  rs.closeRecordStore();
                } catch (RecordStoreException e) {
                } catch (IOException e) {
                }
              }
            }
            this.joinPending = false;
          }
          this.role = 2;
          MessageList.clear();
          this.enterState(3);
          // The room board is wiped since it is stale once the game starts; the next room message
          // rebuilds it.
          this.rowFlags[this.seatRow] = 0;
          for (int i = 0; i < this.board.length; i++) {
            for (int j = 0; j < this.board[i].length; j++) {
              this.board[i][j] = -1;
            }
          }
          break;
        }
      case 6:
        this.resultKind = Integer.parseInt(msg[2]);
        // Lose (0) first plays the opening stripes of screen 16, which run turns into screen 19;
        // win (1) goes to screen 19 directly.
        if (this.resultKind == 0) this.enterState(16);
        else if (this.resultKind == 1) this.enterState(19);
        this.frame = 0;
        return;
      case 7:
        // The notice screen offers continue and leave on the two soft keys, handled by keyNotice.
        this.noticeText = new ScrollableText(148, 148, 0);
        this.noticeText.setText(msg[2]);
        this.enterState(9);
        break;
      default:
        break;
    }
  }

  public final void setNetworkState(int networkState) {
    this.networkState = networkState;
    requestRepaint();
  }

  // Handle a network error of the login (kind 0) or game (kind 1) connection
  public final void onNetworkError(int code, int kind) {
    if (kind == 0) {
      // A failed login connection in socket mode with code 0 tries once to fetch a new server
      // address; only when a changed address was stored is a new connection started.
      if (serverType == 0 && code == 0 && fetchServerAddress()) {
        proxySession = new SocketSession(0, 0, socketUrl, clientInfo, this);
        proxySession.send(loginParams);
        return;
      }
      role = 2;
      networkState = 0;
      setSplash(false);
      showError(BaseSession.errorMessages[code]);
      return;
    }
    if (kind == 1) {
      if (code == 8) {
        // Code 8 on the game connection resends the last join request instead of failing.
        session.send(sendParams);
        return;
      }
      role = 2;
      networkState = 0;
      if (serverType == 0) {
        session = null;
      } else {
        session.mode = 0;
      }
      enterState(1);
      showError(BaseSession.errorMessages[code]);
    }
  }

  protected final void keyPressed(int keyCode) {
    // Keys do nothing while the network is busy or the connecting screen is shown.
    if (networkState != 5 && !splashing) {
      // '*' asks for the tip now scrolling, and for the location when the login session can take
      // it, on the home, game list and room screens.
      if (keyCode == KEY_STAR && menuState == 0 && (screenId == 0 || screenId == 1 || screenId == 2)) {
        // '*' shows the current tip
        tipSelected = tipIndex;
        String[] tipRequest = { commands[18] + " 1", Integer.toString(tipIds[tipIndex]), accountId };
        String[] locationRequest = { commands[15] + " 11", "1", accountId, password };
        // In socket mode inside a room only the tip goes through the room connection; otherwise
        // both requests use the login connection.
        if (serverType == 0) {
          if (session == null) {
            proxySession.send(tipRequest);
            proxySession.send(locationRequest);
          } else {
            session.send(tipRequest);
          }
        } else {
          proxySession.send(tipRequest);
          if (proxySession.mode == 0) {
            proxySession.send(locationRequest);
          }
        }
      } else {
        int action = 0;
        // Key code 21 acts as FIRE and 22 gets no game action; handlers use 21 for the menu or
        // confirm key and 22 for back.
        if (keyCode == 21) {
          action = FIRE;
        } else if (keyCode != 22) {
          action = getGameAction(keyCode);
        }
        // Open overlays take the key before the screen under them.
        if (menuState > 0 && menuState < 7) {
          keyPopup(keyCode, action);
        } else if (menuState == 7) {
          keyDialog(keyCode, action);
        } else if (menuState > 7) {
          keyInfoPanel(keyCode, action);
        } else {
          switch (screenId) {
            case 0:
              keyHome(keyCode, action);
              break;
            case 1:
              keyGameList(keyCode, action);
              break;
            case 2:
              keyRoom(keyCode, action);
              break;
            case 3:
              keyGame(keyCode, action);
              break;
            case 4:
            case 5:
              keyRequest(keyCode);
              break;
            case 6:
              keyChat(keyCode, action);
              break;
            case 7:
              keyPhrases(keyCode, action);
              break;
            case 8:
              keyEmoticons(keyCode, action);
              break;
            case 9:
              keyNotice(keyCode, action);
              break;
            case 11:
              keyMainMenu(action);
              break;
            case 12:
            case 14:
              keyAvatar(keyCode, action);
              break;
            case 13:
              if (keyCode == 22) {
                enterState(11);
                break;
              }
              if (action == FIRE) {
                proxySession.send(new String[] { commands[4] + ' ' + accountId, password });
              }
              break;
            case 15:
              if (keyCode != 21 && keyCode != 22) {
                ScrollPanel.scroll(action);
                break;
              }
              enterState(3);
              break;
            default:
              break;
          }
        }
      }
      // Every handled key is followed by a repaint.
      requestRepaint();
    }
  }

  // Keys for the info, horoscope and message panels
  private void keyInfoPanel(int keyCode, int action) {
    // Back or FIRE closes the panel; other keys switch tabs or scroll the text on the first tab.
    if (keyCode != 22 && action != FIRE) {
      if (menuState == 9) {
        if (action == LEFT || action == RIGHT) {
          statTabs.switchTab(action);
          return;
        }
        if (statTabs.selectedIndex == 0) {
          dateText.scroll(action);
          return;
        }
      } else if (menuState == 10) {
        if (action == LEFT || action == RIGHT) {
          infoTabs.switchTab(action);
          return;
        }
        if (infoTabs.selectedIndex == 0) {
          signatureText.scroll(action);
          return;
        }
      } else {
        messageText.scroll(action);
      }
      return;
    }
    menuState = 0;
  }

  // Keys for the popup menus; digit keys pick an item directly
  private void keyPopup(int keyCode, int action) {
    if (keyCode == 22) {
      menuState = 0;
      return;
    }
    // Digits 1 to 9 choose an item directly by setting the selection and running the FIRE path
    // again; key code 0 there skips both the digit and back checks.
    if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
      int index = keyCode - KEY_NUM1;
      PopupMenu menu;
      if (menuState == 4) {
        menu = gamePopup;
      } else if (menuState == 5) {
        menu = seatPopup;
      } else if (menuState == 6) {
        menu = chatPopup;
      } else {
        menu = mainPopup;
      }
      // A digit past the end of the list does nothing.
      if (index < menu.items.length) {
        menu.selected = index;
        keyPopup(0, FIRE);
        return;
      }
    } else if (action == FIRE || action == UP || action == DOWN) {
      if (menuState == 4) {
        gamePopupAction(action);
        return;
      }
      if (menuState == 5) {
        seatPopupAction(action);
        return;
      }
      if (menuState == 6) {
        chatPopupAction(action);
        return;
      }
      mainPopupAction(action);
    }
  }

  private void mainPopupAction(int action) {
    if (action == FIRE) {
      switch (screenId) {
        case 0:
          homeMenuAction();
          break;
        case 2:
          roomMenuAction();
          break;
        case 3:
          gameMenuAction();
          break;
        case 6:
          chatMenuAction();
          break;
        default:
          break;
      }
      return;
    }
    mainPopup.move(action);
  }

  private void chatMenuAction() {
    int sel = mainPopup.selected;
    // Chat menu: phrase list, emoticon grid, free text box, back to the game.
    if (sel == 0) {
      enterState(7);
      return;
    }
    if (sel == 1) {
      enterState(8);
      return;
    }
    if (sel == 2) {
      // The free text is limited to 70 characters; commandAction sends it or goes to the emoticon
      // grid.
      textBox = new TextBox("请输入消息:", null, 70, TextField.ANY);
      textBox.addCommand(new Command("发送", Command.OK, 1));
      textBox.addCommand(new Command("取消", Command.CANCEL, 1));
      textBox.addCommand(new Command("表情", Command.SCREEN, 1));
      textBox.setCommandListener(this);
      MainMidlet.display.setCurrent(textBox);
      return;
    }
    enterState(3);
  }

  private void gamePopupAction(int action) {
    if (action == FIRE) {
      int id = actionIds[gamePopup.selected];
      // Action 2 asks for confirmation first; keyDialog sends it when the user agrees.
      if (id == 2) {
        dialog.setContent(1, "提 示", "您确定要认输吗？", "确 定", null, "取 消", 2);
        menuState = 7;
        return;
      }
      if (id == 16) {
        enterState(6);
        return;
      }
      menuState = 0;
      session.send(new String[] { commands[7] + ' ' + id });
      // Actions with either bit of 0x101 set, such as 1 or 256, block the turn until the server
      // answers.
      if ((id & 0x101) != 0) {
        turnState = -1;
      }
      return;
    }
    gamePopup.move(action);
  }

  private void seatPopupAction(int action) {
    if (action == FIRE) {
      // Only the first entry (player info) sends a request; the others show the not-supported
      // dialog.
      if (seatPopup.selected == 0) {
        menuState = 0;
        session.send(new String[] { commands[15] + " 1",
            Integer.toString(board[cursorRow][cursorCol]), Integer.toString(gameIds[gameIdx]) });
        return;
      }
      showUnsupported();
      return;
    }
    seatPopup.move(action);
  }

  private void chatPopupAction(int action) {
    if (action == FIRE) {
      // Asks for the info of the player chosen in the popup built by handleInfo kind 10.
      session.send(new String[] { commands[15] + " 1", chatTargets[chatPopup.selected],
          Integer.toString(gameIds[gameIdx]) });
      return;
    }
    chatPopup.move(action);
  }

  private void keyDialog(int keyCode, int action) {
    // A dialog with an action id waits for a decision: FIRE acts, back only closes it.
    if (dialog.actionId != 0 && keyCode != 22) {
      if (action == FIRE) {
        switch (screenId) {
          // On the home screen the only such dialog is the exit question.
          case 0:
            MainMidlet.instance.destroyApp(false);
            return;
          case 3:
            // Action 1 is the leave-game question; agreeing gives up the seat and returns to table
            // selection.
            if (dialog.actionId == 1) {
              leaveSeat();
              selectMode = true;
              enterState(2);
              return;
            }
            // Any other action on the game screen is the resign question, so the resign action is
            // sent and the turn is blocked.
            session.send(new String[] { commands[7] + " 2" });
            turnState = -1;
            menuState = 0;
            break;
          case 11:
            // On the main menu the only such dialog is the new-version notice; continuing opens
            // the login or registration form.
            showRegisterForm();
            return;
          default:
            break;
        }
      }
      return;
    }
    // Dismissing a dialog shown on the splash screen ends the application.
    if (screenId == SCREEN_SPLASH) {
      MainMidlet.instance.destroyApp(false);
      return;
    }
    menuState = 0;
  }

  private void roomMenuAction() {
    int sel = mainPopup.selected;
    // Shorter menus start further down the full item list
    if (menuState == 3) {
      sel++;
    } else if (menuState == 1) {
      sel += 2;
    }
    switch (sel) {
      case 0:
        // Agreeing to start sends code 3 with the one-based table and the seat.
        session.send(new String[] { commands[19] + " 4", "3",
            Integer.toString(seatRow + 1), Integer.toString(seatCol) });
        menuState = 0;
        return;
      case 1:
        leaveSeat();
        menuState = 0;
        return;
      case 2:
        // In table mode select moves to seat selection; in seat mode it takes or inspects the seat
        // under the cursor.
        if (selectMode) {
          enterSeatMode();
          menuState = 0;
          return;
        }
        selectSeat();
        return;
      case 3:
        showUnsupported();
        return;
      case 4:
        menuState = 0;
        session.send(new String[] { commands[15] + " 1", accountId, Integer.toString(gameIds[gameIdx]) });
        return;
      case 5:
        leaveGame();
        enterState(0);
        return;
      case 6:
        showHelp(4);
        break;
      default:
        break;
    }
  }

  private void leaveGame() {
    // Only socket mode announces leaving the room; the HTTP session object is kept because it also
    // serves the login server.
    if (serverType == 0) {
      session.send(new String[] { commands[19] + " 4", "4" });
    }
    session.stop();
    if (serverType == 0) {
      session = null;
    }
  }

  private void homeMenuAction() {
    switch (mainPopup.selected) {
      case 0:
        {
          form = new Form("TQ号：" + accountId);
          // Form item order matters: commandAction reads nickname 0, gender 1, birthday 2, and the
          // optional password fields 4 and 5 added by itemStateChanged.
          form.append(new TextField("昵称：", nickname.length() > 15 ? nickname.substring(0, 15) : nickname, 15, TextField.ANY));
          ChoiceGroup genderGroup =
              new ChoiceGroup("性别：", ChoiceGroup.EXCLUSIVE, new String[] { "女", "男" }, null);
          genderGroup.setSelectedIndex(male ? 1 : 0, true);
          form.append(genderGroup);
          DateField birthdayField = new DateField("生日：", DateField.DATE);
          birthdayField.setDate(birthday.getTime());
          form.append(birthdayField);
          // This unlabeled box is how itemStateChanged recognises the change-password switch.
          form.append(new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "修改密码" }, null));
          form.addCommand(new Command("确 定", Command.SCREEN, 1));
          form.addCommand(new Command("取 消", Command.BACK, 1));
          form.setCommandListener(this);
          form.setItemStateListener(this);
          MainMidlet.display.setCurrent(form);
          return;
        }
      case 1:
        {
          // The signature box holds 50 characters, so a longer signature is cut before editing.
          String text = signature.length() > 50 ? signature.substring(0, 50) : signature;
          TextBox box = new TextBox("个性签名", text, 50, TextField.ANY);
          box.addCommand(new Command("确 定", Command.SCREEN, 1));
          box.addCommand(new Command("取 消", Command.BACK, 1));
          box.setCommandListener(this);
          MainMidlet.display.setCurrent(box);
          return;
        }
      case 2:
        enterState(14);
        return;
      case 3:
        enterState(11);
        return;
      case 4:
        showHelp(0);
        break;
      default:
        break;
    }
  }

  private void showUnsupported() {
    dialog.setContent(1, "提 示", "对不起,公测版不支持此功能", null, "确 定", null, 0);
    menuState = 7;
  }

  // Keys for the emoticon grid (7 columns, 32 cells)
  private void keyEmoticons(int keyCode, int action) {
    if (keyCode == 22) {
      if (textBox == null) {
        enterState(6);
        return;
      }
      MainMidlet.display.setCurrent(textBox);
      return;
    }
    int old = emoticonCursor;
    switch (action) {
      case UP:
        // Moving up from the first row wraps to the short last row: cells 1 to 4 jump to 29 to 32
        // and cells 5 to 7 to 26 to 28, so 6 goes to 27.
        if (emoticonCursor > 7) {
          emoticonCursor -= 7;
          break;
        }
        if (emoticonCursor > 4) {
          emoticonCursor += 21;
          break;
        }
        emoticonCursor += 28;
        break;
      case LEFT:
        // The last row holds only cells 29 to 32, so moving left from 29 wraps to 32; in full rows
        // column 1 wraps to column 7.
        if (emoticonCursor == 29) {
          emoticonCursor = 32;
          break;
        }
        if (emoticonCursor % 7 == 1) {
          emoticonCursor += 6;
          break;
        }
        emoticonCursor--;
        break;
      case RIGHT:
        // Moving right wraps 32 back to 29 and column 7 back to column 1.
        if (emoticonCursor == 32) {
          emoticonCursor = 29;
          break;
        }
        if (emoticonCursor % 7 == 0) {
          emoticonCursor -= 6;
          break;
        }
        emoticonCursor++;
        break;
      case DOWN:
        // Moving down wraps from the bottom: 26 to 28 go to 5 to 7 and 29 to 32 go to 1 to 4.
        if (emoticonCursor <= 25) {
          emoticonCursor += 7;
          break;
        }
        if (emoticonCursor <= 28) {
          emoticonCursor -= 21;
          break;
        }
        emoticonCursor -= 28;
        break;
      case FIRE:
        {
          // Cells are one-based but the code table is zero-based.
          String code = "/" + MessageList.emoticonCodes[emoticonCursor - 1];
          // Without an open text box the emoticon is sent as a message at once; otherwise it is
          // added to the end of the text and the box reappears.
          if (textBox == null) {
            session.send(new String[] { commands[14] + " 3", "0", "1", code });
            enterState(3);
            break;
          }
          textBox.insert(code, textBox.size());
          MainMidlet.display.setCurrent(textBox);
          break;
        }
      default:
        break;
    }
    if (emoticonCursor != old) {
      moveEmoticonCursor(emoticonCursor - 1);
    }
  }

  private void moveEmoticonCursor(int index) {
    // Same cell pitch as paintEmoticons, 24 pixels from (6, 26); index 8 lands at (30, 50).
    focusBox.x = index % 7 * 24 + 6;
    focusBox.y = index / 7 * 24 + 26;
  }

  // Keys for the common phrase list
  private void keyPhrases(int keyCode, int action) {
    if (keyCode == 22) {
      enterState(6);
      return;
    }
    // The && binds tighter than ||, so FIRE sends the current phrase and a digit 1 to 8 sends only
    // when it selects a phrase; the index is sent one-based.
    if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM8 && optionMenu.selectByDigit(keyCode) || action == FIRE) {
      session.send(new String[] { commands[14] + " 3", "0", "0",
          Integer.toString(optionMenu.getSelectedIndex() + 1) });
      optionMenu.clampSelection();
      enterState(3);
      return;
    }
    optionMenu.onKey(action);
  }

  private void keyNotice(int keyCode, int action) {
    // Continue sends the start request for this seat and marks role 1 before returning to the
    // room.
    if (keyCode == 21) {
      session.send(new String[] { commands[19] + " 4", "3", Integer.toString(seatRow + 1),
          Integer.toString(seatCol) });
      role = 1;
      selectMode = false;
      enterState(2);
      return;
    }
    if (keyCode == 22) {
      leaveSeat();
      selectMode = true;
      enterState(2);
      return;
    }
    noticeText.scroll(action);
  }

  private void leaveSeat() {
    role = 2;
    // Table numbers go to the server one-based, seats as they are.
    session.send(new String[] { commands[19] + " 4", "1", Integer.toString(seatRow + 1),
        Integer.toString(seatCol) });
    seatCol = -1;
    seatRow = -1;
  }

  private void keyChat(int keyCode, int action) {
    if (keyCode == 22) {
      enterState(3);
      return;
    }
    if (keyCode == 21) {
      menuState = 1;
      return;
    }
    MessageList.scroll(action);
  }

  private void keyGameList(int keyCode, int action) {
    if (keyCode == 22) {
      enterState(0);
      return;
    }
    if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
      // Only digits 1 to 6 jump; the digit's row becomes the highlighted second row, so pressing 4
      // with 5 games and offset 0 gives offset 2 and game 3; adding the game count keeps the sum
      // positive when 1 is pressed.
      if (keyCode <= KEY_NUM6) {
        gameOffset = (gameOffset + keyCode - KEY_NUM1 - 1 + gameNames.length) % gameNames.length;
        gameIdx = (gameOffset + 1) % gameNames.length;
        roomIdx = 0;
        roomOffset = 0;
        detailText.setText(roomHints[gameIdx][roomIdx]);
        return;
      }
    } else {
      switch (action) {
        case UP:
          // Up and down rotate the list by one game, start the slide animation in that direction
          // and reset the room choice.
          gameOffset--;
          if (gameOffset < 0) {
            gameOffset = gameNames.length - 1;
          }
          gameIdx = (gameOffset + 1) % gameNames.length;
          animStep = 0;
          animDir = false;
          roomIdx = 0;
          roomOffset = 0;
          detailText.setText(roomHints[gameIdx][roomIdx]);
          return;
        case LEFT:
          // Left at the first slot scrolls the room strip back when there are more than four
          // rooms; otherwise the slot moves left.
          if (roomIdx == 0 && roomNames[gameIdx].length > 4) {
            roomOffset--;
            if (roomOffset < 0) {
              roomOffset = 0;
            }
          } else if (roomIdx != 0) {
            roomIdx--;
          }
          detailText.setText(roomHints[gameIdx][roomIdx]);
          return;
        case RIGHT:
          // Right at the fifth slot scrolls the room strip, never past the last five rooms;
          // otherwise the slot moves right.
          if (roomIdx == 4 && roomNames[gameIdx].length > 5) {
            roomOffset++;
            if (roomOffset > roomNames[gameIdx].length - 5) {
              roomOffset = roomNames[gameIdx].length - 5;
            }
          } else if (roomIdx < roomNames[gameIdx].length - 1) {
            roomIdx++;
          }
          detailText.setText(roomHints[gameIdx][roomIdx]);
          return;
        case DOWN:
          gameOffset++;
          if (gameOffset > gameNames.length - 1) {
            gameOffset = 0;
          }
          gameIdx = (gameOffset + 1) % gameNames.length;
          animStep = 0;
          animDir = true;
          roomIdx = 0;
          roomOffset = 0;
          detailText.setText(roomHints[gameIdx][roomIdx]);
          return;
        case FIRE:
          // Games with ids from 10301 up cannot be entered here and get a notice instead.
          if (gameIds[gameIdx] < 10301) {
            // Full rooms are refused before any connection is opened.
            if (roomPlayers[gameIdx][roomIdx] >= roomCapacity[gameIdx][roomIdx]) {
              dialog.setContent(1, "提 示", "对不起!此房间已满,请选择其他房间进入!", null, "确 定", null, 0);
              menuState = 7;
              return;
            }
            connectGame();
            return;
          }
          dialog.setContent(1, "提 示", "请下载该游戏对应的程序", null, "确 定", null, 0);
          menuState = 7;
          break;
        default:
          break;
      }
    }
  }

  private void keyHome(int keyCode, int action) {
    if (keyCode == 21) {
      menuState = 1;
      return;
    }
    if (keyCode == 22) {
      dialog.setContent(1, "提 示", "您确定要退出MobiPlay棋牌吗？", "确 定", null, "取 消", 1);
      menuState = 7;
      return;
    }
    switch (action) {
      case UP:
      case DOWN:
        tagline.scroll(action);
        return;
      case LEFT:
        {
          // "Last game" is only available when one was saved
          int min = myGameIdx >= 0 ? 0 : 1;
          if (rowSel > min) {
            rowSel--;
            moveHomeCursor(rowSel - rowScroll);
            return;
          }
          break;
        }
      case RIGHT:
        if (rowSel < 4) {
          rowSel++;
          moveHomeCursor(rowSel - rowScroll);
          return;
        }
        break;
      case FIRE:
        switch (rowSel) {
          // Entry 0 rejoins the last game; role 0 makes joinGame tell the login server first.
          case 0:
            setSplash(true);
            role = 0;
            gameIdx = myGameIdx;
            joinGame(myGameId);
            return;
          case 1:
            enterState(1);
            return;
          case 4:
            {
              // The horoscope is fetched once per day of the month; later presses that day show
              // the cached tabs.
              if (horoscopeDay != 0 && horoscopeDay == Calendar.getInstance().get(Calendar.DATE)) {
                menuState = 9;
                return;
              }
              proxySession.send(new String[] { commands[15] + " 12", accountId,
                  GraphicsUtil.formatDate(birthday) });
              return;
            }
          default:
            return;
        }
      default:
        break;
    }
  }

  // Answer a draw or undo request
  private void keyRequest(int keyCode) {
    if (keyCode == 21 || keyCode == 22) {
      // Screen 5 is the draw request (kind 0) and screen 4 the undo request (kind 1); 21 accepts
      // and 22 refuses.
      int kind = screenId == 5 ? 0 : 1;
      int answer = keyCode == 21 ? 1 : 0;
      session.send(new String[] { commands[24] + " 2", Integer.toString(kind), Integer.toString(answer) });
      enterState(3);
    }
  }

  private void gameMenuAction() {
    // Game menu entry 0 is not supported; entry 1 asks before leaving, and keyDialog handles the
    // answer with action 1.
    if (mainPopup.selected == 0) {
      showUnsupported();
      return;
    }
    dialog.setContent(1, "提 示", "现在退出会扣分，您确定吗？", "确 定", null, "取 消", 1);
    menuState = 7;
  }

  // Show the seat popup for an occupied seat, else take the seat
  private void selectSeat() {
    if (board[cursorRow][cursorCol] >= 0) {
      int x;
      int y;
      // Tables alternate between a left and a right column and six share a page; even tables get
      // the popup to their right, odd tables to their left.
      if ((cursorRow & 1) == 0) {
        x = 27 + cursorCol * 20;
        y = 65 + cursorRow % 6 * 23;
      } else {
        x = 95 + cursorCol * 20 - seatPopup.width - 3;
        y = 42 + cursorRow % 6 * 23;
      }
      int slot = cursorRow % 6;
      // Tables in the last two slots of a page get the popup above the cursor so it stays on
      // screen; for table 3, seat 1, x is 112 minus the popup width and y is 111.
      if (slot == 4 || slot == 5) {
        y -= seatPopup.height;
      }
      seatPopup.x = x;
      seatPopup.y = y;
      menuState = 5;
      return;
    }
    menuState = 0;
    // A player already seated elsewhere leaves that seat first, so one player never holds two
    // seats.
    if (seatCol >= 0 && board[seatRow][seatCol] == Integer.parseInt(accountId)) {
      role = 2;
      session.send(new String[] { commands[19] + " 4", "1", Integer.toString(seatRow + 1),
          Integer.toString(seatCol) });
    }
    seatRow = cursorRow;
    seatCol = cursorCol;
    // Code 2 asks for the seat; the answer arrives as case 4 of handleBoardUpdate.
    session.send(new String[] { commands[19] + " 4", "2", Integer.toString(seatRow + 1),
        Integer.toString(seatCol) });
  }

  private void keyRoom(int keyCode, int action) {
    if (keyCode == 21) {
      // The soft menu depends on the seat: seated and not ready offers start (menuState 2), seated
      // and ready drops it (menuState 3), not seated offers the room menu (menuState 1).
      if (seatCol >= 0 && board[seatRow][seatCol] == Integer.parseInt(accountId)) {
        if (boardFlags[seatRow][seatCol] == 0) {
          mainPopup = new PopupMenu(new String[] { "同意开始", "离开座位", "选 定", "卡 片", "个人信息" },
              176, 205, true);
          menuState = 2;
          return;
        }
        mainPopup = new PopupMenu(new String[] { "离开座位", "选 定", "卡 片", "个人信息" }, 176, 205, true);
        menuState = 3;
        return;
      }
      mainPopup = new PopupMenu(new String[] { "选 定", "卡 片", "个人信息", "回主界面", "帮 助" }, 176, 205, true);
      menuState = 1;
      return;
    }
    if (keyCode == 22) {
      // Back in table mode leaves the room for the game list; back in seat mode returns to table
      // mode.
      if (selectMode) {
        if (seatCol >= 0 && board[seatRow][seatCol] == Integer.parseInt(accountId)) {
          leaveSeat();
        }
        leaveGame();
        enterState(1);
        return;
      }
      selectMode = true;
      focusBox.setSize(84, 39);
      moveRoomCursor(0, 0);
      return;
    }
    if (selectMode) {
      moveTableCursor(keyCode, action);
      return;
    }
    moveSeatCursor(action);
  }

  private void moveSeatCursor(int action) {
    if (action == LEFT) {
      if (cursorCol > 0) {
        cursorCol--;
        // Seats are 20 pixels apart, the same pitch paintRoom uses.
        focusBox.x -= 20;
        return;
      }
    } else if (action == RIGHT) {
      if (cursorCol < boardH - 1) {
        cursorCol++;
        focusBox.x += 20;
        return;
      }
    } else if (action == FIRE) {
      selectSeat();
    }
  }

  // Move between tables; two digits typed within a second jump to a table
  private void moveTableCursor(int keyCode, int action) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      int digit = keyCode - KEY_NUM0;
      long now = System.currentTimeMillis();
      // A digit more than a second after the last starts a new number as tens, so pressing 1 then
      // 2 quickly selects table 12 (index 11, page starting at 6); to reach table 5 type 0 then 5.
      if (now - lastDigitTime > 1000L) {
        digitBuf = digit * 10;
        lastDigitTime = now;
        return;
      }
      digitBuf += digit;
      // Numbers above the table count are ignored; either way the buffer resets for the next
      // entry.
      if (digitBuf <= boardW) {
        cursorRow = digitBuf - 1;
        topRow = cursorRow / 6 * 6;
        moveRoomCursor(0, 0);
      }
      lastDigitTime = 0L;
      return;
    }
    if (action == FIRE) {
      enterSeatMode();
      return;
    }
    int step = 0;
    if (action == UP) {
      // Tables above and below are two indexes apart because neighbouring indexes sit side by
      // side.
      step = -2;
    } else if (action == DOWN) {
      step = 2;
    } else if (action == LEFT) {
      step = -1;
    } else if (action == RIGHT) {
      step = 1;
    }
    if (step != 0) {
      cursorRow += step;
      if (cursorRow >= boardW) {
        cursorRow = boardW - 1;
      } else if (cursorRow < 0) {
        cursorRow = 0;
      }
      // The page follows the cursor in blocks of six tables.
      topRow = cursorRow / 6 * 6;
      moveRoomCursor(0, 0);
    }
  }

  // Switch from table selection to seat selection at the first free seat
  private void enterSeatMode() {
    cursorCol = 0;
    // The first empty seat of the table gets the cursor, or seat 0 when all are taken.
    int length = board[0].length;
    for (int i = 0; i < length; i++) {
      if (board[cursorRow][i] < 0) {
        cursorCol = i;
        break;
      }
    }
    selectMode = false;
    focusBox.setSize(20, 20);
    // The seat frame sits 4 pixels into the table image and 20 pixels per seat, 14 pixels down.
    moveRoomCursor(cursorCol * 20 + 4, 14);
  }

  private void keyGame(int keyCode, int action) {
    if (keyCode == 21) {
      // Both soft menus are blocked while the end animation runs.
      if (resultKind < 0) {
        menuState = 1;
        return;
      }
    } else if (keyCode == 22) {
      if (resultKind < 0) {
        menuState = 4;
        return;
      }
    } else {
      if (keyCode == KEY_NUM1) {
        enterState(6);
        return;
      }
      // Focus moves and moves are only possible during this player's turn with a focused piece;
      // rows and columns in pieceGrid are zero-based.
      if (turnState == 1 && selPiece >= 0) {
        int row = pieces[selPiece].gridRow - 1;
        int col = pieces[selPiece].gridCol - 1;
        int kind = pieces[selPiece].kind;
        switch (action) {
          case UP:
            // Up searches the rows above, then wraps from the bottom; focusInRow prefers the same
            // column and kind.
            for (int r = row - 1; r >= 0; r--) {
              if (focusInRow(r, col, kind)) {
                return;
              }
            }
            for (int r = pieceGrid.length - 1; r > row; r--) {
              if (focusInRow(r, col, kind)) {
                return;
              }
            }
            break;
          case LEFT:
            // Left searches the same row to the left, then wraps from the right end.
            for (int c = col - 1; c >= 0; c--) {
              if (focusPiece(pieceGrid[row][c])) {
                return;
              }
            }
            for (int c = pieceGrid[row].length - 1; c > col; c--) {
              if (focusPiece(pieceGrid[row][c])) {
                return;
              }
            }
            break;
          case RIGHT:
            for (int c = col + 1; c < pieceGrid[row].length; c++) {
              if (focusPiece(pieceGrid[row][c])) {
                return;
              }
            }
            for (int c = 0; c < col; c++) {
              if (focusPiece(pieceGrid[row][c])) {
                return;
              }
            }
            break;
          case DOWN:
            for (int r = row + 1; r < pieceGrid.length; r++) {
              if (focusInRow(r, col, kind)) {
                return;
              }
            }
            for (int r = 0; r < row; r++) {
              if (focusInRow(r, col, kind)) {
                return;
              }
            }
            break;
          case FIRE:
            // Kinds 1 and 5 move at once; the turn is blocked only if the send succeeds.
            switch (kind) {
              case 1:
              case 5:
                if (session.send(new String[] { commands[13] + ' ' + selPiece })) {
                  turnState = -1;
                  return;
                }
                break;
              case 2:
                // Kind 2 toggles a piece in or out of a multi-selection sent later by a kind 4
                // piece.
                pieces[selPiece].highlighted = !pieces[selPiece].highlighted;
                pieces[selPiece].setFocused(true);
                return;
              case 3:
                // First pick marks a piece, second pick sends the pair
                if (markedPiece < 0) {
                  if (pieces[selPiece].enabled) {
                    markedPiece = selPiece;
                    pieces[selPiece].highlighted = true;
                    return;
                  }
                  break;
                }
                if (markedPiece == selPiece) {
                  markedPiece = -1;
                  pieces[selPiece].highlighted = false;
                  return;
                }
                // The turn is given up before the move leaves: the answer may come back at once
                turnState = -1;
                if (session.send(new String[] { commands[13] + ' ' + markedPiece, Integer.toString(selPiece) })) {
                  markedPiece = -1;
                  return;
                }
                // A failed send gives the turn back so the move can be tried again.
                turnState = 1;
                break;
              case 4:
                {
                  // Send all highlighted pieces
                  int count = 0;
                  for (int k = pieces.length - 1; k >= 0; k--) {
                    if (pieces[k].highlighted) {
                      count++;
                    }
                  }
                  // The request holds the focused piece, then every highlighted piece from the
                  // highest index down.
                  String[] request = new String[count + 1];
                  request[0] = commands[13] + ' ' + selPiece;
                  int pos = 0;
                  for (int k = pieces.length - 1; k >= 0; k--) {
                    if (pieces[k].highlighted) {
                      pos++;
                      request[pos] = Integer.toString(k);
                    }
                  }
                  if (session.send(request)) {
                    turnState = -1;
                  }
                  break;
                }
              default:
                break;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  // Focus a piece in the given row, preferring the given column and kind
  private boolean focusInRow(int row, int col, int kind) {
    int index = pieceGrid[row][col];
    // Same column first when a piece of the same kind can be focused there; otherwise the first
    // focusable piece from the left.
    if (index == -1 || kind != pieces[index].kind || !focusPiece(index)) {
      for (int i = 0; i < pieceGrid[row].length; i++) {
        if (focusPiece(pieceGrid[row][i])) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  private boolean focusPiece(int index) {
    // Pieces of kind 0 never take focus; disabled pieces only when the server allowed it.
    boolean focusable = index != -1 && (pieces[index].enabled || allowMove) && pieces[index].kind != 0;
    if (focusable) {
      pieces[selPiece].setFocused(false);
      selPiece = index;
      pieces[selPiece].setFocused(true);
    }
    return focusable;
  }

  private void enterState(int state) {
    // Every screen change closes overlays, resets the cursor and restarts the frame counter.
    menuState = 0;
    selected = 0;
    tick = 0;
    switch (state) {
      case 0:
        mainPopup = new PopupMenu(new String[] { "个人信息", "修改签名", "更新头像", "切换用户", "帮 助" }, 176, 205, true);
        // The unsigned shift keeps the value non-negative, so the modulo gives a valid saying
        // index; at least one saying must be stored.
        tagline.setText(sayings[((int) System.currentTimeMillis() >>> 1) % sayings.length]);
        // When a last game exists but the row was scrolled, the cursor goes back to entry 0.
        if (rowScroll > 0 && myGameIdx >= 0) {
          rowSel = 0;
          rowScroll = 0;
        }
        moveHomeCursor(rowSel - rowScroll);
        focusBox.setSize(34, 34);
        break;
      case 1:
        {
          int height = smallFont.getHeight();
          focusBox.setSize((height << 2) + 8, height + 6);
          // Same box paintGameList draws around the enter-game button.
          focusBox.x = 98 - height * 2 - 4;
          focusBox.y = 68;
          gameIdx = (gameOffset + 1) % gameNames.length;
          detailText.setText(roomHints[gameIdx][roomIdx]);
          break;
        }
      case 2:
        if (selectMode) {
          focusBox.setSize(84, 39);
          moveRoomCursor(0, 0);
          break;
        }
        focusBox.setSize(20, 20);
        moveRoomCursor(cursorCol * 20 + 4, 14);
        break;
      case 3:
        mainPopup = new PopupMenu(new String[] { "卡 片", "离 开" }, 176, 205, true);
        break;
      case 6:
        mainPopup = new PopupMenu(new String[] { "常用语", "表 情", "编 辑", "返回游戏" }, 176, 205, true);
        break;
      case 8:
        focusBox.setSize(20, 20);
        moveEmoticonCursor(emoticonCursor - 1);
        break;
      case 12:
        focusBox.setSize(38, 38);
        moveAvatarCursor(0);
        break;
      case 14:
        // Avatar numbers are one-based and grid cells zero-based.
        selected = avatarIndex - 1;
        focusBox.setSize(38, 38);
        moveAvatarCursor(selected);
        break;
      case 18:
        // Render the home screen off-screen for the opening curtain
        boardImage = Image.createImage(176, 205);
        boardGfx = boardImage.getGraphics();
        paintHome(boardGfx);
        paintBottomBar(boardGfx, true, false);
        break;
      default:
        break;
    }
    // Screen id and dirty change together under the canvas lock, so paint never draws the new
    // screen without a full redraw.
    synchronized (this) {
      splashing = false;
      screenId = state;
      dirty = true;
    }
    repaint();
  }

  // Keys for the avatar grid (4 x 3)
  private void keyAvatar(int keyCode, int action) {
    if (keyCode == 22) {
      if (screenId == 12) {
        MainMidlet.display.setCurrent(form);
        return;
      }
      enterState(0);
      return;
    }
    switch (action) {
      case UP:
        // Four columns and three rows with wrap-around: from cell 1, up gives -3 + 12 = 9.
        selected -= 4;
        if (selected < 0) {
          selected += 12;
        }
        break;
      case LEFT:
        if (selected % 4 == 0) {
          selected += 3;
          break;
        }
        selected--;
        break;
      case RIGHT:
        if (selected % 4 == 3) {
          selected -= 3;
          break;
        }
        selected++;
        break;
      case DOWN:
        selected += 4;
        if (selected > 11) {
          selected -= 12;
        }
        break;
      case FIRE:
        // Screen 12 ends registration: the fields are read in form order and the avatar is sent
        // one-based.
        if (screenId == 12) {
          // Submit the registration with the chosen avatar
          String gender = ((ChoiceGroup) form.get(2)).isSelected(1) ? "1" : "0";
          birthday = Calendar.getInstance();
          birthday.setTime(((DateField) form.get(3)).getDate());
          setSplash(true);
          proxySession.send(new String[] { commands[5] + ' ' + ((TextField) form.get(0)).getString(),
              ((TextField) form.get(1)).getString(), gender, GraphicsUtil.formatDate(birthday),
              ((TextField) form.get(4)).getString(), ((TextField) form.get(5)).getString(),
              Integer.toString(selected + 1), "" });
          form = null;
          break;
        }
        newAvatar = selected + 1;
        // On screen 14 only a different avatar is sent; handleProfileUpdate switches the sprite
        // when the server confirms.
        if (avatarIndex != newAvatar) {
          proxySession.send(new String[] { commands[6] + " 2", accountId, "", password, "", "", "", "", "",
              Integer.toString(newAvatar), "" });
          editKind = 2;
        }
        enterState(0);
        break;
      default:
        break;
    }
    if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
      moveAvatarCursor(selected);
    }
  }

  private void keyMainMenu(int action) {
    switch (action) {
      case UP:
        if (selected > 0) {
          selected--;
          return;
        }
        break;
      case DOWN:
        if (selected < mainMenu.length - 1) {
          selected++;
          return;
        }
        break;
      case FIRE:
        {
          // Login and register both open the connection; the version reply then shows the form
          // chosen by selected.
          if (selected != 0 && selected != 1) {
            if (selected == 2) {
              showSettings();
              return;
            }
            MainMidlet.instance.destroyApp(false);
            break;
          }
          // Build the client description sent with every connection
          textBuf.setLength(0);
          // Fields are separated by character 0x1C and the line ends with a carriage return; it
          // carries the screen size 176 x 205 and the font metrics.
          textBuf.append(commands[0]).append(' ').append(MainMidlet.instance.getAppProperty("MIDlet-Data-Size"))
              .append('\u001c').append(4).append('\u001c').append(platform);
          if (serverType > 0) {
            // HTTP modes add a marker right after the platform name.
            textBuf.append('W');
          }
          clientInfo = textBuf.append('\u001c').append(2).append('\u001c').append(176).append('\u001c')
              .append(205).append('\u001c').append(GraphicsUtil.smallBoldFont.charWidth('勇'))
              .append('\u001c').append(GraphicsUtil.smallBoldFont.getHeight()).append('\r').toString();
          setSplash(true);
          // Any previous login connection is stopped before a new one is opened.
          if (proxySession != null) {
            proxySession.stop();
          }
          if (serverType > 0) {
            boolean useProxy = true;
            String host = proxyHost;
            String path = proxyPath;
            // Mode 2 connects straight to the full address, with an empty path and no proxy; mode
            // 1 goes through the proxy host and path.
            if (serverType == 2) {
              useProxy = false;
              path = "";
              textBuf.setLength(0);
              host = textBuf.append("http://").append(proxyHost).append('/').append(proxyPath).toString();
            }
            proxySession = new HttpSession(host, path, clientInfo, this, useProxy);
            session = proxySession;
            proxySession.send(loginParams);
            return;
          }
          // With no stored socket address one is fetched first; failure shows a busy message.
          if (socketUrl.equals("") && !fetchServerAddress()) {
            setSplash(false);
            showError("网络繁忙，请稍后再试");
            return;
          }
          proxySession = new SocketSession(0, 0, socketUrl, clientInfo, this);
          proxySession.send(loginParams);
          return;
        }
      default:
        break;
    }
  }

  // Decide whether nickname and location need to alternate in the title bar
  private void updateLocation() {
    // Nickname, location and 70 pixels of icons and gaps must fit the 176-pixel width; otherwise
    // the nickname is cut to the 121-pixel title area and run alternates the two.
    nicknameLong = mediumFont.stringWidth(nickname + locationText) + 70 > 176;
    if (nicknameLong) {
      nicknameShort = GraphicsUtil.truncateText(nickname, mediumFont, 121);
    }
  }

  private void showHelp(int index) {
    // Help text comes from resource files named by index, such as "0.txt" from the home menu and
    // "4.txt" from the room menu.
    messageText.setText(readText(index + ".txt"));
    menuState = 11;
  }

  // Read a UTF-16LE text resource, skipping its 2-byte marker
  private String readText(String name) {
    try {
      InputStream in = getClass().getResourceAsStream(name);
      // Two leading marker bytes are skipped, then each pair of bytes is one character, low byte
      // first.
      in.skip(2L);
      // One byte beyond the expected length lets the loop notice more data and grow the buffer by
      // 256 bytes.
      byte[] data = new byte[in.available() + 1];
      int length = 0;
      int read;
      while ((read = in.read(data, length, data.length - length)) != -1) {
        if ((length += read) == data.length) {
          byte[] grown = new byte[data.length + 256];
          System.arraycopy(data, 0, grown, 0, length);
          data = grown;
        }
      }
      textBuf.setLength(0);
      int pos = 0;
      while (pos < length) {
        int low = data[pos++];
        if (low < 0) {
          low += 256;
        }
        int high = data[pos++];
        if (high < 0) {
          high += 256;
        }
        // Bytes 0x41 and 0x00 give the character 'A'.
        textBuf.append((char) (low + (high << 8)));
      }
    } catch (IOException e) {
    }
    return textBuf.toString();
  }

  private void showSettings() {
    form = new Form("设置");
    ChoiceGroup soundGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "声音" }, null);
    soundGroup.setSelectedIndex(0, MusicPlayer.isSoundOn());
    // The selected index is stored directly as serverType.
    ChoiceGroup netGroup = new ChoiceGroup("联网方式", ChoiceGroup.EXCLUSIVE,
        new String[] { "CMNET", "CMWAP(代理)", "CMWAP(直连)" }, null);
    netGroup.setSelectedIndex(serverType, true);
    form.append(soundGroup);
    form.append(netGroup);
    // The string item makes this form three items long, which commandAction relies on.
    form.append("如果连接失败,请尝试重新连接或选择其他方式");
    form.addCommand(new Command("确定", Command.SCREEN, 1));
    form.addCommand(new Command("取消", Command.CANCEL, 1));
    form.setCommandListener(this);
    MainMidlet.display.setCurrent(form);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (displayable instanceof Form) {
      Form current = (Form) displayable;
      int size = current.size();
      // The settings and login forms both have three items and are told apart by title.
      if (size == 3) {
        if (current.getTitle().equals("设置")) {
          if (command.getCommandType() == Command.SCREEN) {
            MusicPlayer.setSoundOn(((ChoiceGroup) current.get(0)).isSelected(0));
            serverType = ((ChoiceGroup) current.get(1)).getSelectedIndex();
            byte[] mode = new byte[1];
            mode[0] = (byte) serverType;
            try {
              RecordStore rs = RecordStore.openRecordStore("a", false);
              // Only record 9 is rewritten, with the new mode.
              rs.setRecord(9, mode, 0, 1);
              rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
          }
          MainMidlet.display.setCurrent(this);
          form = null;
          return;
        }
        // Login form
        if (command.getCommandType() == Command.SCREEN) {
          setSplash(true);
          MainMidlet.display.setCurrent(this);
          proxySession.send(new String[] { commands[4] + ' ' + ((TextField) current.get(0)).getString(),
              ((TextField) current.get(1)).getString() });
          // The choice is read after sending; handleLogin uses it only when the login reply
          // arrives.
          savePassword = ((ChoiceGroup) current.get(2)).isSelected(0);
        } else {
          enterState(11);
          MainMidlet.display.setCurrent(this);
        }
        form = null;
        return;
      }
      if (current.getTitle().equals("注册")) {
        if (command.getCommandType() == Command.SCREEN) {
          String nick = ((TextField) current.get(0)).getString();
          String pw = ((TextField) current.get(1)).getString();
          String phone = ((TextField) current.get(4)).getString();
          // Registration needs a nickname, a password of at least 6 characters, and an 11-digit
          // phone number starting with "13"; the form is kept for keyAvatar.
          if (nick != null && nick.length() != 0) {
            if (pw != null && pw.length() >= 6) {
              if (phone.length() == 11 && phone.startsWith("13")) {
                enterState(12);
                MainMidlet.display.setCurrent(this);
                return;
              }
              showAlert("手机号码不正确");
              return;
            }
            showAlert("密码至少6位");
            return;
          }
          showAlert("昵称必须填写");
          return;
        }
        enterState(11);
        MainMidlet.display.setCurrent(this);
        form = null;
        return;
      }
      // Profile edit form
      enterState(0);
      MainMidlet.display.setCurrent(this);
      if (command.getCommandType() == Command.SCREEN) {
        boolean changed = false;
        // Six items means the password fields are showing, so the old password must match and the
        // new one must be at least 6 characters.
        if (size == 6) {
          String oldPassword = ((TextField) current.get(4)).getString();
          if (oldPassword == null || !oldPassword.equals(password)) {
            showAlert("旧口令不正确");
            return;
          }
          newPassword = ((TextField) current.get(5)).getString();
          if (newPassword == null || newPassword.length() < 6) {
            showAlert("新口令至少6位");
            return;
          }
          changed = true;
        } else {
          newPassword = "";
        }
        newNickname = ((TextField) current.get(0)).getString();
        newMale = ((ChoiceGroup) current.get(1)).isSelected(1);
        String gender = newMale ? "1" : "0";
        newBirthday = Calendar.getInstance();
        newBirthday.setTime(((DateField) current.get(2)).getDate());
        String birthdayText;
        // An unchanged birthday is sent as an empty string; a changed one also drops the cached
        // horoscope.
        if (newBirthday.get(Calendar.YEAR) == birthday.get(Calendar.YEAR)
            && newBirthday.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
            && newBirthday.get(Calendar.DATE) == birthday.get(Calendar.DATE)) {
          birthdayText = "";
        } else {
          changed = true;
          birthdayText = GraphicsUtil.formatDate(newBirthday);
          if (horoscopeDay > 0) {
            horoscopeDay = 0;
            statTabs.clear();
          }
        }
        if (!changed) {
          changed = !(nickname.equals(newNickname) && newMale == male);
        }
        // Nothing is sent when no field changed; unchanged password and birthday go as empty
        // strings.
        if (changed) {
          proxySession.send(new String[] { commands[6] + " 2", accountId, newNickname, password, newPassword,
              gender, birthdayText, "", "", "", "" });
          editKind = 0;
        }
      }
      form = null;
      return;
    }
    if (displayable == textBox) {
      int commandType = command.getCommandType();
      if (commandType == Command.OK) {
        session.send(new String[] { commands[14] + " 3", "0", "1", textBox.getString() });
        textBox = null;
        enterState(3);
      } else if (commandType == Command.CANCEL) {
        textBox = null;
        enterState(6);
      } else if (commandType == Command.SCREEN) {
        enterState(8);
      }
      MainMidlet.display.setCurrent(this);
      return;
    }
    // Signature text box
    enterState(0);
    MainMidlet.display.setCurrent(this);
    if (command.getCommandType() == Command.SCREEN) {
      newSignature = ((TextBox) displayable).getString();
      if (!signature.equals(newSignature)) {
        proxySession.send(new String[] { commands[6] + " 2", accountId, "", password, "", "", "", "", "", "",
            newSignature });
        editKind = 1;
      }
    }
  }

  public final void itemStateChanged(Item item) {
    // Only the unlabeled check boxes react; three items means the login form, otherwise the
    // profile form.
    if (item.getLabel() == null) {
      if (form.size() == 3) {
        // "Save password" unchecked: forget the stored password
        if (!((ChoiceGroup) form.get(2)).isSelected(0)) {
          password = "";
          try {
            RecordStore rs = RecordStore.openRecordStore("a", false);
            // Unchecking save password overwrites record 3 with two zero bytes.
            rs.setRecord(3, new byte[] { 0, 0 }, 0, 2);
            rs.closeRecordStore();
            return;
          } catch (RecordStoreException e) {
            return;
          }
        }
      } else {
        // "Change password" toggled: add or remove the password fields
        if (form.size() == 4) {
          form.append(new TextField("旧口令", null, 18, TextField.ANY));
          form.append(new TextField("新口令(6-18位)", null, 18, TextField.ANY));
          return;
        }
        form.delete(4);
        form.delete(4);
      }
    }
  }

  // Save account id, and password if wanted, to record store 'a'
  private void saveProfile() {
    try {
      RecordStore rs = RecordStore.openRecordStore("a", false);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeUTF(accountId);
      byte[] data = bout.toByteArray();
      rs.setRecord(2, data, 0, data.length);
      // The password is written only when the user asked to save it; reset reuses the same stream
      // for the second record.
      if (savePassword) {
        bout.reset();
        dout.writeUTF(password);
        byte[] passwordData = bout.toByteArray();
        rs.setRecord(3, passwordData, 0, passwordData.length);
      }
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
    } catch (IOException e) {
    }
  }

  public final void start() {
    thread = new Thread(this);
    thread.start();
  }

  public final void stop() {
    // The run loop compares against this field, so clearing it ends the loop after the current
    // frame.
    thread = null;
  }

  public final void run() {
    Thread current = Thread.currentThread();
    try {
      while (current == thread) {
        long startTime = System.currentTimeMillis();
        if (isShown()) {
          switch (screenId) {
            case 0:
            case 2:
              // A long nickname in the title bar cycles tick from 0 to 99 while no overlay is
              // open.
              if (nicknameLong && menuState == 0) {
                tick++;
                if (tick >= 100) {
                  tick = 0;
                }
              }
              break;
            case 1:
              // The game-list slide lasts 15 frames, forcing a full redraw on each.
              if (animStep < 15) {
                dirty = true;
                animStep++;
              }
              break;
            case 3:
            case 6:
            case 15:
              // Count down the move timers (in tenths of a second)
              if ((gameType == 0 || gameType == 1) && resultKind < 0) {
                if (turnState == 1) {
                  if (timeLeft1 > 0) {
                    timeLeft1--;
                    if (timeLeft1 % 10 == 0) {
                      timeText1 = GraphicsUtil.formatTime(timeLeft1);
                    }
                  }
                  // When this player's time runs out the timeout is reported; setting 9 resends it
                  // after about a second while the turn has not moved on.
                  if (timeLeft1 == 0) {
                    if (session.send(new String[] { commands[20] + ' ' + gameType })) {
                      turnState = -1;
                    }
                    timeLeft1 = 9;
                  }
                } else if (turnState == 0) {
                  if (timeLeft2 > 0) {
                    timeLeft2--;
                  }
                  if (timeLeft2 % 10 == 0) {
                    timeText2 = GraphicsUtil.formatTime(timeLeft2);
                  }
                }
              }
              // Unread messages make tick cycle 0 to 5, and paintGame shows the icon for the first
              // three frames.
              if (MessageList.dirty) {
                tick++;
                if (tick == 6) {
                  tick = 0;
                }
              }
              break;
            case 16:
            case 17:
              tick++;
              // The stripes run eight frames: screen 16 then shows the result and screen 17
              // returns to the game.
              if (tick == 8) {
                if (screenId == 16) {
                  screenId = 19;
                  break;
                }
                screenId = 3;
              }
              break;
            case 18:
              // The curtain opens 4 pixels per frame and ends after 35 frames, when tick passes
              // 138.
              tick += 4;
              if (tick > 138) {
                enterState(0);
              }
              break;
            default:
              break;
          }
          // Static screens are only repainted when something asks for it.
          if (splashing || menuState == 0 && screenId != 11 && screenId != 6 && screenId != 9 && screenId != 15) {
            repaint();
          }
        }
        long elapsed = System.currentTimeMillis() - startTime;
        // Each frame is padded to 100 ms; frames that already took longer only yield.
        if (elapsed < 100L) {
          Thread.sleep(100L - elapsed);
          continue;
        }
        Thread.yield();
      }
    } catch (InterruptedException e) {
    }
  }

  private synchronized void setSplash(boolean splashing) {
    this.splashing = splashing;
    dirty = true;
  }

  private void requestRepaint() {
    synchronized (this) {
      dirty = true;
    }
    repaint();
  }

  // Get a cached sprite or image, loading it on first use
  public static final Object getSprite(int id) {
    // Id 0 stands for no sprite.
    if (id == 0) {
      return null;
    }
    Short key = new Short((short) id);
    Object sprite = imageCache.get(key);
    // Failed loads are not cached, so each call retries the resource.
    if (sprite == null && (sprite = loadImage(id)) != null) {
      imageCache.put(key, sprite);
    }
    return sprite;
  }

  // Cut sprite sheets into frame sprites and cache them by id
  private static void loadSpriteSheet(String[] msg) {
    // Message layout: base id at 1, sheet count at 3, then image id and frame count pairs from 4;
    // base 35, or a base id already in the cache, builds nothing.
    short baseId = Short.parseShort(msg[1]);
    if (baseId != 35 && imageCache.get(new Short(baseId)) == null) {
      int count = Integer.parseInt(msg[3]);
      int[] imageIds = new int[count];
      int[] frameCounts = new int[count];
      for (int i = count - 1; i >= 0; i--) {
        imageIds[i] = Integer.parseInt(msg[(i << 1) + 4]);
        frameCounts[i] = Integer.parseInt(msg[(i << 1) + 5]);
      }
      Image[] sheets = new Image[count];
      for (int i = 0; i < count; i++) {
        sheets[i] = (Image) getSprite(imageIds[i]);
      }
      if (baseId == 10000) {
        // Playing cards: backs plus 4 suits x 13 ranks
        int w0 = sheets[0].getWidth() / frameCounts[0];
        int h0 = sheets[0].getHeight();
        int w1 = sheets[1].getWidth() / frameCounts[1];
        int h1 = sheets[1].getHeight();
        int w2 = sheets[2].getWidth() / frameCounts[2];
        int h2 = sheets[2].getHeight();
        FrameSprite first = new FrameSprite();
        first.images[0] = sheets[0];
        first.srcX[0] = w0;
        first.widths[0] = w0;
        first.heights[0] = h0;
        imageCache.put(new Short((short) 10000), first);
        FrameSprite second = new FrameSprite();
        second.images[0] = sheets[0];
        second.srcX[0] = w0 << 1;
        second.widths[0] = w0;
        second.heights[0] = h0;
        imageCache.put(new Short((short) 10053), second);
        FrameSprite third = new FrameSprite();
        third.images[0] = sheets[0];
        third.srcX[0] = w0 * 3;
        third.widths[0] = w0;
        third.heights[0] = h0;
        imageCache.put(new Short((short) 10054), third);
        int id = 1;
        // Cards 10001 to 10052 run suit by suit: suit 2, rank 0 is 10027; suits 1 and 3 take rank
        // glyphs from frames 13 to 25 of sheet 1.
        for (int suit = 0; suit < 4; suit++) {
          int offset;
          if (suit != 0 && suit != 2) {
            offset = 13;
          } else {
            offset = 0;
          }
          for (int rank = 0; rank < 13; rank++) {
            FrameSprite card = new FrameSprite();
            card.images[0] = sheets[0];
            card.widths[0] = w0;
            card.heights[0] = h0;
            card.frameX[1] = 2;
            card.frameY[1] = 2;
            card.images[1] = sheets[1];
            card.srcX[1] = w1 * (rank + offset);
            card.widths[1] = w1;
            card.heights[1] = h1;
            card.frameX[2] = 3;
            card.frameY[2] = h0 >> 1;
            card.images[2] = sheets[2];
            card.srcX[2] = suit * w2;
            card.widths[2] = w2;
            card.heights[2] = h2;
            imageCache.put(new Short((short) (10000 + id)), card);
            id++;
          }
        }
      } else if (baseId == 15001) {
        // Sheet 0 has four frames: frames 2 and 3 become ids 15045 and 15046, and frame 1 is the
        // background for ids 15001 to 15034, each with one of the 34 frames of sheet 1 centered
        // vertically.
        int w0 = sheets[0].getWidth() >> 2;
        int h0 = sheets[0].getHeight();
        int w1 = sheets[1].getWidth() / 34;
        int h1 = sheets[1].getHeight();
        for (int k = 0; k < 2; k++) {
          FrameSprite sprite = new FrameSprite();
          sprite.images[0] = sheets[0];
          sprite.srcX[0] = (w0 << 1) + w0 * k;
          sprite.widths[0] = w0;
          sprite.heights[0] = h0;
          imageCache.put(new Short((short) (15045 + k)), sprite);
        }
        for (int k = 0; k < 34; k++) {
          FrameSprite sprite = new FrameSprite();
          sprite.images[0] = sheets[0];
          sprite.images[1] = sheets[1];
          sprite.frameY[1] = h0 - h1 >> 1;
          sprite.srcX[0] = w0;
          sprite.srcX[1] = w1 * k;
          sprite.widths[0] = w0;
          sprite.widths[1] = w1;
          sprite.heights[0] = h0;
          sprite.heights[1] = h1;
          imageCache.put(new Short((short) (15001 + k)), sprite);
        }
      } else if (count == 1) {
        // A single sheet maps frame k to id baseId + k.
        int w0 = sheets[0].getWidth() / frameCounts[0];
        int h0 = sheets[0].getHeight();
        for (int k = frameCounts[0] - 1; k >= 0; k--) {
          FrameSprite sprite = new FrameSprite();
          sprite.images[0] = sheets[0];
          sprite.srcX[0] = w0 * k;
          sprite.widths[0] = w0;
          sprite.heights[0] = h0;
          imageCache.put(new Short((short) (k + baseId)), sprite);
        }
      } else {
        // Background frames combined with centered foreground frames
        int w0 = sheets[0].getWidth() / frameCounts[0];
        int h0 = sheets[0].getHeight();
        int w1 = sheets[1].getWidth() / frameCounts[1];
        int h1 = sheets[1].getHeight();
        // Base 11001 uses seven foreground frames per background, and background 1 takes
        // foreground frames 7 to 13; the frame width was computed before this change.
        if (baseId == 11001) {
          frameCounts[1] = 7;
        }
        for (int a = frameCounts[0] - 1; a >= 0; a--) {
          for (int b = frameCounts[1] - 1; b >= 0; b--) {
            FrameSprite sprite = new FrameSprite();
            sprite.images[0] = sheets[0];
            sprite.srcX[0] = w0 * a;
            sprite.widths[0] = w0;
            sprite.heights[0] = h0;
            int foreground = b;
            if (baseId == 11001 && a == 1) {
              foreground += 7;
            }
            sprite.frameX[1] = w0 - w1 >> 1;
            sprite.frameY[1] = h0 - h1 >> 1;
            sprite.images[1] = sheets[1];
            sprite.srcX[1] = w1 * foreground;
            sprite.widths[1] = w1;
            sprite.heights[1] = h1;
            // Id is base + background * foreground count + foreground; for base 11001, background
            // 1 and foreground 2 that is 11010 drawing foreground frame 9.
            imageCache.put(new Short((short) (baseId + a * frameCounts[1] + b)), sprite);
          }
        }
      }
    }
  }

  private static void setPieceSprite(FocusableSprite piece, int code) {
    Object sprite = getSprite(code);
    // Cached ids hold either plain images or frame sprites; the code is stored even when no sprite
    // was found.
    if (sprite instanceof Image) {
      piece.setSprite((Image) sprite);
    } else if (sprite instanceof FrameSprite) {
      piece.setSprite((FrameSprite) sprite);
    }
    piece.code = code;
  }

  protected final synchronized void paint(Graphics graphics) {
    graphics.setClip(0, 0, 176, 205);
    graphics.setFont(smallFont);
    if (dirty) {
      // A full redraw skips the screen under overlays 8 and 9, which are drawn over the last
      // frame; otherwise only the open overlay or the screen is refreshed.
      if (menuState != 8 && menuState != 9) {
        paintScreen(graphics);
      }
      if (menuState != 0) {
        paintOverlay(graphics);
      }
    } else if (menuState == 0) {
      paintScreen(graphics);
    } else {
      paintOverlay(graphics);
    }
    // The busy icon is drawn over whatever screen is showing.
    if (networkState == 5 && !splashing) {
      GraphicsUtil.drawRegion(graphics, 82, 94, images[4], 0, 0, 12, 17);
    }
    dirty = false;
  }

  protected final void showNotify() {
    // Coming back on screen forces a full redraw.
    dirty = true;
  }

  private void paintOverlay(Graphics graphics) {
    switch (menuState) {
      case 1:
      case 2:
      case 3:
        mainPopup.paint(graphics);
        return;
      case 4:
        gamePopup.paint(graphics);
        return;
      case 5:
        seatPopup.paint(graphics);
        return;
      case 6:
        chatPopup.paint(graphics);
        return;
      case 7:
        dialog.paint(graphics);
        return;
      case 8:
      case 11:
        paintMessage(graphics);
        return;
      case 9:
        statTabs.paint(graphics);
        break;
      case 10:
        infoTabs.paint(graphics);
        return;
      default:
        break;
    }
  }

  // Splash screen with the running highlight over the base text
  private void paintSplash(Graphics graphics) {
    GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
    graphics.drawImage(images[1], 88, 102, Graphics.VCENTER | Graphics.HCENTER);
    // Each character stays lit for three frames; a space is skipped and its time added, and after
    // the last character the cycle restarts.
    int index = tick++ / 3;
    if (index == baseText.length) {
      index = 0;
      tick = 0;
    } else if (baseText[index] == ' ') {
      index++;
      tick += 3;
    }
    // The text is centered and the lit character drawn 2 pixels higher in another colour.
    int left = 176 - mediumFont.charsWidth(baseText, 0, baseText.length) >> 1;
    int before = mediumFont.charsWidth(baseText, 0, index);
    int charWidth = mediumFont.charWidth(baseText[index]);
    graphics.setColor(16777215);
    graphics.setFont(mediumFont);
    graphics.drawChars(baseText, 0, index, left, 147, Graphics.TOP | Graphics.LEFT);
    if (index < baseText.length - 1) {
      graphics.drawChars(baseText, index + 1, baseText.length - index - 1, left + before + charWidth, 147, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(255, 178, 74);
    graphics.drawChar(baseText[index], left + before, 145, Graphics.TOP | Graphics.LEFT);
  }

  // Title bar: nickname and location, sliding when they do not fit together
  private void paintTitleBar(Graphics graphics, boolean clear) {
    if (clear) {
      GraphicsUtil.drawRegion(graphics, 55, 20, images[0], 55, 20, 121, 20);
    }
    // While tick runs 1 to 49 the nickname shrinks 12 pixels per tick from the right with the
    // location filling the rest; 51 to 99 reverses the wipe.
    if (nicknameLong) {
      if (tick == 0) {
        drawNickname(graphics, nicknameShort);
        return;
      }
      if (tick == 50) {
        drawLocation(graphics);
        return;
      }
      if (tick < 50) {
        // At tick 41 the nickname keeps 108 of the 121 pixels; below 41 it covers the whole area,
        // which is why paintScreen only redraws at ticks 0, 41 to 50 and 91 to 99.
        int split = 12 * (50 - tick);
        int rest = 121 - split;
        graphics.setClip(55, 20, split, 20);
        drawNickname(graphics, nicknameShort);
        graphics.setClip(55 + split, 20, rest, 20);
        drawLocation(graphics);
        return;
      }
      int split = 12 * (100 - tick);
      graphics.setClip(55 + split, 20, 121 - split, 20);
      drawNickname(graphics, nicknameShort);
      graphics.setClip(55, 20, split, 20);
      drawLocation(graphics);
      return;
    }
    drawNickname(graphics, nickname);
    drawLocation(graphics);
  }

  private void drawNickname(Graphics graphics, String text) {
    graphics.setColor(16777215);
    graphics.drawString(text, 55, 28 - (graphics.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
  }

  private void drawLocation(Graphics graphics) {
    int width = graphics.getFont().stringWidth(locationText);
    int left = 176 - width - 15;
    // The location is only drawn when the current clip reaches its area; the clip is then reset to
    // the full screen.
    if (graphics.getClipX() + graphics.getClipWidth() > left) {
      graphics.clipRect(left, graphics.getClipY(), width + 15, graphics.getClipHeight());
      graphics.drawImage(images[10], left - 45, 22, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(-922050);
      graphics.drawString(locationText, 176 - width, 22, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, 176, 205);
  }

  private void paintScreen(Graphics graphics) {
    if (splashing) {
      paintConnecting(graphics);
      return;
    }
    switch (screenId) {
      case 0:
        if (dirty) {
          paintHome(graphics);
        } else if (nicknameLong && (tick == 0 || tick >= 41 && tick <= 50 || tick >= 91 && tick <= 99)) {
          paintTitleBar(graphics, true);
        }
        paintBottomBar(graphics, true, true);
        focusBox.paint(graphics);
        return;
      case 1:
        if (dirty) {
          paintGameList(graphics);
        }
        focusBox.paint(graphics);
        paintBottomBar(graphics, false, true);
        return;
      case 2:
        paintRoom(graphics);
        focusBox.paint(graphics);
        paintBottomBar(graphics, true, true);
        return;
      case 3:
        paintGame(graphics);
        return;
      case 4:
      case 5:
        if (dirty) {
          dialog.paint(graphics);
          return;
        }
        break;
      case 6:
        if (dirty) {
          GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
          MessageList.paint(graphics);
          paintBottomBar(graphics, true, false);
          return;
        }
        break;
      case 7:
        GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
        optionMenu.paint(graphics);
        paintBottomBar(graphics, false, false);
        return;
      case 8:
        if (dirty) {
          GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
          paintEmoticons(graphics);
          paintBottomBar(graphics, false, false);
        }
        focusBox.paint(graphics);
        return;
      case 9:
        if (dirty) {
          paintNotice(graphics);
          paintBottomBar(graphics, false, false);
          return;
        }
        break;
      case SCREEN_SPLASH:
        paintSplash(graphics);
        return;
      case 11:
        if (dirty) {
          paintMainMenu(graphics);
          return;
        }
        break;
      case 12:
      case 14:
        if (dirty) {
          GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
          paintAvatars(graphics);
          paintBottomBar(graphics, false, false);
        }
        focusBox.paint(graphics);
        return;
      case 13:
        if (dirty) {
          GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
          graphics.setColor(0);
          ScrollableText.drawWrappedText(graphics, 166, 5, 5, 1, '\n',
              "恭喜您成为MobiPlay棋牌的正式注册用户，注册信息如下：\nTQ号："
                  + accountId + "\n昵称：" + nickname + "\n密码：" + password
                  + "\n请您务必牢记您的TQ号和密码！");
          return;
        }
        break;
      case 15:
        if (dirty) {
          GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
          ScrollPanel.paint(graphics);
          paintBottomBar(graphics, false, false);
        }
        break;
      case 16:
        {
          // Stripes opening over the game screen
          paintGame(graphics);
          graphics.setColor(16777215);
          // Opening stripes start 8 pixels tall every 16 pixels and shrink as tick grows.
          int offset = 8 - tick;
          for (int k = 12; k >= 0; k--) {
            graphics.fillRect(0, k * 16 + offset, 176, tick << 1);
          }
          break;
        }
      case 17:
        paintGame(graphics);
        graphics.setColor(16777215);
        for (int k = 12; k >= 0; k--) {
          // Closing stripes grow from nothing to 16 pixels, so the game screen disappears again.
          graphics.fillRect(0, k * 16 + tick, 176, 8 - tick << 1);
        }
        break;
      case 18:
        paintCurtain(graphics);
        return;
      case 19:
        paintResult(graphics);
        return;
      default:
        break;
    }
  }

  private void paintGameList(Graphics graphics) {
    int height = smallFont.getHeight();
    GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
    graphics.setColor(-4798238);
    graphics.fillRect(0, 22, 176, 22);
    graphics.setColor(-11773831);
    graphics.drawRect(-1, 21, 178, 22);
    graphics.setColor(-16774610);
    graphics.fillRect(0, 44, 176, 2);
    // Vertical rails with the scroll animation
    for (int x = 10; x <= 31; x += 3) {
      graphics.setColor(-11773831);
      graphics.drawLine(x, 0, x, 205);
      if (animStep < 15) {
        graphics.setColor(-17854);
        if (animDir) {
          if (x <= 19) {
            graphics.drawLine(x, 200 - animStep * 13 - x - 8, x, 200 - animStep * 13 - x);
          } else {
            graphics.drawLine(x, 200 - animStep * 13 - 41 + x - 8, x, 200 - animStep * 13 - 41 + x);
          }
        } else if (x <= 19) {
          graphics.drawLine(x, animStep * 13 + x - 8, x, animStep * 13 + x);
        } else {
          graphics.drawLine(x, animStep * 13 + 41 - x - 8, x, animStep * 13 + 41 - x);
        }
      }
    }
    graphics.setColor(-1);
    graphics.drawString(gameNames[gameIdx] + "(" + gameSeats[gameIdx] + ")", 98, 1, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(-16774610);
    // Arrows show that rooms exist before or after the visible strip.
    if (roomIdx > 0 || roomOffset > 0) {
      graphics.setColor(-16774610);
      graphics.fillTriangle(38, 26, 34, 30, 38, 34);
    }
    if (roomIdx < roomNames[gameIdx].length - 1 || roomOffset < roomNames[gameIdx].length - 5) {
      graphics.setColor(-16774610);
      graphics.fillTriangle(172, 29, 168, 25, 168, 33);
    }
    graphics.setColor(-11382172);
    graphics.fillRect((roomIdx + 2) * 20 + 13, 23, 20, 19);
    // Room slots are drawn 20 pixels apart from x 53.
    for (int k = roomOffset; k < roomNames[gameIdx].length; k++) {
      GraphicsUtil.drawRegion(graphics, (k - roomOffset + 2) * 20 + 13, 23, images[14], 40, 0, 19, 19);
    }
    graphics.setColor(-1);
    graphics.drawString(roomNames[gameIdx][roomIdx] + "(" + roomPlayers[gameIdx][roomIdx] + ")", 98, 48, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(-16774610);
    graphics.fillRoundRect(98 - height * 2 - 4, 68, height * 4 + 8, height + 6, 4, 4);
    graphics.setColor(-2035207);
    graphics.fillRoundRect(98 - height * 2 - 3, 69, height * 4 + 6, height + 4, 4, 4);
    graphics.setColor(-11773831);
    graphics.fillRect(98 - height * 2 - 2, 70, height * 4 + 4, height + 2);
    graphics.setColor(-1);
    graphics.drawString(enterGame, 98, 71, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(-1);
    graphics.drawString("每局消耗点券" + roomCosts[gameIdx][roomIdx], 98, 95, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(-65536);
    detailText.paint(graphics, 44, 115);
    graphics.setColor(-1);
    // Game icons, sliding while the list animates
    for (int row = 0; row < 9; row++) {
      if (animStep < 6) {
        graphics.drawString(Integer.toString(row + 1), 2, row * 19 + 4 + 20 - (20 - height) / 2, Graphics.BOTTOM | Graphics.LEFT);
        int dir;
        if (animDir) {
          graphics.setClip(13, row * 19 - animStep * 4 + 4, 18, 20);
          dir = 1;
        } else {
          graphics.setClip(13, row * 19 + animStep * 4 + 4, 18, 20);
          dir = -1;
        }
        // The icon strip is shifted left so the wanted 18-pixel column appears in the clip.
        int iconX = 18 - gameIcons[(row + gameOffset - dir + gameNames.length) % gameNames.length] * 18 - 5;
        graphics.drawImage(images[12], iconX, row * 19 - dir * animStep * 4 + 4, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 205);
      } else {
        graphics.drawString(Integer.toString(row + 1), 2, row * 19 + 4 + 20 - (20 - height) / 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(13, row * 19 + 4, 18, 20);
        int iconX = 18 - gameIcons[(row + gameOffset) % gameNames.length] * 18 - 5;
        graphics.drawImage(images[12], iconX, row * 19 + 4, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 205);
      }
    }
    graphics.setColor(-1);
    // Shows the highlighted game's one-based number and the total.
    graphics.drawString(Integer.toString((gameOffset + 1) % gameNames.length + 1) + "/" + gameNames.length,
        10, 185, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(-11773831);
    GraphicsUtil.drawTriangle(graphics, 3, 175, 5, 173, 7, 175);
    GraphicsUtil.drawTriangle(graphics, 3, 178, 7, 178, 5, 180);
  }

  private void paintMainMenu(Graphics graphics) {
    GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
    graphics.drawImage(images[1], 75, 130, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(images[3], 0, 205, Graphics.BOTTOM | Graphics.LEFT);
    int width = graphics.getFont().stringWidth(mainMenu[0]) + 20;
    int height = graphics.getFont().getHeight();
    for (int k = 0; k < mainMenu.length; k++) {
      GraphicsUtil.drawButton(graphics, selected == k, 13, 18 + k * (height + 12), width, height + 10, mainMenu[k]);
    }
    graphics.setColor(16777215);
    graphics.drawString("v1.0.0.6", 2, 183, Graphics.BOTTOM | Graphics.LEFT);
  }

  // Connecting screen with progress bar
  private void paintConnecting(Graphics graphics) {
    if (dirty) {
      GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
      graphics.drawImage(images[1], 75, 130, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(connectingText, 88, 88, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.setColor(16777215);
      graphics.drawString("www.MobiPlay.example", 88, 60, Graphics.BOTTOM | Graphics.HCENTER);
    }
    // The empty bar is drawn first, then the filled part tick pixels wide; tick grows by 2 per
    // frame up to 119 and restarts.
    GraphicsUtil.drawRegion(graphics, 28, 89, images[2], 0, 13, 119, 13);
    GraphicsUtil.drawRegion(graphics, 28, 89, images[2], 0, 0, tick, 13);
    if (tick < 119) {
      tick += 2;
      return;
    }
    tick = 0;
  }

  private void paintEmoticons(Graphics graphics) {
    if (dirty) {
      graphics.setColor(244, 247, 250);
      graphics.fillRoundRect(0, 20, 176, 128, 7, 7);
      graphics.setColor(214, 227, 237);
      graphics.fillRoundRect(3, 23, 170, 122, 4, 4);
      graphics.setColor(16777215);
      // Cells 1 to 32 at 24-pixel pitch; the first 19 cells also get frame 0 of the emoticon strip
      // under their own frame.
      for (int k = 1; k < 33; k++) {
        int x = (k - 1) % 7 * 24 + 6;
        int y = (k - 1) / 7 * 24 + 26;
        graphics.drawRect(x, y, 20, 20);
        if (k < 20) {
          GraphicsUtil.drawRegion(graphics, x + 2, y + 2, MessageList.emoticons, 0, 0, 16, 16);
        }
        GraphicsUtil.drawRegion(graphics, x + 2, y + 2, MessageList.emoticons, k * 16, 0, 16, 16);
      }
      graphics.setColor(0);
      // The code of the cell under the cursor is shown above the grid.
      graphics.drawString(MessageList.emoticonCodes[emoticonCursor - 1], 6, 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void paintNotice(Graphics graphics) {
    GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
    graphics.setColor(0);
    noticeText.paint(graphics, 14, 14);
    graphics.setColor(255);
    int boxHeight = noticeText.getHeight() + 13;
    graphics.drawRect(10, 5, 161, boxHeight);
    graphics.drawRect(5, 10, 161, boxHeight);
    Font font = graphics.getFont();
    int buttonWidth = font.stringWidth("离 开") + 8;
    int buttonHeight = font.getHeight() + 2;
    graphics.setColor(16777160);
    graphics.fillRect(1, 184 - buttonHeight, buttonWidth, buttonHeight);
    graphics.fillRect(176 - buttonWidth - 1, 184 - buttonHeight, buttonWidth, buttonHeight);
    graphics.setColor(0);
    graphics.drawString("继 续", 5, 182, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("离 开", 171, 182, Graphics.BOTTOM | Graphics.RIGHT);
  }

  // Bottom bar with soft key icons and the scrolling tips
  private void paintBottomBar(Graphics graphics, boolean menuIcon, boolean showTips) {
    graphics.drawImage(images[3], 0, 205, Graphics.BOTTOM | Graphics.LEFT);
    if (menuIcon) {
      GraphicsUtil.drawRegion(graphics, 4, 188, images[11], 0, 0, 15, 15);
    } else {
      GraphicsUtil.drawRegion(graphics, 4, 188, images[11], 15, 0, 15, 15);
    }
    GraphicsUtil.drawRegion(graphics, 156, 188, images[11], 30, 0, 15, 15);
    if (showTips && scrollText != null) {
      graphics.setFont(mediumFont);
      graphics.setColor(16777215);
      // When the current tip has scrolled out the next one starts, wrapping to the first.
      if (scrollText.scroll(graphics)) {
        if (tipIndex == tipIds.length - 1) {
          tipIndex = 0;
        } else {
          tipIndex++;
        }
        scrollText.setText(tips[tipIndex], mediumFont.stringWidth(tips[tipIndex]), false);
        return;
      }
      // The hint is shown after the tip when there is room before the right soft key icon at x
      // 156.
      int hintX = scrollText.getTextEnd() + 3;
      if (hintX < 156) {
        graphics.setColor(-17854);
        graphics.setClip(hintX, scrollText.y, 156 - hintX, mediumFont.getHeight());
        graphics.drawString(hintText, hintX, scrollText.y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 205);
      }
    }
  }

  private void paintHome(Graphics graphics) {
    GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
    GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 0, 176, 48);
    avatarSprite.draw(graphics, 12, 6);
    graphics.setColor(16777215);
    graphics.drawLine(10, 86, 165, 86);
    graphics.setFont(mediumFont);
    graphics.drawString(title, 161, 2, Graphics.TOP | Graphics.RIGHT);
    graphics.setFont(smallFont);
    paintTitleBar(graphics, false);
    String levelLabel = "等级：";
    String upgradeLabel = "升级需";
    String levelValue = Integer.toString(level);
    int labelWidth = smallFont.stringWidth(levelLabel);
    int upgradeX = smallFont.stringWidth(levelValue) + labelWidth + 12;
    int valueX = smallFont.stringWidth(upgradeLabel) + upgradeX;
    int unitX = smallFont.stringWidth(upgradeValue) + valueX;
    graphics.setColor(16777215);
    graphics.drawString(levelTitle, 2, 92, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(levelLabel, 2, 114, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(-922050);
    graphics.drawString(levelValue, labelWidth, 114, Graphics.TOP | Graphics.LEFT);
    // Upgrade time is hidden from level 36 on.
    if (level < 36) {
      graphics.setColor(16777215);
      graphics.drawString(upgradeLabel, upgradeX, 114, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(upgradeUnit, unitX, 114, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(-922050);
      graphics.drawString(upgradeValue, valueX, 114, Graphics.TOP | Graphics.LEFT);
    }
    // Home row entries are 34 pixels apart from images[13], one 31-pixel frame each; entry 0 also
    // gets the last game's icon and is only drawn when a last game exists.
    for (int k = rowScroll; k <= 4; k++) {
      int x = (k - rowScroll) * 34;
      GraphicsUtil.drawRegion(graphics, x + 4, 51, images[13], 31 * k, 0, 31, 32);
      if (k == 0) {
        GraphicsUtil.drawRegion(graphics, x + 11, 57, images[12], gameIcons[myGameIdx] * 18, 0, 18, 17);
      }
    }
    graphics.setColor(16777160);
    int menuWidth = smallFont.stringWidth(gameMenu[rowSel]) + 10;
    graphics.fillRect(176 - menuWidth - 2, 89, menuWidth, smallFont.getHeight() + 4);
    graphics.setColor(0);
    graphics.drawString(gameMenu[rowSel], 170, 92, Graphics.TOP | Graphics.RIGHT);
    graphics.setColor(236, 242, 248);
    graphics.fillRoundRect(5, 134, 166, 51, 8, 8);
    graphics.setColor(199, 221, 236);
    graphics.fillRoundRect(8, 137, 160, 45, 5, 5);
    if (screenId == 0) {
      graphics.setColor(95, 85, 145);
      tagline.paint(graphics, 10, 137);
    }
  }

  // Rank bar: full steps of 5, then a partial step
  private void drawRankBar(Graphics graphics, int value, int x, int y) {
    // Each full 5 points selects the next 4-pixel row of the bar image; the remainder draws the
    // following row cut to 3 pixels per point, so 12 gives row 2 full and row 3 cut to 6 pixels.
    int full = value / 5;
    int rest = value % 5;
    GraphicsUtil.drawRegion(graphics, x, y, images[8], 0, full * 4, 16, 4);
    if (rest > 0) {
      GraphicsUtil.drawRegion(graphics, x, y, images[8], 0, (full + 1) * 4, rest * 3, 4);
    }
  }

  private void paintRoom(Graphics graphics) {
    if (dirty) {
      GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 48, 176, 205);
      GraphicsUtil.drawRegion(graphics, 0, 0, images[0], 0, 0, 176, 48);
      avatarSprite.draw(graphics, 12, 6);
      drawRankBar(graphics, rank, 21, 44);
      graphics.setColor(16777215);
      labelRow.paint(graphics);
      paintTitleBar(graphics, false);
      // Six tables per page, alternating left and right
      for (int row = topRow; row < topRow + 6 && row < boardW; row++) {
        int x;
        int y;
        if ((row & 1) == 0) {
          x = 3;
          y = 51 + row % 6 * 23;
        } else {
          x = 91;
          y = 28 + row % 6 * 23;
        }
        graphics.translate(x, y);
        graphics.drawImage(images[6], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Table numbers are drawn as two digits, so table 7 shows as 07.
        digitSprites[(row + 1) / 10].draw(graphics, 8, 3);
        digitSprites[(row + 1) % 10].draw(graphics, 14, 3);
        int seat;
        // The status badge is drawn only when at least one seat is taken.
        for (seat = 0; seat < boardH && board[row][seat] < 0; seat++) {}
        if (seat < boardH) {
          if (rowFlags[row] == 1) {
            GraphicsUtil.drawRegion(graphics, 40, -3, images[17], 0, 11, 35, 11);
          } else {
            GraphicsUtil.drawRegion(graphics, 40, -3, images[17], 0, 0, 35, 11);
          }
        }
        // Empty seats show a frame from the seat strip; taken seats show the player's avatar, rank
        // bar and, unless the table is flagged, a ready mark.
        for (int k = 0; k < boardH; k++) {
          if (board[row][k] == -1) {
            GraphicsUtil.drawRegion(graphics, 4 + k * 20, 14, images[16], k * 18, 0, 18, 18);
          } else {
            ((FrameSprite) getSprite(boardKinds[row][k] + 20000)).draw(graphics, 3 + k * 20, 13);
            drawRankBar(graphics, boardValues[row][k], 5 + k * 20, 34);
            if (rowFlags[row] == 0 && boardFlags[row][k] == 1) {
              graphics.drawImage(images[18], 7 + k * 20, 38, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        graphics.translate(-x, -y);
      }
    } else {
      // Without a full redraw only the room label scroll and the title bar slide are refreshed.
      if (labelRow.wrapped) {
        labelRow.paintWrapped(graphics);
        graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        labelRow.paint(graphics);
        graphics.setClip(0, 0, 176, 205);
      }
      if (nicknameLong && (tick == 0 || tick >= 41 && tick <= 50 || tick >= 91 && tick <= 99)) {
        paintTitleBar(graphics, true);
      }
    }
  }

  private void paintGame(Graphics graphics) {
    graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
    int length = pieces.length;
    for (int k = 0; k < length; k++) {
      pieces[k].paint(graphics);
    }
    // The focus frame shows only during this player's turn.
    if (turnState == 1) {
      FocusableSprite.focusFrame.paint(graphics);
    }
    if (showLabel) {
      graphics.setColor(16776960);
      // Single-clock games show the clock of whoever moves; two-clock games put the second marker
      // and clock at half the label width.
      if (gameType == 1) {
        graphics.drawString(turnState == 0 ? timeText2 : timeText1, labelX, labelY, Graphics.TOP | Graphics.LEFT);
      } else if (gameType == 0) {
        leftSprite.draw(graphics, labelX + 8, labelY);
        graphics.drawString(timeText1, labelX + leftSprite.getWidth() + 8, labelY, Graphics.TOP | Graphics.LEFT);
        int right = labelX + (labelW >> 1) + 8;
        rightSprite.draw(graphics, right, labelY);
        graphics.drawString(timeText2, right + rightSprite.getWidth(), labelY, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (MessageList.dirty && tick < 3) {
      GraphicsUtil.drawRegion(graphics, 160, 0, images[10], 30, 0, 15, 12);
    }
  }

  private void paintAvatars(Graphics graphics) {
    graphics.setColor(244, 247, 250);
    graphics.fillRoundRect(0, 10, 176, 168, 12, 12);
    graphics.setColor(214, 227, 237);
    graphics.fillRoundRect(3, 13, 170, 162, 9, 9);
    graphics.setColor(0);
    graphics.drawString("选择头像", 88, 20, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(16777215);
    // Twelve avatars in a 4 x 3 grid at 42-pixel pitch, using sprites 20501 to 20512.
    for (int k = 1; k <= 12; k++) {
      int x = (k - 1) % 4 * 42 + 6;
      int y = (k - 1 >> 2) * 42 + 46;
      graphics.drawRect(x, y, 38, 38);
      ((FrameSprite) getSprite(k + 20500)).draw(graphics, x + 2, y + 2);
    }
  }

  private void moveHomeCursor(int index) {
    focusBox.x = index * 34 + 2;
    focusBox.y = 49;
  }

  private void moveAvatarCursor(int index) {
    focusBox.x = index % 4 * 42 + 6;
    focusBox.y = (index >> 2) * 42 + 46;
  }

  private void moveRoomCursor(int dx, int dy) {
    int x;
    int y;
    // One pixel outside the table image drawn by paintRoom, so the frame surrounds it.
    if ((cursorRow & 1) == 0) {
      x = 2;
      y = 50 + cursorRow % 6 * 23;
    } else {
      x = 90;
      y = 27 + cursorRow % 6 * 23;
    }
    focusBox.x = x + dx;
    focusBox.y = y + dy;
  }

  private static void showAlert(String message) {
    Alert alert = new Alert("提 示", message, null, AlertType.INFO);
    MainMidlet.display.setCurrent(alert);
  }

  // Ask the lookup service for the game server address; store it if it changed
  private boolean fetchServerAddress() {
    boolean updated = false;
    byte[] response = GraphicsUtil.downloadBytes(lgUrl);
    if (response != null) {
      // The reply is two decimal numbers separated by a colon; both are masked with a fixed
      // constant and packed into the six-byte layout kept in record 8.
      String text = new String(response);
      int colon = text.indexOf(':');
      int host = Integer.parseInt(text.substring(0, colon));
      int port = Integer.parseInt(text.substring(colon + 1));
      int hostBits = host ^ 0x4f1c8d;
      int portBits = port ^ 0x4f1c8d;
      byte[] address = new byte[6];
      address[3] = (byte) (hostBits >>> 24);
      address[2] = (byte) (hostBits >>> 16);
      address[1] = (byte) (hostBits >>> 8);
      address[0] = (byte) hostBits;
      address[4] = (byte) (portBits >>> 8);
      address[5] = (byte) portBits;
      try {
        RecordStore rs = RecordStore.openRecordStore("a", false);
        byte[] record = rs.getRecord(8);
        int k = 0;
        // The stored address is compared byte by byte; only a changed address is written, switches
        // socketUrl and returns true.
        if (record.length == 6) {
          for (; k < 6 && record[k] == address[k]; k++) {}
        }
        if (record.length != 6 || k < 6) {
          rs.setRecord(8, address, 0, 6);
          socketUrl = SocketEndpoint.formatAddress(address);
          updated = true;
        }
        rs.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }
    return updated;
  }

  // Win (resultKind 1) or lose animation
  private void paintResult(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 176, 205);
    if (resultKind == 1) {
      // The win background cycles three ray patterns, one per frame.
      int phase = frame % 3;
      graphics.setColor(-922050);
      graphics.fillRect(0, 0, 176, 205);
      graphics.setColor(-17854);
      switch (phase) {
        case 0:
          for (int k = 0; k < 3; k++) {
            int tipX = 120 - 5 * k;
            int tipY = 210 - 15 * k;
            int edgeY = 220 - 60 * k;
            graphics.fillTriangle(tipX, tipY, 176, edgeY, 176, edgeY - 20 - 10 * k);
          }
          for (int k = 0; k < 2; k++) {
            graphics.fillTriangle(100 - 15 * k, 155, 175 - 80 * k, 0, 135 - 80 * k, 0);
          }
          for (int k = 0; k < 3; k++) {
            int tipX = 60 + 5 * k;
            int tipY = 200 - 15 * k;
            int edgeY = 210 - 90 * k;
            graphics.fillTriangle(tipX, tipY, 0, edgeY, 0, edgeY - 30 - 10 * k);
          }
          break;
        case 1:
          for (int k = 0; k < 3; k++) {
            int tipX = 118 - 5 * k;
            int tipY = 205 - 15 * k;
            int edgeY = 215 - 75 * k;
            graphics.fillTriangle(tipX, tipY, 176, edgeY, 176, edgeY - 25 - 10 * k);
          }
          for (int k = 0; k < 2; k++) {
            graphics.fillTriangle(95 - 15 * k, 150, 160 - 80 * k, 0, 115 - 80 * k, 0);
          }
          for (int k = 0; k < 3; k++) {
            int tipX = 58 + 5 * k;
            int tipY = 205 - 15 * k;
            int edgeY = 215 - 75 * k;
            graphics.fillTriangle(tipX, tipY, 0, edgeY, 0, edgeY - 25 - 10 * k);
          }
          break;
        case 2:
          for (int k = 0; k < 3; k++) {
            int tipX = 116 - 5 * k;
            int tipY = 200 - 15 * k;
            int edgeY = 210 - 90 * k;
            graphics.fillTriangle(tipX, tipY, 176, edgeY, 176, edgeY - 30 - 10 * k);
          }
          for (int k = 0; k < 2; k++) {
            graphics.fillTriangle(90 - 15 * k, 155, 140 - 80 * k, 0, 95 - 80 * k, 0);
          }
          for (int k = 0; k < 3; k++) {
            int tipX = 56 + 5 * k;
            int tipY = 210 - 15 * k;
            int edgeY = 220 - 60 * k;
            graphics.fillTriangle(tipX, tipY, 0, edgeY, 0, edgeY - 20 - 10 * k);
          }
          break;
        default:
          break;
      }
      // Bouncing badge
      int y;
      // The badge falls faster each frame, 2f² + 2, reaching y 100 at frame 7, then bounces:
      // frames 8 to 14 rise and fall back to 100, frames 15 to 17 make a smaller bounce.
      if (frame < 8) {
        y = (frame * frame << 1) + 2;
      } else if (frame < 15) {
        int t = frame - 7;
        y = 100 + (t * t << 1) - 14 * t;
      } else if (frame < 18) {
        int t = frame - 14;
        y = 100 + (t * t << 1) - 7 * t;
      } else if (frame == 19) {
        y = 99;
      } else {
        y = 100;
      }
      graphics.drawImage(images[15], 88, y, Graphics.VCENTER | Graphics.HCENTER);
      avatarSprite.draw(graphics, 71, 166);
    } else {
      int y;
      // On losing the first image drops 23 pixels per frame for six frames, then jitters 2 pixels
      // on alternate frames; from frame 7 a second image drops 20 pixels per frame.
      if (frame < 6) {
        y = 23 * frame;
      } else if (frame < 13) {
        if (frame % 2 == 0) {
          y = 113;
        } else {
          y = 115;
        }
      } else {
        y = 115;
      }
      y -= 33;
      graphics.drawImage(images[5], 88, y, Graphics.VCENTER | Graphics.HCENTER);
      if (frame > 6) {
        int y2;
        if (frame < 12) {
          y2 = 20 * (frame - 7);
        } else if (frame < 19) {
          if (frame % 2 == 0) {
            y2 = 98;
          } else {
            y2 = 100;
          }
        } else {
          y2 = 100;
        }
        graphics.drawImage(images[7], 88, y2, Graphics.BOTTOM | Graphics.HCENTER);
      }
      avatarSprite.draw(graphics, 71, 115);
    }
    frame++;
    // After 30 frames a loss closes with stripes on screen 17, and a win returns straight to the
    // game.
    if (frame == 30) {
      if (resultKind == 0) {
        enterState(17);
        return;
      }
      enterState(3);
    }
  }

  // Curtain opening over the pre-rendered home screen
  private void paintCurtain(Graphics graphics) {
    graphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(15206629);
    // Two ellipses drawn over the home buffer move apart by tick pixels, each with a darker inner
    // fill 10 pixels in.
    graphics.fillArc(-138 - tick, -255, 276, 510, 270, 360);
    graphics.fillArc(38 + tick, -255, 276, 510, 180, 270);
    graphics.setColor(9965509);
    graphics.fillArc(-138 - tick + 10, -245, 256, 490, 270, 360);
    graphics.fillArc(38 + tick + 10, -245, 256, 490, 180, 270);
  }

  // Tip or help message panel
  private void paintMessage(Graphics graphics) {
    int buttonHeight = smallFont.getHeight() + 4;
    graphics.setColor(204, 233, 237);
    graphics.fillRoundRect(0, 0, 176, 185, 10, 10);
    graphics.setColor(16777215);
    graphics.fillRoundRect(6, 21, 152, 132, 6, 6);
    graphics.fillRoundRect(65, 156, 46, buttonHeight, 6, 6);
    graphics.setColor(147, 187, 215);
    graphics.drawRoundRect(3, 3, 169, 178, 8, 8);
    graphics.drawRoundRect(65, 156, 46, buttonHeight, 6, 6);
    graphics.setColor(2, 15, 138);
    graphics.setFont(mediumFont);
    // The title is the help heading for overlay 11, otherwise the tip chosen when '*' was pressed.
    graphics.drawString(menuState == 11 ? "帮 助" : tips[tipSelected], 88, 5, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(67, 68, 117);
    graphics.drawString("确 定", 88, 158, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(94, 95, 176);
    graphics.setFont(smallFont);
    messageText.paint(graphics, 10, 25);
  }
}
