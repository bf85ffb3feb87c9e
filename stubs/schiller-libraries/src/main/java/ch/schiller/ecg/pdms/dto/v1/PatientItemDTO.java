/*
 * Holds only a patient id.
 */
package ch.schiller.ecg.pdms.dto.v1;

/**
 * Stands in for the maker's library: metadata of an exported recording, written as JSON.
 */
public class PatientItemDTO {
  private final String patientId;

  public PatientItemDTO(String patientId) {
    this.patientId = patientId;
  }

  public String getPatientId() {
    return patientId;
  }
}
