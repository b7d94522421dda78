// Stand-in for the host (the APM agent), which is not available: its start. It runs the OSGi
// framework, registers the host services, does Declarative Services' part for the plug-in's two
// components, and reads commands from standard input, each a thing the host does.
package com.valbevan.host;

import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.rules.api_internal.Guard;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRQueueElementTracker;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard;
import com.valbevan.fusionreactor.guard.internal.FRGuardComponent;
import com.valbevan.fusionreactor.guard.internal.gate.FRRequestQueue;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.api.trace.InternalTraceAPI;
import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

public class Host {
	public static final String CHANGE_TOPIC = "crashProtectionChangeEvent";

	private final Framework framework;
	private final BundleContext context;
	private final ComponentContext componentContext;
	public final Settings settings;
	public final Transit transit;
	private final Metro metro;
	private final Guard guard;
	public final FRRequestQueue queue = new FRRequestQueue();
	public final FRGuardComponent component = new FRGuardComponent();
	private final AtomicInteger threads = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (FileReader file = new FileReader(args.length > 0 ? args[0] : "stubs/guard.properties")) {
			properties.load(file);
		}
		Host host = new Host(properties);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!host.command(line)) {
					break;
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		host.quit();
	}

	public Host(Properties properties) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		OSGIServiceFinder.context = context;
		// Only getBundleContext gets an answer from this proxy. Every other ComponentContext
		// method, getProperties included, returns null here, whereas Declarative Services hands
		// the component its properties dictionary.
		componentContext = (ComponentContext) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { ComponentContext.class },
				(proxy, method, args) -> method.getName().equals("getBundleContext") ? context : null);

		settings = new Settings(properties);
		settings.set("server.start.time", String.valueOf(System.currentTimeMillis()));
		LogService log = new Services.StderrLog();
		guard = new Guard(log);
		metro = new Metro();
		transit = new Transit(context);
		Services.Observability observability = new Services.Observability();
		register(LogService.class, log, null);
		register(IConfiguration.class, settings, null);
		register(ITransit.class, transit, null);
		register(IGuard.class, guard, null);
		register(IMetroService.class, metro, null);
		register(IGuardRuleSegmentFactory.class, new IGuardRuleSegmentFactory() {
		}, "metro");
		register(IGuardRuleSegmentFactory.class, new IGuardRuleSegmentFactory() {
		}, "transit");
		register(IFusionLoggerService.class, new Services.FusionLogger(Paths.get(settings.getStringValue("host.log.dir", "target/log"))), null);
		register(IObfuscator.class, new Services.Obfuscator(settings.getBooleanValue("host.obfuscation.enabled")), null);
		register(IJsonSerializer.class, new Services.JsonSerializer(), null);
		register(ILogAPI.class, observability, null);
		register(InternalTraceAPI.class, observability, null);
		register(IODLicenseService.class, new Services.RefusingLicence(), null);
		register(IVersion.class, (IVersion) () -> "host stand-in", null);

		// Declarative Services' part, as the components' annotations say.
		bind(queue, "bindConfiguration", IConfiguration.class, null);
		bind(queue, "bindLog", LogService.class, null);
		call(queue, "activate", componentContext);
		context.registerService(IFRRequestQueue.class.getName(), queue, null);

		bind(component, "bindOdl", IODLicenseService.class, null);
		bind(component, "bindGuard", IGuard.class, null);
		bind(component, "bindLog", LogService.class, null);
		bind(component, "bindConfig", IConfiguration.class, null);
		bind(component, "bindTransit", ITransit.class, null);
		bind(component, "bindRequestQueue", IFRRequestQueue.class, null);
		bind(component, "bindMetro", IMetroService.class, null);
		bind(component, "bindMetroRSF", IGuardRuleSegmentFactory.class, "(provider=metro)");
		bind(component, "bindTransitRSF", IGuardRuleSegmentFactory.class, "(provider=transit)");
		bind(component, "bindIfls", IFusionLoggerService.class, null);
		bind(component, "bindObfuscator", IObfuscator.class, null);
		bind(component, "bindJsonSerializer", IJsonSerializer.class, null);
		bind(component, "bindLogsAPI", ILogAPI.class, null);
		bind(component, "bindTraceAPI", InternalTraceAPI.class, null);
		call(component, "activate", componentContext);
		context.registerService(new String[] { IFusionReactorGuard.class.getName(), IFrameworkLicenseCallback.class.getName() }, component, null);

		boolean licensed = service(IODLicenseService.class, null).isLicensed();
		System.out.println("host: started; FRRequestQueue and FRGuardComponent active; licence " + (licensed ? "granted" : "refused, so no protection is set up")
				+ "; template " + (context.getBundle().getResource("prot_tx_overrun_template.txt") != null ? "found" : "missing"));
	}

	/** Runs one command line; false once the host should stop. */
	public boolean command(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
			case "":
				return true;
			case "request":
				request(words[1], words.length > 2 ? Long.parseLong(words[2]) : 1000, words.length > 3 ? words[3] : null);
				return true;
			case "set":
				String[] keyValue = line.trim().split("\\s+", 3);
				set(keyValue[1], keyValue.length > 2 ? keyValue[2] : "__DELETE__");
				return true;
			case "kill":
				System.out.println("kill " + words[1] + ": " + kill(Long.parseLong(words[1])));
				return true;
			case "licence":
				licence();
				return true;
			case "list":
				list();
				return true;
			case "quit":
				return false;
			default:
				System.out.println("commands: request URI [MS] [QUERY] | set KEY [VALUE] | kill ID | licence | list | quit");
				return true;
		}
	}

	/** A web request arrives and runs ms milliseconds on a thread of its own. */
	public WebRequest request(String uri, long ms, String query) throws Exception {
		CompletableFuture<WebRequest> made = new CompletableFuture<>();
		Thread thread = new Thread(() -> {
			WebRequest request = new WebRequest(uri, "localhost", query);
			made.complete(request);
			System.out.println("request " + request.getPerFlavorTransactionId() + " " + uri + " started");
			TransitException refused = transit.admit(request);
			String outcome;
			if (refused != null) {
				outcome = (refused instanceof GateTimeoutException ? "queued, then timed out: " : "refused: ") + refused.getMessage() + " " + refused.getPayload();
			} else {
				outcome = (request.getPropertyUnsafe(FRQueueElementTracker.TXN_PROPERTY__QUEUE_TRACKER) != null ? "queued, then released and " : "") + run(request, ms);
				transit.end(request);
			}
			System.out.println("request " + request.getPerFlavorTransactionId() + " " + uri + ": " + outcome + "; guard status "
					+ request.getPropertyUnsafe("/_Guard/Status") + (request.getAbortResponse() == null ? "" : "; abort response " + request.getAbortResponse()));
			request.ended.complete(outcome);
		}, "Web request " + threads.incrementAndGet());
		thread.setDaemon(true);
		thread.start();
		return made.get();
	}

	private static String run(WebRequest request, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			for (long left = ms; left > 0 && !request.isStopRequested(); left = end - System.currentTimeMillis()) {
				Thread.sleep(Math.min(left, 20));
			}
		} catch (InterruptedException e) {
			return "aborted after " + request.getDuration() + " ms";
		}
		return (request.isStopRequested() ? "soft-killed after " : "completed after ") + request.getDuration() + " ms";
	}

	/** A settings change ("__DELETE__" removes the key), and the change event to the handlers of its topic. */
	public void set(String key, String value) throws Exception {
		settings.set(key, value);
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put(key, value);
		Event event = new Event(CHANGE_TOPIC, properties);
		// Only handlers registered with exactly this topic are found. Event Admin also delivers to
		// handlers registered with a wildcard topic such as "*". Each handler found is called on
		// this thread, one after another.
		ServiceReference<?>[] handlers = context.getServiceReferences(EventHandler.class.getName(), "(event.topics=" + CHANGE_TOPIC + ")");
		for (ServiceReference<?> ref : handlers == null ? new ServiceReference<?>[0] : handlers) {
			((EventHandler) context.getService(ref)).handleEvent(event);
		}
		System.out.println("set " + key + "=" + value);
	}

	public boolean kill(long id) {
		for (BaseTransaction txn : transit.query(null, (short) 5)) {
			if (txn.getPerFlavorTransactionId() == id) {
				return service(IFusionReactorGuard.class, null).kill(txn);
			}
		}
		throw new IllegalArgumentException("no active transaction " + id);
	}

	/** The host's licence callback. */
	public void licence() {
		service(IFrameworkLicenseCallback.class, null).licenseChanged(new License(), new License());
		System.out.println("licence: " + (service(IODLicenseService.class, null).isLicensed() ? "granted" : "refused"));
	}

	public void list() {
		List<BaseTransaction> queued = queue.entries();
		for (BaseTransaction txn : transit.query(null, (short) 5)) {
			System.out.println("  " + txn.getPerFlavorTransactionId() + " " + txn.getDescription() + " " + (queued.contains(txn) ? "QUEUED" : txn.getStatus()) + " "
					+ txn.getDuration() + " ms, guard status " + txn.getPropertyUnsafe("/_Guard/Status"));
		}
		for (TransactionSeries series : Metro.SERIES.values()) {
			if (series.getName().contains("/Guard/Counter/") && series.getPosted() > 0) {
				System.out.println("  " + series.getName() + ": " + series.getPosted());
			}
		}
	}

	/** Deactivates both components, gives the requests up to five seconds to end, and stops the framework. */
	public void quit() throws Exception {
		call(component, "deactivate", componentContext);
		call(queue, "deactivate", componentContext);
		for (int i = 0; i < 50 && !transit.query(null, (short) 5).isEmpty(); i++) {
			Thread.sleep(100);
		}
		guard.stop();
		metro.stop();
		transit.close();
		framework.stop();
		framework.waitForStop(10000);
		System.out.println("host: stopped");
	}

	private void register(Class<?> type, Object service, String provider) {
		Dictionary<String, Object> properties = new Hashtable<>();
		if (provider != null) {
			properties.put("provider", provider);
		}
		context.registerService(type.getName(), service, properties);
	}

	private <T> T service(Class<T> type, String filter) {
		try {
			ServiceReference<?>[] refs = context.getServiceReferences(type.getName(), filter);
			// Takes the first reference in the array, whose order OSGi leaves unspecified, rather
			// than the highest-ranked service that Declarative Services would bind. With no match
			// the array is null, and the catch turns that failure into the IllegalStateException.
			return type.cast(context.getService(refs[0]));
		} catch (Exception e) {
			throw new IllegalStateException("no " + type.getName() + " service", e);
		}
	}

	private void bind(Object component, String method, Class<?> type, String filter) throws Exception {
		call(component, method, service(type, filter));
	}

	/** Calls a component's one-argument method, protected ones too, as Declarative Services does. */
	private static void call(Object target, String name, Object arg) throws Exception {
		// Declarative Services matches a bind or activate method by its parameter types. This loop
		// takes the first one-argument method with that name in getDeclaredMethods order,
		// searching the class before its superclasses and ignoring the argument's type.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == 1) {
					method.setAccessible(true);
					method.invoke(target, arg);
					return;
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
