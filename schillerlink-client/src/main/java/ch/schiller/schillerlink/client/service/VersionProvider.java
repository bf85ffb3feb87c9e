/*
 * Reads application id, version id, model and version name from the looked-up device-info service;
 * an empty VersionDTO results when none is found.
 */
package ch.schiller.schillerlink.client.service;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.schillerlink.domainmodel.VersionDTO;

public class VersionProvider implements IVersionInfoService {

   @Override
   public VersionDTO getVersion() {
      // orElse evaluates its argument eagerly, so an empty VersionDTO is built on every call, even
      // when the lookup succeeds.
      return ServiceLookup.lookupOptional( IDeviceInfo.class )
                          .map( this::fromDeviceInfo )
                          .orElse( new VersionDTO() );
   }

   private VersionDTO fromDeviceInfo( IDeviceInfo deviceInfo ) {
      return new VersionDTO( deviceInfo.getApplicationId(),
            deviceInfo.getVersion().getVersionId(),
            deviceInfo.getDeviceModel(),
            deviceInfo.getVersion().getVersionName() );
   }
}
