package ch.schiller.schillerlink.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.centralserver.CentralServerStandIn;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.schillerlink.mdns.IPv4NetworkTopologyDiscoveryImpl;
import ch.schiller.schillerlink.rest.RESTServer;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.services.spi.order.IOrderService;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.http.ssl.SSLContextBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client as the device application does, against central server stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchillerLinkManagerTest {
  /**
   * Base URI of the client's REST API; the last test also expects 7171 as the port announced over
   * mDNS.
   */
  private static final String SLC = "https://localhost:7171/SLC/rest/v1/";
  /**
   * Basic authentication header value: user name and password joined by a colon, encoded as UTF-8
   * and then Base64, as HTTP basic authentication requires.
   */
  private static final String AUTHORIZATION = "Basic "
      + Base64.getEncoder().encodeToString("deviceclient:<basic-auth-password>".getBytes(StandardCharsets.UTF_8));
  private static final String SERVER_INFO = "{\"protocol\":\"https\",\"hostName\":\"localhost\",\"port\":%d,"
      + "\"contextPath\":\"/server\",\"userName\":\"admin\",\"password\":\"secret\"}";
  private static final ZoneId SERVER_ZONE = ZoneId.of("Asia/Tokyo");
  /**
   * Patient ids of every order the registered IOrderService receives; it is copy-on-write because
   * entries may be added on a request thread of the REST server while the test thread reads the
   * list.
   */
  private static final List<String> ORDERED_PATIENTS = new CopyOnWriteArrayList<>();

  @TempDir
  static Path exports;
  private static RESTServer server;
  private static RESTServer outdatedServer;
  private static SchillerLinkManager manager;
  private static HttpClient client;

  @BeforeAll
  static void startDevice() throws Exception {
    // Arguments in the order CentralServerStandIn.start reads them: port, context path, user,
    // password, version id, zone, export folder.
    server = CentralServerStandIn.start("7443", "/server", "admin", "secret", "10401", SERVER_ZONE.getId(), exports.toString());
    outdatedServer = CentralServerStandIn.start("7444", "/server", "admin", "secret", "10400", "UTC", exports.toString());
    // The version and mDNS tests expect these values: application ECG-APP, model AT-1, version
    // 1.5.0 with id 10500. The serial number is null, which IDeviceInfo allows for a device that
    // has none.
    ServiceLookup.add(new IDeviceInfo() {
      public String getApplicationId() {
        return "ECG-APP";
      }

      public String getDeviceModel() {
        return "AT-1";
      }

      public Version getVersion() {
        return new Version("1.5.0", 10500L);
      }

      public SerialNumber getSerialNumber() {
        return null;
      }
    });
    // The cast gives the lambda IOrderService as its target type; each received work item adds its
    // patient id to ORDERED_PATIENTS.
    ServiceLookup.add((IOrderService) item -> ORDERED_PATIENTS.add(item.getVisit().getPatient().getPatientId()));
    manager = new SchillerLinkManager();
    ServiceLookup.add(manager);
    IPv4NetworkTopologyDiscoveryImpl.setUserRequestedIpV4Address("10.77.0.1");
    // The device id is set before enabling, so the manager's first start already uses Device-1.
    manager.deviceIdProperty().set("Device-1");
    manager.enabledProperty().set(true);
    // Trusts the certificates in the test key store, so HTTPS to localhost:7171 succeeds.
    client = HttpClient.newBuilder().sslContext(SSLContextBuilder.create()
        .loadTrustMaterial(SchillerLinkManagerTest.class.getResource("/schillerlink.jks"), "<keystore-password>".toCharArray())
        .build()).build();
    // Waits up to about 30 s, so that no test runs before the device name is set and echo/up
    // answers 200.
    await(() -> "Device-1".equals(manager.getDeviceName()) && serving());
  }

  @AfterAll
  static void stopDevice() {
    manager.shutdown();
    server.stop();
    outdatedServer.stop();
  }

  private static HttpRequest.Builder request(String resource) {
    return HttpRequest.newBuilder(URI.create(SLC + resource)).header("Authorization", AUTHORIZATION);
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), BodyHandlers.ofString());
  }

  private static int post(String resource, String json) throws Exception {
    return send(request(resource).header("Content-Type", "application/json").POST(BodyPublishers.ofString(json)))
        .statusCode();
  }

  /**
   * True only when echo/up answers 200; any exception, such as a refused connection while the
   * server is down, counts as not serving.
   */
  private static boolean serving() {
    try {
      return send(request("echo/up")).statusCode() == 200;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Checks every 100 ms, at most 300 times (about 30 s), then asserts once more, so a condition
   * that turns true only after the last check still passes.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void echoAndInfoAnswerOverHttpsWithCredentialsOnly() throws Exception {
    // echo returns the path segment after it, so echo/hello gives hello.
    assertEquals("hello", send(request("echo/hello")).body());
    assertTrue(send(request("info")).body().endsWith(" SUCCESS"));
    // The same info request without the Authorization header is refused with 401.
    assertEquals(401, client.send(HttpRequest.newBuilder(URI.create(SLC + "info")).build(), BodyHandlers.ofString())
        .statusCode());
  }

  @Test
  void versionOfTheRegisteredDeviceAsJsonAndXml() throws Exception {
    // One resource serves JSON or XML, chosen by the Accept header; the values come from the
    // IDeviceInfo registered in startDevice.
    String json = send(request("version").header("Accept", "application/json")).body();
    assertTrue(json.contains("\"applicationId\":\"ECG-APP\"") && json.contains("\"versionId\":10500"), json);
    String xml = send(request("version").header("Accept", "application/xml")).body();
    assertTrue(xml.contains("<model>AT-1</model>") && xml.contains("<versionName>1.5.0</versionName>"), xml);
  }

  @Test
  void serverInfoConnectsOnlyToAReachableServerOfTheRequiredVersion() throws Exception {
    // The first post connects and registers an IServerConnection in ServiceLookup.
    assertEquals(200, post("serverinfo", SERVER_INFO.formatted(7443)));
    IServerConnection connection = ServiceLookup.lookupOptional(IServerConnection.class).orElseThrow();
    // Posting the same info again keeps the existing connection instance rather than replacing it.
    assertEquals(200, post("serverinfo", SERVER_INFO.formatted(7443)));
    assertSame(connection, ServiceLookup.lookupOptional(IServerConnection.class).orElseThrow());
    // With http against the HTTPS port the connection is not replaced; the status of this post is
    // not checked.
    post("serverinfo", SERVER_INFO.formatted(7443).replace("https", "http"));
    assertSame(connection, ServiceLookup.lookupOptional(IServerConnection.class).orElseThrow());

    // Port 7445 has no server, so the post fails with 500.
    assertEquals(500, post("serverinfo", SERVER_INFO.formatted(7445)));
    assertEquals(500, post("serverinfo", SERVER_INFO.formatted(7444)));
  }

  @Test
  void orderGoesToTheRegisteredOrderService() throws Exception {
    String order = "{\"workItem\":{\"visit\":{\"patient\":{\"patientId\":\"P-7\"}}}}";
    assertEquals(200, post("order", order));
    // The list must hold exactly this one entry, which stays true only while no other test posts
    // an order.
    assertEquals(List.of("P-7"), ORDERED_PATIENTS);
    // With no order service registered the resource answers 500; the service stays removed for the
    // rest of the class.
    ServiceLookup.remove(IOrderService.class);
    assertEquals(500, post("order", order));
  }

  @Test
  void exportAndServerTimeReachTheServer() throws Exception {
    // Connects by itself, so this test does not depend on the serverinfo test running first.
    assertEquals(200, post("serverinfo", SERVER_INFO.formatted(7443)));
    byte[] recording = new byte[100_000];
    // Seed 7 gives the same 100000 random bytes on every run.
    new Random(7).nextBytes(recording);
    Path file = Files.write(exports.resolve("recording.bin"), recording);
    SchillerLinkServices services = new SchillerLinkServices();

    services.doExport(new PatientItemDTO("P-9"), file);
    assertArrayEquals(recording, Files.readAllBytes(exports.resolve("Device-1/recording")));
    assertTrue(Files.readString(exports.resolve("Device-1/metadata")).contains("\"patientId\":\"P-9\""));

    ZonedDateTime serverTime = services.getServerDateTime();
    // The time keeps the server's zone rather than being converted to the local one, and must lie
    // within 60 s of the local clock.
    assertEquals(SERVER_ZONE, serverTime.getZone());
    assertTrue(Duration.between(serverTime, ZonedDateTime.now()).abs().getSeconds() < 60);
    assertEquals(SERVER_ZONE, services.getServerTimeZone());
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void followsDeviceIdAndEnabledState() throws Exception {
    try (JmDNS listener = JmDNS.create(InetAddress.getByName("10.77.0.2"), "listener")) {
      manager.deviceIdProperty().set("Device-2");
      ServiceInfo info = null;
      // Polls up to 30 times, a second apart, until the renamed service resolves with at least one
      // TXT property; a result without properties counts as not yet announced.
      for (int i = 0; i < 30 && (info == null || !info.getPropertyNames().hasMoreElements()); i++) {
        Thread.sleep(1000);
        info = listener.getServiceInfo("_schillerlink-client._tcp.local.", "Device-2", 1000);
      }
      // ModelName comes from the device model, and the announced port is that of the REST API.
      assertEquals("AT-1", info.getPropertyString("ModelName"));
      assertEquals(7171, info.getPort());
    }

    manager.enabledProperty().set(false);
    // Disabling stops the REST server, so echo/up stops answering.
    await(() -> !serving());
    // The empty id is set while the manager is disabled. After enabling, the server serves again
    // and the device name is empty rather than the previous Device-2.
    manager.deviceIdProperty().set("");
    manager.enabledProperty().set(true);
    await(SchillerLinkManagerTest::serving);
    assertEquals("", manager.getDeviceName());
  }
}
