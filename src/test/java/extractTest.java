/*
 * Tests the extract class by building an encrypted, gzipped card file in a temporary directory,
 * pointing extract's static file field at it, and checking the plain-text file written beside the
 * card. Each test calls card before extract.extract, since extract reads the card location from
 * that shared static field.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class extractTest {
    /**
     * Expected plain text; written joined by newlines without a trailing one, so readAllLines
     * gives back exactly these two entries.
     */
    private static final List<String> LINES = Arrays.asList("name: card one", "number: 1234 5678");

    @TempDir
    Path dir;

    /** Writes a card file by the documented layout, without the class's own getCipher. */
    private File card(String password, String key) throws Exception {
        // Bytes 0 to 15 hold the MD5 of password and 16 to 31 the MD5 of key; the DESede key takes
        // bytes 0 to 23 and the IV the last 8 bytes of the key digest.
        byte[] bytes = new byte[32];
        System.arraycopy(MessageDigest.getInstance("MD5").digest(password.getBytes()), 0, bytes, 0, 16);
        System.arraycopy(MessageDigest.getInstance("MD5").digest(key.getBytes()), 0, bytes, 16, 16);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(bytes, 24), "DESede"),
                new IvParameterSpec(bytes, 24, 8));
        File card = dir.resolve("card").toFile();
        // Text is gzipped first, then encrypted; closing the outer stream writes the gzip trailer
        // and the final padded cipher block.
        try (OutputStream out = new GZIPOutputStream(new CipherOutputStream(new FileOutputStream(card), cipher))) {
            out.write(String.join("\n", LINES).getBytes());
        }
        // Replaces a static field, so it must run before extract.extract.
        Field file = extract.class.getDeclaredField("file");
        file.setAccessible(true);
        file.set(null, card);
        return card;
    }

    @Test
    public void extractWritesPlainLinesBesideCard() throws Exception {
        File card = card("first", "second");
        extract.extract("first", "second");
        assertEquals(LINES, Files.readAllLines(Path.of(card.getPath() + ".txt")));
    }

    @Test
    public void secondChanceUsesMd5HexOfFirstPassword() throws Exception {
        // The card is encrypted with the hex digest string itself as its password.
        File card = card(extract.md5hash("first"), "second");
        extract.extract(extract.md5hash("first"), "second");
        assertEquals(LINES, Files.readAllLines(Path.of(card.getPath() + ".txt")));
    }

    @Test
    public void wrongPasswordThrowsAndWritesNoText() throws Exception {
        File card = card("first", "second");
        // Any exception type passes, and no .txt file may be left behind.
        assertThrows(Exception.class, () -> extract.extract("wrong", "second"));
        assertFalse(new File(card.getPath() + ".txt").exists());
    }

    @Test
    public void md5hashIsLowercaseHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", extract.md5hash("abc"));
    }
}
