/*
 * Interface with two immutable holders: a version name with a numeric id, and a serial string.
 */
package ch.schiller.deviceinfo;

/**
 * Stands in for the maker's library: the identity of the device, implemented by the device
 * application.
 */
public interface IDeviceInfo {
  String getApplicationId();

  String getDeviceModel();

  Version getVersion();

  /**
   * @return null when the device has none
   */
  SerialNumber getSerialNumber();

  final class Version {
    private final String versionName;
    private final Long versionId;

    public Version(String versionName, Long versionId) {
      this.versionName = versionName;
      this.versionId = versionId;
    }

    public String getVersionName() {
      return versionName;
    }

    public Long getVersionId() {
      return versionId;
    }
  }

  final class SerialNumber {
    private final String serialNumber;

    public SerialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
    }

    public String getAsString() {
      return serialNumber;
    }
  }
}
