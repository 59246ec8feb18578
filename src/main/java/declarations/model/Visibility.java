/*
 * Four visibility levels, with entries holding an EnumEntryList built once from values().
 */
package declarations.model;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntryList entries = EnumEntryLists.of(values());
}
