/*
 * Holds a background image and two colors for a subscription display, read from JSON or from its
 * own serialized string form. parse requires background_url, defaults the primary color to white
 * and the secondary to the primary. fromString expects exactly four parts and ignores the first,
 * which serialize writes as 1. withUrl attaches a local file path to the background.
 */
package app.seldevo;

import android.graphics.Color;
import android.util.JsonReader;

import app.ui.StringUtils;

import com.opera.max.util.JSONUtils;
import com.opera.max.util.TextUtil;

import java.io.IOException;
import java.util.List;

class MaxSubInfo implements StringUtils.Serializable {
    final SeldeVo.Icon2 background;
    final int primaryColor;
    final int secondaryColor;

    /**
     * Two nulls, or the same reference, are equal, and exactly one null is unequal. Otherwise the
     * result compares backgrounds via Icon2.sameAs, then both colors.
     */
    static boolean sameAs(MaxSubInfo lhs, MaxSubInfo rhs) {
        return lhs == rhs
                || !(lhs == null
                || rhs == null
                || (!lhs.background.sameAs(rhs.background))
                || lhs.primaryColor != rhs.primaryColor
                || lhs.secondaryColor != rhs.secondaryColor);
    }

    static MaxSubInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();

        String backgroundUrl = null;
        Integer primaryColor = null;
        Integer secondaryColor = null;

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (StringUtils.equals(name, "background_url")) {
                backgroundUrl = JSONUtils.readString(reader);
            } else if (StringUtils.equals(name, "primary_color")) {
                primaryColor = JSONUtils.readInteger(reader, null);
            } else if (StringUtils.equals(name, "secondary_color")) {
                secondaryColor = JSONUtils.readInteger(reader, null);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        // Example: {"background_url":"x","primary_color":5} yields primary 5 and secondary 5. With
        // neither color given, both are Color.WHITE.
        JSONUtils.requireField(backgroundUrl, "MaxSub", "background_url");
        if (primaryColor == null) {
            primaryColor = Color.WHITE;
        }
        if (secondaryColor == null) {
            secondaryColor = primaryColor;
        }

        return new MaxSubInfo(new SeldeVo.Icon2(backgroundUrl, null), primaryColor, secondaryColor);
    }

    /**
     * Any wrong part count, or an unparsable background or color, returns null instead of
     * throwing.
     */
    static MaxSubInfo fromString(String input) {
        List<String> parts = StringUtils.split(input);
        MaxSubInfo maxSubInfo = null;
        if (!StringUtils.hasItems(parts) || parts.size() != 4) {
            return maxSubInfo;
        }
        SeldeVo.Icon2 background = SeldeVo.Icon2.parse(parts.get(1));
        Integer primary = TextUtil.parseIntOrNull(parts.get(2));
        Integer secondary = TextUtil.parseIntOrNull(parts.get(3));
        if (background == null
                || primary == null
                || secondary == null) {
            return maxSubInfo;
        }
        return new MaxSubInfo(background, primary,secondary);
    }

    private MaxSubInfo(SeldeVo.Icon2 background, int primaryColor, int secondaryColor) {
        this.background = background;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    @Override
    public String serialize() {
        // The leading 1 is the part at index 0 that fromString skips.
        return StringUtils.serialize(1, background.encode(), primaryColor, secondaryColor);
    }

    /**
     * Returns this for resource backgrounds or an unchanged path. Otherwise it builds a copy with
     * the same value and colors and the new file path.
     */
    MaxSubInfo withUrl(String url) {
        return background.isResource() || StringUtils.equals(background.filePath, url) ? this :
                new MaxSubInfo(new SeldeVo.Icon2(background.value, url), primaryColor, secondaryColor);
    }
}
