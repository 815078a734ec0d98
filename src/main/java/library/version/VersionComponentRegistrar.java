/*
 * Shared factory that builds a LibraryVersionInfo from every LibraryRef in the container's set
 * together with PlatformInfo.getInstance().
 */
package library.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class VersionComponentRegistrar implements ComponentFactory<VersionInfo> {
    public static final VersionComponentRegistrar INSTANCE = new VersionComponentRegistrar();

    @Override
    public VersionInfo create(ComponentContainer container) {
        return new LibraryVersionInfo(container.setOf(LibraryRef.class), PlatformInfo.getInstance());
    }
}
