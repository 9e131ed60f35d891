// STAND-IN for the chip of a Vietnamese chip ID card: see the class comment.
package org.bririvik.id;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;
import javax.security.auth.x500.X500Principal;
import javax.smartcardio.CommandAPDU;

import net.sf.scuba.data.Gender;
import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jmrtd.Util;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * STAND-IN for the chip of a Vietnamese chip ID card, in the slot of CardSlotProvider. Its files
 * come from the card folder (setting sici.card): card.properties holds the TD1 MRZ ("mrz") and
 * the DG13 entries by field name (UTF-8), photo.jpg the portrait. At each connection it builds,
 * with JMRTD's writers, EF.COM, EF.CardAccess, DG1, DG2, DG13, DG14 (the public key of a
 * chip-authentication EC key it generates), DG15 and an SOD signed with a document-signer key and
 * self-signed certificate it generates. It answers SELECT and READ BINARY, and Chip
 * Authentication with id-CA-ECDH-AES-CBC-CMAC-256 (MSE:Set AT, GENERAL AUTHENTICATE), after
 * which every command is in AES secure messaging.
 */
public class CardSlotChip {
    private static final Provider BC = Util.getBouncyCastleProvider();
    private static final byte[] APPLET_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private final Map<Short, byte[]> files = new HashMap<>();
    private final KeyPair chipAuthenticationKeys;
    private short selectedFile = 0;
    private SecretKey ksEnc = null;
    private SecretKey ksMac = null;
    private long ssc = 0;

    static File cardFolder() {
        return new File(System.getProperty("sici.card", "card"));
    }

