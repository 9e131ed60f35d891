/*
 * Bridges device events to local Socket.IO clients. startSocketServer opens a localhost server on
 * the given port, and the SICIEventHandler registered in the constructor turns each SICI event
 * into JSON, which sendMessage wraps in a MessagePayload and broadcasts under an event name with a
 * fixed numeric id. Clients can also send a device-control event, which handleDeviceControl parses
 * into a DeviceControlModel, uses to start or stop the face camera, and answers on the same event.
 * The handler keeps the latest card, device, face and citizen data in fields of the outer class,
 * and CARD_NOT_PRESENT resets the card-related ones. Broadcasts happen only after
 * startSocketServer has run; events that arrive earlier update the fields but send nothing.
 */
package org.bririvik.id;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Base64;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bririvik.id.model.CardInfo;
import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.CitizenModel;
import org.bririvik.id.model.DeviceControlModel;
import org.bririvik.id.model.DeviceInfo;
import org.bririvik.id.model.FaceRectModel;
import org.bririvik.id.model.ImageFaceModel;

public class HTTPServerTask {
    private static final Logger logger = Logger.getLogger(HTTPServerTask.class.getName());
    /**
     * Event name used both for requests from clients and for the replies handleDeviceControl sends
     * back.
     */
    private static final String DeviceControlEvent = "device-control";
    /**
     * Envelope for every socket message: a numeric id naming the kind of update, and a body held
     * as a parsed JSON tree rather than as text. It is a non-static inner class, so each instance
     * belongs to an HTTPServerTask.
     */
    public class MessagePayload {
        private int id;
        private Object message; // Use Object to hold the raw JSON content

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Object getMessage() {
            return message;
        }

