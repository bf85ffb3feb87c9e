/*
 * Runs the client's HTTPS REST server and its multicast DNS announcement, and switches them on and
 * off as two observable properties change. Changes to the enabled flag or the device ID only queue
 * start and stop tasks on one single-threaded executor, so mdnsManager and webServer are changed
 * by that worker in the order the tasks were submitted. A start brings the REST server up first
 * and announces it over mDNS only once it runs, and a stop takes them down in reverse order.
 * shutdown queues a last stop and then waits for the executor to drain.
 */
package ch.schiller.schillerlink.client;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.schillerlink.SchillerLinkConstants;
import ch.schiller.schillerlink.client.rest.SchillerLinkClientApp;
import ch.schiller.schillerlink.client.service.IVersionInfoService;
import ch.schiller.schillerlink.client.service.VersionProvider;
import ch.schiller.schillerlink.mdns.ClientMdnsManager;
import ch.schiller.schillerlink.mdns.EServiceInfoPropertyKey;
import ch.schiller.schillerlink.rest.RESTServer;
import ch.schiller.schillerlink.rest.RESTServerBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class starting/stopping the services provided by SchillerLink Client in a single threaded environment (managed by single threaded
 * executor).
 */
public class SchillerLinkManager {
  /**
   * Minimum server version; InfoResourceV1 sets it as the required version on every server
   * connection config it builds from pushed server info.
   */
  public static final Long MIN_SERVER_VERSION_ID = 10401L;

  private static final Logger LOG = LoggerFactory.getLogger(SchillerLinkManager.class);
  /**
   * The same port is both the HTTPS port of the REST server and the port announced over mDNS, so
   * the two always match.
   */
  private static final int RESTFUL_SERVICE_PORT_NUMBER = 7171;
  private static final String CLIENT_RESTFUL_CONTEXT_PATH = "/SLC";
  private static final String BASIC_AUTHENTICATION_USER_NAME = "deviceclient";
  private static final String BASIC_AUTHENTICATION_PASSWORD = "<basic-auth-password>";

  /**
   * Single worker thread, so a stop queued before a start always finishes before that start
   * begins.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final BooleanProperty enabledProperty = new SimpleBooleanProperty();
  private final StringProperty deviceIdProperty = new SimpleStringProperty();
  /**
   * Kept in a field so that removeListener gets the very instance that was added; a new method
   * reference would not match it.
   */
  private final ChangeListener<String> deviceIdSettingListener = this::deviceIdChanged;
  private ClientMdnsManager mdnsManager;
  private RESTServer webServer;

  public SchillerLinkManager() {
    // Only the enabled flag is watched from construction on; the device-ID listener is attached
    // only while enabled.
    this.enabledProperty.addListener(this::enableStateChanged);
  }

  public BooleanProperty enabledProperty() {
    return this.enabledProperty;
  }

  public StringProperty deviceIdProperty() {
    return this.deviceIdProperty;
  }

  public String getDeviceName() {
    // Empty while mDNS is not running: before the first start, after a stop, or when the device ID
    // was blank.
    if (this.mdnsManager == null) {
      return "";
    }
    return this.mdnsManager.getServiceName();
  }

  public void shutdown() {
    // Queued behind any pending start or stop so the final state is stopped; after shutdown() the
    // executor takes no new tasks.
    this.executor.submit(this::stop);
    this.executor.shutdown();
    try {
      // Waits at most 5 seconds; on timeout it only logs and leaves the worker to finish alone.
      if (!this.executor.awaitTermination(5, TimeUnit.SECONDS)) {
        LOG.error("SchillerLink manager could not be stopped in time");
      }
    } catch (InterruptedException e) {
      LOG.error("Stopping schillerlink executor was interrupted", e);
      // Restores the interrupt flag so the caller still sees the interruption.
      Thread.currentThread().interrupt();
    }
  }

  private void start() {
    // mDNS announces port 7171, so it starts only if the REST server came up; a failed server
    // start leaves both off.
    if (this.startRESTfulServer()) {
      this.startMulticastDNS();
    }
  }

