/*
 * Holds a name string fixed at construction and returns it read-only.
 */
package qnext.external.services.sphoto.viewer2;

public class SourceName {
    private String name;

    public SourceName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
