package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
            client.on(event, args -> received.add(event + " " + String.valueOf(args[0]).replace(" ", "")));
        }
        client.connect();
        TestCard.waitUntil(client::connected, "the Socket.IO connection");
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        sici.stopAgent();
        TestCard.remove();
    }

    private static boolean received(String event, int id) {
        synchronized (received) {
            return received.stream().anyMatch(message -> message.startsWith(event + " ") && message.contains("\"id\":" + id));
        }
    }

    private static void waitFor(String event, int id) throws InterruptedException {
        TestCard.waitUntil(() -> received(event, id), event + " " + id);
    }

    @Test
    void sameFaceScoresHigherThanAnother() throws Exception {
        byte[] photo = Files.readAllBytes(TestCard.SAMPLE.resolve("photo.jpg"));
        byte[] camera = Files.readAllBytes(Path.of("stubs", "camera.jpg"));

        assertTrue(sici.registerFace(photo));
        FaceRectModel same = sici.detectFaceFromImage(photo);
        FaceRectModel other = sici.detectFaceFromImage(camera);
        assertTrue(same.score > 0.99f && other.score < same.score);
        assertEquals(240, same.width);
        float[] feature = sici.getFaceFeatures(camera);
        assertEquals(1024, feature.length);
        assertTrue(sici.compareFaceFeatures(camera, feature).score > sici.compareFaceFeatures(photo, feature).score);
    }

    @Test
    void photoTaskReadsTheCardThenTheWebPageStartsTheFaceCamera() throws Exception {
        assertFalse(sici.startFaceCamera());
        TestCard.insert();
        waitFor("card-info", 30);
        TestCard.waitUntil(() -> sici.getProcessState() == 5, "the wait for the face camera");
        for (String event : List.of("citizen-info 1", "dscert 2", "face-photo 4", "aa-auth 7", "pa-auth 8", "card-info 32")) {
            waitFor(event.split(" ")[0], Integer.parseInt(event.split(" ")[1]));
        }
        assertTrue(received.contains("aa-auth {\"id\":7,\"message\":{\"aa\":true}}"));
        sici.startMRZReader();
        Thread.sleep(500);
        assertEquals(5, sici.getProcessState());
        assertFalse(received("image-face", 5));

        client.emit("device-control", new JSONObject("{\"id\":1,\"message\":{\"startFaceCamera\":true}}"));
        waitFor("image-face", 5);
        assertTrue(received.contains("device-control {\"id\":9,\"message\":{\"startFaceCamera\":true}}"));
        assertEquals(3, sici.getProcessState());
        client.emit("device-control", "not a message");
        waitFor("device-control", 0);
        Main.concurrentModels.put("Error", new ErrorModel("chip read failed"));
        waitFor("error", 0);

        assertTrue(sici.resetReadCard());
        TestCard.waitUntil(() -> sici.getProcessState() == 0, "the reset");
        TestCard.remove();
        waitFor("card-info", 31);
        sici.startMRZReader();
        waitFor("device-info", 6);
        assertEquals(2, sici.getProcessState());
    }
}
