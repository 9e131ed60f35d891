package org.bririvik.id

import java.io.ByteArrayInputStream
import java.io.InputStream

import net.sf.scuba.tlv.TLVInputStream

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1String
import org.bririvik.id.model.EFDG13Model

/**
 * EF.DG13 (tag 0x6D), the citizen data group of the Vietnamese chip ID card. Its content is a
 * SEQUENCE of entries; each entry is a SEQUENCE of its number followed by its strings, a nested
 * SEQUENCE being read through. An entry that is absent leaves its fields null.
 */
class DG13File(inputStream: InputStream) {
    /**
     * The file exactly as read, so that its hash is the one the SOD holds.
     */
    val encoded: ByteArray = ChipCardReader.readAll(inputStream)
    private val values = HashMap<String, String>()

    init {
        val tlvInputStream = TLVInputStream(ByteArrayInputStream(encoded))
        tlvInputStream.readTag()
        tlvInputStream.readLength()
        for (entry in ASN1Sequence.getInstance(tlvInputStream.readValue())) {
            if (entry !is ASN1Sequence || entry.size() == 0) continue
            val number = entry.getObjectAt(0) as? ASN1Integer ?: continue
            val names = ENTRY_FIELDS.getOrNull(number.value.toInt() - 1) ?: continue
            val strings = ArrayList<String>()
            collectStrings(entry, strings)
            for (i in names.indices) {
                if (i < strings.size) values[names[i]] = strings[i]
            }
        }
    }

    private fun collectStrings(sequence: ASN1Sequence, strings: MutableList<String>) {
        for (item in sequence) {
            if (item is ASN1String) strings.add(item.string)
            else if (item is ASN1Sequence) collectStrings(item, strings)
        }
    }

    fun readCitizenInfo(): EFDG13Model {
        val model = EFDG13Model()
        model.idNumber = values["idNumber"]
        model.fullName = values["fullName"]
        model.dateOfBirth = values["dateOfBirth"]
        model.gender = values["gender"]
        model.nationality = values["nationality"]
        model.ethnicity = values["ethnicity"]
        model.religion = values["religion"]
        model.placeOfOrigin = values["placeOfOrigin"]
        model.placeOfResidence = values["placeOfResidence"]
        model.personalIdentification = values["personalIdentification"]
        model.dateOfIssue = values["dateOfIssue"]
        model.dateOfExpiry = values["dateOfExpiry"]
        model.fatherName = values["fatherName"]
        model.motherName = values["motherName"]
        model.wifeName = values["wifeName"]
        model.spouseName = values["spouseName"]
        model.oldIdNumber = values["oldIdNumber"]
        model.cardId = values["cardId"]
        return model
    }

    companion object {
        /**
         * The fields of each entry, by entry number (1 first), in the order of the entry's strings.
         */
        @JvmField
        val ENTRY_FIELDS = arrayOf(
            arrayOf("idNumber"), arrayOf("fullName"), arrayOf("dateOfBirth"), arrayOf("gender"),
            arrayOf("nationality"), arrayOf("ethnicity"), arrayOf("religion"), arrayOf("placeOfOrigin"),
            arrayOf("placeOfResidence"), arrayOf("personalIdentification"), arrayOf("dateOfIssue"),
            arrayOf("dateOfExpiry"), arrayOf("fatherName", "motherName"), arrayOf("wifeName", "spouseName"),
            arrayOf("oldIdNumber"), arrayOf("cardId"))
    }
}
