/*
 * Tells a backup tool which data files it may copy next, for the default context only, from a
 * safepoint looked up at the time of the request.
 */
package io.obrelia.eventstore.web;

import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.SafepointController;
import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.EventTypeContext;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The files of the closed segments after the last one backed up, up to the segment of the current
 * safepoint: those are safe to copy.
 */
@RestController
public class BackupRestController {

    /**
     * The endpoint serves only this context; no request parameter changes it.
     */
    private static final String CONTEXT = ContextManager.DEFAULT;

    private final DatafileManager datafileManager;
    private final SafepointController safepointController;

    public BackupRestController(DatafileManager datafileManager, SafepointController safepointController) {
        this.datafileManager = datafileManager;
        this.safepointController = safepointController;
    }

    /**
     * Both parameters are optional. type falls back to Event. lastSegmentBackedUp falls back to -1
     * when the caller sends none, and that value is passed on as the lower bound.
     */
    @GetMapping("/v1/backup/filenames")
    public List<String> filenames(@RequestParam(defaultValue = "Event") EventType type,
                                  @RequestParam(defaultValue = "-1") long lastSegmentBackedUp) {
        EventTypeContext eventTypeContext = new EventTypeContext(type, CONTEXT);
        // The current safepoint of the type is turned into the number of the segment that holds
        // it, which bounds the list from above.
        long firstSegmentUnsafe = datafileManager.getSegmentNumberFor(eventTypeContext, safepointController.get(type, CONTEXT));
        // The stream is collected here, inside the request, so the whole list exists before Spring
        // writes it out.
        return datafileManager.getBackupFilenames(eventTypeContext, lastSegmentBackedUp, firstSegmentUnsafe)
                              .collect(Collectors.toList());
    }
}
