package library.version;

/**
 * A registered library, as the component container hands it to VersionComponentRegistrar.
 */
public abstract class LibraryRef {
}
