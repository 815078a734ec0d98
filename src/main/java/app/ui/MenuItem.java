/*
 * Plain data holder for one child row of the menu: its id, the label shown and the mipmap name of
 * its icon.
 */
package app.ui;

public class MenuItem {

    public long id;
    public String label;
    public String iconName;

    public MenuItem(long id, String label, String iconName) {
        this.id = id;
        this.label = label;
        this.iconName = iconName;
    }
}
