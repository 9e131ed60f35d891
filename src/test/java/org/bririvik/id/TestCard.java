/*
 * Puts a copy of the sample card into the folder named by the sici.card setting and removes it
 * again, so the card reader the tests use sees a card come and go; it also waits on conditions and
 * finds a free port. Without sici.card set, Path.of gets null and the class fails to load.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The card slot of the stand-in reader (setting sici.card): the sample card goes in and out.
 */
final class TestCard {
    static final Path SAMPLE = Path.of("stubs", "sample-card");
    static final Path SLOT = Path.of(System.getProperty("sici.card"));

    static void insert() throws IOException {
        remove();
        // The folder is built beside the slot so the atomic move stays on one file system, and the
        // card folder appears only once it is complete.
        Path card = Files.createTempDirectory(SLOT.getParent(), "card");
        try (Stream<Path> files = Files.list(SAMPLE)) {
            for (Path file : files.toList()) {
                Files.copy(file, card.resolve(file.getFileName()));
            }
        }
        Files.move(card, SLOT, StandardCopyOption.ATOMIC_MOVE);
    }

    static void remove() throws IOException {
        if (Files.exists(SLOT)) {
            try (Stream<Path> files = Files.walk(SLOT)) {
                // Reverse order puts each file before its folder, so every folder is already empty
                // when it is deleted.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    static void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
