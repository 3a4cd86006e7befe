/*
 * Runs a two-tab item screen: tab 1 lists myItems as ShopItem rows, and tab 2 lists shopItems as
 * ItemSlot rows. The first layout() call opens the current tab, which either rebuilds the list
 * from cached data or sends a request through ShopResponseHandler, whose replies arrive through
 * handleEvent. Soft keys, the item menu and the purchase dialogs are recomputed from the focused
 * row, and dispatchEvent routes every button by object identity. Leaving the screen saves the coin
 * count and the item list to record stores, and loadItems reads that list back in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemShopScreen extends CommandBar {

   /**
    * Shared across screens: applyUse sets these when items 2 or 3 are used and clears them for ids
    * -1 and -2, and the soft keys and the item menu read them to choose between use and renew.
    */
   public static boolean typeTwoOwned = false;
   public static boolean typeThreeOwned = false;
   public static boolean loaded = false;
   public RichTextItem backButton = new RichTextItem("返回");
   public RichTextItem buyButton = new RichTextItem("购买");
   public RichTextItem menuButton = new RichTextItem("菜单");
   public RichTextItem renewButton = new RichTextItem("续期");
   public RichTextItem confirmButton = new RichTextItem("确认");
   public RichTextItem refreshButton = new RichTextItem("刷新");
   public RichTextItem useButton = new RichTextItem("使用");
   public RichTextItem yesButton = new RichTextItem("是");
   public RichTextItem noButton = new RichTextItem("否");
   public RichTextItem buyItemButton = new RichTextItem("购买");
   public RichTextItem detailButton = new RichTextItem("商品详情");
   public RichTextItem leaveButton = new RichTextItem("离开商城");
   public RichTextItem useItemButton = new RichTextItem("使用");
   public RichTextItem renewItemButton = new RichTextItem("续期");
   public RichTextItem smsBuyButton = new RichTextItem("短信购买");
   public RichTextItem qcoinBuyButton = new RichTextItem("Q币购买");
   /**
    * Persisted by saveItems. A value that is null, or trims to "", "null" or "0", hides the SMS
    * purchase option; otherwise it is the address passed to showMessage.
    */
   public static String serverUrl = "";
   /**
    * Percentage applied by roundPrice, so 100 leaves amounts unscaled; reloaded from the item
    * record.
    */
   public static int priceScale = 100;
   private ShopResponseHandler netHandler;
   public int currentTab;
   public int marketCoins;
   public Vector myItems;
   public Vector shopItems;
   private ItemList2 listPanel;
   /**
    * Six rows of x, y, width and height, each set by the constructor to the full width and to the
    * height less 2.
    */
   public static int[][] bounds = new int[6][4];
   private boolean initialized;
   /**
    * Set when tab 2 opens with no entries or after a web page is opened; the next layout() on tab
    * 2 requests the inventory and clears it.
    */
   public boolean pendingLoad;
   public ShopItem selectedItem;
   /**
    * Order matters: categoryIndex returns positions in this array, and assignItemIcons maps
    * positions 0 to 3 onto the firework, flower, poker and gift icons.
    */
   public final String[] categoryNames;
   public Image backgroundImage;
   public AnimatedSprite tabFrame;
   public AnimatedSprite shopTitle;
   public AnimatedSprite myItemsTitle;
   public AnimatedSprite shopTitleRight;
   public AnimatedSprite myItemsTitleRight;
   public Image fireworkIcon;
   public Image flowerIcon;
   public Image pokerIcon;
   public Image giftIcon;
   public Image infoIcon;
   public Image hintIcon;
   public static FramePanel scrollBar;
   /**
    * Used as the separator image of every list panel this screen builds.
    */
   public static Image defaultItemImage;


   /**
    * Also writes static state: bounds and scrollBar are shared by all instances, so building a new
    * screen overwrites them.
    */
   public ItemShopScreen() {
      this.currentTab = 1;
      this.marketCoins = 0;
      this.myItems = new Vector();
      this.shopItems = new Vector();
      this.listPanel = new ItemList2();
      this.initialized = false;
      this.pendingLoad = false;
      this.categoryNames = new String[]{"烟花", "姹紫嫣红", "别样扑克", "超级大礼包"};
      this.netHandler = new ShopResponseHandler(this);

      for(int row = 0; row < 6; ++row) {
         bounds[row][0] = 0;
         bounds[row][1] = 0;
         bounds[row][2] = this.width;
         bounds[row][3] = this.height - 2;
      }

      // The images are read back by position: all thirteen are assigned in exactly this order, so
      // adding or reordering an id means moving the matching assignment below.
      int[] imageIds = new int[]{21, 19, 16, 15, 23, 22, 9, 3, 30, 0, 6, 4, 18};
      Image[] images = ResourceLoader.loadImages(imageIds, "/comm.pak");
      int index = 0;
      this.backgroundImage = images[index++];
      this.tabFrame = new AnimatedSprite(images[index++]);
      this.shopTitle = new AnimatedSprite(images[index++]);
      this.myItemsTitle = new AnimatedSprite(images[index++]);
      this.shopTitleRight = new AnimatedSprite(images[index++]);
      this.myItemsTitleRight = new AnimatedSprite(images[index++]);
      this.fireworkIcon = images[index++];
      this.flowerIcon = images[index++];
      this.pokerIcon = images[index++];
      this.giftIcon = images[index++];
      this.infoIcon = images[index++];
      this.hintIcon = images[index++];
      scrollBar = new FramePanel(images[index++]);
      scrollBar.setSize(this.width - 20, 100);
      // Only the tab bar is built here; the list itself is created when layout() first calls
      // switchTab.
      this.buildTabBar(this.currentTab);
      this.setSeparatorColors((int[])null);
      this.setBackgroundWidget(AboutMenu.buildBackground(this.width, this.height, this.getContentHeight(), true));
   }

   public static void drawText(Graphics g, String text, int color, int x, int y, int anchor) {
      g.setColor(color);
      // The rows measure their texts in the text font, so they are drawn in it.
      g.setFont(BaseApp.textFont);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Tiles backgroundImage across the width, rounding the tile count up: a width of 240 with
    * 50-pixel tiles gives 4 remainder 40, so 5 tiles cover 250 pixels. The tab frame marks the
    * active slot, at x 0 for tab 1 and one frame width to the right otherwise, and each slot gets
    * a title centred in a column one frame wide. titleY uses shopTitle's height for every title.
    */
   public void buildTabBar(int tab) {
      Widget bar = new Widget();
      bar.setSize(this.width, this.backgroundImage.getHeight());
      int tileCount = this.width / this.backgroundImage.getWidth();
      if(this.width % this.backgroundImage.getWidth() != 0) {
         ++tileCount;
      }

      for(int index = 0; index < tileCount; ++index) {
         AnimatedSprite tile = new AnimatedSprite(this.backgroundImage);
         tile.setPosition(index * this.backgroundImage.getWidth(), 0);
         bar.addChild(tile);
      }

      int titleY = (this.backgroundImage.getHeight() - this.shopTitle.getHeight()) / 2;
      if(tab == 1) {
         this.tabFrame.setPosition(0, 0);
         bar.addChild(this.tabFrame);
         this.myItemsTitle.setPosition((this.tabFrame.getWidth() - this.myItemsTitle.getWidth()) / 2, titleY);
         bar.addChild(this.myItemsTitle);
         int tabLeft = this.tabFrame.getWidth();
         int tabWidth = this.tabFrame.getWidth();
         int titleWidth = this.shopTitleRight.getWidth();
         this.shopTitleRight.setPosition(tabLeft + (tabWidth - titleWidth) / 2, titleY);
         bar.addChild(this.shopTitleRight);
      } else {
         this.tabFrame.setPosition(this.tabFrame.getWidth(), 0);
         bar.addChild(this.tabFrame);
         this.shopTitle.setPosition((this.tabFrame.getWidth() - this.shopTitle.getWidth()) / 2, titleY);
         bar.addChild(this.shopTitle);
         this.myItemsTitleRight.setPosition(this.tabFrame.getWidth() + (this.tabFrame.getWidth() - this.myItemsTitleRight.getWidth()) / 2, titleY);
         bar.addChild(this.myItemsTitleRight);
      }

      this.setContent(bar);
   }

   /**
    * Writes the count, then for each item fifteen fields plus the current account uin, then
    * serverUrl and priceScale, all as a single record. loadItems reads the same sequence, so the
    * two methods must change together. If a write throws, the bytes written so far are still
    * saved.
    */
   public void saveItems() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);

      try {
         output.writeInt(this.myItems.size());

         for(int index = 0; index < this.myItems.size(); ++index) {
            ShopItem item = (ShopItem)this.myItems.elementAt(index);
            output.writeInt(item.getItemId());
            output.writeInt(item.itemType);
            output.writeByte(item.category);
            output.writeInt(item.sortOrder);
            output.writeUTF(item.name);
            output.writeInt(item.price);
            output.writeUTF(item.description);
            output.writeInt(item.bonusAmount);
            output.writeByte(item.flag);
            output.writeInt(item.bonusBeans);
            output.writeUTF(item.productCode);
            output.writeInt(item.beanCount);
            output.writeInt(item.maxCount);
            output.writeUTF(item.detail);
            output.writeUTF(item.label);
            output.writeLong(MainApp.account.uin);
         }

         output.writeUTF(serverUrl);
         output.writeInt(priceScale);
      } catch (Exception e) {
         ;
      }

      ResourceLoader.saveRecords("Item_RMS_URL", new byte[][]{buffer.toByteArray()});
   }

   /**
    * Appends to whatever myItems already holds. For each item it reads fourteen constructor
    * values, then the label and the owner uin. Any exception ends the load silently: items read so
    * far stay in myItems, while serverUrl, priceScale and the list refresh are skipped.
    */
   public void loadItems() {
      byte[][] records = ResourceLoader.loadRecords("Item_RMS_URL");

      try {
         ByteArrayInputStream buffer = new ByteArrayInputStream(records[0]);
         DataInputStream input = new DataInputStream(buffer);
         int count = input.readInt();

         for(short index = 0; index < count; ++index) {
            ShopItem item = new ShopItem(input.readInt(), input.readInt(), input.readByte(), input.readInt(), input.readUTF(), input.readInt(), input.readUTF(), input.readInt(), input.readByte(), input.readInt(), input.readUTF(), input.readInt(), input.readInt(), input.readUTF());
            item.label = input.readUTF();
            long ownerId = input.readLong();
            // a cached address only belongs to the user who stored it
            if(MainApp.account.uin != ownerId) {
               // A single space trims to empty, so requestItemUrl asks the server for the address
               // instead of opening the cached one.
               item.label = " ";
            }

            this.myItems.addElement(item);
         }

         serverUrl = input.readUTF();
         priceScale = input.readInt();
         this.refreshList();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Acts only on tab 1. Replaces the list panel with a new one placed below the tab bar and
    * ending above the soft key bar. The soft keys are first reset to back only, so an empty
    * myItems leaves just that key. When there are items, each row is resized to the width less 6,
    * icons are filled in, and the keys then follow the focused row.
    */
   public void refreshList() {
      if(this.currentTab == 1) {
         int count = this.myItems.size();
         this.removeChild(this.listPanel);
         this.listPanel = null;
         this.listPanel = new ItemList2();
         this.listPanel.fillColors = null;
         this.listPanel.itemGap = 6;
         this.listPanel.separatorImage = defaultItemImage;
         this.listPanel.setPosition(0, this.getContentHeight());
         this.listPanel.setSize(this.width, this.height - this.getContentHeight() - super.barHeightCurrent);
         this.addChild(this.listPanel);
         this.updateSoftKeys((Widget)null);
         if(count != 0) {
            Widget[] widgets = new Widget[count];

            for(int index = 0; index < count; ++index) {
               ShopItem item = (ShopItem)this.myItems.elementAt(index);
               item.setSize(this.width - 6, 100);
               widgets[index] = item;
            }

            this.assignItemIcons();
            this.listPanel.setItems(0, widgets);
            this.updateSoftKeys(this.listPanel.getFocusedChild());
         }
      }
   }

   /**
    * Only rows without an icon are touched, and a name that matches no category (index -1) still
    * gets no icon.
    */
   public void assignItemIcons() {
      Object unusedObject = null;

      for(int index = 0; index < this.myItems.size(); ++index) {
         ShopItem item = (ShopItem)this.myItems.elementAt(index);
         if(item.getIcon() == null) {
            switch(this.categoryIndex(item.name)) {
               case 0:
                  item.setIcon(this.fireworkIcon);
                  break;
               case 1:
                  item.setIcon(this.flowerIcon);
                  break;
               case 2:
                  item.setIcon(this.pokerIcon);
                  break;
               case 3:
                  item.setIcon(this.giftIcon);
            }
         }
      }

   }

   /**
    * Returns the first category whose text appears anywhere in the name, searching in array order,
    * so a name containing two category texts gets the earlier one. Null or empty names give -1.
    */
   public int categoryIndex(String name) {
      byte notFound = -1;
      if(name != null && name.length() > 0) {
         for(int index = 0; index < this.categoryNames.length; ++index) {
            if(name.indexOf(this.categoryNames[index]) > -1) {
               return index;
            }
         }

         return notFound;
      } else {
         return notFound;
      }
   }

   /**
    * While a row is focused, the left key holds the menu button; the right key is always back; the
    * centre command depends on the row. canUse is false when the screen to return to is absent or
    * a HallScreen, and that turns the centre into buy or renew instead of use.
    */
   public void updateSoftKeys(Widget focused) {
      if(focused == null) {
         this.setButtons((Widget)null, this.backButton);
         this.setCenterCommand((Widget)null);
      } else {
         if(focused instanceof ShopItem) {
            ShopItem item = (ShopItem)focused;
            this.setButtons(this.menuButton, this.backButton);
            this.setCenterCommand(this.buyButton);
         } else if(focused instanceof ItemSlot) {
            Widget menu = this.getMenu();
            boolean canUse = true;
            if(menu == null || menu != null && menu instanceof HallScreen) {
               canUse = false;
            }

            ItemSlot slot = (ItemSlot)focused;
            // In ordinary slots, flag 0 items are counted, so use needs a count above 0. Flag 1
            // and 2 items are timed, so use needs days left and, for items 2 and 3, the matching
            // typeTwoOwned or typeThreeOwned flag unset.
            if(slot.slotId != -1 && slot.slotId != -2) {
               if(slot.item.flag == 0) {
                  this.setButtons(this.menuButton, this.backButton);
                  if(canUse && slot.count > 0) {
                     this.setCenterCommand(this.useButton);
                  } else {
                     this.setCenterCommand(this.buyButton);
                  }
               } else if(slot.item.flag == 1 || slot.item.flag == 2) {
                  this.setButtons(this.menuButton, this.backButton);
                  if(!canUse || slot.remainingDays() <= 0 || slot.item.getItemId() == 2 && typeTwoOwned || slot.item.getItemId() == 3 && typeThreeOwned) {
                     this.setCenterCommand(this.renewButton);
                  } else {
                     this.setCenterCommand(this.useButton);
                  }
               }
            } else if(slot.slotId == -1) {
               if(!typeTwoOwned) {
                  this.setButtons(this.menuButton, this.backButton);
                  this.setCenterCommand((Widget)null);
               } else {
                  this.setButtons(this.menuButton, this.backButton);
                  this.setCenterCommand(this.useButton);
               }
            } else if(slot.slotId == -2) {
               if(!typeThreeOwned) {
                  this.setButtons(this.menuButton, this.backButton);
                  this.setCenterCommand((Widget)null);
               } else {
                  this.setButtons(this.menuButton, this.backButton);
                  this.setCenterCommand(this.useButton);
               }
            }
         }

      }
   }

   /**
    * Tab 2 counterpart of refreshList. Every element of shopItems is cast to ItemSlot, so it must
    * hold only those, and no icons are assigned.
    */
   public void rebuildShopList() {
      if(this.currentTab == 2) {
         int count = this.shopItems.size();
         this.removeChild(this.listPanel);
         this.listPanel = null;
         this.listPanel = new ItemList2();
         this.listPanel.fillColors = null;
         this.listPanel.itemGap = 6;
         this.listPanel.separatorImage = defaultItemImage;
         this.listPanel.setPosition(0, this.getContentHeight());
         this.listPanel.setSize(this.width, this.height - this.getContentHeight() - super.barHeightCurrent);
         this.addChild(this.listPanel);
         this.updateSoftKeys((Widget)null);
         if(count != 0) {
            Widget[] widgets = new Widget[count];

            for(int index = 0; index < count; ++index) {
               ItemSlot slot = (ItemSlot)this.shopItems.elementAt(index);
               slot.setSize(this.width - 6, 100);
               widgets[index] = slot;
            }

            this.listPanel.setItems(0, widgets);
            this.updateSoftKeys(this.listPanel.getFocusedChild());
         }
      }
   }

   /**
    * Persists only marketCoins, as one int; requestShopData sends the same field.
    */
   public void saveMarket() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);

      try {
         output.writeInt(this.marketCoins);
      } catch (Exception e) {
         ;
      }

      ResourceLoader.saveRecords("Market_RMS", new byte[][]{buffer.toByteArray()});
   }

   /**
    * Recreates the menu buttons on each call. Because dispatchEvent compares commands by identity,
    * only the buttons of the latest menu are recognised. A ShopItem with id 1 gets the SMS option
    * only when serverUrl is usable, along with the other purchase option; other items get a plain
    * buy entry.
    */
   public void showItemMenu(Widget focused) {
      if(focused != null) {
         this.buyItemButton = new RichTextItem("购买");
         this.detailButton = new RichTextItem("商品详情");
         this.leaveButton = new RichTextItem("离开商城");
         this.useItemButton = new RichTextItem("使用");
         this.renewItemButton = new RichTextItem("续期");
         this.smsBuyButton = new RichTextItem("短信购买");
         this.qcoinBuyButton = new RichTextItem("Q币购买");
         MenuScreen menu;
         if(focused instanceof ShopItem) {
            ShopItem item = (ShopItem)focused;
            menu = new MenuScreen((String)null, this);
            if(item.getItemId() == 1) {
               if(serverUrl != null && !serverUrl.trim().equals("null") && !serverUrl.trim().equals("") && !serverUrl.trim().equals("0")) {
                  menu.setItems(new Widget[]{this.smsBuyButton, this.qcoinBuyButton, this.detailButton, this.leaveButton});
               } else {
                  menu.setItems(new Widget[]{this.qcoinBuyButton, this.detailButton, this.leaveButton});
               }
            } else {
               menu.setItems(new Widget[]{this.buyItemButton, this.detailButton, this.leaveButton});
            }

            // Places the menu so its bottom edge sits on top of the soft key bar.
            menu.setPosition(0, this.getHeight() - this.getBarHeight() - menu.getHeight());
            menu.show();
         } else if(focused instanceof ItemSlot) {
            ItemSlot slot = (ItemSlot)focused;
            Widget owner = this.getMenu();
            boolean canUse = true;
            if(owner == null || owner != null && owner instanceof HallScreen) {
               canUse = false;
            }

            menu = new MenuScreen((String)null, this);
            // ItemSlot rows always list the use entry. setSelected receives true only when the row
            // can be used: canUse plus the matching flag for slots -1 and -2, a positive count for
            // flag 0, and time left with no active type flag for flags 1 and 2.
            if(slot.slotId == -1) {
               menu.setItems(new Widget[]{this.useItemButton, this.detailButton, this.leaveButton});
               if(canUse && typeTwoOwned) {
                  menu.setSelected(this.useItemButton, true);
               } else {
                  menu.setSelected(this.useItemButton, false);
               }
            } else if(slot.slotId == -2) {
               menu.setItems(new Widget[]{this.useItemButton, this.detailButton, this.leaveButton});
               if(canUse && typeThreeOwned) {
                  menu.setSelected(this.useItemButton, true);
               } else {
                  menu.setSelected(this.useItemButton, false);
               }
            } else if(slot.item.flag == 0) {
               if(slot.item.getItemId() == 1) {
                  if(serverUrl != null && !serverUrl.trim().equals("null") && !serverUrl.trim().equals("") && !serverUrl.trim().equals("0")) {
                     menu.setItems(new Widget[]{this.useItemButton, this.smsBuyButton, this.qcoinBuyButton, this.detailButton, this.leaveButton});
                  } else {
                     menu.setItems(new Widget[]{this.useItemButton, this.qcoinBuyButton, this.detailButton, this.leaveButton});
                  }
               } else {
                  menu.setItems(new Widget[]{this.useItemButton, this.buyItemButton, this.detailButton, this.leaveButton});
               }

               if(canUse && slot.count > 0) {
                  menu.setSelected(this.useItemButton, true);
               } else {
                  menu.setSelected(this.useItemButton, false);
               }
            } else if(slot.item.flag == 1 || slot.item.flag == 2) {
               menu.setItems(new Widget[]{this.useItemButton, this.renewItemButton, this.detailButton, this.leaveButton});
               if(canUse && slot.expireSeconds > 0 && (slot.item.getItemId() != 2 || !typeTwoOwned) && (slot.item.getItemId() != 3 || !typeThreeOwned)) {
                  menu.setSelected(this.useItemButton, true);
               } else {
                  menu.setSelected(this.useItemButton, false);
               }
            }

            menu.setPosition(0, this.getHeight() - this.getBarHeight() - menu.getHeight());
            menu.show();
         }

      }
   }

   /**
    * Clears the soft keys while waiting, sends the request and shows a wait prompt; the reply
    * comes back through handleEvent.
    */
   public void requestInventory() {
      this.updateSoftKeys((Widget)null);
      this.netHandler.sendGetGoodsList();
      BaseApp.showConfirm("正在拉取我的物品,请稍候。");
   }

   /**
    * Sends marketCoins together with fixed request values; switchTab calls it when tab 1 opens
    * with myItems empty.
    */
   private void requestShopData() {
      this.updateSoftKeys((Widget)null);
      this.netHandler.sendShopOrder(this.marketCoins, 12000000, 113, 0, 18003);
      BaseApp.showConfirm("正在拉取商品数据,请稍候。");
   }

   /**
    * Cached data is shown at once. An empty tab 1 calls requestShopData straight away, while an
    * empty tab 2 gets a blank, unsized panel and leaves its request to the next layout() through
    * pendingLoad.
    */
   public void switchTab(int tab) {
      this.currentTab = tab;
      if(this.currentTab == 1) {
         if(this.myItems.size() == 0) {
            this.requestShopData();
         } else {
            this.refreshList();
         }
      } else if(this.shopItems.size() == 0) {
         this.removeChild(this.listPanel);
         this.listPanel = null;
         this.listPanel = new ItemList2();
         this.listPanel.fillColors = null;
         this.listPanel.itemGap = 6;
         this.listPanel.separatorImage = defaultItemImage;
         this.addChild(this.listPanel);
         this.pendingLoad = true;
      } else {
         this.rebuildShopList();
      }

   }

   /**
    * Game actions follow the lcdui Canvas values (8 FIRE, 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT); key
    * codes 53 and 35 are the 5 and # keys. With no overlay open, FIRE from any key but 5 triggers
    * the centre command, LEFT and RIGHT switch tabs, and # leaves the shop.
    */
   public boolean handleKey(int keyCode, int gameAction) {
      if(this.getOverlayCount() == 0 && gameAction == 8 && keyCode != 53) {
         this.dispatchEvent(this.centerCommand, this);
         return true;
      } else if(super.handleKey(keyCode, gameAction) && (gameAction == 1 || gameAction == 6)) {
         // Moving up or down changes the focused row, so the soft keys are recomputed after the
         // superclass has handled the key.
         this.updateSoftKeys(this.listPanel.getFocusedChild());
         return true;
      } else {
         if(gameAction == 2) {
            if(this.currentTab != 1 && this.getOverlayCount() == 0) {
               this.buildTabBar(1);
               this.switchTab(1);
               return true;
            }
         } else if(gameAction == 5 && this.currentTab != 2 && this.getOverlayCount() == 0) {
            this.buildTabBar(2);
            this.switchTab(2);
            return true;
         }

         if(keyCode == 35 && this.getOverlayCount() == 0) {
            this.leaveShop();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Presses the superclass does not take are tested against the two tab slots along the top, each
    * one tabFrame wide. With a 60-pixel frame, x 70 opens tab 2 and x 60 opens tab 1, because the
    * boundary belongs to the first slot.
    */
   public boolean handlePress(int x, int y) {
      if(super.handlePress(x, y)) {
         return true;
      } else if(x < this.tabFrame.getWidth() * 2 && y < this.tabFrame.getHeight()) {
         if(x > this.tabFrame.getWidth()) {
            this.buildTabBar(2);
            this.switchTab(2);
         } else {
            this.buildTabBar(1);
            this.switchTab(1);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Saves the coins and the items before switching screens. It returns to the screen from
    * getMenu(), or to a new HallScreen when there is none.
    */
   public void leaveShop() {
      this.saveMarket();
      this.saveItems();
      Widget menu = this.getMenu();
      if(menu == null) {
         MainApp.show(new HallScreen());
      } else {
         MainApp.show(menu);
      }
   }

   public boolean handleEvent(int type, Object data) {
      // The superclass gets the event first, and anything it does not handle is passed to the
      // network handler as a response.
      return super.handleEvent(type, data)?true:this.netHandler.dispatchResponse(type, data);
   }

   /**
    * Network work waits for layout: the first call opens the current tab, and pendingLoad is
    * honoured only while tab 2 is showing.
    */
   public void layout() {
      super.layout();
      if(!this.initialized) {
         this.switchTab(this.currentTab);
         this.initialized = true;
      }

      if(this.pendingLoad && this.currentTab == 2) {
         this.requestInventory();
         this.pendingLoad = false;
      }

   }

   /**
    * Routes by object identity. Back and leave exit the shop. Yes passes serverUrl and a text
    * built from the account uin to showMessage. Menu opens the item menu. The buy, renew and
    * purchase buttons go to confirmPurchase, and confirm goes to requestItemUrl. Detail shows the
    * row's productCode, and use calls applyUse for ItemSlot rows only. Any other command returns
    * false.
    */
   public boolean dispatchEvent(Object command, Widget source) {
      if(super.dispatchEvent(command, source)) {
         return true;
      } else if(command != this.backButton && command != this.leaveButton) {
         if(command == this.yesButton) {
            showMessage(serverUrl, "802#" + MainApp.account.uin + "#173Z1Z" + 113);
            return true;
         } else if(command == this.menuButton) {
            this.showItemMenu(this.listPanel.getFocusedChild());
            return true;
         } else if(command != this.buyItemButton && command != this.buyButton && command != this.renewItemButton && command != this.renewButton && command != this.smsBuyButton && command != this.qcoinBuyButton) {
            if(command == this.confirmButton) {
               this.requestItemUrl(this.listPanel.getFocusedChild());
               return true;
            } else if(command == this.detailButton) {
               Widget focused = this.listPanel.getFocusedChild();
               if(focused instanceof ShopItem) {
                  MessageBox.showMessage(((ShopItem)focused).productCode);
               } else if(focused instanceof ItemSlot) {
                  MessageBox.showMessage(((ItemSlot)focused).item.productCode);
               }

               return true;
            } else if(command != this.useItemButton && command != this.useButton) {
               return false;
            } else {
               Widget focused = this.listPanel.getFocusedChild();
               if(focused instanceof ItemSlot) {
                  this.applyUse(focused);
               }

               return true;
            }
         } else {
            this.confirmPurchase(this.listPanel.getFocusedChild(), command);
            return true;
         }
      } else {
         this.leaveShop();
         return true;
      }
   }

   /**
    * Checks item ids -1 and -2 before the flag, and those ids clear typeTwoOwned or
    * typeThreeOwned. Flag 0 items send a use request for one unit, timed items 2 and 3 set the
    * flags, and other timed items do nothing. When the screen to return to is a LandlordTable, the
    * type branches reload its images and show it again; otherwise only the flags change.
    */
   public void applyUse(Widget focused) {
      if(focused != null) {
         if(focused instanceof ItemSlot) {
            ItemSlot slot = (ItemSlot)focused;
            LandlordTable table = null;
            Widget menu = this.getMenu();
            if(menu != null && menu instanceof LandlordTable) {
               table = (LandlordTable)menu;
            }

            if(slot.item.getItemId() == -1) {
               typeTwoOwned = false;
               if(table != null) {
                  table.loadSideImages();
                  MainApp.show(table);
               }
            } else if(slot.item.getItemId() == -2) {
               typeThreeOwned = false;
               if(table != null) {
                  table.loadHintImage();
                  MainApp.show(table);
               }
            } else if(slot.item.flag == 0) {
               MainApp.showConfirm("正在请求使用,请稍候。");
               this.netHandler.sendUseItemCount(slot.item.getItemId(), 1);
            } else if(slot.item.getItemId() == 2) {
               typeTwoOwned = true;
               if(table != null) {
                  table.loadSideImages();
                  MainApp.show(table);
               }
            } else if(slot.item.getItemId() == 3) {
               typeThreeOwned = true;
               if(table != null) {
                  table.loadHintImage();
                  MainApp.show(table);
               }
            }

         }
      }
   }

   /**
    * A non-blank label is treated as a ready address and opened, and pendingLoad is set so a later
    * layout on tab 2 refetches the inventory. A blank label asks the server instead. If focused is
    * neither row type, the previous selectedItem is used.
    */
   public void requestItemUrl(Widget focused) {
      if(focused != null) {
         if(focused instanceof ShopItem) {
            this.selectedItem = (ShopItem)focused;
         } else if(focused instanceof ItemSlot) {
            ItemSlot slot = (ItemSlot)focused;
            this.selectedItem = slot.item;
         }

         if(this.selectedItem.label != null && !this.selectedItem.label.trim().equals("")) {
            MainApp.openWebPage(this.selectedItem.label);
            this.pendingLoad = true;
         } else {
            this.netHandler.sendUseItem(this.selectedItem.getItemId());
            MainApp.showWait("正在拉取商品地址,请稍候。");
         }

      }
   }

   /**
    * Item id 1 treats two commands specially: buy reopens the item menu so a payment option can be
    * picked, and the SMS option opens a yes/no box quoting roundPrice(beanCount), whose yes is
    * later handled by dispatchEvent. Every other case shows the name and price with confirm and
    * back, and confirm then leads to requestItemUrl.
    */
   public void confirmPurchase(Widget focused, Object command) {
      if(focused != null && command != null) {
         MessageBox confirmBox = new MessageBox((String)null, this, this.confirmButton);
         MessageBox smsBox;
         if(focused instanceof ShopItem) {
            ShopItem item = (ShopItem)focused;
            if(item.getItemId() == 1) {
               if(command == this.buyButton) {
                  this.showItemMenu(item);
                  return;
               }

               if(command == this.smsBuyButton) {
                  smsBox = new MessageBox((String)null, this, this.yesButton);
                  smsBox.createLabel(new StringBuffer().append("是否发送短信购买").append(item.name).append("，每条2元，将赠送").append(roundPrice(item.beanCount)).append("欢乐豆。暂只支持移动用户。").toString());
                  smsBox.setButtons(this.yesButton, this.noButton);
                  smsBox.confirmParent();
                  return;
               }
            }

            confirmBox.createLabel(new StringBuffer().append("您将购买").append(item.name).append(",单价").append(item.price).append("个Q币,确认购买?").toString());
         } else if(focused instanceof ItemSlot) {
            ItemSlot slot = (ItemSlot)focused;
            if(slot.item.getItemId() == 1) {
               if(command == this.buyButton) {
                  this.showItemMenu(focused);
                  return;
               }

               if(command == this.smsBuyButton) {
                  smsBox = new MessageBox((String)null, this, this.yesButton);
                  smsBox.createLabel(new StringBuffer().append("是否发送短信购买").append(slot.item.name).append("，每条2元，将赠送").append(roundPrice(slot.item.beanCount)).append("欢乐豆。暂只支持移动用户。").toString());
                  smsBox.setButtons(this.yesButton, this.noButton);
                  smsBox.confirmParent();
                  return;
               }
            }

            confirmBox.createLabel(new StringBuffer().append("您将购买").append(slot.item.name).append(",单价").append(slot.item.price).append("个Q币,确认购买?").toString());
         }

         confirmBox.setButtons(this.confirmButton, this.backButton);
         confirmBox.confirmParent();
      }
   }

   // scales the amount by priceScale percent and rounds it to the nearest thousand
   public static int roundPrice(int amount) {
      // With priceScale 100, an amount of 12345 gives 12 thousands with remainder 345; 345 + 500 =
      // 845 is below 1000, so the result is 12000. An amount of 12500 reaches 1000 and rounds up
      // to 13000.
      int scaled = priceScale * amount / 100;
      byte unusedValue = 0;
      amount = scaled / 1000;
      if(scaled % 1000 + 500 >= 1000) {
         amount = (amount + 1) * 1000;
      } else {
         amount *= 1000;
      }

      return amount;
   }

   /**
    * Runs SmsSendTask on a new Timer with no delay, so the caller returns before the task
    * executes.
    */
   public static void showMessage(String address, String text) {
      (new Timer()).schedule(new SmsSendTask(address, text), 0L);
      System.gc();
   }

}
