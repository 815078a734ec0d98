/*
 * Keeps one eagerly created instance and hands every caller the same live set of LibraryRef
 * entries, wrapped for synchronized access.
 */
package library.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The platform's own libraries, one shared instance.
 */
public class PlatformInfo {
    private static final PlatformInfo INSTANCE = new PlatformInfo();

    private final Set<LibraryRef> libraries = Collections.synchronizedSet(new HashSet<>());

    public static PlatformInfo getInstance() {
        return INSTANCE;
    }

    public Set<LibraryRef> getLibraries() {
        return libraries;
    }
}
