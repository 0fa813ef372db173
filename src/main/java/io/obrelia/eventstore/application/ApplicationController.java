/*
 * Wraps the application repository and notifies registered listeners after each save or delete.
 * Listeners are held in copy-on-write lists, so registering or clearing them while a notification
 * runs does not disturb the loop in progress.
 */
package io.obrelia.eventstore.application;

import io.obrelia.eventstore.application.jpa.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.springframework.stereotype.Controller;

/**
 * Keeps the applications. On the master, listeners push every change to the replicas.
 */
@Controller
public class ApplicationController {

    private final ApplicationRepository applicationRepository;
    private final List<Consumer<Application>> updateListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Application>> deleteListeners = new CopyOnWriteArrayList<>();

    public ApplicationController(ApplicationRepository applicationRepository) {
        this.applicationRepository = applicationRepository;
    }

    public List<Application> getApplications() {
        return applicationRepository.findAll();
    }

    /**
     * Adds the application, or replaces the one of the same name.
     */
    public void synchronize(Application application) {
        applicationRepository.save(application);
        // Listeners run after the save, on the calling thread, in registration order. One that
        // throws stops the listeners after it and passes the exception to the caller.
        updateListeners.forEach(listener -> listener.accept(application));
    }

    public void delete(String name) {
        // An unknown name does nothing: there is no delete and no listener call.
        applicationRepository.findById(name).ifPresent(application -> {
            applicationRepository.delete(application);
            deleteListeners.forEach(listener -> listener.accept(application));
        });
    }

    public void registerUpdateListener(Consumer<Application> listener) {
        updateListeners.add(listener);
    }

    public void registerDeleteListener(Consumer<Application> listener) {
        deleteListeners.add(listener);
    }

    /**
     * Clears both lists; listeners must be registered again before notifications resume.
     */
    public void deregisterListeners() {
        updateListeners.clear();
        deleteListeners.clear();
    }
}
