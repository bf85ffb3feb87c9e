/*
 * Carries a device's application id, version id, model and version name for the version resource.
 * FIELD access makes JAXB write the private fields, which have no getters.
 */
package ch.schiller.schillerlink.domainmodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Version of the application on a device, sent as XML or JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionDTO {
    private String applicationId;
    private Long versionId;
    private String model;
    private String versionName;

    /**
     * No-argument constructor, which JAXB needs to create instances.
     */
    public VersionDTO() {
    }

    public VersionDTO(String applicationId, Long versionId, String model, String versionName) {
        this.applicationId = applicationId;
        this.versionId = versionId;
        this.model = model;
        this.versionName = versionName;
    }
}
