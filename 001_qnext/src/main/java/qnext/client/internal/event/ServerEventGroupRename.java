/*
 * Immutable record of a mid with the old and the new group name.
 */
package qnext.client.internal.event;

/**
 * Event of renaming group.
 */
public class ServerEventGroupRename {
    private Integer mid;
    private String name;
    private String newName;

    /**
     * name and newName are adjacent String parameters, old name first, so swapped arguments
     * compile without error, and nothing checks that the two differ.
     */
    public ServerEventGroupRename(Integer mid, String name, String newName) {
        this.mid = mid;
        this.name = name;
        this.newName = newName;
    }

    public Integer getMid() {
        return mid;
    }

    public String getName() {
        return name;
    }

    public String getNewName() {
        return newName;
    }

    @Override
    public String toString() {
        return "ServerEventGroupRename{" +
                "mid=" + mid +
                ", name='" + name + '\'' +
                ", newName='" + newName + '\'' +
                '}';
    }
}
