/*
 * Decrypts a user-chosen file and writes its text beside it, driven by a small Swing window. The
 * Open button stores the chosen file in a shared static field, and the Extract button reads it, so
 * Open must come first. Two entered passwords are each hashed with MD5 to build a Triple DES key
 * and IV. The file is then decrypted in CBC mode, gunzipped and copied line by line to the same
 * path plus ".txt". After one extraction attempt the program shows a result dialog and exits.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class extract {
    /**
     * Selected input file, shared between the two button listeners; null until Open is approved.
     */
    private static File file;

    /**
     * Builds the cipher from a 32-byte buffer. Bytes 0-15 are the MD5 of password and bytes 16-31
     * the MD5 of key, both from the platform default charset.
     */
    private static Cipher getCipher(int mode, String password, String key) throws Exception {
        byte[] keyAndIv = new byte[32];
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(password.getBytes());
        md.digest(keyAndIv, 0, 16);
        md = MessageDigest.getInstance("MD5");
        md.update(key.getBytes());
        md.digest(keyAndIv, 16, 16);
        Cipher cipher = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
        // DESedeKeySpec takes the first 24 bytes: the whole password digest plus the first half of
        // the key digest.
        SecretKey keyObject = SecretKeyFactory.getInstance("TripleDES")
                .generateSecret(new DESedeKeySpec(keyAndIv));
        // The IV is bytes 24-31, the second half of the key digest, so it overlaps no key byte.
        IvParameterSpec iv = new IvParameterSpec(keyAndIv, 24, 8);
        cipher.init(mode, keyObject, iv);
        return cipher;
    }


    /**
     * Returns the MD5 digest as 32 lowercase hex characters, high nibble first.
     */
    public static String md5hash(String str) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(str.getBytes());
        byte[] bytes = md.digest();
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            // The mask undoes sign extension; for byte 0xAF (-81), -81 >> 4 is -6, and & 15 gives
            // 10, so 'a' is appended, then low 15 gives 'f'.
            int high = bytes[i] >> 4 & 15;
            sb.append((char) (high < 10 ? '0' + high : 'a' + high - 10));
            int low = bytes[i] & 15;
            sb.append((char) (low < 10 ? '0' + low : 'a' + low - 10));
        }
        return sb.toString();
    }

    public static void extract(String password, String key) throws Exception {
        // Bytes flow file, then decryption, then gunzip, then a reader in the default charset. A
        // wrong key usually makes the gzip header or padding check throw. Resources close in
        // reverse order.
        try (FileInputStream in = new FileInputStream(file);
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(
                    new GZIPInputStream(new CipherInputStream(
                            in, getCipher(Cipher.DECRYPT_MODE, password, key)))));
            PrintStream ps = new PrintStream(new FileOutputStream(file.getPath() + ".txt"))) {
            String line;
            // readLine drops line terminators and println adds the platform separator, so line
            // endings may change in the copy.
            while((line = reader.readLine()) != null) {
                ps.println(line);
            }
        }
    }

    public static void main(String[] args){
        final JFrame frame = new JFrame("ExtractCard");
        final JFileChooser fileChooser = new JFileChooser();
        JButton openFileButton = new JButton("Open");
        JButton extractFileButton = new JButton("Extract");
        openFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                int returnVal = fileChooser.showOpenDialog(frame);
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                    // The title shows the chosen path so the user can see which file Extract will
                    // read.
                    file = fileChooser.getSelectedFile();
                    frame.setTitle("ExtractCard[" + file.getPath() + "]");
                }
            }
        });
        JLabel label1 = new JLabel("First  Password");
        JLabel label2 = new JLabel("Second Password");
        final JPasswordField password = new JPasswordField(32);
        final JPasswordField key = new JPasswordField(32);
        password.setEchoChar('*');
        key.setEchoChar('*');
        // Labels sit in the west pane and fields in the center pane, so each row lines up across
        // the two BorderLayout panels.
        JPanel labelPane = new JPanel(new BorderLayout());
        JPanel fieldPane = new JPanel(new BorderLayout());
        labelPane.add(label1, BorderLayout.NORTH);
        labelPane.add(label2, BorderLayout.CENTER);
        labelPane.add(openFileButton, BorderLayout.SOUTH);
        fieldPane.add(password, BorderLayout.NORTH);
        fieldPane.add(key, BorderLayout.CENTER);
        fieldPane.add(extractFileButton, BorderLayout.SOUTH);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(labelPane, BorderLayout.WEST);
        panel.add(fieldPane, BorderLayout.CENTER);
        extractFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Extract does nothing until a file has been chosen.
                if(file == null) return;
                String password1 = new String(password.getPassword());
                String password2 = new String(key.getPassword());
                boolean error = false;
                try {
                    extract(password1, password2);
                } catch (Exception ex) {
                    // On any failure, retries with the lowercase hex MD5 of the first password as
                    // the first password; the second password is passed unchanged.
                    try {
                        extract(md5hash(password1), password2);
                    } catch (Exception ex2) {
                        error = true;
                    }
                }
                if(error) {
                    JOptionPane.showMessageDialog(frame, "Extrace Error", "Error Message", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(frame, "Success, extracted file[" + file.getPath() + ".txt]");
                }
                // Exits after the dialog whether or not extraction succeeded, so each run handles
                // only one attempt.
                System.exit(0);
            }
        });
        frame.setContentPane(panel);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }
}
