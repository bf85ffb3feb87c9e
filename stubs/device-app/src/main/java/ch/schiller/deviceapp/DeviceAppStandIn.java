/*
 * Takes a properties file, a device id and an optional IPv4 address; without the address, mDNS
 * resolves one itself. Each stdin line is split on whitespace into a command. An exception,
 * including one from a missing argument, prints Failed and the loop goes on. quit or the end of
 * input shuts the manager down.
 */
package ch.schiller.deviceapp;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.schillerlink.client.SchillerLinkManager;
import ch.schiller.schillerlink.client.SchillerLinkServices;
import ch.schiller.schillerlink.mdns.EServiceInfoPropertyKey;
import ch.schiller.schillerlink.mdns.IPv4NetworkTopologyDiscoveryImpl;
import ch.schiller.services.spi.order.IOrderService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in for the device application that hosts the client, which is not to be had. It registers
 * the device's identity, an order service and the SchillerLinkManager, enables the manager and
 * takes commands from standard input.
 */
public final class DeviceAppStandIn {
  private static final String COMMANDS =
      "Commands: time | export <patientId> <file> | device <id> | disable | enable | quit";

  private DeviceAppStandIn() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("Arguments: <device properties file> <device id> [<IPv4 address for mDNS>]");
      System.exit(2);
    }
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      properties.load(reader);
    }
    IPv4NetworkTopologyDiscoveryImpl.setUserRequestedIpV4Address(
        args.length > 2 ? args[2] : IPv4NetworkTopologyDiscoveryImpl.AUTO_RESOLVE_IP_ADDRESS);
    ServiceLookup.add(new DeviceInfo(properties));
    ServiceLookup.add((IOrderService) workItem -> System.out.println(
        "Order received for patient " + workItem.getVisit().getPatient().getPatientId()));
    SchillerLinkManager manager = new SchillerLinkManager();
    ServiceLookup.add(manager);
    manager.deviceIdProperty().set(args[1]);
    manager.enabledProperty().set(true);

    SchillerLinkServices services = new SchillerLinkServices();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    System.out.println(COMMANDS);
    for (String line = input.readLine(); line != null && !"quit".equals(line.trim()); line = input.readLine()) {
      String[] words = line.trim().split("\\s+");
      try {
        switch (words[0]) {
          case "time" -> System.out.println(services.getServerDateTime() + " " + services.getServerTimeZone());
          case "export" -> {
            services.doExport(new PatientItemDTO(words[1]), Path.of(words[2]));
            System.out.println("Exported " + words[2]);
          }
          case "device" -> manager.deviceIdProperty().set(words[1]);
          case "disable" -> manager.enabledProperty().set(false);
          case "enable" -> manager.enabledProperty().set(true);
          default -> System.out.println(COMMANDS);
        }
      } catch (Exception ex) {
        System.out.println("Failed: " + ex);
      }
    }
    manager.shutdown();
  }

  /**
   * The device's identity from the properties file.
   */
  private static final class DeviceInfo implements IDeviceInfo {
    private final String applicationId;
    private final String deviceModel;
    private final Version version;
    private final SerialNumber serialNumber;

    DeviceInfo(Properties properties) {
      this.applicationId = properties.getProperty(EServiceInfoPropertyKey.ApplicationId.name());
      this.deviceModel = properties.getProperty(EServiceInfoPropertyKey.ModelName.name());
      this.version = new Version(properties.getProperty(EServiceInfoPropertyKey.Version.name()),
          Long.valueOf(properties.getProperty(EServiceInfoPropertyKey.VersionId.name())));
      String serial = properties.getProperty(EServiceInfoPropertyKey.SerialNumber.name());
      this.serialNumber = serial == null ? null : new SerialNumber(serial);
    }

    @Override
    public String getApplicationId() {
      return applicationId;
    }

    @Override
    public String getDeviceModel() {
      return deviceModel;
    }

    @Override
    public Version getVersion() {
      return version;
    }

    @Override
    public SerialNumber getSerialNumber() {
      return serialNumber;
    }
  }
}
