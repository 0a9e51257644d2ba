/*
 * Stand-in for the Windows service wrapper, which runs only on Windows. Like the wrapper, it calls
 * WindowsServiceBroker.main to start the broker, waits until told to stop (Enter or end of input),
 * then calls WindowsServiceBroker.stop, all in one JVM. Started by stubs/broker.sh --service.
 */

import com.taldenex.broker.WindowsServiceBroker;

public class ServiceWrapper {
    public static void main(String[] args) throws Exception {
        WindowsServiceBroker.main(args);
        System.in.read();
        WindowsServiceBroker.stop();
        System.exit(0);
    }
}
