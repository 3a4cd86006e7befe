/*
 * A settings screen that restores saved options, lets the user change music volume with left/right
 * keys or taps on the row ends, and sets two checkbox options. Pressing the done command copies
 * the checkboxes into the static fields and saves them. The constructor draws the header and
 * background, then calls buildScreen, which reads the stored settings before it builds any rows.
 * The static fields hold shared state. The static save and load methods write and read one record
 * in each of two stores through ResourceLoader. Field order must match between each save and load
 * pair.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Config extends CommandBar {
  public static boolean vibrate;
  public static boolean sound = true;
  public static boolean autoLogin;
  public static boolean rememberPassword;
  public static boolean showTips = true;
  public static Vector accounts = new Vector();
  public static Vector chatHistory = new Vector();
  public static boolean showAds = true;
  /**
   * Store that holds the single settings record written by saveSettings and read by loadSettings.
   */
  private static String loginStoreKey = "QQRMS_LoginSetting";
  /**
   * Store that holds the single chat-history record written by saveChatHistory and read by
   * loadChatHistory.
   */
  private static String chatStoreKey = "QQRMS_DynamicChatContent";
  public static String updateKey = "QQRMS_update";
  private String[] effectNames = new String[] {"音效"};
  /**
   * One row per entry in effectNames; handleKey and handlePress find the focused or touched row by
   * its index here.
   */
  private Widget[] effectRows = new Widget[effectNames.length];
  /**
   * Three bar widgets per row, created in buildScreen and coloured by refreshEffectColors.
   */
  private Widget[][] effectSlots = new Widget[effectNames.length][];
  private RichTextItem vibrateItem;
  private RichTextItem autoEnterItem;
  private RichTextItem doneItem = new RichTextItem("完成");
  private ItemList2 optionList;
  public static boolean pendingSave = false;
  /**
   * 1 when the auto-enter checkbox was checked at the last done press, 0 otherwise; it is
   * persisted with the other settings.
   */
  public static int autoEnter = 0;
  public static int gameType = -1;
  public static int pendingGameType = -1;
  public static int lastTable = -1;
  public static final int[] gameTypes = new int[] {69, 8, 27, 173, 48};

  public Config() {
    acceptsFireKey = false;
    backgroundColor = 1389669;
    // The header is the image height plus 30 pixels, with the image centred in it; for example, a
    // 40-pixel image gives a 70-pixel header with the sprite at y 15.
    Image headerImage = ResourceLoader.loadImages(new int[] {10}, "/comm.pak")[0];
    Widget header = new Widget();
    header.setSize(width, headerImage.getHeight() + 30);
    AnimatedSprite headerSprite = new AnimatedSprite(headerImage);
    headerSprite.setPosition(
        (header.getWidth() - headerSprite.getWidth()) / 2,
        (header.getHeight() - headerSprite.getHeight()) / 2);
    header.addChild(headerSprite);
    setContent(header);
    setButtons(doneItem, null);
    // The background is sized with the content height that applies once the header has been set as
    // content.
    FramePanel bg = AboutMenu.buildBackground(width, height, getContentHeight(), true);
    bg.setSize(width, height);
    bg.setPosition(0, 0);
    addChild(bg);
    setSeparatorColors(null);
    wrapsSelection = true;
    buildScreen();
  }

  public void buildScreen() {
    // Settings load first, so the restored volume and vibrate flag are already in place when the
    // bars are coloured and the checkboxes are set below.
    loadSettings();
    Image[] images = ResourceLoader.loadImages(new int[] {29, 28}, "/comm.pak");
    int y = contentTop + 2;
    for (int i = 0; i < effectNames.length; ++i) {
      RichTextItem item = new RichTextItem(effectNames[i]);
      AnimatedSprite volIcon = new AnimatedSprite(images[0]);
      AnimatedSprite leftArrow = new AnimatedSprite(images[1]);
      AnimatedSprite rightArrow = new AnimatedSprite(images[1]);
      rightArrow.setFrame(131072);
      leftArrow.setPosition(3, (item.getHeight() - leftArrow.getHeight()) / 2);
      rightArrow.setPosition(
          contentWidth - rightArrow.getWidth() - 3, (item.getHeight() - rightArrow.getHeight()) / 2);
      leftArrow.enabled = false;
      rightArrow.enabled = false;
      effectRows[i] = item;
      effectRows[i].focusColor = 7009254;
      effectRows[i].cornerRadius = 6;
      effectRows[i].addChild(leftArrow);
      effectRows[i].addChild(rightArrow);
      item.textColor = 8110078;
      item.highlightColor = 11981823;
      // The label text starts 3 pixels to the right of the left arrow.
      item.setOffsetX(leftArrow.getX() + leftArrow.getWidth() + 3);
      // The row width is read before the row is widened on the next lines, so the icon sits 10
      // pixels past the label's own width plus its offset.
      volIcon.setPosition(
          item.getOffsetX() + effectRows[i].getWidth() + 10,
          (item.getHeight() - volIcon.getHeight()) / 2);
      volIcon.enabled = false;
      effectRows[i].setSize(contentWidth, effectRows[i].getHeight());
      effectRows[i].addChild(volIcon);
      // The bars are 4, 8 and 12 pixels tall. slotY is the row centre plus 6, so all bottoms line
      // up. For example, a 20-pixel row gives slotY = (20+12)/2 = 16 and tops at 12, 8 and 4.
      int barStep = 4;
      int slotX = volIcon.getX() + volIcon.getWidth() + 5;
      int slotY = (effectRows[i].getHeight() + barStep * 3) / 2;
      effectSlots[i] = new Widget[3];
      for (int j = 0; j < effectSlots[i].length; ++j) {
        effectSlots[i][j] = new Widget();
        effectSlots[i][j].enabled = false;
        effectSlots[i][j].setSize(10, (j + 1) * barStep);
        effectSlots[i][j].setPosition(slotX + j * 15, slotY - effectSlots[i][j].getHeight());
        effectRows[i].addChild(effectSlots[i][j]);
      }
      // Rows stack downward from just below contentTop, and y carries on to place the option list
      // below them.
      effectRows[i].setPosition(contentLeft, y);
      y += effectRows[i].getHeight();
      addChild(effectRows[i]);
    }
    refreshEffectColors();
    optionList = new ItemList2();
    optionList.padX = 2;
    optionList.padY = 2;
    optionList.setMargins(0, 0);
    vibrateItem = new RichTextItem("振动");
    vibrateItem.textColor = 8110078;
    vibrateItem.highlightColor = 11981823;
    autoEnterItem = new RichTextItem("下次自动进入游戏");
    autoEnterItem.textColor = 8110078;
    autoEnterItem.highlightColor = 11981823;
    optionList.setItems(2, new Widget[] {vibrateItem, autoEnterItem});
    // The list is given enough height to show every item without scrolling: its scroll extent plus
    // the top and bottom margins.
    optionList.setSize(
        contentWidth, optionList.getScrollMax() + 2 * optionList.marginY);
    optionList.setPosition(contentLeft, y);
    // Index 0 is vibrate and index 1 is the account's enter-last-zone flag; dispatchEvent reads
    // back the same indices.
    optionList.setChecked(0, vibrate);
    optionList.setChecked(1, MainApp.account.enterLastZone);
    addChild(optionList);
  }

  public boolean dispatchEvent(Object event, Widget source) {
    // The superclass sees every event first, and only unhandled events reach the done check.
    if (super.dispatchEvent(event, source)) return true;
    if (event == doneItem) {
      // The state is not kept while the boxes are toggled; it is only copied here, on done.
      vibrate = optionList.isChecked(0);
      Widget menu = getMenu();
      if (menu != null && menu instanceof HallScreen)
        ((HallScreen) menu).setInfoEnabled(optionList.isChecked(1));
      // The enter-last-zone choice goes to LoginScreen along with the account's last zone, and to
      // the hall screen when that is the current menu.
      LoginScreen.setLastZone(optionList.isChecked(1), MainApp.account.lastZone);
      if (optionList.isChecked(1)) autoEnter = 1;
      else autoEnter = 0;
      saveSettings();
      // Sends the back command to this screen itself, so leaving happens only after the settings
      // are saved.
      dispatchEvent(getBackCommand(), this);
      return true;
    }
    return false;
  }

  public boolean handleKey(int keyCode, int action) {
    if (super.handleKey(keyCode, action)) return true;
    Widget focused = getFocusedChild();
    for (int i = 0; i < effectRows.length; i++) {
      // Left and right change the volume only while a volume row has focus; other keys, and keys
      // on other rows, fall through to return false.
      if (focused == effectRows[i]) {
        // left: lower the volume
        if (action == 2) {
          // Only row 0 is tied to music volume. Each press lowers it by 33 and stops at 0, for
          // example 99 → 66 → 33 → 0, or 40 → 7 → 0.
          if (i == 0) {
            SoundPlayer.setMusicVolume(
                (byte)
                    ((SoundPlayer.getMusicVolume() - 33) >= 0
                        ? (SoundPlayer.getMusicVolume() - 33)
                        : 0));
          }
          refreshEffectColors();
          // Volume changes are saved right away, so they persist even if done is never pressed.
          saveSettings();
          return true;
        } else if (action == 5) {
          // right: raise the volume
          if (i == 0) {
            // Each press raises the volume by 33 and caps it at 99, for example 0 → 33 → 66 → 99,
            // or 70 → 99.
            SoundPlayer.setMusicVolume(
                (byte)
                    ((SoundPlayer.getMusicVolume() + 33) < 99
                        ? (SoundPlayer.getMusicVolume() + 33)
                        : 99));
          }
          refreshEffectColors();
          saveSettings();
          return true;
        }
      }
    }
    return false;
  }

  public boolean handlePress(int x, int y) {
    if (super.handlePress(x, y)) return true;
    // A 30-pixel strip at the left end and at the right end of each row acts as the left and right
    // key. handleKey still acts only when that row has focus.
    int arrowSize = 30;
    for (int i = 0; i < effectRows.length; ++i) {
      if (rectsOverlap(
          x, y, 0, 0, effectRows[i].getX(), effectRows[i].getY(), arrowSize, effectRows[i].getHeight())) {
        handleKey(0, 2);
        return true;
      }
      if (rectsOverlap(
          x,
          y,
          0,
          0,
          effectRows[i].getX() + effectRows[i].getWidth() - arrowSize,
          effectRows[i].getY(),
          arrowSize,
          effectRows[i].getHeight())) {
        handleKey(0, 5);
        return true;
      }
    }
    return false;
  }

  /**
   * Field order must match loadSettings exactly: four booleans, music volume, showTips, effect
   * volume, showAds, account count and names, autoEnter, gameType. If writing fails, the bytes
   * written so far are still stored.
   */
  public static void saveSettings() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeBoolean(vibrate);
      dos.writeBoolean(sound);
      dos.writeBoolean(autoLogin);
      dos.writeBoolean(rememberPassword);
      dos.writeByte(SoundPlayer.getMusicVolume());
      dos.writeBoolean(showTips);
      dos.writeByte(SoundPlayer.getEffectVolume());
      dos.writeBoolean(showAds);
      // The count is written before the names so that loadSettings knows how many strings to read.
      dos.writeInt(accounts.size());
      for (int i = 0; i < accounts.size(); i++) dos.writeUTF((String) accounts.elementAt(i));
      dos.writeInt(autoEnter);
      dos.writeInt(gameType);
    } catch (Exception e) {}
    // Everything goes into one record, which the load methods read back as element 0.
    byte[][] data = new byte[][] {baos.toByteArray()};
    ResourceLoader.saveRecords(loginStoreKey, data);
  }

  public static void saveChatHistory() {
    // An empty list returns without writing, so the previously stored record stays as it was.
    if (chatHistory != null && chatHistory.size() <= 0) return;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(chatHistory.size());
      for (int i = 0; i < chatHistory.size(); i++) dos.writeUTF((String) chatHistory.elementAt(i));
    } catch (Exception e) {}
    byte[][] data = new byte[][] {baos.toByteArray()};
    ResourceLoader.saveRecords(chatStoreKey, data);
  }

  public static void loadChatHistory() {
    byte[][] data = ResourceLoader.loadRecords(chatStoreKey);
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(data[0]);
      DataInputStream dis = new DataInputStream(bais);
      // The list is cleared only after the count has been read. If reading fails later, the
      // entries read so far are kept.
      int size = dis.readInt();
      chatHistory.removeAllElements();
      for (int i = 0; i < size; i++) chatHistory.addElement(dis.readUTF());
    } catch (Exception e) {}
    // A missing or empty record leaves the list empty, so it is filled with default strings from
    // ResourceLoader.
    if (chatHistory.size() <= 0) {
      String[] names = ResourceLoader.loadStrings(new int[] {34, 14, 29});
      for (int i = 0; i < names.length; i++) chatHistory.addElement(new String(names[i]));
    }
  }

  public static void loadSettings() {
    byte[][] data = ResourceLoader.loadRecords(loginStoreKey);
    try {
      // Fields are read in save order. If the record is missing or shorter than expected, the
      // exception is swallowed. Fields already read keep their loaded values, and the rest keep
      // their current ones.
      ByteArrayInputStream bais = new ByteArrayInputStream(data[0]);
      DataInputStream dis = new DataInputStream(bais);
      vibrate = dis.readBoolean();
      sound = dis.readBoolean();
      autoLogin = dis.readBoolean();
      rememberPassword = dis.readBoolean();
      SoundPlayer.setMusicVolume(dis.readByte());
      showTips = dis.readBoolean();
      SoundPlayer.setEffectVolume(dis.readByte());
      showAds = dis.readBoolean();
      int size = dis.readInt();
      accounts.removeAllElements();
      for (int i = 0; i < size; i++) accounts.addElement(dis.readUTF());
      autoEnter = dis.readInt();
      gameType = dis.readInt();
    } catch (Exception e) {}
    // With no stored accounts, the list is filled with default strings from ResourceLoader.
    if (accounts.size() <= 0) {
      String[] ids = ResourceLoader.loadStrings(new int[] {34, 14, 29, 33, 25, 31, 13, 11, 36, 12, 30, 32});
      for (int i = 0; i < ids.length; i++) accounts.addElement(new String(ids[i]));
    }
  }

  void refreshEffectColors() {
    // One volume entry per row, read in the same order as effectRows.
    int[] volumes = new int[] {SoundPlayer.getMusicVolume()};
    for (int i = 0; i < effectSlots.length; i++) {
      for (int j = 0; j < effectSlots[i].length; j++) {
        // The number of lit bars is volume / 33: 99 lights 3, 66 lights 2, and 32 lights none.
        if (j < volumes[i] / 33) effectSlots[i][j].backgroundColor = 15056642;
        else effectSlots[i][j].backgroundColor = 6133944;
        effectSlots[i][j].borderColor = -1;
      }
    }
  }

  /**
   * Paints effectNames.length + 3 two-tone separator lines. They start at the bottom of the first
   * row and are spaced by that row's height; each is a dark line with a lighter line one pixel
   * below it.
   */
  public void paintBackground(Graphics g) {
    super.paintBackground(g);
    int itemHeight = effectRows[0].getHeight();
    int startY = effectRows[0].getY() + effectRows[0].getHeight();
    int count = effectNames.length + 3;
    for (int i = 0; i < count; i++) {
      g.setColor(5172);
      g.drawLine(0, startY + i * itemHeight - 1, width, startY + i * itemHeight - 1);
      g.setColor(2444424);
      g.drawLine(0, startY + i * itemHeight, width, startY + i * itemHeight);
    }
  }
}
