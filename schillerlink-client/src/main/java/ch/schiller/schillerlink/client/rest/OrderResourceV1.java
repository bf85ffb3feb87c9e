/*
 * Receives work items pushed by POST /rest/v1/order and hands each one to the registered
 * IOrderService. Without such a service the request is answered with 500 and the order goes
 * nowhere.
 */
package ch.schiller.schillerlink.client.rest;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.dto.v1.WorkItemDTO;
import ch.schiller.services.spi.order.IOrderService;

import java.util.Optional;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for orders (REST).
 */
@Path("/rest/v1")
public class OrderResourceV1 {
  private static final Logger LOG = LoggerFactory.getLogger(OrderResourceV1.class);

  @POST
  @Path("/order")
  @Produces(MediaType.APPLICATION_JSON)
  public Response receivedOrder(WorkItemDTO workItemDTO) {
    // The patient ID is read before the service lookup, so the body must hold a work item with a
    // visit and a patient.
    LOG.info("Received work item for patient: {}", workItemDTO.getWorkItem().getVisit().getPatient().getPatientId());
    Optional<IOrderService> orderService = ServiceLookup.lookupOptional(IOrderService.class);
    if (!orderService.isPresent()) {
      LOG.error("Could not find in implementation of IOrderService");
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
    // Only the inner work item is passed on; 200 is returned once orderReceived returns.
    orderService.get().orderReceived(workItemDTO.getWorkItem());
    return Response.ok().build();
  }
}
