/*
 * Checks three parts of TEApplication's data handling without any connection. It covers key pairs
 * written by genKeyWithSize and read back with JSch, the keyboard file bundled with the app and
 * the pixel geometry of its layouts, and the names of the codepage sections.
 */
package com.dalnemex.tinyterm.te;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * SSH key generation, the shipped default keyboard and the codepage names.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalDataTest
{
    @Test
    public void generatedKeyPairsLoadBackWithTheirPassphrase() throws Exception
    {
        File dir = new File(TEApplication.getSSHFilePath());
        // The file names checked below show the second argument choosing the algorithm. Here 0
        // writes alias_rsa and alias_rsa.pub, 1 writes alias_dsa and alias_dsa.pub, and the return
        // value 0 marks success.
        assertEquals(0, TEApplication.genKeyWithSize("main", 0, 1024, "pass one"));
        assertEquals(0, TEApplication.genKeyWithSize("spare", 1, 1024, "pass two"));

        KeyPair rsa = KeyPair.load(new JSch(), new File(dir, "main_rsa").getPath(), new File(dir, "main_rsa.pub").getPath());
        assertEquals(KeyPair.RSA, rsa.getKeyType());
        assertTrue(rsa.isEncrypted());
        // A wrong passphrase must fail to decrypt before the right one succeeds, which shows the
        // private key is encrypted with the given phrase.
        assertFalse(rsa.decrypt("wrong"));
        assertTrue(rsa.decrypt("pass one"));
        // The alias is written as the public key's comment.
        assertEquals("main", rsa.getPublicKeyComment());

        KeyPair dsa = KeyPair.load(new JSch(), new File(dir, "spare_dsa").getPath(), new File(dir, "spare_dsa.pub").getPath());
        assertEquals(KeyPair.DSA, dsa.getKeyType());
        assertTrue(dsa.decrypt("pass two"));

        // An unknown key size fails without writing anything.
        assertEquals(-1, TEApplication.genKeyWithSize("bad", 0, 7, "x"));
        assertFalse(new File(dir, "bad_rsa.pub").exists());
    }

    @Test
    public void defaultKeyboardLoadsIntoItsLayouts()
    {
        CenKeyboardModel[] keyboards = TEApplication.loadKeyboards();
        assertEquals(1, keyboards.length);
        CenKeyboardModel keyboard = TEApplication.getKeyboardByName("keys.ttkeyboard");
        assertNotNull(keyboard);
        assertNull(TEApplication.getKeyboardByName("missing.ttkeyboard"));
        assertEquals(CenKeyboardOrientation.BOTH, keyboard.getOrientationType());

        // Lays the keys out for a 1000 by 500 area. With 5 rows, each row is 500 / 5 = 100 high,
        // so the bottom row (index 4) starts at y 400.
        keyboard.loadKeyboardLayouts(1000, 500);
        // Expects one layout per keyboard page: the base page keyed by the file name, and the page
        // the Shift key switches to keyed by "shift", in this toString order.
        assertEquals("[keys.ttkeyboard, shift]", keyboard.getKeyboardMap().keySet().toString());
        CenKeyModel[][] letters = keyboard.getKeyboardMap().get("keys.ttkeyboard");
        CenKeyModel[][] shifted = keyboard.getKeyboardMap().get("shift");
        assertEquals(5, letters.length);
        assertEquals('q', letters[1][0].getKeyValue());
        assertEquals('Q', shifted[1][0].getKeyValue());

        // Rows share the height; the keys of a row fill its width by their width units.
        CenKeyModel[] bottom = letters[4];
        assertEquals(400, bottom[0].getPosY());
        assertEquals(100, bottom[0].getHeight());
        CenKeyModel last = bottom[bottom.length - 1];
        // Widths come from width units, so rounding may leave the row's right edge a little short
        // of 1000; up to 10 pixels short is accepted.
        assertTrue(last.getPosX() + last.getWidth() > 990);
        assertTrue(bottom[0].isHideKey());
        // The third key of the bottom row should be five times as wide as the second; the delta of
        // 4 absorbs rounding.
        assertEquals(5 * bottom[1].getWidth(), bottom[2].getWidth(), 4);

        CenKeyModel shift = letters[3][0];
        assertEquals("Shift", shift.getKeyLabel());
        // getShiftTo names the layout to switch to, "shift" here, the same key used in
        // getKeyboardMap.
        assertEquals("shift", shift.getShiftTo());
        assertEquals("shift", shift.getShiftId());
        // The shift key has key value 0, while an ordinary letter such as 'q' has an empty shift
        // id.
        assertEquals(0, shift.getKeyValue());
        assertEquals("", letters[1][0].getShiftId());
    }

    @Test
    public void codepageNamesFillTheHostAndMultinationalLists()
    {
        List<String> sections = Arrays.asList(TEApplication.getCodepageSections(0));
        assertTrue(sections.contains("VT200 Multinational"));
        assertTrue(sections.contains("ISO 8859-1 Latin 1"));
        // More than two entries means the list holds other sections besides the two named.
        assertTrue(sections.size() > 2);
    }
}
