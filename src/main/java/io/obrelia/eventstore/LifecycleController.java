package io.obrelia.eventstore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tells whether the previous run ended in an orderly way: a marker file in the storage folder is
 * present while the node runs and removed on an orderly shutdown. The storages depend on this bean,
 * so they are closed before the marker goes.
 */
@Component
public class LifecycleController {

    private final Logger log = LoggerFactory.getLogger(LifecycleController.class);
    private final Path marker;
    private boolean cleanShutdown;
    private volatile boolean aborted;

    public LifecycleController(FileStorageProperties fileStorageProperties) {
        this.marker = Paths.get(fileStorageProperties.getFolder(), ".running");
    }

    @PostConstruct
    public void init() throws IOException {
        cleanShutdown = !Files.exists(marker);
        Files.createDirectories(marker.getParent());
        Files.write(marker, new byte[0]);
    }

    public boolean isCleanShutdown() {
        return cleanShutdown;
    }

    /**
     * Stops the program; the marker stays, so the storage is validated at the next start.
     */
    public void abort() {
        log.error("Aborting, the storage is validated at the next start");
        aborted = true;
        new Thread(() -> System.exit(1)).start();
    }

    @PreDestroy
    public void shutdown() throws IOException {
        if (!aborted) {
            Files.deleteIfExists(marker);
        }
    }
}
