package unnamed;

/**
 * A node of the pack joining layered maps (MenuPanels of table 5).
 */
public class GroupNode extends Group {

    public GroupNode() {
        this.childTable = 5;
    }
}
