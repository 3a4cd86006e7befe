/*
 * Parses an INI-style byte buffer into a ConfigureList: parse splits the buffer into lines and
 * parseLine turns each line into a section or a key/value pair. A bracketed line other than [Main]
 * opens a new PropertyBag, adds it to the list, and makes it receive the following key=value
 * lines. While no section is open, only ConfigNum is read, as an integer.
 */
package unnamed;

public class ConfigParser {
	private final String sectionStart = "[";

	private final String keyValueSeparator = "=";

	private final String mainSectionName = "Main";

	private final String configNumKey = "ConfigNum";

	private ConfigureList config;

	private PropertyBag currentSection;

	public ConfigParser() {

	}

	
	/**
	 * Lines end at CR or LF, so a CRLF pair yields an empty line that parseLine skips. A null
	 * buffer returns the previous result, which is null before any parse. Any exception, such as a
	 * non-numeric ConfigNum, stops parsing and returns what was read so far.
	 */
	public ConfigureList parse(byte[] buffer) {


		if (buffer != null) {
			config = new ConfigureList();
			currentSection = null;

			int start = 0;
			int end = 0;
			int carriageReturn = 13;
			int newLine = 10;
			int len = buffer.length;
			int last = len - 1;
			String strLine = null;

			try {

				for (int i = 0; i < len; i++) {

					if (buffer[i] == carriageReturn || buffer[i] == newLine || i == last) {
						end = i;
						// a last line without a line break keeps its final byte
						if (i == last && buffer[i] != carriageReturn && buffer[i] != newLine)
							end = i + 1;
						// Example: for the three bytes of a=1, the last index 2 sets end to 3, so
						// the whole line is decoded as UTF-8.
						strLine = new String(buffer, start, end - start,
								"UTF-8");
						start = i + 1;
						parseLine(strLine);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return config;
	}

	private void parseLine(String strLine) {
		String strTrimLine;
		if (strLine != null && strLine.length() > 0) {
			strTrimLine = strLine.trim();

			if (strTrimLine.startsWith(sectionStart)) {

				// The last character is dropped whatever it is, so the line is taken to end in a
				// closing bracket.
				String sectionName = strTrimLine.substring(1, strTrimLine
						.length() - 1).trim();

				// [Main] opens no section and leaves the current one, if any, to receive the keys
				// that follow.
				if (!sectionName.equals(mainSectionName)) {

					currentSection = new PropertyBag();
					currentSection.name = sectionName;

					config.entries.addElement(currentSection);
				}

			} else {

				int equalPos = strTrimLine.indexOf(keyValueSeparator);

				if (equalPos != -1) {

					if (currentSection != null) {

						// A key with nothing after = is stored with an empty value; outside a
						// section such keys are skipped.
						if (equalPos == strTrimLine.length() - 1) {

							currentSection.properties.put(strTrimLine
									.substring(0, equalPos).trim(), "");

						} else {

							currentSection.properties.put(strTrimLine
									.substring(0, equalPos).trim(),
									strTrimLine.substring(equalPos + 1,
											strTrimLine.length()).trim());
						}
					} else if (equalPos != strTrimLine.length() - 1) {
						String key = strTrimLine.substring(0, equalPos)
								.trim();
						String value = strTrimLine.substring(equalPos + 1,
								strTrimLine.length()).trim();

						if (key.equals(configNumKey)) {
							config.configNum = Integer.parseInt(value);
						}
					}

				}
			}

		}

	}

}
