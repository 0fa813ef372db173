/*
 * At startup, has the distributed transaction manager initialise the "default" context.
 */
package io.obrelia.eventstore.event;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Controller;

@Controller
public class ContextManager {

    public static final String DEFAULT = "default";

    private final DistributedTransactionManager distributedTransactionManager;
    public ContextManager(DistributedTransactionManager distributedTransactionManager) {
        this.distributedTransactionManager = distributedTransactionManager;
    }

    /**
     * Runs once, after construction and injection.
     */
    @PostConstruct
    public void init() {
        distributedTransactionManager.initContext(DEFAULT);
    }

}
