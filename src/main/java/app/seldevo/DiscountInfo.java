/*
 * Holds a plan discount's title and optional short description, built from a JSON object by read
 * or from a packed string by parse, and written back by encode in the form parse reads. isSame
 * compares two instances by both strings and accepts nulls.
 */
package app.seldevo;

import android.util.JsonReader;

import app.ui.StringUtils;
import com.opera.max.util.JSONUtils;

import java.io.IOException;
import java.util.List;

class DiscountInfo implements StringUtils.Encodable {
	final String title;
	final String shortDescription;

	private DiscountInfo(String title, String shortDescription) {
		this.title = title;
		this.shortDescription = shortDescription;
	}

	static boolean isSame(DiscountInfo a, DiscountInfo b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return StringUtils.equals(a.title, b.title)
				&& StringUtils.equals(a.shortDescription, b.shortDescription);
	}

	static DiscountInfo read(JsonReader reader) throws IOException {
		String title = null;
		String shortDescription = null;
		reader.beginObject();
		while (reader.hasNext()) {
			String ref = reader.nextName();
			if (StringUtils.equals(ref, "title")) {
				title = JSONUtils.readString(reader);
			} else if (StringUtils.equals(ref, "short_description")) {
				shortDescription = JSONUtils.readString(reader);
			} else {
				// Unknown keys are skipped, so extra JSON fields do not break parsing.
				reader.skipValue();
			}
		}
		reader.endObject();
		// Only the title goes through requireField; a missing short_description stays null.
		JSONUtils.requireField(title, "MaxSub", "title");
		return new DiscountInfo(title, shortDescription);
	}

	static DiscountInfo parse(String data) {
		List<String> parts = StringUtils.split(data);
		// Three parts match what encode packs: the version, the title and the short description.
		// Index 0 is never read.
		if (!StringUtils.isNotEmpty(parts) || parts.size() != 3) {
			return null;
		}
		String title = StringUtils.trimToNull(parts.get(1));
		String shortDescription = StringUtils.trimToNull(parts.get(2));
		if (StringUtils.isBlank(title)) {
			return null;
		}
		return new DiscountInfo(title, shortDescription);
	}

	@Override
	public String encode() {
		final int VERSION = 1;
		return StringUtils.pack(VERSION, title, shortDescription);
	}
}
