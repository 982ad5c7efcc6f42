/*
 * A plain holder that pairs a group title with its icons. getPictures returns the same list passed
 * to the constructor, not a copy.
 */
package tj.formula55.global.icon_changer.bottom_sheet.icons;

import java.util.List;

public class IconChangeHolder {
    private String name;
    private List<IconHolder> iconHolders;

    public IconChangeHolder(String name, List<IconHolder> iconHolders) {
        this.name = name;
        this.iconHolders = iconHolders;
    }

    public String getName() {
        return name;
    }

    public List<IconHolder> getPictures() {
        return iconHolders;
    }
}
