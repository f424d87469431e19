/*
 * Boots an embedded Felix framework, installs Felix Event Admin and the bundle under test from
 * their classpath jars, then checks the handler services the bundle registers and the lines it
 * logs. Standard error is redirected into one shared in-memory buffer before anything starts. Each
 * test triggers bundle, service or framework events and polls that buffer with await until the
 * expected simple-logger line appears. All tests share one framework and one bundle instance, so a
 * test that stops the bundle must restart it.
 */
package eu.fenrirel.iucldi6.osgi.event.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.service.command.CommandProcessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;

/** Runs the packaged bundle in Felix beside Felix Event Admin and reads its log. */
class EventLoggingIT {

	private static final String TOPICS = "org/osgi/framework/";

	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	private static Framework framework;

	private static Bundle bundle;

	@BeforeAll
	static void startFramework() throws Exception {
		// Set before any bundle starts, so the simple logger emits DEBUG lines.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
		// The simple logger writes to standard error by default, so every log line lands in the
		// buffer; autoflush keeps the buffer current for await.
		System.setErr(new PrintStream(log, true));
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
		// Wipes target/felix-test on first init, so bundles left installed by an earlier run do
		// not reappear.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exports these classpath packages through the system bundle, so both installed bundles
		// can resolve against them.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4,org.slf4j;version=1.7.36");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		// Event Admin starts first, so it is running before the bundle's handlers register.
		install(org.apache.felix.eventadmin.impl.Activator.class).start();
		bundle = install(Activator.class);
		bundle.start();
	}

	@AfterAll
	static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@Test
	void registersThreeHandlersUntilStopped() throws Exception {
		ServiceReference<?>[] handlers = bundle.getRegisteredServices();
		Set<String> topics = new HashSet<>();
		for (ServiceReference<?> handler : handlers) {
			// The topic property is read as a String array; merging into a set collapses
			// duplicates, which the separate handler count still catches.
			topics.addAll(Arrays.asList((String[]) handler.getProperty(EventConstants.EVENT_TOPIC)));
		}
		assertEquals(3, handlers.length);
		assertEquals(new HashSet<>(Arrays.asList(TOPICS + "BundleEvent/*", TOPICS + "ServiceEvent/*",
				TOPICS + "FrameworkEvent/*")), topics);
		bundle.stop();
		// Stopping unregisters the handlers, and getRegisteredServices returns null when a bundle
		// has none.
		assertNull(bundle.getRegisteredServices());
		// Restarted so later tests, in whatever order they run, still see logging.
		bundle.start();
	}

	@Test
	void logsBundleEvents() throws Exception {
		// Installs the Gogo runtime jar that holds CommandProcessor; its bundle id and symbolic
		// name appear in the expected line.
		Bundle other = install(CommandProcessor.class);
		String prefix = "DEBUG Events.Bundle - Bundle [" + other.getBundleId() + "] org.apache.felix.gogo.runtime "
				+ TOPICS + "BundleEvent/";
		other.start();
		await(prefix + "STARTED");
		other.stop();
		await(prefix + "STOPPED");
	}

	@Test
	void logsServiceEvents() throws Exception {
		ServiceRegistration<Runnable> registration = framework.getBundleContext().registerService(Runnable.class, () -> {
		}, null);
		// With service id 42, the prefix reads "Service [42] [java.lang.Runnable]
		// org/osgi/framework/ServiceEvent/".
		String prefix = "DEBUG Events.Service - Service [" + registration.getReference().getProperty(Constants.SERVICE_ID)
				+ "] [java.lang.Runnable] " + TOPICS + "ServiceEvent/";
		await(prefix + "REGISTERED");
		registration.unregister();
		await(prefix + "UNREGISTERING");
	}

	@Test
	void logsFrameworkEventsByLevel() throws Exception {
		String line = " Events.Framework - Bundle [0] org.apache.felix.framework: " + TOPICS + "FrameworkEvent/";
		// Changing the start level fires a STARTLEVEL_CHANGED framework event.
		framework.adapt(FrameworkStartLevel.class).setStartLevel(2);
		await("DEBUG" + line + "STARTLEVEL_CHANGED");
		BundleContext context = framework.getBundleContext();
		EventAdmin eventAdmin = context.getService(context.getServiceReference(EventAdmin.class));
		// Each type maps to a log level (WARNING logs as WARN), and ERROR also prints its
		// throwable on the next line.
		send(eventAdmin, FrameworkEvent.INFO, "INFO", null);
		send(eventAdmin, FrameworkEvent.WARNING, "WARNING", null);
		send(eventAdmin, FrameworkEvent.ERROR, "ERROR", new IllegalStateException("boom"));
		await("INFO" + line + "INFO");
		await("WARN" + line + "WARNING");
		await("ERROR" + line + "ERROR" + System.lineSeparator() + "java.lang.IllegalStateException: boom");
	}

	/** Sends a framework event as Event Admin itself does. */
	private static void send(EventAdmin eventAdmin, int type, String topic, Throwable throwable) {
		Map<String, Object> properties = new HashMap<>();
		// The original FrameworkEvent is stored under the EVENT key, alongside the framework's
		// bundle id and symbolic name.
		properties.put(EventConstants.EVENT, new FrameworkEvent(type, framework, throwable));
		properties.put(EventConstants.BUNDLE_ID, framework.getBundleId());
		properties.put(EventConstants.BUNDLE_SYMBOLICNAME, framework.getSymbolicName());
		eventAdmin.sendEvent(new Event(TOPICS + "FrameworkEvent/" + topic, properties));
	}

	/** Installs the jar that holds the class. */
	private static Bundle install(Class<?> type) throws Exception {
		return framework.getBundleContext()
				.installBundle(type.getProtectionDomain().getCodeSource().getLocation().toString());
	}

	/** Waits up to five seconds for the log to hold the line. */
	private static void await(String line) throws InterruptedException {
		// 100 tries at 50 ms each cap the wait at five seconds; each pass rereads the whole
		// buffer.
		for (int i = 0; i < 100 && !log.toString().contains(line); i++) {
			Thread.sleep(50);
		}
		// Checks once more after the loop, so a timeout fails with the missing line in the
		// message.
		assertTrue(log.toString().contains(line), "not logged: " + line);
	}

}
