package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Subskin;

/**
 * A variant of a skin shown as a desk item of the skin's page, named after the variant; the
 * variant in use is marked with a check mark.
 */
final class SubskinEntry
{
    private final Subskin subskin;
    private final DeskItem deskItem;

    SubskinEntry(Skin skin, Subskin subskin, int id, IDeskItemListener listener, boolean active)
    {
        this.subskin = subskin;
        deskItem = new DeskItem(id, Skin.findImage("Image.Explorer.Home.Skins"),
                                (active ? "\u2713 " : "") + subskin.getName(), listener, skin.getName());
    }

    Subskin getSubskin()
    {
        return subskin;
    }

    DeskItem getDeskItem()
    {
        return deskItem;
    }
}
