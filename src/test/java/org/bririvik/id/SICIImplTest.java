/*
 * Runs one SICIImpl with its HTTP server and one WebSocket-only Socket.IO client for the whole
 * class, recording each message as its event name followed by its first argument. The tests cover
 * the origin check on the handshake, face scoring on still images, and the full photo task from
 * card insertion through camera start, reset and removal.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import org.bririvik.id.model.ErrorModel;
import org.bririvik.id.model.FaceRectModel;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SICIImpl in the citizen-photo task, with its Socket.IO server and a real client.
 */
class SICIImplTest {
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static SICIImpl sici;
    private static Socket client;

    @BeforeAll
    static void start() throws Exception {
        int port = TestCard.freePort();
        System.setProperty("sici.port", String.valueOf(port));
        sici = new SICIImpl();
        sici.setHybridRun(false);
        sici.enableHTTPServer(true);
        sici.startAgent();
        client = IO.socket(URI.create("http://localhost:" + port),
                IO.Options.builder().setTransports(new String[] {WebSocket.NAME}).build());
        for (String event : List.of("card-info", "citizen-info", "dscert", "face-photo", "image-face", "device-info",
                "aa-auth", "pa-auth", "error", "device-control")) {
            // Spaces after colons are dropped so that fragments such as "id":30 match however the
            // JSON is spaced.
            client.on(event, args -> received.add(event + " " + String.valueOf(args[0]).replace("\": ", "\":")));
        }
        client.connect();
        // Waits for the connection before any test, so the events the tests await go to a
        // connected client.
        TestCard.waitUntil(client::connected, "the Socket.IO connection");
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        sici.stopAgent();
        TestCard.remove();
    }

    private static boolean received(String event, String... parts) {
        // Streaming a synchronized list needs its lock held by hand, or a listener thread could
        // add to it while it is read.
        synchronized (received) {
            return received.stream().anyMatch(message -> message.startsWith(event + " ")
                    && Arrays.stream(parts).allMatch(message::contains));
        }
    }

    private static void waitFor(String event, String... parts) throws InterruptedException {
        TestCard.waitUntil(() -> received(event, parts), event + " " + Arrays.toString(parts));
    }

    @Test
    void onlyPagesOfThisMachineConnect() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        List<Integer> statuses = new ArrayList<>();
        for (String origin : List.of("http://localhost:3000", "http://127.0.0.1", "https://example.com")) {
            // Each request is a Socket.IO polling handshake with a different Origin header; both
            // local origins get 200 and the outside domain gets 401.
            statuses.add(http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("sici.port")
                    + "/socket.io/?EIO=4&transport=polling")).header("Origin", origin).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
        }
        assertEquals(List.of(200, 200, 401), statuses);
    }

    @Test
    void sameFaceScoresHigherThanAnother() throws Exception {
        byte[] photo = Files.readAllBytes(TestCard.SAMPLE.resolve("photo.jpg"));
        byte[] camera = Files.readAllBytes(Path.of("stubs", "camera.jpg"));

        // The chip photo is registered first, so later detections are scored against it: the same
        // photo must score above 0.99 and the camera frame lower.
        assertTrue(sici.registerFace(photo));
        FaceRectModel same = sici.detectFaceFromImage(photo);
        FaceRectModel other = sici.detectFaceFromImage(camera);
        assertTrue(same.score > 0.99f && other.score < same.score);
        assertEquals(240, same.width);
        float[] feature = sici.getFaceFeatures(camera);
        assertEquals(1024, feature.length);
        // Features taken from the camera frame must match that frame better than they match the
        // chip photo.
        assertTrue(sici.compareFaceFeatures(camera, feature).score > sici.compareFaceFeatures(photo, feature).score);
    }

    @Test
    void photoTaskReadsTheCardThenTheWebPageStartsTheFaceCamera() throws Exception {
        // The face camera cannot be started before any card is read.
        assertFalse(sici.startFaceCamera());
        TestCard.insert();
        waitFor("card-info", "\"id\":30");
        // After the read, the task waits in state 5 until the page asks for the face camera.
        TestCard.waitUntil(() -> sici.getProcessState() == 5, "the wait for the face camera");
        waitFor("citizen-info", "\"id\":1", "\"documentNumber\":\"001099012345\"", "\"fullName\":\"Nguyễn Văn An\"");
        for (String event : List.of("dscert:2", "face-photo:4", "pa-auth:8", "card-info:32")) {
            waitFor(event.split(":")[0], "\"id\":" + event.split(":")[1]);
        }
        waitFor("aa-auth", "\"id\":7", "\"aa\":true");
        // Starting the MRZ reader here must not leave state 5 or send any face image.
        sici.startMRZReader();
        Thread.sleep(500);
        assertEquals(5, sici.getProcessState());
        assertFalse(received("image-face"));

        // The page's request is answered with a device-control message with id 9 and starts camera
        // frames, which moves the state to 3.
        client.emit("device-control", new JSONObject("{\"id\":1,\"message\":{\"startFaceCamera\":true}}"));
        waitFor("device-control", "\"id\":9", "\"startFaceCamera\":true");
        waitFor("image-face", "\"id\":5");
        assertEquals(3, sici.getProcessState());
        TestCard.waitUntil(() -> sici.getFaceRectList().get(0).score > 0, "the chip photo registered");
        // A plain string instead of a JSON object gets a device-control reply with id 0 and an
        // error.
        client.emit("device-control", "not a message");
        waitFor("device-control", "\"id\":0", "error");
        // An error model put straight into Main's shared map reaches the client as an error
        // message that carries its detail.
        Main.concurrentModels.put("Error", new ErrorModel("MRZToken"));
        waitFor("error", "\"id\":0", "MRZToken");

        // After the reset and the removal, the next MRZ start is reported with device-info id 6
        // and state 2.
        assertTrue(sici.resetReadCard());
        TestCard.waitUntil(() -> sici.getProcessState() == 0, "the reset");
        TestCard.remove();
        waitFor("card-info", "\"id\":31");
        sici.startMRZReader();
        waitFor("device-info", "\"id\":6");
        assertEquals(2, sici.getProcessState());
    }
}
