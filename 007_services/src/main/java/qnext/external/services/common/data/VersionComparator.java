/*
 * Places dotted version strings into an ordered table of known versions, and treats two versions
 * as matching when both land in the same table slot. findIndex does the placement and
 * isSameVersion compares two placements. showErrorDialog reports a failed version, always building
 * the dialog on the Swing event thread.
 */
package qnext.external.services.common.data;

import com.zalrelix.common.dialog.common.CommonDialog;
import com.zalrelix.skin.SkinWindow;

import java.awt.Component;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.services.api.SkinAPI;

public class VersionComparator {
    public static final String SEPARATOR = ".";

    /**
     * Rows must be in ascending order, and each row needs at least four entries, because findIndex
     * compares four components per row.
     */
    private int[][] versions;

    public VersionComparator(int[][] versions) {
        this.versions = versions;
    }

    public boolean isSameVersion(String actualVersion, String compatibleVersion) {
        int actualIndex = findIndex(actualVersion);
        int compatibleIndex = findIndex(compatibleVersion);
        return (actualIndex == compatibleIndex);
    }

    protected int[][] getVersions() {
        return versions;
    }

    protected int[] getVersion(int index) {
        return getVersions()[index];
    }

    /**
     * Always returns four ints, with missing trailing parts left at 0, so "3.1" becomes {3, 1, 0,
     * 0}; a non-numeric part throws NumberFormatException.
     */
    protected int[] parseVersion(final String versionString) {
        int index = 0;
        final int ints[] = new int[4];
        final StringTokenizer st = new StringTokenizer(versionString, SEPARATOR);
        while (st.hasMoreElements()) {
            ints[index] = Integer.parseInt((String) st.nextElement());
            index++;
        }

        return ints;
    }

    /**
     * @param version the version to be searched
     * @return the version's configuration index
     */
    protected int findIndex(final String version) {
        final int[] versionCodes = parseVersion(version);
        final int length = getVersions().length;

        // Returns the row just before the first row that is greater than the version. A row equal
        // to the version does not stop the scan, so with rows 1.0 and 2.0, "2.0" passes row 0,
        // ties row 1 and falls through to length - 1 = 1.
        for (int i = 0; i < length; i++) {
            int[] current = getVersion(i);
            for (int j = 0; j < versionCodes.length; j++) {
                if (versionCodes[j] < current[j]) {
                    return i - 1;
                } else if (current[j] < versionCodes[j]) {
                    break;
                }
            }
        }
        return length - 1;
    }

    /**
     * This method should present an error dialog to the user explaining what's happened regarding the version.
     * Off the event dispatch thread the call is re-posted to it.
     *
     * @param parent  is passed to the fatal error dialog's skin window
     * @param version which has failed
     */
    public void showErrorDialog(final SkinAPI api, final Component parent, final String version) {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            showErrorDialog(api, parent, version);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SkinWindow skinWindow = SkinWindow.getSkinFrame(parent);
            Component configuredParent = skinWindow.getFrame();
            String title = SkinLabels.getLabel(api, SkinLabels.ERROR_TITLE_KEY);
            String message = SkinLabels.getLabel(api, SkinLabels.ERROR_MESSAGE_KEY);
            message = message.replaceAll("\\{0\\}", version);
            CommonDialog.showErrorDialog(api, configuredParent, title, message, 1);
        }
    }


}
