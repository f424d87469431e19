/*
 * Starts three Event Admin handlers when the bundle starts and removes them when it stops, so that
 * bundle, service and framework events each go to their own SLF4J logger. start creates each
 * handler, registers it as a service through the given context and keeps it in a field. stop
 * relies on start having finished, because it calls unregisterFrom on each stored handler, in the
 * same order.
 */
package eu.fenrirel.iucldi6.osgi.event.logging;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Activator.
 */
public class Activator implements BundleActivator {

	/** The Constant log. */
	private static final Logger log = LoggerFactory
			.getLogger(Activator.class);

	/** The bundle logger. */
	private BundleEventLogger bundleLogger;

	/** The service logger. */
	private ServiceEventLogger serviceLogger;

	/** The framework logger. */
	private FrameworkEventLogger frameworkLogger;

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) {
		// Each handler is kept in a field because stop must reach the same instance to drop its
		// registration.
		log.info("Registering service {}", BundleEventLogger.class);
		bundleLogger = new BundleEventLogger();
		bundleLogger.registerWith(context);
		log.info("Registering service {}", ServiceEventLogger.class);
		serviceLogger = new ServiceEventLogger();
		serviceLogger.registerWith(context);
		log.info("Registering service {}", FrameworkEventLogger.class);
		frameworkLogger = new FrameworkEventLogger();
		frameworkLogger.registerWith(context);
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) {
		log.info("Unregistering service {}", BundleEventLogger.class);
		bundleLogger.unregisterFrom(context);
		log.info("Unregistering service {}", ServiceEventLogger.class);
		serviceLogger.unregisterFrom(context);
		log.info("Unregistering service {}", FrameworkEventLogger.class);
		frameworkLogger.unregisterFrom(context);
	}

}
