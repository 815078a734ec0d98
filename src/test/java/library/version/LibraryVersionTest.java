package library.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import c.c.b.l.e_2;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class LibraryVersionTest {

    @After
    public void clearPlatform() {
        PlatformInfo.getInstance().getLibraries().clear();
    }

    @Test
    public void registrarDescribesLibrariesThenPlatform() {
        Set<LibraryVersion> registered = new LinkedHashSet<>(Arrays.asList(
                new LibraryVersion("fire-core", "19.3.0"), new LibraryVersion("fire-iid", "20.1.5")));
        e_2 container = new e_2() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> Set<T> d(Class<T> type) {
                return (Set<T>) registered;
            }
        };
        VersionInfo info = (VersionInfo) VersionComponentRegistrar.INSTANCE.a(container);
        assertEquals("fire-core/19.3.0 fire-iid/20.1.5", info.getDescription());

        PlatformInfo.getInstance().getLibraries().add(new LibraryVersion("kotlin", "1.3.72"));
        assertEquals("fire-core/19.3.0 fire-iid/20.1.5 kotlin/1.3.72", info.getDescription());
    }

    @Test
    public void libraryVersionRejectsNullsAndComparesByNameAndVersion() {
        assertThrows(NullPointerException.class, () -> new LibraryVersion(null, "1"));
        assertThrows(NullPointerException.class, () -> new LibraryVersion("a", null));
        LibraryVersion a1 = new LibraryVersion("a", "1");
        assertEquals(a1, new LibraryVersion("a", "1"));
        assertEquals(a1.hashCode(), new LibraryVersion("a", "1").hashCode());
        assertNotEquals(a1, new LibraryVersion("a", "2"));
        assertNotEquals(a1, new LibraryVersion("b", "1"));
        assertNotEquals(a1, new LibraryRef() { });
    }
}