  private void startMulticastDNS() {
    // Already announcing: a repeated start creates no second announcer.
    if (this.mdnsManager != null) {
      return;
    }
    if (Strings.isBlank(this.deviceIdProperty.get())) {
      LOG.warn("Could not start multicast DNS! Invalid device ID.");
      return;
    }
    // Device ID, port and properties are fixed when the manager is created; a later ID change
    // takes effect only through the stop and start that deviceIdChanged queues.
    this.mdnsManager = new ClientMdnsManager(this.deviceIdProperty.get(), RESTFUL_SERVICE_PORT_NUMBER, createProperties());
    this.mdnsManager.start();
    LOG.info("Started multicast DNS for device: {}", this.deviceIdProperty.get());
  }

  private boolean startRESTfulServer() {
    // Makes sure an IVersionInfoService exists, so the /version endpoint of InfoResourceV1 does
    // not answer 500.
    this.registerServices();
    LOG.info("Start webserver");
    long start = System.currentTimeMillis();
    try {
      // The server is built once and kept; stop does not clear webServer, so later starts call
      // start on the same instance.
      if (this.webServer == null) {
        this.webServer = RESTServerBuilder.create(SchillerLinkClientApp.class)
            .withContextPath(CLIENT_RESTFUL_CONTEXT_PATH)
            .withHttpsPort(RESTFUL_SERVICE_PORT_NUMBER)
            .withKeystore(SchillerLinkConstants.KEYSTORE_FILENAME, "<keystore-password>")
            .withBasicAuthentication(BASIC_AUTHENTICATION_USER_NAME, BASIC_AUTHENTICATION_PASSWORD)
            .build();
      }

      this.webServer.start();
      LOG.info("Webserver started in {} ms", System.currentTimeMillis() - start);
      return true;
    } catch (Exception ex) {
      LOG.error("Error while starting restexpress", ex);
      return false;
    }
  }

  private void registerServices() {
    // Adds a VersionProvider only if none exists, so repeated starts register no duplicate.
    if (!ServiceLookup.exists(IVersionInfoService.class)) {
      ServiceLookup.add(new VersionProvider());
    }
  }

  private Map<String, String> createProperties() {
    Map<String, String> properties = new HashMap<>();
    Optional<IDeviceInfo> deviceInfo = ServiceLookup.lookupOptional(IDeviceInfo.class);
    // Without an IDeviceInfo service the map stays empty and the announcement carries no
    // properties.
    deviceInfo.ifPresent(info -> {
      properties.put(EServiceInfoPropertyKey.ApplicationId.name(), info.getApplicationId());
      properties.put(EServiceInfoPropertyKey.ModelName.name(), info.getDeviceModel());
      properties.put(EServiceInfoPropertyKey.Version.name(), info.getVersion().getVersionName());
      // A device without a serial number leaves the SerialNumber key out.
      if (info.getSerialNumber() != null) {
        properties.put(EServiceInfoPropertyKey.SerialNumber.name(), info.getSerialNumber().getAsString());
      }
    });
    return properties;
  }

  private void stop() {
    // mDNS is withdrawn before the server stops, so the device is not announced while its server
    // is going down.
    this.stopMulticastDNS();
    this.stopRESTfulServices();
  }

  private void stopMulticastDNS() {
    if (this.mdnsManager != null) {
      this.mdnsManager.stop();
      LOG.info("Stopped multicast DNS for device");
      // Cleared so the next startMulticastDNS builds a new manager with the then-current device
      // ID.
      this.mdnsManager = null;
    }
  }

  private void stopRESTfulServices() {
    if (this.webServer != null) {
      this.webServer.stop();
    }
  }

  private void enableStateChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newEnableState) {
    // On enable, start is queued and ID changes are watched from then on; on disable the listener
    // is removed first, so no ID change can queue a start after the stop.
    if (newEnableState) {
      this.executor.submit(this::start);
      this.deviceIdProperty.addListener(this.deviceIdSettingListener);
    } else {
      this.deviceIdProperty.removeListener(this.deviceIdSettingListener);
      this.executor.submit(this::stop);
    }
  }

  private void deviceIdChanged(ObservableValue<? extends String> observable, String oldDeviceId, String newDeviceId) {
    this.executor.submit(this::stop);
    // A blank ID queues only the stop. For example, a change from "A" to "" leaves both services
    // down, and a later change from "" to "B" queues a stop and then a start with "B".
    if (Strings.isNotBlank(newDeviceId)) {
      this.executor.submit(this::start);
    }
  }
}
