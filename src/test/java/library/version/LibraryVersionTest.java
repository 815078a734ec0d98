/*
 * Checks that VersionComponentRegistrar builds a VersionInfo whose description lists each
 * LibraryRef in the component set, followed by the libraries held by the PlatformInfo singleton.
 * It also checks that LibraryVersion equality depends on name and version. The After method
 * empties that singleton so one test's additions never show in another's.
 */
package library.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class LibraryVersionTest {

    @After
    public void clearPlatform() {
        PlatformInfo.getInstance().getLibraries().clear();
    }

    @Test
    public void registrarDescribesLibrariesThenPlatform() {
        // Runnable::run runs events on the calling thread. The two versions are contributed into a
        // set, which the VersionInfo factory receives through its set dependency.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.intoSet(new LibraryVersion("fire-core", "19.3.0"), LibraryRef.class),
                Component.intoSet(new LibraryVersion("fire-iid", "20.1.5"), LibraryRef.class),
                Component.builder(VersionInfo.class).add(Dependency.setOf(LibraryRef.class))
                        .factory(VersionComponentRegistrar.INSTANCE).build());
        VersionInfo info = runtime.get(VersionInfo.class);
        assertEquals("fire-core/19.3.0 fire-iid/20.1.5", info.getDescription());

        // This library is added after info was created yet is expected in its description, so the
        // description reflects the platform list at the time it is asked for.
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
