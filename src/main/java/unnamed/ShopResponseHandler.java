package unnamed;

import java.util.Vector;

/**
 * The shop's requests and the replies to them: 940 the goods (with the SMS number and the price
 * scale), 941 my items (also the answer to a use), 949 the purchase page of one item. The card
 * tracker (ItemInfoCanvas) sends the same requests through a handler without a shop and reads the
 * replies itself. Purchases are granted by the server only: the client opens the page it is given.
 */
public class ShopResponseHandler {
   private final ItemShopScreen shop;

   public ShopResponseHandler(ItemShopScreen shop) {
      this.shop = shop;
   }

   /**
    * 940: the newest item stamp held (the server answers 2 while the cached goods are current),
    * then the category, channel, reserved value and game id of the goods wanted.
    */
   public void sendShopOrder(int stamp, int category, int channel, int reserved, int gameId) {
      DataWriter writer = SocketClient.buildPacket((short)940, (short)10);
      writer.writeIntBE(stamp);
      writer.writeIntBE(category);
      writer.writeIntBE(channel);
      writer.writeIntBE(reserved);
      writer.writeIntBE(gameId);
      MainApp.getGameApp().sendData(writer.toByteArray2());
   }

   /**
    * 941 without an item to use: only the list of my items is wanted.
    */
   public void sendGetGoodsList() {
      this.sendUseItemCount(0, 0);
   }

   /**
    * 941: uses count units of the item, if any, and asks for my items, which come back in the
    * reply.
    */
   public void sendUseItemCount(int itemId, int count) {
      DataWriter writer = SocketClient.buildPacket((short)941, (short)10);
      writer.writeIntBE(itemId);
      writer.writeIntBE(count);
      MainApp.getGameApp().sendData(writer.toByteArray2());
   }

   /**
    * 949: asks for the purchase page of the item.
    */
   public void sendUseItem(int itemId) {
      DataWriter writer = SocketClient.buildPacket((short)949, (short)10);
      writer.writeIntBE(itemId);
      MainApp.getGameApp().sendData(writer.toByteArray2());
   }

   /**
    * Each reply closes the wait box of its request. A reply that cannot be read is dropped.
    */
   public boolean dispatchResponse(int type, Object data) {
      if(type != 940 && type != 941 && type != 949) {
         return false;
      }

      BaseApp.closeDialog();
      ByteReader reader = (ByteReader)data;

      try {
         int result = reader.readInt();
         if(type == 940) {
            this.readGoods(reader, result);
         } else if(type == 941) {
            this.readMyItems(reader, result);
         } else {
            String url = result == 0 ? TextUtil.readString(reader) : null;
            if(url != null) {
               // Kept as the item's label, so the next purchase opens it without asking.
               this.shop.selectedItem.label = url;
               MainApp.openWebPage(url);
               this.shop.pendingLoad = true;
            } else {
               MessageBox.showMessage("拉取wap购买地址失败.");
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return true;
   }

   /**
    * Same layout as ItemInfoCanvas.parseItemInfoResponse. Result 2 means the stored goods are
    * current.
    */
   private void readGoods(ByteReader reader, int result) throws Exception {
      if(result == 2) {
         this.shop.loadItems();
      } else if(result != 0) {
         MessageBox.showMessage("拉取商品数据失败,请稍候再试...");
      } else {
         short count = reader.readShort();

         for(int index = 0; index < count; ++index) {
            reader.readInt();
            reader.readInt();
            ByteCodec.readString(reader, reader.readShort());
            int stamp = reader.readInt();
            ByteCodec.readString(reader, reader.readShort());
            // The newest stamp goes out with the next 940, as ItemInfoCanvas.maxItemId does.
            if(stamp > this.shop.marketCoins) {
               this.shop.marketCoins = stamp;
            }
         }

         count = reader.readShort();
         Vector goods = new Vector();

         for(int index = 0; index < count; ++index) {
            // Arguments are read left to right, in the wire order ItemInfoCanvas reads.
            goods.addElement(new ShopItem(reader.readInt(), reader.readInt(), reader.readByte(), reader.readInt(), ByteCodec.readString(reader, reader.readShort()), reader.readInt(), ByteCodec.readString(reader, reader.readShort()), reader.readInt(), reader.readByte(), reader.readInt(), ByteCodec.readString(reader, reader.readShort()), reader.readInt(), reader.readInt(), ByteCodec.readString(reader, reader.readShort())));
         }

         // The extra bytes are the SMS number, the version is the price scale (100 by default,
         // like ItemInfoCanvas.dataVersion).
         int length = reader.readShort();
         StringBuffer number = new StringBuffer();

         for(int index = 0; index < length; ++index) {
            number.append((char)reader.readByte());
         }

         ItemShopScreen.serverUrl = number.toString();
         ItemShopScreen.priceScale = reader.readShort();
         this.shop.myItems = goods;
         this.shop.refreshList();
      }
   }

   /**
    * Same layout as ItemInfoCanvas.parseOwnedItemsResponse. Each slot is tied to the goods entry
    * with its id; a slot whose goods entry is unknown can be neither used nor bought here and is
    * left out.
    */
   private void readMyItems(ByteReader reader, int result) throws Exception {
      if(result != 0) {
         MessageBox.showMessage("拉取我的物品失败,请稍候再试...");
         return;
      }

      short count = reader.readShort();
      this.shop.shopItems.removeAllElements();

      for(int index = 0; index < count; ++index) {
         ItemSlot slot = new ItemSlot(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt(), TextUtil.readString(reader));

         for(int goods = 0; goods < this.shop.myItems.size(); ++goods) {
            ShopItem item = (ShopItem)this.shop.myItems.elementAt(goods);
            if(item.getItemId() == slot.slotId) {
               slot.item = item;
               break;
            }
         }

         if(slot.item != null) {
            this.shop.shopItems.addElement(slot);
         }
      }

      this.shop.rebuildShopList();
   }
}
