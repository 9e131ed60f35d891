package org.bririvik.id;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;

import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.FaceRectModel;

/**
 * Interface giữa phần mềm và thiết bị Sici
 */
public interface SICI {
    /**
     * Level cho logger
     */
    Level LOG_LEVEL = Level.ALL;
    /**
     * Đọc serial trên thiết bị.
     */
     String readSerial();
    /**
     * Đọc trạng thái đầu đọc như đã liệt kê ở CardStatus.
     */
     CardStatus readCardStatus();
    /**
     * Bắt đầu nhận sự kiện từ thiết bị
     *
     */
     void startAgent();
    /**
     * Dừng nhận sự kiện từ thiết bị
     *
     */
     void stopAgent();
    /**
     * Lấy thông tin citizen đã đọc.
     *
     */
     CitizenInfoModel getCitizenInformation();
    /**
     * Đặt tên máy ảnh cho camera
    */
     boolean setCameraFaceName(String name);
    /**
     * Lấy tên camera
     */
     String getCameraFaceName();
    /**
     * lấy deviceid
     */
     String getDeviceId();
    /**
     * Thông tin khuôn mặt trả về dưới dạng chuỗi.
     */
     String getFaceInformation();
    /**
     * Ảnh khuôn mặt lấy từ máy ảnh
     */
     BufferedImage getFaceImage();
    /**
     * Danh sách vùng khuôn mặt
     */
     ArrayList<FaceRectModel> getFaceRectList();
    /**
     * Thông tin dsCert
     */
     String getCertificate();
    /**
     * Stop getting facial image
     */
     boolean stopFaceCamera();
    /**
     * Start MRZ Reader camera.
     */
     void startMRZReader();
    /**
     * validate Card Certification
     */
     boolean cardAuthenticate();
    /**
     * Đăng ký nhận sự kiện từ SICI
     */
     void addEventListener(SICIListener listener);
    /**
     * Ngừng nhận sự kiện từ SICI.
     */
     void removeEventListener(SICIListener listener);
    /**
     * Bắt đầu HTTP server đi kèm với Device.
     */
     void enableHTTPServer(boolean enabled);
    /**
     * Đọc serial trên thiết bị.
     */
     String scanSerial();
     void setOnlyDeviceCam(boolean enabled);
    /**
     * Phát hiện khuôn mặt từ ảnh
     */
     FaceRectModel detectFaceFromImage(byte[] imageData);
    /**
     * Trả về thông tin khuôn mặt từ ảnh
     */
     FaceRectModel compareFaceFeatures(byte[] imageData, float[] features);
    /**
     * Trích xuất đặc trưng khuôn mặt từ ảnh
     */
     float[] getFaceFeatures(byte[] imageData);
    /**
     * Đăng ký khuôn mặt từ ảnh
     */
     boolean registerFace(byte[] imageData);
    /**
     * Reset trạng thái đọc thẻ
     */
     boolean resetReadCard();
    /**
     * Bắt đầu camera nhận diện khuôn mặt
     */
     boolean startFaceCamera();
    /**
     * Đặt chế độ chạy song song
     */
     void setHybridRun(boolean enabled);
    /**
     * Trạng thái của agent
     */
     int getProcessState();

    /**
     * Trạng thái đọc CCCD
     */
    enum CardStatus {
        /**
         * Of these statuses, the event listeners act only on CARD_PRESENT, CARD_NOT_PRESENT and
         * CARD_READ_DONE.
         */
        READER_NOT_READY,           // Agent không sẵn sàng xử lí
        READER_READY,               // Agent đã sẵn sàng xử lí nhưng chưa có sự kiện gì
        CARD_NOT_PRESENT,           // Không có DC (DCCD cũ hoặc CCCD gắn chip)
        CARD_PRESENT,               // Có DC được đưa vào đầu đọc thẻ
        CARD_READING,               // DC đang được đọc vào
        CARD_READ_DONE,             // DC đã đọc vào thành công
    }

    /**
     * Trạng thái đọc ảnh
     */
    enum FaceStatus {
        NONE,                   // Không có gì
        READ_ERROR,             // Đọc lỗi ảnh
        /**
         * Initial value in both listener classes. FACE_EVENT moves it to FACE_READY.
         */
        FACE_NOT_READY,         // Ảnh chưa sẵn sàng
        /**
         * HTTPServerTask also sets this on INFO_START_GET_FACE, and resets it on card removal.
         * SICIDeviceController never resets it.
         */
        FACE_READY,             // Đã đọc ảnh xong
    }

    enum CertStatus {
        NONE,                   // Không có gì
        READ_ERROR,             // Đọc lỗi chứng thư số
        CERT_NOT_READY,         // Chứng thư số chưa sẵn sàng
        CERT_READY,             // Đã đọc chứng thư số thành công
    }

    enum InforStatus {
        NONE,                   // Không có gì
        READ_ERROR,             // Đọc lỗi thông tin
        INFOR_NOT_READY,        // Thông tin chưa sẵn sàng
        INFOR_READY,             // Đã đọc thông tin thành công
        INFOR_STOP_GET_FACE,    // Khuôn mặt đã được chụp xong
        /**
         * Receiving this status marks the face as ready in HTTPServerTask before any image has
         * arrived.
         */
        INFO_START_GET_FACE,    // Bắt đầu chụp khuôn mặt
    }

    /**
     * Trạng thái sự kiện
     */
    enum Event {
        NONE_EVENT,             // Không có gì
        /**
         * Carries the reader status in CitizenInfoModel.getCardStatus().
         */
        CARD_EVENT,             // Sự kiện thẻ - đọc thẻ
        ERROR_EVENT,            // Có lỗi xảy ra
        CITIZEN_EVENT,          // Có thông tin đọc thẻ
        /**
         * Listeners expect getFaceRectModel() and getFaceImage() to be non-null with this event.
         */
        FACE_EVENT,             // Trích xuất ảnh khuôn mặt bằng Agent
        CERT_EVENT,             // Trích xuất chứng thư số từ thẻ
        DEVICE_EVENT,           // Thông tin thiết bị
        /**
         * Listeners expect getPhoto() to return encoded image bytes, not a decoded image.
         */
        IMAGE_EVENT,            // Trích xuất ảnh từ thẻ CCCD
        CARD_AA_AUTH,           // Trạng thái chứng thực thẻ - AA
        CARD_PA_AUTH,           // Trạng thái chứng thực thẻ - PA
        /**
         * Handled only by SICIDeviceController; HTTPServerTask just logs it.
         */
        SOD_FILE,               // File SOD từ thẻ
        INFOR_EVENT,            // Thông tin masking
        /**
         * Neither listener acts on this event.
         */
        CARD_AUTH,              // Trạng thái chứng thực thẻ
    }

}
