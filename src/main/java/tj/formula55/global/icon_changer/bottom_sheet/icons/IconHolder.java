package tj.formula55.global.icon_changer.bottom_sheet.icons;

/**
 * The resource id is both the image shown and the key for the click switch. label is the text
 * under it.
 */
public class IconHolder {
    private int imageResId;
    private String label;

    public IconHolder(int imageResId, String label) {
        this.imageResId = imageResId;
        this.label = label;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getLabel() {
        return label;
    }
}
