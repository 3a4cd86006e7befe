package unnamed;

/**
 * A set of animation clips (Groups of table 3); the current index picks the clip shown.
 */
public class GroupList extends Group {

    public GroupList() {
        this.childTable = 3;
    }
}
