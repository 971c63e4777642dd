package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gui.DesignTokens;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** Schrift auf Mandanten-/Buttonfarben muss lesbar sein. */
class ThemeColorUtilsTest {

    @Test
    void waehltLesbareSchrift() {
        assertEquals(Color.WHITE, ThemeColorUtils.getTextColorOnBackground(new Color(0x185FA5)));
        assertEquals(Color.WHITE, ThemeColorUtils.getTextColorOnBackground(Color.BLACK));
        assertEquals(Color.WHITE, ThemeColorUtils.getTextColorOnBackground(new Color(0xC0392B)));
        assertEquals(DesignTokens.TEXT_PRIMARY, ThemeColorUtils.getTextColorOnBackground(Color.WHITE));
        assertEquals(DesignTokens.TEXT_PRIMARY, ThemeColorUtils.getTextColorOnBackground(new Color(0xFFD700)));
        assertEquals(DesignTokens.TEXT_PRIMARY, ThemeColorUtils.getTextColorOnBackground(new Color(0x8BC34A)));
    }
}
