/*
 * Reads an identity chip card through a smart card terminal using JMRTD, and publishes each result
 * as a model in the shared map passed to the constructor, under its type or under keys such as
 * "Error", "CitizenInfo" and "CitizenPhoto". readCard drives the session: it opens the channel,
 * runs PACE with a CAN key, reads the DG13 citizen data, the DG2 face image and the SOD, then
 * calls doChipAuth, readDataGroups and doPassiveAuth on the same service. The data group fields
 * cache parsed files between those calls, so readCard clears them first and the later steps reuse
 * them instead of reading again. Failures are logged and, in most steps, stored as an ErrorModel
 * rather than thrown.
 */
package org.bririvik.id

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.Signature
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Arrays
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

import javax.smartcardio.CardTerminal

import net.sf.scuba.smartcards.CardServiceException

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.bririvik.id.model.CardAuthModel
import org.bririvik.id.model.CardFileModel
import org.bririvik.id.model.CardPassiveAuthModel
import org.bririvik.id.model.CardReaderModel
import org.bririvik.id.model.CitizenInfoModel
import org.bririvik.id.model.CitizenPhotoModel
import org.bririvik.id.model.ConcurrentModel
import org.bririvik.id.model.DSCertModel
import org.bririvik.id.model.EFDG13Model
import org.bririvik.id.model.ErrorModel
import org.bririvik.id.model.InfoModel
import org.bririvik.id.model.MRZInfoModel

/**
 * One instance serves one terminal and keeps per-card state between calls. It writes into a map
 * shared with its creator, and a later write under the same key replaces the earlier one, so only
 * the latest result or error per key remains.
 */
