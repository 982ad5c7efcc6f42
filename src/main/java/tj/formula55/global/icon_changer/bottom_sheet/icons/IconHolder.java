package tj.formula55.global.icon_changer.bottom_sheet.icons;

/**
 * The resource id is both the image shown and the key for the click switch. icon is the label
 * text.
 */
public class IconHolder {
    private int imageResId;
    private String icon;

    public IconHolder(int imageResId, String icon) {
        this.imageResId = imageResId;
        this.icon = icon;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getIcon() {
        return icon;
    }
}
