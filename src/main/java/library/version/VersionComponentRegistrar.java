package library.version;

import c.c.b.l.e_2;
import c.c.b.l.h;

public final class VersionComponentRegistrar implements h {
    public static final VersionComponentRegistrar INSTANCE = new VersionComponentRegistrar();

    @Override
    public Object a(e_2 container) {
        // The container's result becomes the library set, and the platform info is the shared
        // instance.
        return new LibraryVersionInfo(container.d(LibraryRef.class), PlatformInfo.getInstance());
    }
}
