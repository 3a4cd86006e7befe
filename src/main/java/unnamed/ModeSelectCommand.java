package unnamed;

/**
 * Owner of the "optional resource update" box: yes drops the upgradable resources so they are
 * fetched again, anything else keeps them. Either way the downloader's wait for the box ends.
 */
class ModeSelectCommand extends Widget {
	private final RichTextItem yes;
	private final String[] keys;
	private final String[] values;
	private final int[] starts;
	private final int[] ends;

	ModeSelectCommand(RichTextItem yes, String[] keys, String[] values, int[] starts, int[] ends, RichTextItem no) {
		this.yes = yes;
		this.keys = keys;
		this.values = values;
		this.starts = starts;
		this.ends = ends;
	}

	public boolean dispatchEvent(Object event, Widget source) {
		ResourceDownloader.updateIndex(keys, values, starts, ends, false, event == yes);
		ResourceDownloader.dialog.enabled = false;
		return true;
	}
}
