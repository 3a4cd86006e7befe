package unnamed;

import java.util.Vector;

/**
 * What ConfigParser reads from an INI text: the sections as PropertyBags, in order, and the
 * ConfigNum value given before them.
 */
public class ConfigureList {
	public Vector entries = new Vector();

	public int configNum;
}
