/*
 * A titled group of menu rows. addItem wraps each id, label and icon name in a MenuItem and
 * appends it in order, and MenuAdapter uses that order for child positions.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public class MenuSection {

    public String title;
    public List<MenuItem> items;

    public MenuSection(String title) {
        items = new ArrayList<MenuItem>();
        this.title = title;
    }

    public void addItem(long id, String label, String iconName) {
        items.add(new MenuItem(id, label, iconName));
    }
}