    static Properties cardProperties() throws IOException {
        Properties card = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(cardFolder(), "card.properties").toPath(),
                StandardCharsets.UTF_8)) {
            card.load(reader);
        }
        return card;
    }

    /**
     * The keys are generated anew at each construction, and the provider builds a new chip on
     * every connect, so DG14, DG15 and the SOD differ per connection, unlike a real card, whose
     * keys are fixed.
     */
    CardSlotChip() throws GeneralSecurityException, IOException {
        Properties card = cardProperties();
        byte[] photo = Files.readAllBytes(new File(cardFolder(), "photo.jpg").toPath());
        BufferedImage portrait = ImageIO.read(new ByteArrayInputStream(photo));
        KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC", BC);
        ecGenerator.initialize(new ECGenParameterSpec("secp256r1"));
        chipAuthenticationKeys = ecGenerator.generateKeyPair();
        KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
        rsaGenerator.initialize(2048);
        KeyPair documentSignerKeys = rsaGenerator.generateKeyPair();
        rsaGenerator.initialize(1024);
        KeyPair activeAuthenticationKeys = rsaGenerator.generateKeyPair();

        files.put((short) 0x011E, new COMFile("1.7", "4.0.0", new int[] {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG,
                0x6D, LDSFile.EF_DG14_TAG, LDSFile.EF_DG15_TAG}).getEncoded());
        files.put((short) 0x011C, new DERSet(
                new ChipAuthenticationInfo(SecurityInfo.ID_CA_ECDH_AES_CBC_CMAC_256, 1).getDERObject()).getEncoded());
        files.put((short) 0x0101, new DG1File(new MRZInfo(card.getProperty("mrz"))).getEncoded());
        FaceImageInfo faceImage = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_UNSPECIFIED, 0, 0, new FaceImageInfo.FeaturePoint[0], portrait.getWidth(),
                portrait.getHeight(), new ByteArrayInputStream(photo), photo.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files.put((short) 0x0102, new DG2File(List.of(new FaceInfo(List.of(faceImage)))).getEncoded());
        files.put((short) 0x010D, dg13(card));
        files.put((short) 0x010E, new DG14File(List.of(new ChipAuthenticationPublicKeyInfo(SecurityInfo.ID_PK_ECDH,
                chipAuthenticationKeys.getPublic()))).getEncoded());
        files.put((short) 0x010F, new DG15File(activeAuthenticationKeys.getPublic()).getEncoded());
        Map<Integer, byte[]> hashes = new TreeMap<>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int dataGroup : new int[] {1, 2, 13, 14, 15}) {
            hashes.put(dataGroup, digest.digest(files.get((short) (0x0100 + dataGroup))));
        }
        // The document signer certificate is self-signed here, whereas a real card's is issued by
        // its country signing CA, so it cannot chain to a CSCA.
        files.put((short) 0x011D, new SODFile("SHA-256", "SHA256withRSA", hashes, documentSignerKeys.getPrivate(),
                selfSigned(documentSignerKeys)).getEncoded());
    }

    /**
     * DG13 in the layout DG13File reads, from the fields of the card that have a value.
     */
    private static byte[] dg13(Properties card) throws IOException {
        ASN1EncodableVector entries = new ASN1EncodableVector();
        for (int number = 1; number <= DG13File.ENTRY_FIELDS.length; number++) {
            ASN1EncodableVector entry = new ASN1EncodableVector();
            entry.add(new ASN1Integer(number));
            for (String field : DG13File.ENTRY_FIELDS[number - 1]) {
                if (card.getProperty(field) != null) {
                    entry.add(new DERUTF8String(card.getProperty(field)));
                }
            }
            if (entry.size() > 1) {
                entries.add(new DERSequence(entry));
            }
        }
        return TLVUtil.wrapDO(0x6D, new DERSequence(entries).getEncoded());
    }

    @SuppressWarnings("deprecation")
    private static X509Certificate selfSigned(KeyPair keys) throws GeneralSecurityException {
        X500Principal name = new X500Principal("CN=Stand-in Document Signer, C=VN");
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date());
        generator.setNotAfter(new Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(keys.getPrivate());
    }

    /**
     * Answers a command APDU; once Chip Authentication is done, in secure messaging.
     */
    byte[] process(byte[] commandBytes) {
        try {
            CommandAPDU command = new CommandAPDU(commandBytes);
            // Plain commands are answered until Chip Authentication, with no BAC or PACE asked for
            // first, whereas an ICAO chip requires one of them before its data groups can be read.
            if (ksEnc == null) {
                return answer(command);
            }
            command = unwrap(command);
            // A wrong MAC gets an unprotected 6988 and keeps the session keys and the already
            // raised counter, whereas an ICAO chip ends secure messaging on such an error.
            return command == null ? status(0x6988) : wrap(answer(command));
        } catch (Exception e) {
            return status(0x6F00);
        }
    }

    private byte[] answer(CommandAPDU command) throws GeneralSecurityException {
        byte[] data = command.getData();
        switch (command.getINS()) {
            case 0xA4:
                if (command.getP1() == 0x04) {
                    return status(Arrays.equals(data, APPLET_AID) ? 0x9000 : 0x6A82);
                }
                short fid = (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                if (!files.containsKey(fid)) {
                    return status(0x6A82);
                }
                selectedFile = fid;
                return status(0x9000);
            case 0xB0:
                byte[] file = files.get(selectedFile);
                // P1 is always taken as the high offset byte, so the short EF identifier that ISO
                // 7816-4 marks with P1's top bit is not supported.
                int offset = (command.getP1() << 8) | command.getP2();
                if (file == null || offset > file.length) {
                    return status(file == null ? 0x6986 : 0x6B00);
                }
                byte[] read = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + command.getNe()));
                return concat(read, status(0x9000));
            case 0x22:
                return status(Arrays.equals(data, Util.toOIDBytes(SecurityInfo.ID_CA_ECDH_AES_CBC_CMAC_256))
                        ? 0x9000 : 0x6A80);
            case 0x86:
                chipAuthentication(TLVUtil.unwrapDO(0x80, TLVUtil.unwrapDO(0x7C, data)));
                return concat(new byte[] {0x7C, 0x00}, status(0x9000));
            default:
                // INTERNAL AUTHENTICATE is not answered, so Active Authentication with the DG15
                // key cannot be done, as it can on a chip that offers DG15.
                return status(0x6D00);
        }
    }

    /**
     * ECDH of the chip-authentication key with the terminal's ephemeral key, and AES-256 session
     * keys from the shared secret; the send sequence counter starts again from 0.
     */
    private void chipAuthentication(byte[] terminalKeyData) throws GeneralSecurityException {
        PublicKey terminalKey = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(
                Util.os2ECPoint(terminalKeyData), ((ECPublicKey) chipAuthenticationKeys.getPublic()).getParams()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", BC);
        agreement.init(chipAuthenticationKeys.getPrivate());
        agreement.doPhase(terminalKey, true);
        byte[] secret = agreement.generateSecret();
        ksEnc = Util.deriveKey(secret, "AES", 256, Util.ENC_MODE);
        ksMac = Util.deriveKey(secret, "AES", 256, Util.MAC_MODE);
        ssc = 0;
    }

    /**
     * The plain command inside a protected one, or null when its MAC is wrong.
     */
    private CommandAPDU unwrap(CommandAPDU command) throws GeneralSecurityException, IOException {
        ssc++;
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] mac = null;
        ByteArrayInputStream objects = new ByteArrayInputStream(command.getData());
        TLVInputStream tlvInputStream = new TLVInputStream(objects);
        while (objects.available() > 0) {
            int tag = tlvInputStream.readTag();
            tlvInputStream.readLength();
            byte[] value = tlvInputStream.readValue();
            if (tag == 0x87) {
                do87 = TLVUtil.wrapDO(tag, value);
            } else if (tag == 0x97) {
                do97 = TLVUtil.wrapDO(tag, value);
            } else if (tag == 0x8E) {
                mac = value;
            }
        }
        byte[] header = {(byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2()};
        if (!Arrays.equals(mac, mac(concat(Util.pad(header, 16), do87, do97)))) {
            return null;
        }
        byte[] data = new byte[0];
        if (do87.length > 0) {
            byte[] value = TLVUtil.unwrapDO(0x87, do87);
            data = Util.unpad(cipher(Cipher.DECRYPT_MODE).doFinal(value, 1, value.length - 1));
        }
        int ne = do97.length == 0 ? 0 : new BigInteger(1, TLVUtil.unwrapDO(0x97, do97)).intValue();
        return new CommandAPDU(command.getCLA() & ~0x0C, command.getINS(), command.getP1(), command.getP2(), data,
                do97.length > 0 && ne == 0 ? 256 : ne);
    }

    private byte[] wrap(byte[] response) throws GeneralSecurityException {
        ssc++;
        byte[] data = Arrays.copyOf(response, response.length - 2);
        byte[] do87 = data.length == 0 ? new byte[0]
                : TLVUtil.wrapDO(0x87, concat(new byte[] {0x01}, cipher(Cipher.ENCRYPT_MODE).doFinal(Util.pad(data, 16))));
        byte[] do99 = TLVUtil.wrapDO(0x99, Arrays.copyOfRange(response, response.length - 2, response.length));
        return concat(do87, do99, TLVUtil.wrapDO(0x8E, mac(concat(do87, do99))), status(0x9000));
    }

    private byte[] sendSequenceCounter() {
        return ByteBuffer.allocate(16).putLong(8, ssc).array();
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, ksEnc);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, ksEnc, new IvParameterSpec(ecb.doFinal(sendSequenceCounter())));
        return cbc;
    }

    private byte[] mac(byte[] input) throws GeneralSecurityException {
        Mac cmac = Mac.getInstance("AESCMAC", BC);
        cmac.init(ksMac);
        return Arrays.copyOf(cmac.doFinal(Util.pad(concat(sendSequenceCounter(), input), 16)), 8);
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
