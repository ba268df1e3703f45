package qnext.client.izones;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import qnext.client.server.ClientContext;
import qnext.client.user.Zone;
import qnext.external.services.sphoto.KPSConfiguration;
import qnext.external.services.sphoto.KPSService;

/**
 * A new share (Shares > New share) is named after its service, apart from the account's other
 * shares: a second photo share gets a name of its own (the name was looked for for ever, which
 * hung the sharer's client, so its friends' viewers stayed blank).
 */
public class ZoneCreatorTest {

    @Test(timeout = 10000)
    public void aSecondShareOfAServiceGetsANameOfItsOwn() throws Exception {
        ClientContext owner = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null);
        owner.skin = new Skin(null, ClientContext.SKIN_PATH);
        owner.skin.setStringTable(new SkinLanguage().loadLanguage("qnext", null));
        KPSService service = new KPSService();
        owner.getServices().register(service.getIdentification(), service);
        owner.getConfigurations().register(service.getConfigurationIdentification(), new KPSConfiguration());
        ZoneCreator creator = new ZoneCreator(owner);

        Zone first = creator.createZone(service.getIdentification(), "Photos");
        owner.getAccountManager().getActiveAccount().getZones().add(first);
        Zone second = creator.createZone(service.getIdentification(), "Photos");

        assertFalse(first.getName().equalsIgnoreCase(second.getName()));
    }
}
