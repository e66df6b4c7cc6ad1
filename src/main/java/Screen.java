/*
 * Groups glyph images with colour and palette fields; the constructor sets only the images.
 */
import javax.microedition.lcdui.Image;

/*
 * The glyph images of the bitmap font in one colour.
 */
public final class Screen {
	public Image[] images;
	public int color;
	public int[] palette;

	public Screen(Image[] images) {
		this.images = images;
	}
}