class ChipCardReader (
    private val cardTerminal: CardTerminal,
    private val models: ConcurrentHashMap<String, ConcurrentModel>
){
    /**
     * Raw DG14 bytes from the latest doChipAuth, kept alongside the parsed dg14 that is built from
     * a copy of them.
     */
    private var dg14Bytes: ByteArray? = null
    private var dg14: DG14File? = null
    private var dg13: DG13File? = null
    private var dg13Model: EFDG13Model? = null
    private var dg1: DG1File? = null
    /**
     * Cache of the parsed face file; it is also readable from outside, and readCard replaces it on
     * each read.
     */
    var dg2: DG2File? = null
    private var dg15: DG15File? = null
    /**
     * Raw SOD bytes, set by readCard and passed on by readDataGroups; stays null when a read did
     * not reach the SOD.
     */
    private var sodData: ByteArray? = null
    /**
     * Parsed SOD that doPassiveAuth requires; if readCard has not set it, the sod!! access throws
     * and an ErrorModel is stored instead.
     */
    private var sod: SODFile? = null
    private var dsCert: DSCertModel? = null
    private var citizenPhoto = CitizenPhotoModel()
    /**
     * Reset to false at the start of every doChipAuth, so it reflects only the latest attempt.
     */
    private var chipAuthPassed = false

    private var cardChannel : CardChannel? = null
    /**
     * Overwritten from the MRZ model at the start of readCard. The PACE key takes its last six
     * characters, so a value shorter than six makes substring throw, which ends the read with
     * false.
     */
    private var documentNumber = "088005563"
    private var citizenInfo = CitizenInfoModel()

    init {
        logger.setLevel(SICI.LOG_LEVEL)
    }

    companion object {
        private val logger = Logger.getLogger(ChipCardReader::class.java.name)
        /**
         * Copies the stream into a byte array in 16 KiB chunks until read returns -1; an empty
         * stream gives an empty array, and the stream is left open for the caller to close.
         */
        @JvmStatic
        fun readAll(inputStream: InputStream): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)

            var readBytes: Int
            // The also block stores the count before the -1 test, so each pass writes exactly the
            // bytes just read.
            while (inputStream.read(buf, 0, buf.size).also { readBytes = it } != -1) {
                byteArrayOutputStream.write(buf, 0, readBytes)
            }
            byteArrayOutputStream.flush()
            return byteArrayOutputStream.toByteArray()
        }
    }

    fun isChipAuthPassed()  = chipAuthPassed
    /**
     * Builds one CardFileModel from DG1, DG2, DG15, DG13 and DG14, plus the raw SOD when present,
     * parsing only files not already cached. Any failure stops the build, so nothing is stored
     * under the file model's type, and an ErrorModel is stored instead.
     */
    fun readDataGroups( service: PassportService ) {
        try {

            if (dg1 == null) dg1 = DG1File(service.getInputStream(PassportService.EF_DG1))
            val cardFileModel = CardFileModel ( "DG1" , dg1!!.encoded)
            if (dg2 == null) dg2 = DG2File(service.getInputStream(PassportService.EF_DG2))
            cardFileModel.setDg2Data(dg2!!.encoded)

            if (dg15==null) dg15 = DG15File(service.getInputStream(PassportService.EF_DG15))
            cardFileModel.setDg15Data(dg15!!.encoded)
            if (dg13==null) dg13 = DG13File(service.getInputStream(PassportService.EF_DG13))
            cardFileModel.setDg13Data(dg13!!.encoded)
            if (dg14==null) dg14 = DG14File(service.getInputStream(PassportService.EF_DG14))
            cardFileModel.setDg14Data(dg14!!.encoded)
            if (sodData != null) cardFileModel.setSodData(sodData)
            models[cardFileModel.type] = cardFileModel

        }
        catch (e: Exception) {
            logger.warning("read Data Group file$e")
            val errorModel = ErrorModel(e.message)
            models["Error"] = errorModel
        }
    }

    /**
     * Rereads DG14 each time, replacing the cache, and runs EAC chip authentication with the fixed
     * ECDH AES-CBC-CMAC-256 protocol for each ChipAuthenticationPublicKeyInfo. The flag becomes
     * true after the first success. If a later key then throws, the flag stays true while an error
     * is also stored.
     */
    fun doChipAuth( service: PassportService) {
        chipAuthPassed = false
        try {
            // The bytes are read first and parsed from a copy, so the raw form stays available in
            // dg14Bytes.
            dg14Bytes = readAll(service.getInputStream(PassportService.EF_DG14))
            dg14 = DG14File(ByteArrayInputStream(dg14Bytes))
            val securityInfos = dg14!!.securityInfos
            // Chip authentication with each public key listed in DG14
            for (securityInfo in securityInfos) {
                if (securityInfo is ChipAuthenticationPublicKeyInfo) {
                    service.doEACCA(securityInfo.keyId, SecurityInfo.ID_CA_ECDH_AES_CBC_CMAC_256, securityInfo.objectIdentifier, securityInfo.subjectPublicKey)
                    chipAuthPassed = true
                    logger.info("aaaChip authenticate pass")
                }
            }

        } catch ( e : Exception ) {
            logger.warning("do Chip Auth$e")
            val errorModel = ErrorModel(e.message)
            models["Error"] = errorModel
        }
        finally {
            // Runs whether or not an exception occurred, so a CardAuthModel is published after
            // every call, with false when no key succeeded.
            val cardAuthModel = CardAuthModel(chipAuthPassed)
            models[cardAuthModel.type] = cardAuthModel
        }
    }

    /**
     * Checks the SOD signature with the document signer certificate it contains, then compares
     * digests of DG1 and DG2, then of DG13, DG14 and DG15, against the stored hashes. The first
     * failing group stores false and returns, so DG13 to DG15 are read only after the first check
     * passes. A missing hash entry is null and counts as a mismatch.
     */
    fun doPassiveAuth( service: PassportService) {
        try {
            val digestEngine = MessageDigest.getInstance(sod!!.digestAlgorithm)
            // Data group hashes stored in the SOD, keyed by data group number
            val storedHashes = sod!!.dataGroupHashes
            // The hashes count only when the SOD is signed by the document signer certificate it holds
            val signature = Signature.getInstance(when (val algorithm = sod!!.digestEncryptionAlgorithm) {
                "RSA" -> sod!!.signerInfoDigestAlgorithm.replace("-", "") + "withRSA"
                "SSAwithRSA/PSS" -> "RSASSA-PSS"
                else -> algorithm
            })
            // The name chosen above maps plain RSA to the signer digest plus "withRSA", so
            // "SHA-256" gives "SHA256withRSA", and the PSS form to "RSASSA-PSS". Any PSS
            // parameters in the SOD must be set before initVerify.
            sod!!.digestEncryptionAlgorithmParams?.let { signature.setParameter(it) }
            signature.initVerify(sod!!.docSigningCertificate)
            signature.update(sod!!.eContent)
            val signed = signature.verify(sod!!.encryptedDigest)
            if (dg1 == null) dg1 = DG1File(service.getInputStream(PassportService.EF_DG1))
            val digestDG1 = digestEngine.digest(dg1!!.encoded)
            if (dg2 == null) dg2 = DG2File(service.getInputStream(PassportService.EF_DG2))
            val digestDG2 = digestEngine.digest(dg2!!.encoded)
            // The signature result is used only here; an unsigned SOD fails even when every hash
            // matches.
            if (!signed || !Arrays.equals(digestDG1, storedHashes[1]) || !Arrays.equals( digestDG2 , storedHashes[2])  ) {
                val cardPassiveAuthModel = CardPassiveAuthModel(false)
                models[cardPassiveAuthModel.type] = cardPassiveAuthModel
                return
            }
            // DG13 is hashed from bytes read again from the card, not from the cached dg13 object.
            val digestDG13 = digestEngine.digest(readAll(service.getInputStream(PassportService.EF_DG13)))
            if (dg14 == null) dg14 = DG14File(service.getInputStream(PassportService.EF_DG14))
            val digestDG14 = digestEngine.digest(dg14!!.encoded)
            if (dg15 == null) dg15 = DG15File(service.getInputStream(PassportService.EF_DG15))
            val digestDG15 = digestEngine.digest(dg15!!.encoded)

            if (!Arrays.equals(digestDG13, storedHashes[13]) || !Arrays.equals(digestDG14, storedHashes[14]) || !Arrays.equals(digestDG15, storedHashes[15])) {
                val cardPassiveAuthModel = CardPassiveAuthModel(false)
                models[cardPassiveAuthModel.type] = cardPassiveAuthModel
                return
            }
            val cardPassiveAuthModel = CardPassiveAuthModel(true)
            models[cardPassiveAuthModel.type] = cardPassiveAuthModel
        } catch ( e : Exception ) {
            logger.warning("do Passive Chip Auth$e")
            val errorModel = ErrorModel(e.message)
            models["Error"] = errorModel
        }
    }

    /**
     * Returns true only when every step through doPassiveAuth ran without throwing out of the
     * inner try. The helper methods catch their own errors, so failed chip or passive
     * authentication still gives true, and their outcome is only in the models.
     */
    fun readCard( model :  MRZInfoModel) : Boolean  {
        var res = false
        documentNumber = model.documentNumber
        var service : PassportService? = null
        // The channel is created once and reused by later reads, including one left by
        // readReaderInfo.
        if ( cardChannel == null) cardChannel = CardChannel(cardTerminal)
        try {
                logger.info("Start to read ")
                cardChannel!!.open()
                // Clears the caches so that files from a previous card are not reused by the
                // helper methods.
                dg1 = null
                dg2 = null
                dg13 = null
                dg14 = null
                dg15 = null
                sodData = null
            service = PassportService(cardChannel!!, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 223, false, false)
            try {
                service.open()
                // Authenticate with each access info, keyed by the last six digits of the document number
                val securityInfos = CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS)).securityInfos
                val n = documentNumber.length
                val paceKey = PACEKeySpec.createCANKey( documentNumber.substring(n - 6, n) )
                var secure = false
                // PACE runs once for each PACEInfo listed in EF.CardAccess; secure tells
                // sendSelectApplet whether any PACE session was set up.
                for (p in securityInfos) if (p is PACEInfo) {
                    service.doPACE(paceKey, p.objectIdentifier, PACEInfo.toParameterSpec(p.parameterId))
                    secure = true
                }
                service.sendSelectApplet(secure)

                logger.info("Start read citizen")
                // DG13 is read before anything else because its ID number and dates are needed for
                // the BAC fallback below.
                dg13 = DG13File(service.getInputStream(PassportService.EF_DG13))
                val citizenDetails = dg13!!.readCitizenInfo()

                try {
                    // A one-byte read of EF.COM probes access; only if it throws is BAC run.
                    service.getInputStream(PassportService.EF_COM).read()
                }catch (e: Exception) {
                    // Fall back to a key built from the ID number and the birth and expiry dates
                    val idNumber = citizenDetails.idNumber!!
                    // For example, dates are parsed as ISO date-times and formatted as yyMMdd, so
                    // "1990-05-17T00:00" becomes "900517"; the document number part is the last
                    // six characters of the ID number.
                    val bacDocumentNumber = idNumber.substring(idNumber.length-6, idNumber.length)
                    val sdf = DateTimeFormatter.ofPattern("yyMMdd")
                    val dob = sdf.format(LocalDateTime.parse(citizenDetails.dateOfBirth))
                    val doe = sdf.format(LocalDateTime.parse(citizenDetails.dateOfExpiry))
                    val bacKey = BACKey(bacDocumentNumber,  dob , doe )
                    service.doBAC(bacKey)
                }


                val m = CitizenInfo()

                m.idNumber = citizenDetails.idNumber
                m.fullName = citizenDetails.fullName
                m.dateOfBirth = citizenDetails.dateOfBirth
                m.gender = citizenDetails.gender
                m.nationality = citizenDetails.nationality
                m.dateOfIssue = citizenDetails.dateOfIssue
                m.dateOfExpiry = citizenDetails.dateOfExpiry
                // The spouse field to copy depends on the holder's gender
                if (m.gender!!.equals("Nam", ignoreCase = true)) {
                    m.spouseName = citizenDetails.wifeName
                } else {
                    m.spouseName = citizenDetails.spouseName
                }
                m.placeOfOrigin = citizenDetails.placeOfOrigin
                m.placeOfResidence = citizenDetails.placeOfResidence

                m.ethnicity = citizenDetails.ethnicity
                m.religion = citizenDetails.religion
                m.fatherName = citizenDetails.fatherName
                m.motherName = citizenDetails.motherName
                m.cardId = citizenDetails.cardId
                m.oldIdNumber = citizenDetails.oldIdNumber
                m.personalIdentification = citizenDetails.personalIdentification
                logger.info("Read Citizen done")

                // The same citizenInfo instance is reused across reads and stored again under
                // "CitizenInfo".
                citizenInfo.reset()
                citizenInfo.setCitizenInfo(m)
                models["CitizenInfo"] = citizenInfo

                logger.info("Start read face ")
                val dg2CardImgInputStream = service.getInputStream(PassportService.EF_DG2)
                dg2 = DG2File(dg2CardImgInputStream)
                dg2CardImgInputStream.close()
                val allFaceImageInfos: MutableList<FaceImageInfo> = ArrayList()
                for (faceInfo in dg2!!.faceInfos) {
                    allFaceImageInfos.addAll(faceInfo.faceImageInfos)
                }
                logger.info("Read face done")
                // Only the first face image across all face infos is used; with none, no photo
                // models are stored.
                if (!allFaceImageInfos.isEmpty()) {
                    val faceImageInfo = allFaceImageInfos.iterator().next()
                    val imageLength = faceImageInfo.imageLength
                    val dataInputStream = DataInputStream( faceImageInfo.imageInputStream)
                    val buffer = ByteArray(imageLength)
                    // readFully throws if the image stream ends before imageLength bytes are read.
                    dataInputStream.readFully(buffer, 0, imageLength)

                        if (citizenDetails != null) {
                            val inputStream: InputStream = ByteArrayInputStream(buffer, 0, imageLength)
                            citizenPhoto.reset()
                            citizenPhoto.setPhoto(readAll(inputStream))
                            models["CitizenPhoto"] = citizenPhoto
                            // A separate model holding the same photo bytes is stored under its
                            // own key.
                            val evtFacePhotoModel = CitizenPhotoModel(citizenPhoto.photo)
                            models["EvtFacePhoto"] = evtFacePhotoModel
                        }
                    dataInputStream.close()
                }
                logger.info("Start Read  SOD")
                val ins = service.getInputStream(PassportService.EF_SOD)
                sodData = readAll(ins)
                val certIn: InputStream = ByteArrayInputStream(sodData)
                sod = SODFile(certIn)
                // Document signer certificate, sent as Base64 of its PEM text
                val encodedCert = sod!!.docSigningCertificate.encoded
                // The stored string is Base64 of the PEM text, so decoding it once gives the PEM
                // and decoding its body again gives the DER certificate.
                val pemC = Base64.getEncoder().encodeToString(encodedCert)
                val pubCert = "-----BEGIN CERTIFICATE-----\n"+ pemC + "\n"+"-----END CERTIFICATE-----"
                val pubBytes = Base64.getEncoder().encodeToString( pubCert.toByteArray())

                logger.info("Read SOD finish")

                val certModel = DSCertModel(pubBytes)
                models[certModel.type] = certModel
                ins.close()
                certIn.close()

                // Chip authentication runs before readDataGroups, so the DG14 it caches is the one
                // the file model and passive authentication reuse.
                doChipAuth(service)
                val infoModel = InfoModel()
                // The read-done status is published before file collection and passive
                // authentication, whatever chip authentication returned.
                infoModel.setEvent(SICI.Event.CARD_EVENT)
                infoModel.setCardStatus(SICI.CardStatus.CARD_READ_DONE)
                models[infoModel.type] = infoModel

                readDataGroups(service)
                doPassiveAuth(service)
                cardChannel?.close()
                service.close()
                logger.info("Read card success")
                res = true

            } catch (e: CardServiceException) {
                // Failures are told apart by message text; both authentication failures are
                // reported to the map as the "MRZToken" error.
                if (e.message!!.contains("Sending general authenticate failed")) {
                    logger.warning("Số căn cước công dân không đúng ")
                    val errorModel = ErrorModel("MRZToken")
                    models["Error"] = errorModel
                } else if (e.message!!.contains("PCD side exception in authentication token generation step")) {
                    logger.warning("Wrong MRZ " + e.message)
                    val errorModel = ErrorModel("MRZToken")
                    models["Error"] = errorModel
                } else {
                    logger.warning("Process Card "+ e)
                    val errorModel = ErrorModel(e.message)
                    models["Error"] = errorModel
                }
            }
        } catch (ex: CardServiceException) {
            // Failures outside the inner try, such as opening the channel, are only logged; no
            // ErrorModel is stored.
            logger.warning("Card Open "+ ex)
        } catch (ex  : Exception) {
            logger.warning("Exception $ex")
        } catch (e: Throwable) {
            logger.warning("Card Open $e")
        }
        finally {
            cardChannel?.close()
            service?.close()
            // Returning inside finally means the method always returns res and never throws,
            // whatever was raised above.
            return res
        }

    }

    /**
     * Replaces cardChannel with a new channel, opens it only to read the ATR as hex, then closes
     * it; readCard later reuses this same channel object.
     */
    fun readReaderInfo  (): CardReaderModel {
        cardChannel = CardChannel(cardTerminal)
        cardChannel!!.open()
        val atr =  ByteUtils.toHexString( cardChannel!!.atr  )
        cardChannel!!.close()
        return CardReaderModel( cardTerminal.name , atr)
    }

}
