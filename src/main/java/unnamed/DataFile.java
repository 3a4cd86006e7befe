/*
 * Parses a binary resource into seven Vectors of typed Sprite entries, then later supplies image
 * bytes to the CachedImage entries that a sprite tree uses. The static load(String) skips a header
 * and calls the instance load, which first lets Sprite read its own fields. The static loaded
 * field refers to the file only during parsing and is cleared before returning. loadImages and
 * resetImages walk sprite trees through collectImages: the first retains images and fetches any
 * missing data, the second releases them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class DataFile extends Sprite {
	private byte formatVersion = 1;
	private byte flags = 0;
	/**
	 * Indexed by the type codes in load: table 0 holds CachedImage entries, and loadImages fills
	 * their data.
	 */
	private final Vector[] tables = new Vector[7];
	private String sourceName;
	private static DataFile loaded;
	private String title = "";
	
	public static final String[] typeNames = {
		"String",
		"int",
		"short",
		"byte",
		"boolean"
	};

	public DataFile() {
		for (int i = 0; i < tables.length; i++) {
			tables[i] = new Vector();
		}
	}

	/**
	 * table is not range-checked and must be 0 to 6. An out-of-range index returns null.
	 */
	public Object getItem(int table, int index) {
		if (index >= 0 && index < tables[table].size()) {
			return tables[table].elementAt(index);
		} else {
			return null;
		}
	}

	/**
	 * A count of zero or less means the length is read as an unsigned short from the stream. The
	 * types are 0 for UTF strings, 1 for ints, 2 for shorts and 3 for raw bytes. For bytes, a
	 * count of 0xffff means a following int holds the real length. Any other type returns null.
	 */
	public static Object readArray(DataInputStream in, int count, int arrayType) throws IOException {
		if (count <= 0) {
			count = in.readUnsignedShort();
		}
		if (count < 0) return null;
		switch (arrayType) {
			case 0: {
				String[] array = new String[count];
				for (int i = 0; i < count; i++) {
					array[i] = in.readUTF();
				}
				return array;			
			}
			case 1: {
				int[] array = new int[count];
				for (int i = 0; i < count; i++) {
					array[i] = in.readInt();
				}
				return array;			
			}
			case 2: {
				short[] array = new short[count];
				for (int i = 0; i < count; i++) {
					array[i] = in.readShort();
				}
				return array;			
			}
			case 3: {
				if (count == 0xffff) {
					count = in.readInt();
				}
				byte[] array = new byte[count];
				in.readFully(array);
				return array;			
			}
		}
		return null;
	}
	
	public void load(DataInputStream stream, int version) throws IOException {
		super.load(stream, version);
		this.formatVersion = stream.readByte();
		this.flags = stream.readByte();
		this.title = stream.readUTF();
		// One byte between the title and the table count is read and discarded.
		stream.readByte();
		byte tableCount = stream.readByte();
		// tableCount must not exceed 7, the length of tables.
		for (int type = 0; type < tableCount; type++) {
			short count = stream.readShort();
			Vector items = this.tables[type];
			items.removeAllElements();
			// Each entry reads its own fields through load, and each CachedImage is constructed
			// with its position in table 0.
			for (int index = 0; index < count; index++) {
				Sprite frame = null;
				switch (type) {
					case 0: {
						frame = new CachedImage(index);
					} break;
					case 1: {
						frame = new BitmapWidget();
					} break;
					case 2: {
						frame = new CompositeSprite();
					} break;
					case 3: {
						frame = new Group();
					} break;
					case 4: {
						frame = new GroupList();
					} break;
					case 5: {
						frame = new MenuPanel();
					} break;
					case 6: {
						frame = new GroupNode();
					} break;
				}
				if (frame != null) {
					frame.load(stream, version);
					items.addElement(frame);					
				}
			}
		}
	}

	public static DataFile getLoaded() {
		return loaded;
	}

	public static DataFile load(String name) {
		InputStream in = ResourceLoader.openResource(name);
		DataInputStream stream = new DataInputStream(in);
		try {
			// The header skipped here is an int and two bytes. Exceptions are swallowed, so a
			// failed parse returns a partly filled DataFile, or null if the failure came before
			// loaded was created.
			stream.readInt();
			stream.readByte();
			stream.readByte();
			loaded = new DataFile();
			loaded.sourceName = name;
			loaded.load(stream, 1);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
				stream.close();
			} catch (Exception e) {
			}
		}
		DataFile res = loaded;
		// loaded is cleared so that getLoaded returns null outside parsing.
		loaded = null;
		return res;
	}

	public void loadImage(Sprite group) {
		loadImages(new Sprite[] {group});
	}

	/**
	 * Resource ids are collected as deduplicated decimal strings and parsed back to ints.
	 * ResourceLoader's data[i] is paired with indices[i] by position, and the CachedImage is
	 * looked up in table 0 using that id as its index.
	 */
	public void loadImages(Sprite[] roots) {
		Vector names = new Vector();
		for (int i = 0; i < roots.length; i++) {
			collectImages(roots[i], names, false);
		}
		int[] indices = new int[names.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = Integer.parseInt((String) names.elementAt(i));
		}
		if (indices != null && indices.length > 0) {
			byte[][] data = ResourceLoader.readEntries(indices, sourceName, 0);
			for (int i = 0; i < indices.length; i++) {
				CachedImage image = (CachedImage) tables[0].elementAt(indices[i]);
				image.setData(data[i]);
			}
		}
	}

	public void resetImage(Sprite group) {
		resetImages(new Sprite[] {group});
	}

	public void resetImages(Sprite[] sprites) {
		for (int i = 0; i < sprites.length; i++) {
			collectImages(sprites[i], null, true);
		}
	}
	
	/**
	 * With unload true, names may be null, since only release is called. Otherwise every image
	 * reached is retained, so an image shared by two nodes is retained twice, and its id is
	 * recorded only while it has no data. Recursion follows MenuPanel items, GridLayout cells that
	 * are Sprites, and the children of any other sprite.
	 */
	private void collectImages(Sprite sprite, Vector names, boolean unload) {
		if (sprite instanceof BitmapWidget) {
			TileSprite texture = ((BitmapWidget) sprite).bitmap;
			if (texture != null) {
				CachedImage im = texture.getImageSource();
				if (im != null) {
					if (unload) {		
						im.release();
					} else {
						im.retain();
						if (!im.hasData()) {
							int resId = im.getResourceId();
							String name = resId + "";
							if (names.indexOf(name) == -1) {
								names.addElement(name);
							}
						}
					}
				}
			}
		} else if (sprite instanceof MenuPanel) {
			Vector layers = ((MenuPanel) sprite).getItems();
			for (int i = 0; i < layers.size(); i++) {
				collectImages((Sprite) layers.elementAt(i), names, unload);
			}
		} else if (sprite instanceof GridLayout) {
			Vector cells = ((GridLayout) sprite).getCells();
			for (int i = 0; i < cells.size(); i++) {
				Object o = cells.elementAt(i);
				if (o instanceof Sprite) {
					collectImages((Sprite) o, names, unload);
				}
			}
		} else {
			if (sprite.children != null) {
				int n = sprite.children.length;
				for (int i = 0; i < n; i++) {
					collectImages(sprite.getChild(i), names, unload);
				}
			}
		}
	}

	
}