        /**
         * Parses the text with Jackson and stores the tree. If parsing fails, the stack trace is
         * printed and the previous value is kept, which is null for a new payload.
         */
        public void setMessage(String jsonString) {
            try {
                this.message = new ObjectMapper().readTree(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the body back to JSON text so it can be parsed a second time into a model class,
         * and returns null if writing fails. When Gson filled the body, it is a plain map or list,
         * which Jackson writes as the matching JSON.
         */
        private String getMessageAsString() {
            try {
                return new ObjectMapper().writeValueAsString(message);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public String toString() {
            try {
                return new ObjectMapper().writeValueAsString(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    /**
     * Port the Socket.IO server binds to; the constructor sets it once.
     */
    int port;
    private SICI sici;
  
    //Socket.IO server
    private SocketIOServer socketServer;
    /**
     * Holds the last face-photo JSON broadcast for the current card. It keeps this default text
     * until a photo arrives and gets it back when the card is removed.
     */
    private String facePhotoJson = """
                {
                	"type": "error,"
                	"errorCode": "404,"
                	"errorDetail": "Not available"
                }
                """;

    /**
     * Shared Gson instance for parsing client requests and for building broadcast bodies. Pretty
     * printing only adds whitespace, which setMessage's reparse drops.
     */
    Gson gson = new GsonBuilder().setPrettyPrinting().create();

   
    /**
     * Its flags are updated in place by the CARD_EVENT branch, so each card-info broadcast carries
     * the combined present and read-completed state.
     */
    private CardInfo cardInfo = new CardInfo(); 
    /**
     * Filled from DEVICE_EVENT and broadcast as device-info.
     */
    private DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Reused for every camera frame; FACE_EVENT overwrites its rectangle and image data before
     * each image-face broadcast.
     */
    private ImageFaceModel faceImageModel = new ImageFaceModel();
    /**
     * Set to FACE_READY by FACE_EVENT or by an INFOR_EVENT that starts face capture, and back to
     * FACE_NOT_READY when the card is removed.
     */
    SICI.FaceStatus faceStatus = SICI.FaceStatus.FACE_NOT_READY;
    /**
     * Replaced with a card-gone text when the card is removed.
     */
    String cardErrorJson = """
                {
                	"type": "error,"
                	"errorCode": "404,
                	"errorDetail": "Not available"
                }
                """;
    /**
     * Holds the last dscert body after CERT_EVENT and is reset to default text when the card is
     * removed.
     */
    String dsCertJson = """
                {
                	"type": "error,"
                	"errorCode": "404,
                	"errorDetail": "Not available"
                }
                """;
    /**
     * Copy of the latest citizen data, rebuilt on each CITIZEN_EVENT.
     */
    private CitizenModel citizenModel = new CitizenModel();
    /**
     * Set on CARD_PRESENT and cleared on CARD_NOT_PRESENT.
     */
    boolean cardPresent = false;
    
    public void startSocketServer() {
    	// Calling this more than once has no further effect once the server has started. Binding
    	// to localhost means only clients on this machine can connect, and a browser's Origin
    	// header must name a page of this machine too.
    	if(!serverStarted) {
    	// Configure Socket.IO server
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        // The handshake result comes straight from isLocalOrigin, so a connection with no Origin
        // header is accepted as well.
        config.setAuthorizationListener(data -> new AuthorizationResult(isLocalOrigin(data.getHttpHeaders().get("Origin"))));
        // Initialize the Socket.IO server
        socketServer = new SocketIOServer(config);
        // Handle client connections
        socketServer.addConnectListener(client -> {
            System.out.println("Client connected: " + client.getSessionId());
        });
        // Registered with Object.class, so the listener gets whatever the library decoded the
        // argument into; handleDeviceControl then works on its toString() text.
        socketServer.addEventListener(DeviceControlEvent, Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ackSender) {
                handleDeviceControl(client, data.toString());
            }
        });

        // Handle client disconnections
        socketServer.addDisconnectListener(client -> {
            System.out.println("Client disconnected: " + client.getSessionId());
        });
        // Start the Socket.IO server
        socketServer.start();
        // Set only after start() returns. Until then sendMessage drops broadcasts, and once it is
        // set a second call skips setup.
        serverStarted = true;
        System.out.println("Socket.IO Server started on port " + port);
    	}
    }
    
    /**
     * Reads a request shaped like {"id":n,"message":{"startFaceCamera":true}}, runs the camera
     * command and replies only to the sender. Gson reads the envelope with the body as a generic
     * value, Jackson writes that value back to text, and Gson reads it again as a
     * DeviceControlModel.
     */
    private void handleDeviceControl(SocketIOClient client, String data) {
        System.out.println("Received generic message: " + data);
        try {
            MessagePayload payload = gson.fromJson(data, MessagePayload.class);

            if(payload!= null) {
                String inputMessage = payload.getMessageAsString();
                DeviceControlModel deviceControlModel = gson.fromJson(inputMessage, DeviceControlModel.class);
                if(deviceControlModel!= null) {
                    // Echo the request back with the camera result
                    if (deviceControlModel.startFaceCamera) {
                        // The flag is replaced by the boolean the camera call returned. For
                        // example, a request with false runs stopFaceCamera, and the reply carries
                        // that call's result.
                        deviceControlModel.startFaceCamera = sici.startFaceCamera();
                    }
                    else {
                        deviceControlModel.startFaceCamera = sici.stopFaceCamera();
                    }
                    MessagePayload outData = new MessagePayload();
                    outData.setMessage(gson.toJson(deviceControlModel));
                    // Replies always use id 9, whatever id the request carried.
                    outData.setId(9);
                    client.sendEvent(DeviceControlEvent, outData);
                } else {

                    // Reached when the body parses to null, for example when the message field is
                    // missing or is JSON null.
                    client.sendEvent(DeviceControlEvent,
                            "{ \"id\": 0, \"message\": { \"error\": \" Can't parse Json message\" } }");
                }
            } else{
                // Reached when the envelope itself parses to null, as for empty input.
                client.sendEvent(DeviceControlEvent,
                        "{ \"id\": 0, \"message\": { \"error\": \" Can't parse Json message\" } }");
            }

        } catch (Exception e) {
            // gson.toJson quotes and escapes the exception text so the reply stays valid JSON; a
            // null message becomes the literal null.
            String errorResponse = "{ \"id\": 0, \"message\": { \"error\": " + gson.toJson(e.getMessage()) + " } }";
            client.sendEvent(DeviceControlEvent, errorResponse);
        }
    }
    /**
     * True for a client that names no page, such as a program, and for pages served by localhost.
     */
    private static boolean isLocalOrigin(String origin) {
        if (origin == null) {
            return true;
        }
        try {
            // URI.getHost keeps the brackets of an IPv6 literal, hence the bracketed loopback. An
            // origin with no host part, such as a bare word, gives a null host and is refused.
            String host = URI.create(origin).getHost();
            return "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        } catch (IllegalArgumentException e) {
            // An Origin value that cannot be parsed as a URI is refused.
            return false;
        }
    }

    //Broadcasts to all clients; the channel argument is not used
    private void sendMessage(SocketIOServer socket, String channels, String event, int id, String message) {
    	// The message must be JSON text, since setMessage parses it; if parsing fails the payload
    	// is still broadcast, with a null body.
    	MessagePayload payload = new MessagePayload();
        payload.setMessage(message);
        payload.setId(id);
    	if(serverStarted) {
            socket.getBroadcastOperations().sendEvent(event, payload);
    	}
    }
    
    /**
     * The hook stops the server that startSocketServer assigned and clears serverStarted, so later
     * sendMessage calls do nothing.
     */
    public void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Shutting down Socket.IO Server");
            socketServer.stop();
            serverStarted = false;
        }));
    }

    boolean serverStarted = false;

    /**
     * Registers with the device at once, but nothing is broadcast until startSocketServer is
     * called.
     */
    public HTTPServerTask(int port, SICI sici) {
        this.port = port;
    	this.sici = sici;
        // eventListener is declared further down, yet it is already set here because instance
        // field initializers run before the constructor body.
        sici.addEventListener(eventListener);
    	logger.setLevel(SICI.LOG_LEVEL);
    }

    private SICIEventHandler eventListener = new SICIEventHandler();

    HttpServer httpServer = null;
    /**
     * Maps each SICI event to updated shared state and at most one broadcast. Ids: card-info
     * 30/31/32, citizen-info 1, dscert 2, face-photo 4, image-face 5, device-info 6, aa-auth 7,
     * pa-auth 8, error 0.
     */
    class SICIEventHandler implements SICIListener {

        @Override
        public void onSICIEvent(CitizenInfoModel citizenModel, SICI.Event event) {
            String sentJson;
            switch(event) {
            case CARD_EVENT:
                SICI.CardStatus cardStatus = citizenModel.getCardStatus();
                logger.info("Card status " + cardStatus.name());
                // Only these three statuses broadcast; the reader and reading statuses are logged
                // above and otherwise ignored.
                switch(cardStatus) {
                case CARD_PRESENT:
                    cardPresent = true;
                    cardInfo.isCardPresent = true;
                    sentJson = gson.toJson(cardInfo);
                    sendMessage(socketServer, "ihub-device", "card-info", 30, sentJson);
                    break;
                case CARD_NOT_PRESENT:
                    cardPresent = false;
                    // Removing the card resets the cached card texts and the face status so
                    // nothing from the previous card remains, and the broadcast then reports both
                    // flags false.
                    cardErrorJson = "{\"type\": \"error,\"\"errorCode\": \"410,\"\"errorDetail\": \"Card is gone\"}";
                    cardInfo.isCardPresent = false;
                    cardInfo.isCardReadCompleted = false;

                    facePhotoJson = "{\"type\": \"error,\"\"errorCode\": \"404,\"\"errorDetail\": \"Not available\"}";
                    dsCertJson = "{\n\"type\": \"error,\"\"errorCode\": \"404,\"errorDetail\": \"Not available\"}\n";

                    faceStatus = SICI.FaceStatus.FACE_NOT_READY;
                    sentJson = gson.toJson(cardInfo);
                    sendMessage(socketServer, "ihub-device", "card-info", 31, sentJson);
                    break;
                case CARD_READ_DONE:
                    cardInfo.isCardReadCompleted = true;
                    sentJson = gson.toJson(cardInfo);
                    sendMessage(socketServer, "ihub-device", "card-info", 32, sentJson);
                    break;

                }
                break;

            case ERROR_EVENT:
                System.out.println("Error event " + citizenModel.getErrorDetail());
                if(citizenModel.getErrorDetail() != null) {
                    // Skipped when the detail is null.
                    sentJson = "{\"error\": " + gson.toJson(citizenModel.getErrorDetail()) + "}";
                    sendMessage(socketServer, "ihub-device", "error", 0, sentJson);
                }

                break;
            case CITIZEN_EVENT:
                logger.info("Got citizen Info" + citizenModel.getFullName());
                // Qualified with HTTPServerTask.this because the parameter of the same name
                // shadows the outer field.
                HTTPServerTask.this.citizenModel = new CitizenModel(citizenModel);
                sentJson = gson.toJson(HTTPServerTask.this.citizenModel);
                sendMessage(socketServer, "ihub-device", "citizen-info", 1, sentJson);
                break;

            case FACE_EVENT:
                FaceRectModel faceRectModel = citizenModel.getFaceRectModel();
                BufferedImage faceImage = citizenModel.getFaceImage();
                System.out.println("Got face image from camera with H=" + faceImage.getHeight()
                        + " W=" + faceImage.getWidth() + " face X = " + faceRectModel.x + " face Y = " + faceRectModel.y
                        + " face Height = " + faceRectModel.height + " face Width = " + faceRectModel.width + " face score = " + faceRectModel.score);
                faceStatus = SICI.FaceStatus.FACE_READY;

                faceImageModel.SetFaceRect(faceRectModel.x, faceRectModel.y, faceRectModel.width, faceRectModel.height, faceRectModel.score, faceRectModel.liveness);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    // Encodes the frame as JPEG in memory. A write failure is rethrown through
                    // sneakyThrow, which ends this event before anything is sent.
                    ImageIO.write(faceImage, "jpeg", baos);
                }
                catch(IOException ex) {
                    // Propagate the checked exception unchanged to the caller
                    throw sneakyThrow(ex);
                }
                byte[] bytes = baos.toByteArray();

                // Base64 turns the JPEG bytes into JSON-safe text, with every 3 bytes becoming 4
                // characters, so a 3000-byte JPEG becomes 4000 characters.
                String data = Base64.getEncoder().encodeToString(bytes);
                faceImageModel.data = data;
                sentJson = data.replaceAll("\\\\u003d", "");
                faceImageModel.data = sentJson;
                sentJson = gson.toJson(faceImageModel);
                sendMessage(socketServer, "ihub-device", "image-face", 5, sentJson);
                break;

            case IMAGE_EVENT:
                logger.info("Got face image as byte array with length" + citizenModel.getPhoto().length);
                facePhotoJson = Base64.getEncoder().encodeToString(citizenModel.getPhoto());
                // Base64 uses only letters, digits, '+', '/' and '=', so the photo can sit between
                // quotes unescaped and the body stays valid JSON.
                facePhotoJson = "{\"face_photo\":\"" + facePhotoJson + "\"}";
                sendMessage(socketServer, "ihub-device", "face-photo", 4, facePhotoJson);
                break;

            case CERT_EVENT:
                logger.info("Got DSCert hex string " + citizenModel.getDsCert());
                dsCertJson = citizenModel.getDsCert();
                // The certificate text is placed between quotes exactly as returned.
                dsCertJson = "{\"dsCert\": " + "\"" + dsCertJson + "\"}";
                sendMessage(socketServer, "ihub-device", "dscert", 2, dsCertJson);
                break;

            case DEVICE_EVENT:
                logger.info("Device ready status is " + citizenModel.isDeviceReady());
                logger.info("Device serial is " + citizenModel.getSerialNumber());
                deviceInfo.deviceReadyStatus = citizenModel.isDeviceReady();
                deviceInfo.deviceSerial = citizenModel.getSerialNumber();
                sentJson = gson.toJson(deviceInfo);
                sendMessage(socketServer, "ihub-device", "device-info", 6, sentJson);
                break;

            case CARD_AA_AUTH:
                logger.info("Got AA Auth result" + citizenModel.isCardAAAuth());
                // Concatenating a boolean gives the bare literal, e.g. {"aa":true}.
                sentJson = "{\"aa\":" + citizenModel.isCardAAAuth() + "}";
                sendMessage(socketServer, "ihub-device", "aa-auth", 7, sentJson);
                break;

            case CARD_PA_AUTH:
                logger.info("Got PA Auth result" + citizenModel.isCardPAAuth());
                sentJson = "{\"pa\":" + citizenModel.isCardPAAuth() + "}";
                sendMessage(socketServer, "ihub-device", "pa-auth", 8, sentJson);
                break;

            case INFOR_EVENT:
                // Only the start-of-face-capture status matters here; other information statuses
                // are ignored.
                if(citizenModel.getInforStatus() == SICI.InforStatus.INFO_START_GET_FACE) {
                    faceStatus = SICI.FaceStatus.FACE_READY;
                }
                break;

            // Events without a branch, such as SOD_FILE or CARD_AUTH, are only logged.
            default:
                logger.info("Got event " + event.name());
            }

        }

        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    
 
}
