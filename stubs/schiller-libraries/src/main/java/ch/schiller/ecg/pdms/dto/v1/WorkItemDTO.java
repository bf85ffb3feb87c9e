/*
 * Nests workItem, visit and patient down to patientId, with getters only.
 */
package ch.schiller.ecg.pdms.dto.v1;

/**
 * Stands in for the maker's library: an order for a patient's visit, read from JSON.
 */
public class WorkItemDTO {
  private WorkItem workItem;

  public WorkItem getWorkItem() {
    return workItem;
  }

  public static class WorkItem {
    private Visit visit;

    public Visit getVisit() {
      return visit;
    }
  }

  public static class Visit {
    private Patient patient;

    public Patient getPatient() {
      return patient;
    }
  }

  public static class Patient {
    private String patientId;

    public String getPatientId() {
      return patientId;
    }
  }
}
