/*
 * Builds a DG13 file from ASN.1 entries and parses it with DG13File. The test checks that each
 * numbered entry lands in its EFDG13Model field and that the raw bytes come back unchanged.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import net.sf.scuba.tlv.TLVUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bririvik.id.model.EFDG13Model;
import org.junit.jupiter.api.Test;

class DG13FileTest {

    /**
     * Makes one entry: a SEQUENCE holding the entry number as an INTEGER, then the given values in
     * order.
     */
    private static DERSequence entry(int number, ASN1Encodable... strings) {
        ASN1EncodableVector entry = new ASN1EncodableVector();
        entry.add(new ASN1Integer(number));
        for (ASN1Encodable string : strings) {
            entry.add(string);
        }
        return new DERSequence(entry);
    }

    @Test
    void readsEveryEntryIntoItsField() throws Exception {
        ASN1EncodableVector entries = new ASN1EncodableVector();
        String[] values = {"001099012345", "Nguyễn Văn An", "15/03/1999", "Nam", "Việt Nam", "Kinh", "Không",
            "Thái Bình", "Hà Nội", "Nốt ruồi", "10/08/2021", "15/03/2039"};
        // Entries 1 to 12 are added from 12 down to 1, so the parser must place them by number,
        // not by position.
        for (int number = values.length; number >= 1; number--) {
            entries.add(entry(number, new DERUTF8String(values[number - 1])));
        }
        // Entry 13 carries a nested sequence of two names, read as father then mother.
        entries.add(entry(13, new DERSequence(new ASN1Encodable[] {
            new DERUTF8String("Nguyễn Văn Bình"), new DERUTF8String("Trần Thị Cúc")})));
        // No entry numbered 14 is written, and both spouse fields are expected to be null; entry
        // 15 is a PrintableString rather than UTF-8.
        entries.add(entry(15, new DERPrintableString("012345678")));
        entries.add(entry(16, new DERUTF8String("0990123459")));
        // The whole sequence is wrapped in one outer TLV object with tag 0x6D.
        byte[] file = TLVUtil.wrapDO(0x6D, new DERSequence(entries).getEncoded());

        DG13File dg13 = new DG13File(new ByteArrayInputStream(file));
        EFDG13Model citizen = dg13.readCitizenInfo();

        assertArrayEquals(file, dg13.getEncoded());
        String[] read = {citizen.idNumber, citizen.fullName, citizen.dateOfBirth, citizen.gender, citizen.nationality,
            citizen.ethnicity, citizen.religion, citizen.placeOfOrigin, citizen.placeOfResidence,
            citizen.personalIdentification, citizen.dateOfIssue, citizen.dateOfExpiry};
        assertArrayEquals(values, read);
        assertEquals("Nguyễn Văn Bình", citizen.fatherName);
        assertEquals("Trần Thị Cúc", citizen.motherName);
        assertEquals("012345678", citizen.oldIdNumber);
        assertEquals("0990123459", citizen.cardId);
        assertNull(citizen.wifeName);
        assertNull(citizen.spouseName);
    }
}
