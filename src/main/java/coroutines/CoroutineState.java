/*
 * Defines three state constants and, once at class initialization, wraps values() in a private
 * EntryList.
 */
package coroutines;

import enums.EntryList;
import enums.EntryLists;

public enum CoroutineState {
  COROUTINE_SUSPENDED,
  UNDECIDED,
  RESUMED;
  
  private static final EntryList entries;
  
  static {
    entries = EntryLists.of(values());
  }
}
