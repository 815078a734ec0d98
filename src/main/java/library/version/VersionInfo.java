/*
 * Contract for supplying one description string, implemented by LibraryVersionInfo.
 */
package library.version;

public interface VersionInfo {
    String getDescription();
}
