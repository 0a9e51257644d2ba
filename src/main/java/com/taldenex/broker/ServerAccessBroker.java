/*
 * Starts the broker from the command line: it builds the Spring context from SpringContextConfig,
 * gets the BrokerRunner bean and runs it on a new thread.
 */
package com.taldenex.broker;

import com.taldenex.broker.config.SpringContextConfig;
import com.taldenex.broker.service.BrokerRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * CLI entry point to run the application as an executable JAR.
 */
public class ServerAccessBroker {
    private static final Logger log = LoggerFactory.getLogger(ServerAccessBroker.class);

    public static void main(String[] args) {
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext(SpringContextConfig.class);
        BrokerRunner brokerRunner = appContext.getBean(BrokerRunner.class);
        // The context is left open, and main returns as soon as the runner thread has started.
        new Thread(brokerRunner).start();
    }
}
