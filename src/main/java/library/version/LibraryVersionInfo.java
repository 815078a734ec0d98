/*
 * The library text is built once at construction, while the platform's libraries are read again on
 * every getDescription call.
 */
package library.version;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the registered library names and versions into a single description,
 * followed by the platform's libraries when there are any.
 */
public class LibraryVersionInfo implements VersionInfo {
    public final String libraryText;

    public final PlatformInfo dependencies;

    /**
     * For example, entries a/1 and b/2 give a/1 b/2 in the set's iteration order; an empty set
     * gives an empty string, and any entry that is not a LibraryVersion throws ClassCastException.
     */
    public static String formatLibraries(Set<LibraryRef> set) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<LibraryRef> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = (LibraryVersion) it.next();
            stringBuilder.append(next.libraryName);
            stringBuilder.append('/');
            stringBuilder.append(next.version);
            if (it.hasNext()) {
                stringBuilder.append(' ');
            }
        }
        return stringBuilder.toString();
    }

    public LibraryVersionInfo(Set<LibraryRef> libraryVersions, PlatformInfo platformInfo) {
        this.libraryText = formatLibraries(libraryVersions);
        this.dependencies = platformInfo;
    }

    @Override
    public String getDescription() {
        // The joining space is added only when the platform has libraries, so the text never ends
        // in a space.
        if (this.dependencies.getLibraries().isEmpty()) {
            return this.libraryText;
        }
        return this.libraryText + " " + formatLibraries(this.dependencies.getLibraries());
    }
}
