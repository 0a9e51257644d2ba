package com.taldenex.broker;

import com.taldenex.broker.config.SpringContextConfig;
import com.taldenex.broker.service.BrokerShutdown;
import com.taldenex.broker.service.BrokerStartup;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Entry point into the Broker installed as a Windows Service.
 * Exposes start and stop methods for the service wrapper to invoke.
 */
public class WindowsServiceBroker {
    /**
     * Built once when the class loads, so main and stop, called separately by the wrapper, reach
     * the same singleton beans.
     */
    private static final ApplicationContext context = new AnnotationConfigApplicationContext(SpringContextConfig.class);

    public static void main(String[] args) {
        BrokerStartup brokerStarter = context.getBean(BrokerStartup.class);
        brokerStarter.start();
    }

    /**
     * Fetches the shutdown bean from the context that main used rather than building a new one.
     */
    public static void stop() {
        BrokerShutdown brokerStopper = context.getBean(BrokerShutdown.class);
        brokerStopper.stop();
    }
}
