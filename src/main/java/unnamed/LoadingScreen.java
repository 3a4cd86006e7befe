package unnamed;

/**
 * The waiting animation: the first clip of set 0 of the card game's animation pack.
 */
public class LoadingScreen {

    public static Animation loadAnimation() {
        DataFile pack = DataFile.load("/jceLord_Ani.pak");
        Sprite clip = ((Sprite) pack.getItem(4, 0)).getChild(0);
        pack.loadImage(clip);
        return clip.createView();
    }
}
