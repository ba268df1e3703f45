/*
 * Static factory for component borders: line borders coloured from the skin's line colour or
 * secondary line colour, and empty padding borders. Most methods narrow their arguments and pass
 * them to a more general creator, ending in an OpenLineBorder or EmptyBorder constructor. The
 * default variants use zero top and bottom insets and DEFAULT_PADDING on the left and right. The
 * open variants build a fresh default border and then set its open flags, so no other border is
 * affected.
 */
package qnext.external.services.common.gui.border;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import qnext.external.services.common.gui.skin.SkinColors;

public final class SkinBorderFactory {

    /**
     * Left and right inset or padding used by every default variant; for example,
     * createDefaultBorder gives insets (0, 5, 0, 5).
     */
    private static final int DEFAULT_PADDING = 5;

    /**
     * Private, so the class is used only through its static methods.
     */
    private SkinBorderFactory() {
        super();
    }

    // 组件边框

    public static OpenLineBorder createLineBorder(Color color, int top, int left, int bottom, int right,
            boolean open_left, boolean open_right) {
        return new OpenLineBorder(color, top, left, bottom, right, open_left, open_right);
    }

    public static OpenLineBorder createSkinLineBorder(int top, int left, int bottom, int right,
            boolean open_left, boolean open_right) {
        // Reads the skin line colour at each call, so a border created after a colour change picks
        // up the new colour while existing borders keep the colour they were given.
        return createLineBorder(SkinColors.getLineColor(), top, left, bottom, right, open_left, open_right);
    }

    public static OpenLineBorder createSkinBorder(int top, int left, int bottom, int right) {
        return new OpenLineBorder(SkinColors.getLineColor(), top, left, bottom, right);
    }

    public static OpenLineBorder createSymmetricSkinBorder(int top_bottom, int left_right) {
        return createSkinBorder(top_bottom, left_right, top_bottom, left_right);
    }

    public static OpenLineBorder createDefaultBorder() {
        return createSymmetricSkinBorder(0, DEFAULT_PADDING);
    }

    /**
     * Copies the four sides, so later changes to the passed Insets do not reach the border; a null
     * argument fails with NullPointerException.
     */
    public static OpenLineBorder createSkinBorderFromInsets(Insets insets) {
        return createSkinBorder(insets.top, insets.left, insets.bottom, insets.right);
    }

    public static OpenLineBorder createUniformSkinBorder(int thickness) {
        return createSkinBorder(thickness, thickness, thickness, thickness);
    }

    public static OpenLineBorder createRightOpenBorder() {
        OpenLineBorder ol = createDefaultBorder();
        ol.setRightOpen(true);
        return ol;
    }

    public static OpenLineBorder createBothOpenBorder() {
        OpenLineBorder ol = createDefaultBorder();
        ol.setLeftOpen(true);
        ol.setRightOpen(true);
        return ol;
    }

    public static OpenLineBorder createLeftOpenBorder() {
        OpenLineBorder ol = createDefaultBorder();
        ol.setLeftOpen(true);
        return ol;
    }

    // 组件内部边框

    public static Border createEmptyBorder(int top, int left, int bottom, int right) {
        return new EmptyBorder(top, left, bottom, right);
    }

    public static Border createSymmetricEmptyBorder(int top_bottom, int left_right) {
        return createEmptyBorder(top_bottom, left_right, top_bottom, left_right);
    }

    public static Border createDefaultEmptyBorder() {
        // Same result as createSymmetricEmptyBorder(0, DEFAULT_PADDING): padding on the left and
        // right only.
        return createEmptyBorder(0, DEFAULT_PADDING, 0, DEFAULT_PADDING);
    }

    public static Border createUniformEmptyBorder(int thickness) {
        return createEmptyBorder(thickness, thickness, thickness, thickness);
    }
    
    public static OpenLineBorder createSkinBorderWithColor(int top, int left, int bottom, int right) {
        // Unlike createSkinBorder, uses the secondary line colour; the methods below build on this
        // one.
        return new OpenLineBorder(SkinColors.getSecondaryLineColor(), top, left, bottom, right);
    }

    public static OpenLineBorder createSymmetricSkinBorderDefault(int top_bottom, int left_right) {
        return createSkinBorderWithColor(top_bottom, left_right, top_bottom, left_right);
    }

    public static OpenLineBorder createDefaultSkinBorder() {
        return createSymmetricSkinBorderDefault(0, DEFAULT_PADDING);
    }

    public static OpenLineBorder createRightOpenDefaultBorder() {
        OpenLineBorder ol = createDefaultSkinBorder();
        ol.setRightOpen(true);
        return ol;
    }

    public static OpenLineBorder createBothOpenDefaultBorder() {
        OpenLineBorder ol = createDefaultSkinBorder();
        ol.setLeftOpen(true);
        ol.setRightOpen(true);
        return ol;
    }

    public static OpenLineBorder createLeftOpenDefaultBorder() {
        OpenLineBorder ol = createDefaultSkinBorder();
        ol.setLeftOpen(true);
        return ol;
    }
}
